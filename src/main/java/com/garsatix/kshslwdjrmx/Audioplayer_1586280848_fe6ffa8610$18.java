package com.garsatix.kshslwdjrmx;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Artist, album, comment
 * and notes are emptied.
 */
final class Audioplayer_1586280848_fe6ffa8610$18
  implements Runnable
{
  final Audioplayer_1586280848_fe6ffa8610 this$0;
  final AudioItem val$a;

  Audioplayer_1586280848_fe6ffa8610$18(Audioplayer_1586280848_fe6ffa8610 paramAudioplayer_1586280848_fe6ffa8610, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayer_1586280848_fe6ffa8610;
    val$a = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audioplayer_1600176705_942a27bc63.removeRemotePlayer(this.this$0);
    Audioplayer_1600176705_942a27bc63.unbindAudioService(this.this$0);
    String str1 = this.val$a.title;
    this.this$0.trackTitle = str1;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackComment = "";
    this.this$0.trackNotes = "";
    String str2 = this.val$a.description;
    this.this$0.trackDescription = str2;
    Audioplayer_1600176705_942a27bc63.connectRemotePlayer(this.this$0);
    this.this$0.showTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
