/*
 * Load listener tied to one player and one item. On success it hands both, with the result, to
 * urlLoaded. On error it only stores the message on the player, and only for codes -3 or -1.
 */
package com.garsatix.kshslwdjrmx;

final class Audioplayer_1586280846_dd1f96ed1c$16
	implements Loader.LoadListener
{
	final Audioplayer_1586280846_dd1f96ed1c owner;
	final AudioItem item;

	Audioplayer_1586280846_dd1f96ed1c$16(Audioplayer_1586280846_dd1f96ed1c audioplayer, AudioItem audioitem)
	{
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onLoaded(LoadResult loadresult)
	{
		Audioplayer_1600176705_942a27bc63.urlLoaded(owner, item, loadresult);
	}

	@Override
	public final void onError(String message, int errorCode)
	{
		if(errorCode == -3 || errorCode == -1)
		{
			owner.lastLoadError = message;
		}
	}
}
