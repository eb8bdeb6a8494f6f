/*
 * Track-info callback that fills the activity's track fields from one audio item and the fetched
 * info, then opens dialog 2. It removes dialog 3 first and takes the title and path from the item,
 * and the artist, album and genre from the info. It sets trackInfoReady after connectRemotePlayer,
 * then unbinds the audio service and shows the dialog.
 */
package com.garsatix.audioplayer;

import com.garsatix.kshslwdjrmx.AudioItem;
import com.garsatix.kshslwdjrmx.Audioplayer_1600176705_942a27bc63;
import com.garsatix.kshslwdjrmx.TrackInfo;
import com.garsatix.kshslwdjrmx.TrackInfoListener;

final class AudioPlayerActivity$17 implements TrackInfoListener {
    final AudioPlayerActivity activity;
    final AudioItem item;

    AudioPlayerActivity$17(AudioPlayerActivity activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audioplayer_1600176705_942a27bc63.removeRemotePlayer(activity);
        activity.trackTitle = item.title;
        // A null info clears the artist, album and genre to empty strings rather than leaving
        // earlier values in place. The comment is cleared in both cases.
        if (trackinfo != null) {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackGenre = trackinfo.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackPath = item.url;
        Audioplayer_1600176705_942a27bc63.connectRemotePlayer(activity);
        activity.trackInfoReady = true;
        Audioplayer_1600176705_942a27bc63.unbindAudioService(activity);
        activity.showDialog(2);
    }
}
