package com.garsatix.audioplayer;

import com.garsatix.kshslwdjrmx.AudioItem;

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
        AudioPlayerActivity.access$5300(this$0);
        AudioPlayerActivity.access$5500(this$0);
        this$0.trackTitle = item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackPath = item.url;
        AudioPlayerActivity.access$5100(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
