/*
 * Bridges Loader's callbacks to an owner. A loaded url goes on to urlLoaded, together with the
 * owner and the item.
 */
package com.garsatix.kshslwdjrmx;

/**
 * Forwards playlist results to the owner. Errors with codes -3 and -1 only store the message on
 * the owner. Any other code is ignored.
 */
final class PlaylistResultListener implements Loader.LoadListener {
    private final Audioplayer_1586280846_71613e6fba owner;
    private final AudioItem item;

    PlaylistResultListener(Audioplayer_1586280846_71613e6fba owner,
                           AudioItem item) {
        this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audioplayer_1600176705_942a27bc63.urlLoaded(owner, item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // These are the only two codes that Loader sends; any other code leaves errorMessage as it
        // was.
        if (code == -3 ||
            code == -1
        ) {
            owner.errorMessage = message;
        }
    }
}
