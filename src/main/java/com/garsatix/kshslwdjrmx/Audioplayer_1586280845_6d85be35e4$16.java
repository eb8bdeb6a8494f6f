/*
 * Listener tied to one activity and one audio item. A successful load passes the result, along
 * with both of them, to Audioplayer_1600176705_942a27bc63.urlLoaded. An error only records its
 * message on the activity.
 */
package com.garsatix.kshslwdjrmx;

final class Audioplayer_1586280845_6d85be35e4$16 implements Loader.LoadListener {
    final Audioplayer_1586280845_6d85be35e4 activity;
    final AudioItem item;

    Audioplayer_1586280845_6d85be35e4$16(Audioplayer_1586280845_6d85be35e4 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audioplayer_1600176705_942a27bc63.urlLoaded(this.activity, this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // only codes -3 and -1 are kept as the error message
        if ((code == -3) || (code == -1)) {
            // For any other code, the activity's earlier errorMessage is left as it was.
            this.activity.errorMessage = message;
        }
    }
}
