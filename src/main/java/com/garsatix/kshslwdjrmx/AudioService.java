/*
 * Holds one MediaPlayer at a time: play releases the old one, prepares the new one asynchronously
 * and starts it once it is prepared. The playlist is static and volatile, so the playlist
 * callbacks may set it from any thread; each completion reads it once into a local. On completion
 * the service finds the current track's url in the playlist, loads the following track through
 * Loader and plays the loaded url. The last track, a url not in the playlist, or a failed load
 * ends playback.
 */
package com.garsatix.kshslwdjrmx;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it was told of. The player binds it and hands it a url to
 * play; when a track ends, the next track of the playlist is played as a tap plays it, through
 * Loader.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {

	private static volatile Playlist playlist;

	MediaPlayer mediaPlayer;
	private AudioItem current;

	public static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	public static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	/**
	 * Plays url, the file or stream that item stands for.
	 */
	void play(AudioItem item, String url) {
		release();
		current = item;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		try {
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepareAsync();
		}
		catch (IOException e) {
			// When setDataSource fails, no player is left, so no completion can fire for this
			// track.
			release();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Playlist pl = playlist;
		if (pl == null || current == null) {
			return;
		}
		// The loop stops one short of the end, so the last track has no successor and i + 1 stays
		// in range. When urls repeat, the first match wins.
		for (int i = 0; i < pl.tracks.size() - 1; i++) {
			if (pl.tracks.get(i).url.equals(current.url)) {
				final AudioItem next = pl.tracks.get(i + 1);
				Loader.load(this, next.url, new Loader.LoadListener() {
					@Override
					public void onLoaded(LoadResult result) {
						// result.url is what Loader produced, which may differ from next.url.
						play(next, result.url);
					}

					@Override
					public void onError(String message, int code) {
						// Playback ends here, as at the playlist's end.
					}
				}, null);
				return;
			}
		}
	}

	private void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new CacheBinder<>(this);
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}
}
