/*
 * Opens dialog 2 for an item with only its title and path filled in; every other track field is
 * set to an empty string.
 */
package com.garsatix.kshslwdjrmx;

final class Audioplayer_1586280847_efc3054663$18
        implements Runnable {

    final Audioplayer_1586280847_efc3054663 activity;

    final AudioItem item;

    Audioplayer_1586280847_efc3054663$18(Audioplayer_1586280847_efc3054663 audiodroid, AudioItem audioitem) {
        this.activity = audiodroid;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1600176705_942a27bc63.removeRemotePlayer(activity);
        // Unlike the track-info listener, this unbinds before the fields are filled and before
        // connectRemotePlayer.
        Audioplayer_1600176705_942a27bc63.unbindAudioService(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackPath = item.url;
        Audioplayer_1600176705_942a27bc63.connectRemotePlayer(activity);
        activity.editingTrackInfo = true;
        activity.showDialog(2);
    }
}
