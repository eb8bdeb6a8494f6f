/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.garsatix.kshslwdjrmx;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audioplayer_1600176705_942a27bc63 activity;
	
	TrackInfoErrorRunnable(final Audioplayer_1600176705_942a27bc63 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {  		
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();		
	}
	
}
