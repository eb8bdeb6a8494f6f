/*
 * Runnable that opens the track editor for its audio item with blank title, artist, album and
 * comment, keeping only the item's URL and id. Unlike the track-info listener, it unbinds the
 * audio service before filling the fields.
 */
package com.garsatix.kshslwdjrmx;

final class Audioplayer_1586280845_f65eaef3c0$18 implements Runnable {
    final Audioplayer_1586280845_f65eaef3c0 owner;
    final AudioItem audioItem;

    Audioplayer_1586280845_f65eaef3c0$18(Audioplayer_1586280845_f65eaef3c0 activity, AudioItem audioItem) {
        this.owner = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1600176705_942a27bc63.removeRemotePlayer(this.owner);
        Audioplayer_1600176705_942a27bc63.unbindAudioService(this.owner);
        this.owner.editUri = this.audioItem.url;
        this.owner.editTitle = "";
        this.owner.editArtist = "";
        this.owner.editAlbum = "";
        this.owner.editComment = "";
        this.owner.editItemId = this.audioItem.id;
        Audioplayer_1600176705_942a27bc63.connectRemotePlayer(this.owner);
        this.owner.showingTrackEditor = true;
        this.owner.showDialog(2);
    }
}
