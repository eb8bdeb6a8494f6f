package com.garsatix.kshslwdjrmx;

/**
 * Another name of the player: the fields its handlers ($16 to $19) set, and the statics they
 * call, each handing on to the player.
 */
public class Audioplayer_1586280846_dd1f96ed1c extends Audioplayer_1600176705_942a27bc63 {

	String lastLoadError;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoGenre;
	String trackInfoComment;
	String trackInfoLocation;
	boolean trackInfoReady;

	static void access$3300(Audioplayer_1586280846_dd1f96ed1c player, AudioItem item, LoadResult result) {
		urlLoaded(player, item, result);
	}

	static void access$5100(Audioplayer_1586280846_dd1f96ed1c player) {
		connectRemotePlayer(player);
	}

	static void access$5300(Audioplayer_1586280846_dd1f96ed1c player) {
		removeRemotePlayer(player);
	}

	static void access$5500(Audioplayer_1586280846_dd1f96ed1c player) {
		unbindAudioService(player);
	}
}
