package com.garsatix.audioplayer;

import android.widget.Toast;

/** Removes dialog 3 and reports the failure in a toast. */
final class AudioPlayerActivity$19 implements Runnable {
    final AudioPlayerActivity this$0;

    AudioPlayerActivity$19(AudioPlayerActivity activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG, shown after dialog 3 is removed.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
