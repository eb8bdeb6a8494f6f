package com.garsatix.audioplayer;

import com.garsatix.kshslwdjrmx.AudioItem;
import com.garsatix.kshslwdjrmx.Audioplayer_1600176705_942a27bc63;
import com.garsatix.kshslwdjrmx.LoadResult;

/**
 * Another name of the player: the fields its handlers ($16 to $19) set, and the statics they
 * call, each handing on to the player.
 */
public class Audioplayer extends Audioplayer_1600176705_942a27bc63 {

    String statusMessage;
    String infoPath;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoDescription;
    boolean trackInfoReady;

    static void access$3300(Audioplayer player, AudioItem item, LoadResult result) {
        urlLoaded(player, item, result);
    }

    static void access$5100(Audioplayer player) {
        connectRemotePlayer(player);
    }

    static void access$5300(Audioplayer player) {
        removeRemotePlayer(player);
    }

    static void access$5500(Audioplayer player) {
        unbindAudioService(player);
    }
}
