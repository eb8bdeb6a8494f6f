/*
 * Tests the playlist manager service's actions one batch at a time. run queues load, expand, save
 * or cancel intents on a fresh service and idles its worker and the main looper. broadcasts then
 * turns what the receiver heard into short strings, which each test compares with the expected
 * sequence. The static current playlist and AudioService's copy are reset before each test so no
 * playlist leaks between tests. Probe overrides the points where the service reads resources and
 * files, to record the static status checks at each step.
 */
package com.garsatix.kshslwdjrmx;

import static com.garsatix.kshslwdjrmx.Audioplayer_1600176705_942a27bc63_PlaylistManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final Class<Audioplayer_1600176705_942a27bc63_PlaylistManager> MANAGER =
            Audioplayer_1600176705_942a27bc63_PlaylistManager.class;
    /**
     * Prefix of every extra name read here, such as FILENAME, STATUS, PLAYLIST_ID and
     * MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.";

    private Application app;
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    /** The service, noting what the static checks say when it reads its arrays or opens a file. */
    public static class Probe extends Audioplayer_1600176705_942a27bc63_PlaylistManager {
        final List<String> notes = new ArrayList<>();

        private void note(String step) {
            // Each note is the step name followed by three booleans, for example "save false false
            // true".
            notes.add(step + " " + isExpanding(this) + " " + isLoadingOrExpanding(this) + " " + isSavingOrExpanding(this));
        }

        @Override
        public Resources getResources() {
            note("expand");
            return super.getResources();
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            note("save");
            return super.openFileOutput(name, mode);
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            note("load");
            return super.openFileInput(name);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist and AudioService's playlist are static, so both are cleared to keep
        // tests apart.
        setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Broadcast actions are the manager's prefix, then "broadcast.", then the name, for
            // example prefix + "broadcast.PLAYLIST_SAVED".
            filter.addAction(getActionPrefix() + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is one instance per application, so a receiver left registered
        // would hear later tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static Playlist mine() {
        // Every metadata field and all five track fields are set, so assertMine shows that none is
        // lost on a round trip.
        Playlist playlist = new Playlist("mine", "My tracks");
        playlist.description = "Some tracks";
        playlist.author = "Me";
        playlist.artwork = "cover.png";
        playlist.category = "Tests";
        playlist.tracks.add(new AudioItem("0", "One", "http://127.0.0.1/one.mp3", "The first", "file"));
        return playlist;
    }

    private static void assertMine(Playlist playlist) {
        assertEquals(asList("mine", "My tracks", "Some tracks", "Me", "cover.png", "Tests"), asList(playlist.id,
                playlist.title, playlist.description, playlist.author, playlist.artwork, playlist.category));
        AudioItem item = playlist.tracks.get(0);
        assertEquals(asList("0", "One", "http://127.0.0.1/one.mp3", "The first", "file"),
                asList(item.id, item.title, item.url, item.description, item.type));
    }

    private static Playlist heardByAudioService() {
        // Read by reflection from AudioService's static playlist field, to check that the manager
        // handed over the same instance.
        return ReflectionHelpers.getStaticField(AudioService.class, "playlist");
    }

    private Intent intent(String action, String filename) {
        // Builds raw intents for actions or extras the create helpers don't give: prefix +
        // "action." + the name, aimed at the manager class, with the file name extra (null for
        // CANCEL).
        return new Intent(getActionPrefix() + "action." + action, null, app, MANAGER).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expandIntent(String filename) {
        // Uses the shipped arrays; the tests expect an expand built this way to be followed by a
        // save to the file name.
        return createExpandIntent(app, filename, R.array.playlist_files, R.array.playlist_titles,
                R.array.playlist_descriptions, R.array.playlist_track_types, true);
    }

    /** Queues the intents on a new service, as startService does, and returns it once all are handled and heard. */
    private <T extends Audioplayer_1600176705_942a27bc63_PlaylistManager> T run(Class<T> service, Intent... intents) {
        ServiceController<T> controller = Robolectric.buildService(service).create();
        // The service's worker looper, read from its mServiceLooper field.
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper"));
        // Paused so every intent is queued before any is handled, as the cancel test needs its
        // CANCEL queued while the LOAD or EXPAND is still pending.
        worker.pause();
        // Start ids run 1, 2, 3 in intent order.
        for (int i = 0; i < intents.length; i++) controller.withIntent(intents[i]).startCommand(0, i + 1);
        worker.unPause();
        worker.idle();
        // LocalBroadcastManager delivers on the main looper, so that looper is idled after the
        // worker.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Each broadcast heard: its name, then its status, else its playlist id, else its file name. */
    private List<String> broadcasts() {
        List<String> list = new ArrayList<>();
        for (Intent intent : received) {
            String detail = intent.getStringExtra(EXTRA + "STATUS");
            // The fallback order is STATUS, then PLAYLIST_ID, then FILENAME; when none is present
            // the detail reads null.
            if (detail == null) detail = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            if (detail == null) detail = intent.getStringExtra(EXTRA + "FILENAME");
            // The action's prefix is cut, so PLAYLIST_LOADED carrying id mine becomes
            // "PLAYLIST_LOADED mine".
            list.add(intent.getAction().substring((getActionPrefix() + "broadcast.").length()) + " " + detail);
        }
        // Cleared so the next call returns only broadcasts heard after this one.
        received.clear();
        return list;
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrentAndTellsAudioService() throws IOException {
        new Playlist.PlaylistLoader(mine()).save(app, "saved.json");
        run(MANAGER, createLoadIntent(app, "saved.json"));
        assertEquals(asList("PLAYLIST_LOADED mine"), broadcasts());
        // A freshly loaded playlist reports FRESH, whereas saving gives SAVED.
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        assertMine(getCurrentPlaylist());
        // The same instance, not a copy, is expected at AudioService.
        assertSame(getCurrentPlaylist(), heardByAudioService());
    }

    @Test
    public void aStaleMissingOrBrokenFileIsNotLoadedAndNoNameIsAnError() throws IOException {
        try (FileOutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            // A timestamp of 0 is far older than the 60000 ms maximum age given below, hence
            // STALE.
            out.write("{\"id\":\"old\",\"timestamp\":0,\"tracks\":[]}".getBytes("UTF-8"));
        }
        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        run(MANAGER, intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L),
                createLoadIntent(app, "missing.json"), createLoadIntent(app, "broken.json"), createLoadIntent(app, ""));
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND",
                "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_LOADING"), broadcasts());
        // None of the four loads sets a current playlist.
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandGivesTheArraysTracksAndTheOldFieldsThenSavesThem() {
        setCurrentPlaylist(mine());
        run(MANAGER, expandIntent("expanded.json"));
        assertEquals(asList("PLAYLIST_EXPANDED mine", "PLAYLIST_SAVED expanded.json"), broadcasts());
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        Playlist expanded = getCurrentPlaylist();
        // Title and metadata come from the old current playlist, while the tracks come from the
        // arrays.
        assertEquals(asList("My tracks", "Some tracks", "Me", "cover.png", "Tests"),
                asList(expanded.title, expanded.description, expanded.author, expanded.artwork, expanded.category));
        assertEquals(3, expanded.tracks.size());
        AudioItem radio = expanded.tracks.get(2);
        assertEquals(asList("Night radio", "http://localhost:8000/radio.m3u", "A stream named by a playlist file", "stream"),
                asList(radio.title, radio.url, radio.description, radio.type));
        // The expanded playlist reaches AudioService as the same instance.
        assertSame(expanded, heardByAudioService());

        // Loading the file just saved gives back the expanded tracks, still under the old id mine.
        run(MANAGER, createLoadIntent(app, "expanded.json"));
        assertEquals(asList("PLAYLIST_LOADED mine"), broadcasts());
        assertEquals("Night radio", getCurrentPlaylist().tracks.get(2).title);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws IOException {
        setCurrentPlaylist(mine());
        run(MANAGER, intent("SAVE", "saved.json"));
        assertEquals(asList("PLAYLIST_SAVED saved.json"), broadcasts());
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "saved.json");
        assertMine(loader.readPlaylist(app));
    }

    @Test
    public void expandOrSaveWithoutAPlaylistAndSaveWithoutANameFail() {
        // Both fail with no current playlist; setting one afterwards isolates the empty-name
        // failure.
        run(MANAGER, expandIntent("expanded.json"), intent("SAVE", "saved.json"));
        setCurrentPlaylist(mine());
        run(MANAGER, intent("SAVE", ""));
        assertEquals(asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING", "ERROR ERROR_SAVING"), broadcasts());
    }

    @Test
    public void cancelStopsALoadOrExpandQueuedBeforeIt() throws IOException {
        new Playlist.PlaylistLoader(mine()).save(app, "saved.json");
        // The CANCEL queued after the LOAD leaves no playlist current.
        run(MANAGER, createLoadIntent(app, "saved.json"), intent("CANCEL", null));
        assertNull(getCurrentPlaylist());
        Playlist playlist = mine();
        setCurrentPlaylist(playlist);
        run(MANAGER, expandIntent("expanded.json"), intent("CANCEL", null));
        assertEquals(asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts());
        // A cancelled expand leaves the earlier playlist in place, as the very same instance.
        assertSame(playlist, getCurrentPlaylist());
    }

    @Test
    public void theStatusChecksReadWhatTheServiceStored() {
        setCurrentPlaylist(mine());
        // Expand then load on one service, so the notes cover the expand, its save and a load.
        Probe probe = run(Probe.class, expandIntent("expanded.json"), createLoadIntent(app, "expanded.json"));
        // isExpanding, isLoadingOrExpanding, isSavingOrExpanding at each step
        assertEquals(asList("expand true true true", "save false false true", "load false true false"), probe.notes);
    }
}
