package com.garsatix.kshslwdjrmx;

/**
 * Another name of the player: the fields its handlers ($16 to $19) set, and the statics they
 * call, each handing on to the player.
 */
public class Audioplayer_1586280845_f65eaef3c0 extends Audioplayer_1600176705_942a27bc63 {

	String lastStatusMessage;
	String editUri;
	String editTitle;
	String editArtist;
	String editAlbum;
	String editComment;
	String editItemId;
	boolean showingTrackEditor;

	static void access$3300(Audioplayer_1586280845_f65eaef3c0 player, AudioItem item, LoadResult result) {
		urlLoaded(player, item, result);
	}

	static void access$5100(Audioplayer_1586280845_f65eaef3c0 player) {
		connectRemotePlayer(player);
	}

	static void access$5300(Audioplayer_1586280845_f65eaef3c0 player) {
		removeRemotePlayer(player);
	}

	static void access$5500(Audioplayer_1586280845_f65eaef3c0 player) {
		unbindAudioService(player);
	}
}
