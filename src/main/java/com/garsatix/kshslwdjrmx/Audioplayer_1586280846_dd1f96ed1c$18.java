/*
 * Runnable that opens the track-info dialog showing only the item's title and location, with the
 * other fields blank. It follows the same steps as the track-info callback, except that the audio
 * service is unbound before the fields are set rather than after.
 */
package com.garsatix.kshslwdjrmx;

final class Audioplayer_1586280846_dd1f96ed1c$18
	implements Runnable
{
	final Audioplayer_1586280846_dd1f96ed1c owner;
	final AudioItem item;

	Audioplayer_1586280846_dd1f96ed1c$18(Audioplayer_1586280846_dd1f96ed1c audioplayer, AudioItem audioitem)
	{
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audioplayer_1600176705_942a27bc63.removeRemotePlayer(owner);
		Audioplayer_1600176705_942a27bc63.unbindAudioService(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoComment = "";
		owner.trackInfoLocation = item.url;
		Audioplayer_1600176705_942a27bc63.connectRemotePlayer(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
