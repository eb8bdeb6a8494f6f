/*
 * When track info arrives, closes dialog 3, copies the item's title and path and the info's
 * artist, album and genre into the activity, and opens dialog 2.
 */
package com.garsatix.kshslwdjrmx;

final class Audioplayer_1586280847_efc3054663$17
        implements TrackInfoListener {

    final Audioplayer_1586280847_efc3054663 activity;

    final AudioItem item;

    Audioplayer_1586280847_efc3054663$17(Audioplayer_1586280847_efc3054663 audiodroid, AudioItem audioitem) {
        this.activity = audiodroid;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audioplayer_1600176705_942a27bc63.removeRemotePlayer(activity);
        activity.trackTitle = item.title;
        // A null info blanks artist, album and genre instead of keeping earlier values; the
        // comment is always cleared.
        if (info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackGenre = info.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackPath = item.url;
        // connectRemotePlayer runs only after every track field is set, and unbinding follows it.
        Audioplayer_1600176705_942a27bc63.connectRemotePlayer(activity);
        activity.editingTrackInfo = true;
        Audioplayer_1600176705_942a27bc63.unbindAudioService(activity);
        activity.showDialog(2);
    }
}
