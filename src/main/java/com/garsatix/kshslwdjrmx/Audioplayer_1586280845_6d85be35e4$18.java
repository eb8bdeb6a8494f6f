/*
 * Runnable that shows the info dialog for one item without any track details. It takes the same
 * steps as the track-info listener, except that it unbinds the audio service before filling the
 * fields.
 */
package com.garsatix.kshslwdjrmx;

final class Audioplayer_1586280845_6d85be35e4$18 implements Runnable {
    final Audioplayer_1586280845_6d85be35e4 activity;
    final AudioItem item;

    Audioplayer_1586280845_6d85be35e4$18(Audioplayer_1586280845_6d85be35e4 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1600176705_942a27bc63.removeRemotePlayer(this.activity);
        Audioplayer_1600176705_942a27bc63.unbindAudioService(this.activity);
        this.activity.infoTitle = this.item.title;
        // Only the title and path come from the item; every other info field is blanked so nothing
        // left over from a previous track is shown.
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.url;
        Audioplayer_1600176705_942a27bc63.connectRemotePlayer(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
