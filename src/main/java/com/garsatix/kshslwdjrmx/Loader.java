/*
 * Resolves a track's url on a new background thread, then reports the outcome on the main thread.
 * In load, a url ending in .m3u or .pls goes through firstEntry, which reads the source that open
 * returns and scans it line by line. Any other url passes through unchanged. The outcome becomes
 * either a LoadResult or an error message with a code, and it is posted to the main Looper. There
 * the listener runs first and whenDone after it.
 */
package com.garsatix.kshslwdjrmx;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

/**
 * Loads a track's url off the main thread. A url that names a playlist file (.m3u, .pls) gives
 * that file's first entry; any other url is played as it is.
 */
public final class Loader {

	/**
	 * Hears how a load ended, on the main thread.
	 */
	public interface LoadListener {

		void onLoaded(LoadResult result);

		/**
		 * @param code -1 when the playlist file can't be read, -3 when it holds nothing playable
		 */
		void onError(String message, int code);
	}

	private Loader() {
	}

	/**
	 * Loads url, then calls the listener and after it whenDone (if any), both on the main thread.
	 */
	static void load(final Context context, final String url, final LoadListener listener,
			final Runnable whenDone) {
		// Bound to the main Looper, so the post below reaches the main thread whichever thread
		// called load.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				String entry = url;
				String error = null;
				int code = 0;
				// Lower-cased with Locale.ROOT, so "A.PLS" matches the extension check and the
				// result does not depend on the device's locale.
				String lower = url.toLowerCase(Locale.ROOT);
				if (lower.endsWith(".m3u") || lower.endsWith(".pls")) {
					try {
						entry = firstEntry(url, lower.endsWith(".pls"));
						if (entry == null) {
							error = context.getString(R.string.nothing_to_play, url);
							code = -3;
						}
					}
					catch (IOException e) {
						error = context.getString(R.string.unable_to_read_track, url);
						code = -1;
					}
				}
				// A result exists only when no error was set; for a url like "x.mp3", entry is
				// still the url unchanged.
				final LoadResult result = error == null ? new LoadResult(entry) : null;
				final String message = error;
				final int errorCode = code;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							listener.onLoaded(result);
						}
						else {
							listener.onError(message, errorCode);
						}
						// Runs after the listener, whether the load succeeded or failed.
						if (whenDone != null) {
							whenDone.run();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Opens a url, or a path on this device.
	 */
	static InputStream open(String location) throws IOException {
		// Anything containing "://" is opened as a URL; every other string is opened as a file
		// path, so a bare "song.m3u" is read from the file system.
		return location.contains("://") ? new URL(location).openStream() : new FileInputStream(location);
	}

	/**
	 * The first entry of an M3U file (its first line that is not blank or a comment), or of a PLS
	 * file (its first FileN= line); null when it has none.
	 */
	static String firstEntry(String location, boolean pls) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(open(location), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (pls) {
					// The "File" prefix may be in any case, and '=' must come after it, so
					// "file1=x" gives "x" but "File=x" is skipped because its '=' is at index 4.
					if (line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 4) {
						return line.substring(line.indexOf('=') + 1).trim();
					}
				}
				else if (line.length() > 0 && !line.startsWith("#")) {
					return line;
				}
			}
			return null;
		}
		finally {
			// Closed on every path, including an early return of an entry.
			reader.close();
		}
	}
}
