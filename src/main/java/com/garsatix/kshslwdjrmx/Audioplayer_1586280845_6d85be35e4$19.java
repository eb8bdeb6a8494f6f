/*
 * Runnable that closes dialog 3 on the activity and shows a long toast saying that track info
 * could not be obtained for the item.
 */
package com.garsatix.kshslwdjrmx;

import android.widget.Toast;

final class Audioplayer_1586280845_6d85be35e4$19 implements Runnable {
    final Audioplayer_1586280845_6d85be35e4 activity;

    Audioplayer_1586280845_6d85be35e4$19(Audioplayer_1586280845_6d85be35e4 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
