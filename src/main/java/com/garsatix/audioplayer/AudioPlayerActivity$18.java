/*
 * Runnable that fills the activity's track fields from the item alone and opens dialog 2. It
 * follows the same dialog and remote-player steps as the track-info listener, except that it
 * unbinds the audio service before setting the fields rather than afterwards.
 */
package com.garsatix.audioplayer;

import com.garsatix.kshslwdjrmx.AudioItem;
import com.garsatix.kshslwdjrmx.Audioplayer_1600176705_942a27bc63;

/**
 * Fallback that shows the info dialog with only the item's title and url. Artist, album,
 * genre and comment are cleared.
 */
final class AudioPlayerActivity$18 implements Runnable {
    final AudioPlayerActivity activity;
    final AudioItem item;

    AudioPlayerActivity$18(AudioPlayerActivity activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1600176705_942a27bc63.removeRemotePlayer(activity);
        Audioplayer_1600176705_942a27bc63.unbindAudioService(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackPath = item.url;
        Audioplayer_1600176705_942a27bc63.connectRemotePlayer(activity);
        // Set after connectRemotePlayer, so the flag is already true when dialog 2 is shown.
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
