package com.garsatix.kshslwdjrmx;

final class Audioplayer_1586280845_6d85be35e4$18 implements Runnable {
    final Audioplayer_1586280845_6d85be35e4 outter;
    final AudioItem val$item;

    Audioplayer_1586280845_6d85be35e4$18(Audioplayer_1586280845_6d85be35e4 this$0, AudioItem paramAudioItem) {
        this.outter = this$0;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        // Fills the same fields as the track-info listener, but title and path are the only ones
        // not left empty.
        this.outter.removeDialog(3);
        Audioplayer_1600176705_942a27bc63.removeRemotePlayer(this.outter);
        Audioplayer_1600176705_942a27bc63.unbindAudioService(this.outter);
        this.outter.infoTitle = this.val$item.title;
        this.outter.infoArtist = "";
        this.outter.infoAlbum = "";
        this.outter.infoGenre = "";
        this.outter.infoComment = "";
        this.outter.infoPath = this.val$item.url;
        Audioplayer_1600176705_942a27bc63.connectRemotePlayer(this.outter);
        // Set before showDialog(2), as in the listener.
        this.outter.showingTrackInfo = true;
        this.outter.showDialog(2);
    }
}
