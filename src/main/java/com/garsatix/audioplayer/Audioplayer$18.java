package com.garsatix.audioplayer;

import com.garsatix.kshslwdjrmx.AudioItem;

final class Audioplayer$18 implements Runnable {
	final Audioplayer outer;
	final AudioItem item;

	Audioplayer$18(Audioplayer audioplayer, AudioItem paramAudioService$AudioItem) {
		outer = audioplayer;
		item = paramAudioService$AudioItem;
	}

	@Override
	public final void run() {
		// Opens the info dialog without track tags. Only the path and description come from the
		// item, and every other field is empty.
		outer.removeDialog(3);
		Audioplayer.access$5300(outer);
		Audioplayer.access$5500(outer);
		outer.infoPath = item.url;

		outer.infoTitle = "";
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer.access$5100(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
