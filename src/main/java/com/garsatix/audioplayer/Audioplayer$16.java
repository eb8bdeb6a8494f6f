/*
 * Listener for loading one item: a successful load hands the player, the item and the result to
 * urlLoaded, while a failed load may record its error message on the player.
 */
package com.garsatix.audioplayer;

import com.garsatix.kshslwdjrmx.AudioItem;
import com.garsatix.kshslwdjrmx.Audioplayer_1600176705_942a27bc63;
import com.garsatix.kshslwdjrmx.LoadResult;
import com.garsatix.kshslwdjrmx.Loader;

// Receives the result of loading a selected item.
final class Audioplayer$16 implements Loader.LoadListener {
	final Audioplayer outer;
	final AudioItem item;

	Audioplayer$16(Audioplayer audioplayer, AudioItem item) {
		outer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		Audioplayer_1600176705_942a27bc63.urlLoaded(outer, item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 set statusMessage; any other error code leaves it unchanged.
		if ((code == -3) || (code == -1))
			outer.statusMessage = message;
	}
}
