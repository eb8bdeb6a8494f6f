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
        Toast.makeText(this.outter, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
