package com.garsatix.audioplayer;

import com.garsatix.kshslwdjrmx.AudioItem;
import com.garsatix.kshslwdjrmx.Audioplayer_1600176705_942a27bc63;
import com.garsatix.kshslwdjrmx.LoadResult;

/**
 * Another name of the player: the fields its handlers ($16 to $19) set, and the statics they
 * call, each handing on to the player.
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

    static void access$3300(AudioPlayerActivity player, AudioItem item, LoadResult result) {
        urlLoaded(player, item, result);
    }

    static void access$5100(AudioPlayerActivity player) {
        connectRemotePlayer(player);
    }

    static void access$5300(AudioPlayerActivity player) {
        removeRemotePlayer(player);
    }

    static void access$5500(AudioPlayerActivity player) {
        unbindAudioService(player);
    }
}
