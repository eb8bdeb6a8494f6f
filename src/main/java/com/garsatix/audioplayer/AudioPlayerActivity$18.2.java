package com.garsatix.audioplayer;

/**
 * Fallback that shows the info dialog with only the item's title and description. Artist, album,
 * details and comment are cleared.
 */
final class AudioPlayerActivity$18 implements Runnable {
    final AudioPlayerActivity outer;
    final AudioItem audioItem;

    AudioPlayerActivity$18(AudioPlayerActivity baseAudioPlayerActivity,
            AudioItem audioItem) {
        this.outer = baseAudioPlayerActivity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // As in the track-info path, dialog 3 goes before dialog 2 is shown.
        this.outer.removeDialog(3);
        AudioPlayerActivity.access$5300(this.outer);
        AudioPlayerActivity.access$5500(this.outer);
        AudioPlayerActivity baseAudioPlayerActivity = this.outer;
        String str = this.audioItem.title;
        baseAudioPlayerActivity.infoTitle = str;
        baseAudioPlayerActivity.infoArtist = "";
        baseAudioPlayerActivity.infoAlbum = "";
        baseAudioPlayerActivity.infoDetails = "";
        baseAudioPlayerActivity.infoComment = "";
        baseAudioPlayerActivity.infoDescription = this.audioItem.description;
        AudioPlayerActivity.access$5100(this.outer);
        this.outer.infoDialogPending = true;
        this.outer.showDialog(2);
    }
}
