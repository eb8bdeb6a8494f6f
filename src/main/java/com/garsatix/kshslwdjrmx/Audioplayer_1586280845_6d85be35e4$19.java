package com.garsatix.kshslwdjrmx;

import android.widget.Toast;

final class Audioplayer_1586280845_6d85be35e4$19 implements Runnable {
    final Audioplayer_1586280845_6d85be35e4 outter;

    Audioplayer_1586280845_6d85be35e4$19(Audioplayer_1586280845_6d85be35e4 this$0) {
        this.outter = this$0;
    }

    @Override
    public final void run() {
        this.outter.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outter, R.string.unable_to_get_track_info, 1).show();
    }
}
