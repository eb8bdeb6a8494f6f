package com.garsatix.kshslwdjrmx;

/**
 * Closes dialog 3 and fills the track fields before showing dialog 2.
 */
final class Audioplayer_1586280848_fe6ffa8610$17 implements TrackInfoListener
{
  final Audioplayer_1586280848_fe6ffa8610 this$0;
  final AudioItem val$a;

  Audioplayer_1586280848_fe6ffa8610$17(Audioplayer_1586280848_fe6ffa8610 paramAudioplayer_1586280848_fe6ffa8610, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayer_1586280848_fe6ffa8610;
    val$a = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audioplayer_1600176705_942a27bc63.removeRemotePlayer(this.this$0);
    String str1 = this.val$a.title;
    this.this$0.trackTitle = str1;
    // When no info is available, artist, album and comment are reset to empty, so values from the
    // previous track are not shown.
    String str2 = "";
    if (paramTrackInfo != null)
    {
      String str3 = paramTrackInfo.artist;
      this.this$0.trackArtist = str3;
      String str4 = paramTrackInfo.album;
      this.this$0.trackAlbum = str4;
      String str5 = paramTrackInfo.comment;
      this.this$0.trackComment = str5;
    }
    else
    {
      this.this$0.trackArtist = str2;
      this.this$0.trackAlbum = str2;
      this.this$0.trackComment = str2;
    }
    // Notes are always cleared, whether or not track info arrived.
    String str7 = "";
    this.this$0.trackNotes = str7;
    String str8 = this.val$a.description;
    this.this$0.trackDescription = str8;
    Audioplayer_1600176705_942a27bc63.connectRemotePlayer(this.this$0);
    this.this$0.showTrackInfo = true;
    Audioplayer_1600176705_942a27bc63.unbindAudioService(this.this$0);
    this.this$0.showDialog(2);
  }
}
