/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast; it fills no track
 * fields.
 */
package com.garsatix.kshslwdjrmx;

import android.widget.Toast;

final class Audioplayer_1586280847_efc3054663$19
        implements Runnable {

    final Audioplayer_1586280847_efc3054663 activity;

    Audioplayer_1586280847_efc3054663$19(Audioplayer_1586280847_efc3054663 audiodroid) {
        this.activity = audiodroid;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The message appears in place of the edit dialog.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
