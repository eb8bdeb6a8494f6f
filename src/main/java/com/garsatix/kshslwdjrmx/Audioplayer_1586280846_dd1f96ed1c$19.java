/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.garsatix.kshslwdjrmx;

import android.widget.Toast;

final class Audioplayer_1586280846_dd1f96ed1c$19
	implements Runnable
{
	final Audioplayer_1586280846_dd1f96ed1c owner;

	Audioplayer_1586280846_dd1f96ed1c$19(Audioplayer_1586280846_dd1f96ed1c audioplayer)
	{
		owner = audioplayer;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
