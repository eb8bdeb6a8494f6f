/*
 * Shows details for one item once track info arrives. It closes dialog 3 and removes the remote
 * player, then fills the activity's track fields: the title and description come from the item,
 * and the artist, album and comment come from the info. When the info is null, those three fields
 * are blanked. Notes are always cleared. It reconnects the remote player, unbinds the audio
 * service, and finally opens dialog 2.
 */
package com.garsatix.kshslwdjrmx;

final class Audioplayer_1586280848_fe6ffa8610$17 implements TrackInfoListener
{
  final Audioplayer_1586280848_fe6ffa8610 activity;
  final AudioItem item;

  Audioplayer_1586280848_fe6ffa8610$17(Audioplayer_1586280848_fe6ffa8610 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    Audioplayer_1600176705_942a27bc63.removeRemotePlayer(this.activity);
    this.activity.trackTitle = this.item.title;
    if (info != null)
    {
      this.activity.trackArtist = info.artist;
      this.activity.trackAlbum = info.album;
      this.activity.trackComment = info.comment;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackComment = "";
    }
    this.activity.trackNotes = "";
    this.activity.trackDescription = this.item.description;
    Audioplayer_1600176705_942a27bc63.connectRemotePlayer(this.activity);
    this.activity.showTrackInfo = true;
    Audioplayer_1600176705_942a27bc63.unbindAudioService(this.activity);
    this.activity.showDialog(2);
  }
}
