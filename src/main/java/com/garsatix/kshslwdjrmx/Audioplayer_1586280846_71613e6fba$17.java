/*
 * When track info arrives for an audio item, fills the owner's display fields from the item and
 * the info, blanking artist, album and year if no info came. Then marks the info ready and
 * replaces dialog 3 with dialog 2.
 */
package com.garsatix.kshslwdjrmx;

final class Audioplayer_1586280846_71613e6fba$17 implements TrackInfoListener {
    private final Audioplayer_1586280846_71613e6fba owner;
    private final AudioItem item;

    Audioplayer_1586280846_71613e6fba$17(Audioplayer_1586280846_71613e6fba owner,
                      AudioItem item) {
        this.owner = owner;
        this.item  = item;
    }

    /**
     * Called when the track's info (to be displayed
     * in the dialog) is received
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        owner.removeDialog(3);
        Audioplayer_1600176705_942a27bc63.removeRemotePlayer(owner);

        owner.trackName = item.title;
        if (trackInfo != null) {
            owner.artist = trackInfo.artist;
            owner.album = trackInfo.album;
            owner.year = trackInfo.year;
        } else {
            owner.artist = "";
            owner.album = "";
            owner.year = "";
        }
        // The comment is always blanked, and the path always comes from the item, whether or not
        // info arrived.
        owner.comment = "";
        owner.path = item.url;

        Audioplayer_1600176705_942a27bc63.connectRemotePlayer(owner);

        // Set only after every display field is filled, and just before dialog 2 is shown.
        owner.infoReady = true;
        Audioplayer_1600176705_942a27bc63.unbindAudioService(owner);
        owner.showDialog(2);

    }
}
