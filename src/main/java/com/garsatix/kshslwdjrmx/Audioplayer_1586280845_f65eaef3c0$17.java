/*
 * Track-info listener that opens the track editor for its audio item: it closes dialog 3, removes
 * the remote player, and fills the activity's edit fields from the item and the received info. It
 * then reconnects the remote player, unbinds the audio service and shows dialog 2.
 */
package com.garsatix.kshslwdjrmx;

final class Audioplayer_1586280845_f65eaef3c0$17 implements TrackInfoListener {
    final Audioplayer_1586280845_f65eaef3c0 owner;
    final AudioItem audioItem;

    Audioplayer_1586280845_f65eaef3c0$17(Audioplayer_1586280845_f65eaef3c0 activity, AudioItem audioItem) {
        this.owner = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audioplayer_1600176705_942a27bc63.removeRemotePlayer(this.owner);
        this.owner.editUri = this.audioItem.url;
        // Without track info, title, artist and album are blank; the comment is blank either way.
        if (trackInfo != null) {
            this.owner.editTitle = trackInfo.title;
            this.owner.editArtist = trackInfo.artist;
            this.owner.editAlbum = trackInfo.album;
        } else {
            this.owner.editTitle = "";
            this.owner.editArtist = "";
            this.owner.editAlbum = "";
        }
        this.owner.editComment = "";
        this.owner.editItemId = this.audioItem.id;
        Audioplayer_1600176705_942a27bc63.connectRemotePlayer(this.owner);
        this.owner.showingTrackEditor = true;
        Audioplayer_1600176705_942a27bc63.unbindAudioService(this.owner);
        this.owner.showDialog(2);
    }
}
