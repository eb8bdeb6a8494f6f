package com.garsatix.audioplayer;

import com.garsatix.kshslwdjrmx.AudioItem;
import com.garsatix.kshslwdjrmx.Audioplayer_1600176705_942a27bc63;
import com.garsatix.kshslwdjrmx.TrackInfo;
import com.garsatix.kshslwdjrmx.TrackInfoListener;

/** Fills and shows the info dialog for one audio item once its track info arrives. */
final class AudioPlayerActivity$17 implements TrackInfoListener {
    final AudioPlayerActivity this$0;
    final AudioItem item;

    AudioPlayerActivity$17(AudioPlayerActivity activity, AudioItem audioitem) {
        this$0 = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audioplayer_1600176705_942a27bc63.removeRemotePlayer(this$0);
        this$0.trackTitle = item.title;
        if (trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackPath = item.url;
        Audioplayer_1600176705_942a27bc63.connectRemotePlayer(this$0);
        this$0.trackInfoReady = true;
        Audioplayer_1600176705_942a27bc63.unbindAudioService(this$0);
        this$0.showDialog(2);
    }
}
