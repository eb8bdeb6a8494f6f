/*
 * Load listener that forwards a successful load of the item to
 * Audioplayer_1600176705_942a27bc63.urlLoaded and keeps the error message only for some error
 * codes.
 */
package com.garsatix.kshslwdjrmx;

final class Audioplayer_1586280847_efc3054663$16
        implements Loader.LoadListener {

    final Audioplayer_1586280847_efc3054663 activity;

    final AudioItem item;

    Audioplayer_1586280847_efc3054663$16(Audioplayer_1586280847_efc3054663 outer, AudioItem item) {
        this.activity = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audioplayer_1600176705_942a27bc63.urlLoaded(this.activity, item, result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 store the message on the activity; all other codes are ignored.
        if ((errorCode == -3) ||
                (errorCode == -1)) {
            this.activity.loadErrorMessage = message;
        }
    }
}
