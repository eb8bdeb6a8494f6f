package com.garsatix.audioplayer;

final class Audioplayer$16 implements Loader.PlaylistListener {
	final Audioplayer outer;
	final AudioItem item;

	Audioplayer$16(Audioplayer audioplayer, AudioItem paramAudioService$AudioItem) {
		outer = audioplayer;
		item = paramAudioService$AudioItem;
	}

	@Override
	public final void onResult(LoadResult paramPlaylist$LoadResult) {
		Audioplayer.access$3300(outer, item, paramPlaylist$LoadResult);
	}

	@Override
	public final void onStatus(String paramString, int paramInt) {
		// Only status codes -3 and -1 replace the status message. All other codes are ignored.
		if ((paramInt == -3) || (paramInt == -1))
			outer.statusMessage = paramString;
	}
}
