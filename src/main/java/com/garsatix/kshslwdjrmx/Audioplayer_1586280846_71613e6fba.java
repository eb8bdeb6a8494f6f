package com.garsatix.kshslwdjrmx;

/**
 * Another name of the player: the fields its handlers ($16 to $19) set, and the statics they
 * call, each handing on to the player.
 */
public class Audioplayer_1586280846_71613e6fba extends Audioplayer_1600176705_942a27bc63 {

	String errorMessage;
	String trackName;
	String artist;
	String album;
	String year;
	String comment;
	String path;
	boolean infoReady;

	static void access$3300(Audioplayer_1586280846_71613e6fba player, AudioItem item, LoadResult result) {
		urlLoaded(player, item, result);
	}

	static void access$5100(Audioplayer_1586280846_71613e6fba player) {
		connectRemotePlayer(player);
	}

	static void access$5300(Audioplayer_1586280846_71613e6fba player) {
		removeRemotePlayer(player);
	}

	static void access$5500(Audioplayer_1586280846_71613e6fba player) {
		unbindAudioService(player);
	}
}
