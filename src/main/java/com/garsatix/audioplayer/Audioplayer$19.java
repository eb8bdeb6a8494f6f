package com.garsatix.audioplayer;

import android.widget.Toast;

final class Audioplayer$19 implements Runnable {
	final Audioplayer outer;

	Audioplayer$19(Audioplayer paramAudioService2) {
		outer = paramAudioService2;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
