package com.garsatix.kshslwdjrmx;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of the playlist it was told of.
 */
public class AudioService extends Service {

	private static volatile Playlist playlist;

	public static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	public static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
