package com.garsatix.kshslwdjrmx;

final class Audioplayer_1586280847_efc3054663$16
        implements Loader.LoadListener {

    final Audioplayer_1586280847_efc3054663 this$0;

    final AudioItem val$item;

    Audioplayer_1586280847_efc3054663$16(Audioplayer_1586280847_efc3054663 outer, AudioItem item) {
        this.this$0 = outer;
        this.val$item = item;
    }

    @Override
    public final void onLoaded(LoadResult trackInfo) {
        Audioplayer_1600176705_942a27bc63.urlLoaded(this.this$0, val$item, trackInfo);
    }

    @Override
    public final void onError(String line, int errorCode) {
        // Only codes -3 and -1 keep their message in loadErrorMessage; every other code is ignored
        // here.
        if ((errorCode == -3) ||
                (errorCode == -1)) {
            this.this$0.loadErrorMessage = line;
        }
    }
}
