package com.garsatix.kshslwdjrmx;

final class Audioplayer_1586280847_efc3054663$18
        implements Runnable {

    final Audioplayer_1586280847_efc3054663 this$0;

    final AudioItem val$item;

    Audioplayer_1586280847_efc3054663$18(Audioplayer_1586280847_efc3054663 audiodroid, AudioItem audioitem) {
        this.this$0 = audiodroid;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1600176705_942a27bc63.removeRemotePlayer(this$0);
        Audioplayer_1600176705_942a27bc63.unbindAudioService(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackPath = val$item.url;
        Audioplayer_1600176705_942a27bc63.connectRemotePlayer(this$0);
        this$0.editingTrackInfo = true;
        this$0.showDialog(2);
    }
}
