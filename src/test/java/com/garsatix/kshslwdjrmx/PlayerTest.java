/*
 * End-to-end tests of the player activity. Each test writes a playlist of urls on a loopback HTTP
 * server, starts the activity and waits through Host until the grid shows the expected rows. It
 * then clicks or long-presses rows and awaits what AudioService plays, the status line, the info
 * dialog, a toast or the cache. Host drives services and loopers throughout; after every test,
 * stop destroys the activity, closes the Host and stops the server, in that order.
 */
package com.garsatix.kshslwdjrmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player's jobs, from its launcher as a user drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	/**
	 * Built once; every served path given a null body returns these bytes.
	 */
	private static final byte[] TAGGED = tagged();

	private final Host host = new Host();
	private HttpServer server;
	private ActivityController<Audioplayer_1600176705_942a27bc63> controller;
	private Audioplayer_1600176705_942a27bc63 player;

	@After
	public void stop() {
		// Every test sets controller, including the one that bypasses start.
		controller.destroy();
		host.close();
		if (server != null) {
			server.stop(0);
		}
	}

	/** 200 bytes of audio, then an ID3v1 tag. */
	private static byte[] tagged() {
		// That is 200 zero bytes plus a 128-byte tag. The 97 text bytes below fill its start and
		// leave comment and genre zero, which the info dialog shows as an empty Comment.
		byte[] file = new byte[328];
		byte[] tag = ("TAG" + pad("Tag title", 30) + pad("An artist", 30) + pad("An album", 30) + "1999")
				.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(tag, 0, file, 200, tag.length);
		return file;
	}

	private static String pad(String text, int length) {
		StringBuilder padded = new StringBuilder(text);
		// Pads with NUL up to the field width; a longer text is left as it is.
		while (padded.length() < length) {
			padded.append('\0');
		}
		return padded.toString();
	}

	/** Serves the given paths and bodies on loopback; any other path is not found. */
	private String serve(final String... pathsAndBodies) throws Exception {
		// Port 0 takes any free port, and the returned base url carries the port chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = null;
			for (int i = 0; i < pathsAndBodies.length; i += 2) {
				// Pairs are scanned to the end, so for a repeated path the last body wins.
				if (exchange.getRequestURI().getPath().equals(pathsAndBodies[i])) {
					body = pathsAndBodies[i + 1] == null ? TAGGED
							: pathsAndBodies[i + 1].getBytes(StandardCharsets.UTF_8);
				}
			}
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of -1 sends headers with no body, which is how unknown paths get a bare
			// 404.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Saves a playlist of the given title, url and type triples, which the player then loads. */
	private void savePlaylist(String... tracks) throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test", "Test");
		// Integer division drops an incomplete trailing triple: 7 strings make 2 tracks.
		String[] titles = new String[tracks.length / 3];
		String[] urls = new String[titles.length];
		String[] types = new String[titles.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = tracks[3 * i];
			urls[i] = tracks[3 * i + 1];
			types[i] = tracks[3 * i + 2];
		}
		Playlist playlist = expander.expand(urls, titles, new String[titles.length], types).build();
		// Written under the file name given by the playlist_file string, so the player's start
		// loads it.
		new Playlist.PlaylistLoader(playlist).save(host.app, host.app.getString(R.string.playlist_file));
	}

	private void start(int tracks) throws Exception {
		controller = Robolectric.buildActivity(Audioplayer_1600176705_942a27bc63.class).setup();
		player = controller.get();
		// Waits until the grid has exactly that many child views.
		host.await(() -> titles().size() == tracks);
	}

	private RecyclerView grid() {
		return player.findViewById(R.id.tracks);
	}

	private List<String> titles() {
		return Host.titles(player);
	}

	private String playing() {
		return host.playing();
	}

	private void tap(int track) {
		grid().getChildAt(track).performClick();
	}

	private String status() {
		return ((TextView) player.findViewById(R.id.status)).getText().toString();
	}

	/** Reads the info dialog, then closes it. */
	private String infoDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.dismiss();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void firstStartExpandsTheShippedPlaylistAndTheNextStartLoadsIt() throws Exception {
		start(3);
		assertEquals(Arrays.asList("Morning", "Evening", "Night radio"), titles());
		// 320 px wide, 160 px a column.
		assertEquals(2, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
		// Waits for the expanded playlist to be written before the activity goes.
		host.await(() -> Audioplayer_1600176705_942a27bc63_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
		controller.destroy();

		// Clearing the static current playlist makes the second start read the saved file instead
		// of reusing the one in memory.
		Audioplayer_1600176705_942a27bc63_PlaylistManager.setCurrentPlaylist(null);
		start(3);
		// FRESH, not SAVED, is expected once the player loads the file back.
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1600176705_942a27bc63_PlaylistManager.readStatus(host.app));
		assertEquals(Arrays.asList("Morning", "Evening", "Night radio"), titles());
	}

	@Test
	public void aTappedTrackPlaysAndTheNextFollowsIt() throws Exception {
		// The m3u names one url, the pls one url and the empty m3u none, while gone.m3u is never
		// served.
		String base = serve("/list.m3u", "#EXTM3U\n\n#EXTINF:-1,B\n" + "http://x/b.mp3\n", "/list.pls",
				"[playlist]\nNumberOfEntries=1\nFile1=http://x/c.mp3\n", "/empty.m3u", "#EXTM3U\n");
		savePlaylist("A", base + "/a.mp3", "file", "B", base + "/b.mp3", "file", "M3U", base + "/list.m3u",
				"stream", "PLS", base + "/list.pls", "stream", "Empty", base + "/empty.m3u", "stream", "Gone",
				base + "/gone.m3u", "stream");
		start(6);

		tap(0);
		host.await(() -> (base + "/a.mp3").equals(playing()));
		// Idling 1500 ms of main-looper time passes the 1000 ms duration Host gives every track,
		// so A completes and row B is expected next.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		host.await(() -> (base + "/b.mp3").equals(playing()));

		tap(2);
		// A stream row plays the first url its playlist file lists, not the file's own url.
		host.await(() -> "http://x/b.mp3".equals(playing()));
		tap(3);
		host.await(() -> "http://x/c.mp3".equals(playing()));

		tap(4);
		host.await(() -> status().length() > 0);
		// An empty playlist file yields nothing_to_play with the row's url, and the 404 below
		// yields unable_to_read_track.
		assertEquals(player.getString(R.string.nothing_to_play, base + "/empty.m3u"), status());
		tap(5);
		host.await(() -> status().startsWith("Unable"));
		assertEquals(player.getString(R.string.unable_to_read_track, base + "/gone.m3u"), status());
	}

	@Test
	public void aNextTrackThatNamesAPlaylistFilePlaysItsFirstEntry() throws Exception {
		String base = serve("/list.m3u", "http://x/b.mp3\n");
		savePlaylist("A", base + "/a.mp3", "file", "M3U", base + "/list.m3u", "stream");
		start(2);

		tap(0);
		host.await(() -> (base + "/a.mp3").equals(playing()));
		// After A ends, the next row is a playlist file, and an m3u without a header line still
		// gives its entry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		host.await(() -> "http://x/b.mp3".equals(playing()));
	}

	/** Only a started service outlives the unbinds of track info and of leaving the player. */
	@Test
	public void thePlayerStartsAudioServiceAsWellAsBindingIt() {
		controller = Robolectric.buildActivity(Audioplayer_1600176705_942a27bc63.class).setup();
		// Counts every intent Robolectric recorded for AudioService, starts and bindings alike.
		long audio = shadowOf(host.app).getAllStartedServices().stream()
				.filter(intent -> intent.getComponent().getClassName().equals(AudioService.class.getName())).count();
		// Robolectric lists the binding among the started services.
		assertEquals(2, audio);
	}

	@Test
	public void trackInfoShowsTheTagOrWhatTheTrackHas() throws Exception {
		// A null body serves the tagged bytes, and plain.mp3 is text with no tag; radio.m3u and
		// gone.mp3 are never served.
		String base = serve("/tagged.mp3", null, "/plain.mp3", "no tag here");
		savePlaylist("Tagged", base + "/tagged.mp3", "file", "Plain", base + "/plain.mp3", "file", "Radio",
				base + "/radio.m3u", "stream", "Gone", base + "/gone.mp3", "file");
		start(4);

		Host.pick(player, 0, R.string.track_info);
		host.await(() -> player.trackInfoShown);
		// The title is the playlist's, Tagged, not the tag's Tag title; the other fields come from
		// the tag, and the url ends the text.
		assertEquals("Title: Tagged\nArtist: An artist\nAlbum: An album\nYear: 1999\nComment: \n" + base
				+ "/tagged.mp3", infoDialog());

		// The flag stays set after a dialog, so it is cleared before each next pick.
		player.trackInfoShown = false;
		Host.pick(player, 1, R.string.track_info);
		host.await(() -> player.trackInfoShown);
		assertTrue(infoDialog().startsWith("Title: Plain\nArtist: \nAlbum: \nYear: \n"));

		player.trackInfoShown = false;
		Host.pick(player, 2, R.string.track_info);
		host.await(() -> player.trackInfoShown);
		// A stream whose playlist file is not served still gets a dialog with its title and empty
		// fields.
		assertTrue(infoDialog().startsWith("Title: Radio\nArtist: \n"));

		Host.pick(player, 3, R.string.track_info);
		host.await(() -> ShadowToast.getTextOfLatestToast() != null);
		// A file that answers 404 gets a toast instead of a dialog, which is why the flag was not
		// reset before this pick.
		assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDownloadedTrackPlaysFromTheCacheUntilItIsDeleted() throws Exception {
		String base = serve("/a.mp3", null);
		String url = base + "/a.mp3";
		savePlaylist("A", url, "file");
		start(1);
		AudioCacheService cache = host.service(AudioCacheService.class);

		Host.pick(player, 0, R.string.download);
		host.await(() -> cache.isCached(url));
		File cached = new File(cache.getCachePath(url));
		// The cached file holds exactly the served bytes.
		assertTrue(Arrays.equals(TAGGED, Files.readAllBytes(cached.toPath())));
		tap(0);
		// Once downloaded, playing reports the local cache path rather than the url.
		host.await(() -> cached.getPath().equals(playing()));
		// With the server gone, the tag can only come from the downloaded file.
		server.stop(0);
		Host.pick(player, 0, R.string.track_info);
		host.await(() -> player.trackInfoShown);
		assertTrue(infoDialog().contains("Artist: An artist"));

		Host.pick(player, 0, R.string.delete_download);
		host.await(() -> !cache.isCached(url));
		// Deleting the download removes the file itself, not only the cache entry.
		assertFalse(cached.exists());
	}
}
