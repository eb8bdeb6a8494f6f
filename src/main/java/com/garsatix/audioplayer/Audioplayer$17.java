/*
 * Listener for one item's track info: it closes dialog 3, fills the player's info fields from the
 * item and the returned info, marks the info ready and shows dialog 2.
 */
package com.garsatix.audioplayer;

import com.garsatix.kshslwdjrmx.AudioItem;
import com.garsatix.kshslwdjrmx.Audioplayer_1600176705_942a27bc63;
import com.garsatix.kshslwdjrmx.TrackInfo;
import com.garsatix.kshslwdjrmx.TrackInfoListener;

final class Audioplayer$17 implements TrackInfoListener {
	final Audioplayer outer;
	final AudioItem item;

	Audioplayer$17(Audioplayer audioplayer, AudioItem item) {
		outer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		Audioplayer_1600176705_942a27bc63.removeRemotePlayer(outer);
		outer.infoPath = item.url;
		// A null info still fills the fields, using empty strings for title, artist and album.
		if (info != null) {
			outer.infoTitle = info.title;
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
		} else {
			outer.infoTitle = "";
			outer.infoArtist = "";
			outer.infoAlbum = "";
		}
		// The comment field is always cleared, whatever info holds.
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer_1600176705_942a27bc63.connectRemotePlayer(outer);
		outer.trackInfoReady = true;
		Audioplayer_1600176705_942a27bc63.unbindAudioService(outer);
		outer.showDialog(2);
	}
}
