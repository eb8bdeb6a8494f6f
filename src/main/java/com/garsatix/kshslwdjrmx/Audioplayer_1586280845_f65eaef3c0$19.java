/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.garsatix.kshslwdjrmx;

import android.widget.Toast;

final class Audioplayer_1586280845_f65eaef3c0$19 implements Runnable {
    final Audioplayer_1586280845_f65eaef3c0 owner;

    Audioplayer_1586280845_f65eaef3c0$19(Audioplayer_1586280845_f65eaef3c0 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
