/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.garsatix.audioplayer;

import android.widget.Toast;

final class Audioplayer$19 implements Runnable {
	final Audioplayer outer;

	Audioplayer$19(Audioplayer audioplayer) {
		outer = audioplayer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
