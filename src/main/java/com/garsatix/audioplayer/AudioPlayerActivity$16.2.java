package com.garsatix.audioplayer;

/**
 * Load callback for one audio item. A loaded track goes back to the activity together with that
 * item.
 */
final class AudioPlayerActivity$16 implements MediaController.LoadListener {
    final AudioPlayerActivity outer;
    final AudioItem audioItem;

    AudioPlayerActivity$16(
            AudioPlayerActivity baseAudioPlayerActivity,
            AudioItem audioItem) {
        this.outer = baseAudioPlayerActivity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(LoadedTrack loadedTrack) {
        AudioPlayerActivity.access$3300(this.outer, this.audioItem, loadedTrack);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep their message; other errors are dropped.
        if (i == -3 || i == -1) {
            this.outer.loadErrorMessage = str;
        }
    }
}
