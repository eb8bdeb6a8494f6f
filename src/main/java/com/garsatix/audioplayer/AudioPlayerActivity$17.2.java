package com.garsatix.audioplayer;

/**
 * Fills and shows the info dialog for one audio item once its track info arrives.
 */
final class AudioPlayerActivity$17 implements TrackInfoListener {
    final AudioPlayerActivity outer;
    final AudioItem audioItem;

    AudioPlayerActivity$17(AudioPlayerActivity baseAudioPlayerActivity,
            AudioItem audioItem) {
        this.outer = baseAudioPlayerActivity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        AudioPlayerActivity.access$5300(this.outer);
        AudioPlayerActivity baseAudioPlayerActivity = this.outer;
        String str = this.audioItem.title;
        baseAudioPlayerActivity.infoTitle = str;
        // Null track info leaves artist, album and details empty rather than null.
        if (trackInfo != null) {
            baseAudioPlayerActivity.infoArtist = trackInfo.artist;
            baseAudioPlayerActivity.infoAlbum = trackInfo.album;
            baseAudioPlayerActivity.infoDetails = trackInfo.details;
        } else {
            baseAudioPlayerActivity.infoArtist = "";
            baseAudioPlayerActivity.infoAlbum = "";
            baseAudioPlayerActivity.infoDetails = "";
        }
        // The comment is always cleared, and the description always comes from the audio item.
        baseAudioPlayerActivity.infoComment = "";
        baseAudioPlayerActivity.infoDescription = this.audioItem.description;
        AudioPlayerActivity.access$5100(this.outer);
        this.outer.infoDialogPending = true;
        AudioPlayerActivity.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
