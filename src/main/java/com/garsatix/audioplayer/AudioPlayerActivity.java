/*
 * Extends Audioplayer_1600176705_942a27bc63 and adds package-private fields: a status message,
 * track title, artist, album, genre, comment and path strings, and a readiness flag.
 */
package com.garsatix.audioplayer;

import com.garsatix.kshslwdjrmx.Audioplayer_1600176705_942a27bc63;

/**
 * Another name of the player: the fields its handlers ($16 to $19) set.
 */
public class AudioPlayerActivity extends Audioplayer_1600176705_942a27bc63 {

    String statusMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    boolean trackInfoReady;
}
