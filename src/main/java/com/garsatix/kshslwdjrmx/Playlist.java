/*
 * Holds a playlist's details and its track list, together with two helpers that produce a
 * Playlist. PlaylistLoader reads one from a JSON file in internal storage with open and hands it
 * out through readPlaylist, or it writes the Playlist it was built with through save. Its volatile
 * state moves from PENDING to RUNNING and ends at FINISHED or ERROR. PlaylistExpander gathers
 * tracks from parallel arrays in expand and copies them, with its details, into a fresh Playlist
 * in build. cancel can stop an expand between tracks.
 */
package com.garsatix.kshslwdjrmx;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks.
 */
public class Playlist {

	public String id;
	public String title;
	public String description;
	public String author;
	public String artwork;
	public String category;
	/**
	 * Starts empty and is mutable; open and build fill it by adding tracks.
	 */
	public List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Reads a playlist from, or saves one to, a file in the app's internal storage. The file
	 * holds the playlist as JSON, with the time it was saved.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, FINISHED, ERROR, CANCELLED }

		/**
		 * Public and volatile, so another thread can read it, or set it to CANCELLED before open
		 * starts.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		// When the file was saved, in milliseconds since the epoch
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the playlist in the file. A missing file throws FileNotFoundException; a file
		 * that does not hold a playlist throws IOException.
		 */
		public void open(Context context, String filename) throws IOException {
			// A loader already set to CANCELLED reads nothing and leaves playlist as it was.
			if (isCancelled()) return;
			state = LoaderState.RUNNING;
			try {
				StringBuilder text = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						context.openFileInput(filename), "UTF-8"));
				try {
					String line;
					while ((line = reader.readLine()) != null) text.append(line);
				} finally {
					reader.close();
				}
				JSONObject json = new JSONObject(text.toString());
				// timestamp and tracks are required: a file missing either throws JSONException,
				// which is turned into an IOException below.
				timestamp = json.getLong("timestamp");
				// Every other field is optional and reads as null when its key is absent.
				playlist = new Playlist(json.optString("id", null), json.optString("title", null));
				playlist.description = json.optString("description", null);
				playlist.author = json.optString("author", null);
				playlist.artwork = json.optString("artwork", null);
				playlist.category = json.optString("category", null);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					playlist.tracks.add(new AudioItem(track.optString("id", null),
							track.optString("title", null), track.optString("url", null),
							track.optString("description", null), track.optString("type", null)));
				}
			} catch (JSONException ex) {
				// Parse errors are rethrown as IOException, so callers handle a single exception
				// type; the state records the failure first.
				state = LoaderState.ERROR;
				throw new IOException(ex);
			} catch (IOException ex) {
				state = LoaderState.ERROR;
				throw ex;
			}
			// Moves on only from RUNNING, so a state that another thread set during the read is
			// kept.
			if (state == LoaderState.RUNNING) state = LoaderState.FINISHED;
		}

		/**
		 * The playlist read by {@link #open}.
		 */
		public Playlist readPlaylist(Context context) {
			// Null until open succeeds, unless the loader was constructed with a playlist; the
			// context argument is not used.
			return playlist;
		}

		/**
		 * Writes the playlist this loader was made with, and the time now, to the file.
		 */
		public void save(Context context, String filename) throws IOException {
			// Unlike open, this ignores CANCELLED. It needs the loader to have been built with a
			// playlist.
			state = LoaderState.RUNNING;
			try {
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				// With org.json, putting a null value removes the key, so null details are simply
				// left out and open reads them back as null.
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("author", playlist.author);
				json.put("artwork", playlist.artwork);
				json.put("category", playlist.category);
				json.put("timestamp", timestamp);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					JSONObject track = new JSONObject();
					track.put("id", item.id);
					track.put("title", item.title);
					track.put("url", item.url);
					track.put("description", item.description);
					track.put("type", item.type);
					tracks.put(track);
				}
				json.put("tracks", tracks);
				OutputStreamWriter writer = new OutputStreamWriter(
						context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
				try {
					writer.write(json.toString());
				} finally {
					writer.close();
				}
			} catch (JSONException ex) {
				state = LoaderState.ERROR;
				throw new IOException(ex);
			} catch (IOException ex) {
				state = LoaderState.ERROR;
				throw ex;
			}
			// Set unconditionally, so every save that returns normally ends in FINISHED.
			state = LoaderState.FINISHED;
		}

		public boolean hasError() {
			return state == LoaderState.ERROR;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}
	}

	/**
	 * Builds a new playlist with the given details and the tracks of the given arrays.
	 */
	public static class PlaylistExpander {

		public String description;
		public String author;
		public String artwork;
		public String category;
		public String title;
		private final String id;
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * Reuses the loader's states; this class only ever sets PENDING, RUNNING, FINISHED and
		 * CANCELLED.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds a track for each file, with the title, description and type at the same index.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// If cancelled before starting, nothing is added and the expander is returned as it
			// is.
			if (isCancelled()) return this;
			state = PlaylistLoader.LoaderState.RUNNING;
			// Checks for cancellation before each track. titles, descriptions and trackTypes must
			// each be at least as long as files, or indexing past their end throws.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				// Each id is the file's index in this call's arrays, so the third file gets "2".
				tracks.add(new AudioItem(String.valueOf(i), titles[i], files[i], descriptions[i],
						trackTypes[i]));
			}
			// A cancel during the loop keeps CANCELLED instead of being overwritten with FINISHED.
			if (state == PlaylistLoader.LoaderState.RUNNING) state = PlaylistLoader.LoaderState.FINISHED;
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(id, title);
			playlist.description = description;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.category = category;
			// Copies the tracks into the playlist's own list, so a later expand does not change a
			// playlist that was already built.
			playlist.tracks.addAll(tracks);
			return playlist;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}
	}
}
