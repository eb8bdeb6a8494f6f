/*
 * Load listener bound to one activity and audio item: a result goes with both to
 * Audioplayer_1600176705_942a27bc63.urlLoaded, and an error can only record its message.
 */
package com.garsatix.kshslwdjrmx;

final class Audioplayer_1586280845_f65eaef3c0$16 implements Loader.LoadListener {
    final Audioplayer_1586280845_f65eaef3c0 owner;
    final AudioItem audioItem;

    Audioplayer_1586280845_f65eaef3c0$16(Audioplayer_1586280845_f65eaef3c0 activity, AudioItem audioItem) {
        this.owner = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        Audioplayer_1600176705_942a27bc63.urlLoaded(this.owner, this.audioItem, loadResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Codes other than -3 and -1 are ignored.
        if (code == -3 || code == -1) {
            this.owner.lastStatusMessage = message;
        }
    }
}
