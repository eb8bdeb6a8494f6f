/*
 * Load listener bound to one activity and one audio item. A successful load is passed to urlLoaded
 * together with both of them, while an error can only set the activity's status message.
 */
package com.garsatix.audioplayer;

import com.garsatix.kshslwdjrmx.AudioItem;
import com.garsatix.kshslwdjrmx.Audioplayer_1600176705_942a27bc63;
import com.garsatix.kshslwdjrmx.LoadResult;
import com.garsatix.kshslwdjrmx.Loader;

final class AudioPlayerActivity$16 implements Loader.LoadListener {
    final AudioPlayerActivity activity;
    final AudioItem item;

    AudioPlayerActivity$16(AudioPlayerActivity activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audioplayer_1600176705_942a27bc63.urlLoaded(activity, item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 update the status message; any other error code leaves the activity
        // unchanged.
        if (code == -3 || code == -1)
            activity.statusMessage = message;
    }
}
