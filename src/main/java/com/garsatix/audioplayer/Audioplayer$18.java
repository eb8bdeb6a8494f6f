/*
 * Runnable that shows dialog 2 for an item without tag data, filling the player's info fields from
 * the item's URL and description and leaving every tag field blank.
 */
package com.garsatix.audioplayer;

import com.garsatix.kshslwdjrmx.AudioItem;
import com.garsatix.kshslwdjrmx.Audioplayer_1600176705_942a27bc63;

final class Audioplayer$18 implements Runnable {
	final Audioplayer outer;
	final AudioItem item;

	Audioplayer$18(Audioplayer audioplayer, AudioItem item) {
		outer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1600176705_942a27bc63.removeRemotePlayer(outer);
		Audioplayer_1600176705_942a27bc63.unbindAudioService(outer);
		outer.infoPath = item.url;

		// No TrackInfo is available here, so all four tag fields are set to empty strings.
		outer.infoTitle = "";
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer_1600176705_942a27bc63.connectRemotePlayer(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
