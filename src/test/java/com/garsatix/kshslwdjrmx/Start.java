/*
 * Runs the app by hand rather than checking it. One JUnit method serves stubs/tracks over HTTP,
 * launches the player through Host and prints the screen. It then optionally performs one user
 * action chosen by system properties and prints the screen again. print reads the grid, the
 * current playlist and the cache together, so its rows line up with playlist tracks by index.
 */
package com.garsatix.kshslwdjrmx;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/**
 * The program's start here (not a test): launches the player under Robolectric, with the shipped
 * tracks served from stubs/tracks on localhost:8000, and prints what the screen shows. Given
 * -Dtrack=N (from 1) and -Daction=play, info, download or delete, it does what the user's touch
 * does and prints the screen after.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	private final Host host = new Host();
	private Audioplayer_1600176705_942a27bc63 player;

	@Test
	public void start() throws Exception {
		// Port 8000 is fixed because the shipped playlist's urls point there, as
		// PlaylistManagerTest's expected radio url shows.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
		server.createContext("/", exchange -> {
			// The request path is resolved under stubs/tracks, and a missing file gets a 404.
			File file = new File("stubs/tracks", exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			exchange.getResponseHeaders().set("Content-Type",
					file.getName().endsWith(".m3u") ? "audio/x-mpegurl" : "audio/mpeg");
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		try {
			player = Robolectric.buildActivity(Audioplayer_1600176705_942a27bc63.class).setup().get();
			// Waits for any rows at all, since no track count is fixed here.
			host.await(() -> !Host.titles(player).isEmpty());
			print();
			String action = System.getProperty("action", "");
			if (action.isEmpty()) {
				return;
			}
			// The track property counts from 1, so -Dtrack=2 names index 1.
			int track = Integer.parseInt(System.getProperty("track", "1")) - 1;
			RecyclerView grid = player.findViewById(R.id.tracks);
			String url = Audioplayer_1600176705_942a27bc63_PlaylistManager.getCurrentPlaylist().tracks.get(track).url;
			AudioCacheService cache = host.service(AudioCacheService.class);
			if ("play".equals(action)) {
				grid.getChildAt(track).performClick();
				// Either playback starting or a status message ends the wait, so an unplayable
				// track does not time out.
				host.await(() -> host.playing() != null || status().length() > 0);
			}
			else {
				int title = "info".equals(action) ? R.string.track_info
						: "download".equals(action) ? R.string.download : R.string.delete_download;
				if ("delete".equals(action)) {
					// Only a download can be deleted: download it first.
					Host.pick(player, track, R.string.download);
					host.await(() -> cache.isCached(url));
				}
				Host.pick(player, track, title);
				// Each action waits on its own sign: info on the dialog flag or a toast, download
				// on the url being cached, delete on it no longer being cached.
				host.await("info".equals(action) ? () -> player.trackInfoShown || ShadowToast.getTextOfLatestToast() != null
						: "download".equals(action) ? () -> cache.isCached(url) : () -> !cache.isCached(url));
			}
			System.out.println("After " + action + " on track " + (track + 1) + ":");
			print();
		}
		finally {
			// Stopping in finally frees port 8000 even when an action fails or times out.
			server.stop(0);
		}
	}

	private String status() {
		return ((TextView) player.findViewById(R.id.status)).getText().toString();
	}

	private void print() {
		RecyclerView grid = player.findViewById(R.id.tracks);
		AudioCacheService cache = host.service(AudioCacheService.class);
		StringBuilder screen = new StringBuilder();
		screen.append("== ").append(player.getTitle()).append(" (")
				.append(((GridLayoutManager) grid.getLayoutManager()).getSpanCount()).append(" columns)\n");
		List<String> titles = Host.titles(player);
		List<AudioItem> tracks = Audioplayer_1600176705_942a27bc63_PlaylistManager.getCurrentPlaylist().tracks;
		for (int i = 0; i < titles.size(); i++) {
			// A row reads like " 1. Morning" with the title padded to 16 columns, then
			// [downloaded] when its url is cached.
			screen.append(String.format("%2d. %-16s %s%n", i + 1, titles.get(i),
					cache.isCached(tracks.get(i).url) ? "[downloaded]" : ""));
		}
		if (status().length() > 0) {
			screen.append("Status: ").append(status()).append('\n');
		}
		if (host.playing() != null) {
			screen.append("Playing: ").append(host.playing()).append('\n');
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog still showing is printed, so a dismissed one is left out.
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			screen.append("Dialog:\n  ").append(shadowOf((AlertDialog) dialog).getMessage().toString()
					.replace("\n", "\n  ")).append('\n');
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			screen.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		System.out.print(screen);
	}
}
