package com.garsatix.audioplayer;

import com.garsatix.kshslwdjrmx.AudioItem;
import com.garsatix.kshslwdjrmx.Audioplayer_1600176705_942a27bc63;

/**
 * Fallback that shows the info dialog with only the item's title and url. Artist, album,
 * genre and comment are cleared.
 */
final class AudioPlayerActivity$18 implements Runnable {
    final AudioPlayerActivity this$0;
    final AudioItem item;

    AudioPlayerActivity$18(AudioPlayerActivity activity, AudioItem audioitem) {
        this$0 = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1600176705_942a27bc63.removeRemotePlayer(this$0);
        Audioplayer_1600176705_942a27bc63.unbindAudioService(this$0);
        this$0.trackTitle = item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackPath = item.url;
        Audioplayer_1600176705_942a27bc63.connectRemotePlayer(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
