/*
 * Shows details for one item without any track info. Title and description come from the item, and
 * the artist, album, comment and notes are blanked. Unlike the track-info path, it unbinds the
 * audio service before filling the fields, then reconnects the remote player and opens dialog 2.
 */
package com.garsatix.kshslwdjrmx;

final class Audioplayer_1586280848_fe6ffa8610$18
  implements Runnable
{
  final Audioplayer_1586280848_fe6ffa8610 activity;
  final AudioItem item;

  Audioplayer_1586280848_fe6ffa8610$18(Audioplayer_1586280848_fe6ffa8610 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audioplayer_1600176705_942a27bc63.removeRemotePlayer(this.activity);
    Audioplayer_1600176705_942a27bc63.unbindAudioService(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackComment = "";
    this.activity.trackNotes = "";
    this.activity.trackDescription = this.item.description;
    Audioplayer_1600176705_942a27bc63.connectRemotePlayer(this.activity);
    this.activity.showTrackInfo = true;
    this.activity.showDialog(2);
  }
}
