/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.garsatix.kshslwdjrmx;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. The info fields and infoReady are left untouched.
 */
final class TrackInfoErrorTask implements Runnable {
    private final Audioplayer_1586280846_71613e6fba owner;

    TrackInfoErrorTask(Audioplayer_1586280846_71613e6fba owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The owner also serves as the Context that the toast needs.
        Toast.makeText(
            owner,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG
        ).show();
    }
}
