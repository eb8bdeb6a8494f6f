package com.garsatix.kshslwdjrmx;

/**
 * Passes the load result to the outer instance together with the item it was started for.
 */
final class Audioplayer_1586280845_6d85be35e4$16 implements Loader.LoadListener {
    final Audioplayer_1586280845_6d85be35e4 outter;
    final AudioItem val$item;

    Audioplayer_1586280845_6d85be35e4$16(Audioplayer_1586280845_6d85be35e4 this$0, AudioItem paramAudioItem) {
        this.outter = this$0;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onLoaded(LoadResult paramLoadResult) {
        Audioplayer_1600176705_942a27bc63.urlLoaded(this.outter, this.val$item, paramLoadResult);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // only codes -3 and -1 are kept as the error message
        if ((paramInt == -3) || (paramInt == -1)) {
            // Other codes leave any earlier errorMessage unchanged.
            this.outter.errorMessage = paramString;
        }
    }
}
