/*
 * Holds only the activity, which acts as both the dialog owner and the toast context. The message
 * comes from the unable_to_get_track_info string resource and uses the long toast duration.
 */
package com.garsatix.audioplayer;

import android.widget.Toast;

/** Removes dialog 3 and reports the failure in a toast. */
final class AudioPlayerActivity$19 implements Runnable {
    final AudioPlayerActivity activity;

    AudioPlayerActivity$19(AudioPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
