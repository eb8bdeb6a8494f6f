package com.garsatix.audioplayer;

import com.garsatix.kshslwdjrmx.AudioItem;
import com.garsatix.kshslwdjrmx.Audioplayer_1600176705_942a27bc63;
import com.garsatix.kshslwdjrmx.LoadResult;
import com.garsatix.kshslwdjrmx.Loader;

// Receives the result of loading a selected item.
final class Audioplayer$16 implements Loader.LoadListener {
	final Audioplayer outer;
	final AudioItem item;

	Audioplayer$16(Audioplayer audioplayer, AudioItem paramAudioService$AudioItem) {
		outer = audioplayer;
		item = paramAudioService$AudioItem;
	}

	@Override
	public final void onLoaded(LoadResult paramPlaylist$LoadResult) {
		Audioplayer_1600176705_942a27bc63.urlLoaded(outer, item, paramPlaylist$LoadResult);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only status codes -3 and -1 replace the status message. All other codes are ignored.
		if ((paramInt == -3) || (paramInt == -1))
			outer.statusMessage = paramString;
	}
}
