/*
 * Track-info callback for one item. It closes dialog 3, fills the player's track-info fields from
 * the item and the returned info, marks them ready and opens dialog 2.
 */
package com.garsatix.kshslwdjrmx;

final class Audioplayer_1586280846_dd1f96ed1c$17
	implements TrackInfoListener
{
	final Audioplayer_1586280846_dd1f96ed1c owner;
	final AudioItem item;

	Audioplayer_1586280846_dd1f96ed1c$17(Audioplayer_1586280846_dd1f96ed1c audioplayer, AudioItem audioitem)
	{
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		Audioplayer_1600176705_942a27bc63.removeRemotePlayer(owner);
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and genre left blank. The
		// comment field is always blank.
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoGenre = trackinfo.genre;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		owner.trackInfoComment = "";
		owner.trackInfoLocation = item.url;
		Audioplayer_1600176705_942a27bc63.connectRemotePlayer(owner);
		owner.trackInfoReady = true;
		Audioplayer_1600176705_942a27bc63.unbindAudioService(owner);
		owner.showDialog(2);
	}
}
