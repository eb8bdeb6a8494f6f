package com.garsatix.kshslwdjrmx;

final class Audioplayer_1586280845_6d85be35e4$17 implements TrackInfoListener {
    final Audioplayer_1586280845_6d85be35e4 outter;
    final AudioItem val$item;

    Audioplayer_1586280845_6d85be35e4$17(Audioplayer_1586280845_6d85be35e4 this$0, AudioItem paramAudioItem) {
        this.outter = this$0;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outter.removeDialog(3);
        Audioplayer_1600176705_942a27bc63.removeRemotePlayer(this.outter);
        this.outter.infoTitle = this.val$item.title;
        // Missing track info gives empty strings, never null, for artist, album and genre.
        if (paramTrackInfo != null) {
            this.outter.infoArtist = paramTrackInfo.artist;
            this.outter.infoAlbum = paramTrackInfo.album;
            this.outter.infoGenre = paramTrackInfo.genre;
        } else {
            this.outter.infoArtist = "";
            this.outter.infoAlbum = "";
            this.outter.infoGenre = "";
        }
        this.outter.infoComment = "";
        this.outter.infoPath = this.val$item.url;
        Audioplayer_1600176705_942a27bc63.connectRemotePlayer(this.outter);
        // Set before showDialog(2) so that dialog 2 sees the flag.
        this.outter.showingTrackInfo = true;
        Audioplayer_1600176705_942a27bc63.unbindAudioService(this.outter);
        this.outter.showDialog(2);
    }
}
