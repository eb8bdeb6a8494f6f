package com.garsatix.kshslwdjrmx;

final class Audioplayer_1586280847_efc3054663$17
        implements TrackInfoListener {

    final Audioplayer_1586280847_efc3054663 this$0;

    final AudioItem val$item;

    Audioplayer_1586280847_efc3054663$17(Audioplayer_1586280847_efc3054663 audiodroid, AudioItem audioitem) {
        this.this$0 = audiodroid;
        this.val$item = audioitem;
    }

    /**
     * Fills the track-info fields from the lookup, then opens dialog 2 to edit them. A null info
     * leaves artist, album and genre empty, so no values from an earlier track remain; the comment
     * is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        Audioplayer_1600176705_942a27bc63.removeRemotePlayer(this$0);
        this$0.trackTitle = val$item.title;
        if (info != null) {
            this$0.trackArtist = info.artist;
            this$0.trackAlbum = info.album;
            this$0.trackGenre = info.genre;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackPath = val$item.url;
        Audioplayer_1600176705_942a27bc63.connectRemotePlayer(this$0);
        this$0.editingTrackInfo = true;
        Audioplayer_1600176705_942a27bc63.unbindAudioService(this$0);
        this$0.showDialog(2);
    }
}
