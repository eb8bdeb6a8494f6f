/*
 * Handles the track info for one item. It closes dialog 3 and fills the activity's info fields
 * from the item and the info. It then reconnects the remote player, sets showingTrackInfo, unbinds
 * the audio service and shows dialog 2.
 */
package com.garsatix.kshslwdjrmx;

final class Audioplayer_1586280845_6d85be35e4$17 implements TrackInfoListener {
    final Audioplayer_1586280845_6d85be35e4 activity;
    final AudioItem item;

    Audioplayer_1586280845_6d85be35e4$17(Audioplayer_1586280845_6d85be35e4 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audioplayer_1600176705_942a27bc63.removeRemotePlayer(this.activity);
        this.activity.infoTitle = this.item.title;
        if (info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoGenre = info.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        // The comment is cleared whether or not info arrived.
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.url;
        Audioplayer_1600176705_942a27bc63.connectRemotePlayer(this.activity);
        this.activity.showingTrackInfo = true;
        Audioplayer_1600176705_942a27bc63.unbindAudioService(this.activity);
        this.activity.showDialog(2);
    }
}
