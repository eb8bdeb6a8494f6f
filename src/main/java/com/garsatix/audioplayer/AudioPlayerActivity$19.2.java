package com.garsatix.audioplayer;

import android.widget.Toast;

final class AudioPlayerActivity$19 implements Runnable {
    final AudioPlayerActivity outer;

    AudioPlayerActivity$19(AudioPlayerActivity baseAudioPlayerActivity) {
        this.outer = baseAudioPlayerActivity;
    }

    /**
     * Removes dialog 3 and reports the failure in a toast; duration 1 is Toast.LENGTH_LONG.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
