/*
 * Runnable that swaps the owner's dialog 3 for dialog 2. It first loads the item's title and url
 * into the owner's info fields and reconnects the remote player around that change.
 */
package com.garsatix.kshslwdjrmx;

/**
 * Shows the info dialog with only title and path. Artist, album, year and comment are cleared so
 * nothing carries over from an earlier track.
 */
final class ShowTrackInfoTask implements Runnable {
    private final Audioplayer_1586280846_71613e6fba owner;
    private final AudioItem item;

    ShowTrackInfoTask(Audioplayer_1586280846_71613e6fba owner,
                      AudioItem item) {
        this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        Audioplayer_1600176705_942a27bc63.removeRemotePlayer(owner);
        Audioplayer_1600176705_942a27bc63.unbindAudioService(owner);

        // The fields are set after the player is disconnected and before it is reconnected.
        owner.trackName = item.title;
        owner.artist = "";
        owner.album = "";
        owner.year = "";
        owner.comment = "";
        owner.path = item.url;

        Audioplayer_1600176705_942a27bc63.connectRemotePlayer(owner);
        // Marked ready only once every field is filled in, and just before dialog 2 is shown.
        owner.infoReady = true;

        owner.showDialog(2);

    }
}
