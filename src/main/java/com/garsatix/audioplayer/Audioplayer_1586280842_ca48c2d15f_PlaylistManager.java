/*
 * Loads, expands and saves one process-wide playlist in the background, and reports each outcome
 * through local broadcasts and a status name persisted in private shared preferences. Callers
 * start the service with action intents. onHandleIntent sends LOAD to loadPlaylist, EXPAND to a
 * PlaylistExpander fed from four string-array resources, and SAVE to savePlaylist. Each step calls
 * setStatus before it broadcasts, because the ERROR and NOT_LOADED broadcasts copy the status
 * field. The static currentPlaylist links requests: LOAD and EXPAND replace it on success, and
 * EXPAND and SAVE read it, so they need an earlier successful LOAD or a setCurrentPlaylist call.
 */
package com.garsatix.audioplayer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.garsatix.kshslwdjrmx.AudioService;
import com.garsatix.kshslwdjrmx.Playlist;
import com.garsatix.kshslwdjrmx.PlaylistStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. Each
 * status change is mirrored into shared preferences, so other components can poll it through the
 * static is* helpers. CANCEL is handled on the main thread instead, because the queue would only
 * deliver it after the running request finished.
 */
public class Audioplayer_1586280842_ca48c2d15f_PlaylistManager extends IntentService {
    /**
     * Holds the last value given to setStatus and starts as UNKNOWN. It belongs to this instance,
     * while readStatus returns the persisted copy, which outlives the instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are written on the main thread (onStartCommand, onDestroy) and read on the
     * worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, whether it was made to load or to save, so CANCEL and
     * onDestroy can mark it CANCELLED through its state field.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by EXPAND and not cleared afterwards. The LOAD branch also checks its isCancelled flag,
     * so a cancelled expander makes a later LOAD on this instance report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives the service instance, which stops once its queued requests are done.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate and used by every broadcast method, so those methods can only run after
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * IntentService uses this string as the name of its worker thread.
     */
    public Audioplayer_1586280842_ca48c2d15f_PlaylistManager() {
        super("Audioplayer_1586280842_ca48c2d15f_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Any stored value is a PlaylistStatus
     * constant name written by storeStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Must use the same file name, mode and key as storeStatus, or every helper would see
        // UNKNOWN.
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.garsatix.kshslwdjrmx.Audioplayer_1586280842_ca48c2d15f.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String strStatus = preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a constant
            // name, and nothing here catches it.
            playlistStatus = PlaylistStatus.valueOf(strStatus);
        }
        return playlistStatus;
    }

    /**
     * The file name travels in FILENAME. A null or empty name makes the worker report
     * ERROR_LOADING and send an ERROR broadcast.
     */
    static Intent createLoadIntent(Context applicationContext, String filename) {
        Intent intent = new Intent("com.garsatix.kshslwdjrmx.Audioplayer_1586280842_ca48c2d15f.PlaylistManager.action.LOAD", null, applicationContext, Audioplayer_1586280842_ca48c2d15f_PlaylistManager.class);
        intent.putExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 disables the age check in loadPlaylist. An intent lacking this extra
        // gets 24 hours instead.
        intent.putExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than the field, so it returns the last stored value even
     * when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, since an expand builds a new playlist and may
     * end in a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * The returned string, with its trailing dot, is the prefix of every action and broadcast name
     * in this class.
     */
    public static String getPreferencesName() {
        return "com.garsatix.kshslwdjrmx.Audioplayer_1586280842_ca48c2d15f.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers registered in this
        // process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save in progress is not cut
        // short. An expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is still pending or running is marked. A finished loader keeps
            // its state.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The null check keeps getAction from throwing. A null intent still goes to super
        // unchanged.
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, so the flags
            // set here reach the worker while it is still busy. The intent still goes to super, so
            // it is queued and later ignored by onHandleIntent.
            if ("com.garsatix.kshslwdjrmx.Audioplayer_1586280842_ca48c2d15f.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service. The resulting onDestroy cancels
                // any loader or expander that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.garsatix.kshslwdjrmx.Audioplayer_1586280842_ca48c2d15f.PlaylistManager.action.LOAD".equals(action)) {
                // Stored before any work, so pollers see LOADING while the load runs.
                setStatus(PlaylistStatus.LOADING);
                String intentFileName = intent.getStringExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILENAME");
                // A null or empty name fails before any file access. broadcastError then leaves
                // FILENAME out when the name is null.
                if (intentFileName == null || "".equals(intentFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(intentFileName, null);
                } else {
                    // Without this extra the maximum age is 86,400,000 ms, which is 24 hours.
                    Playlist playlist = loadPlaylist(intentFileName, intent.getLongExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
                    // A cancel wins over the load result: even a loaded playlist is dropped, and
                    // currentPlaylist stays unchanged.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(intentFileName, null);
                    } else if (playlist != null) {
                        // This is the only place a LOAD changes currentPlaylist, because
                        // broadcastLoaded assigns it.
                        broadcastLoaded(intentFileName, playlist);
                    } else {
                        // The broadcast carries whatever status loadPlaylist left behind, for
                        // example STALE or NOT_FOUND.
                        broadcastNotLoaded(intentFileName);
                    }
                }
            } else if ("com.garsatix.kshslwdjrmx.Audioplayer_1586280842_ca48c2d15f.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works on the current playlist. With none, the request ends in
                // ERROR_EXPANDING and the broadcast carries no id.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four array resource IDs must be supplied. The default 0 is not a valid
                    // resource ID, and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResID = intent.getIntExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILENAME");
                    // An empty file name turns autosave off. A missing one leaves it on, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean autosave = !"".equals(fileName) && intent.getBooleanExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL received before this point ends the request before any expander is
                    // created, and the error names the source playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so CANCEL or
                            // onDestroy on the main thread can call cancel on it while it works.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // All four arrays are read first. A missing resource throws out of
                                // onHandleIntent, and the persisted status then stays EXPANDING.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] trackTypes = resources.getStringArray(typesResID);
                                // Metadata is copied before build(), so the expanded playlist
                                // keeps the title, category, description and artwork.
                                expander.title = playlist.title;
                                expander.category = playlist.category;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                // expand takes the arrays in the same order as the four extras
                                // read above: files, titles, descriptions, track types.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives while tracks are being added turns even a finished
                    // build into CANCELLED_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            // Status and AudioService are updated before the broadcast.
                            // broadcastExpanded then makes the expanded playlist current.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                broadcastExpanded(expandedPlaylist);
                            }
                            // The save runs after the EXPANDED broadcast, so the stored status
                            // then moves on to SAVING and then SAVED or ERROR_SAVING.
                            if (autosave) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            // Reached when getResources returned null or build returned null. The
                            // broadcast still names the source playlist by id.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.garsatix.kshslwdjrmx.Audioplayer_1586280842_ca48c2d15f.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself, unless its playlist or file name fails
                // the check and it goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. No playlist, or a missing or empty file
                // name, ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILENAME"));
            } else {
                // Cancelling is handled in onStartCommand
                "com.garsatix.kshslwdjrmx.Audioplayer_1586280842_ca48c2d15f.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * Returns null when the load was cancelled, failed or stale, or the file was missing or
     * unreadable; callers tell these apart through status. The loader is kept in a field so CANCEL
     * and onDestroy can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so age is measured from when the request started.
                long time = System.currentTimeMillis();
                // open can throw FileNotFoundException or IOException. Both are caught below, and
                // playlist stays null.
                loader.open(this, filename);
                // A loader that is cancelled, or that reports an error after open, gets no new
                // status here, so the status stays LOADING.
                if (!loader.isCancelled()) {
                    if (!loader.hasError()) {
                        // A positive maximum age rejects playlists that are too old or dated in the future
                        long age = time - loader.timestamp;
                        // With maxAgeMillis = 86,400,000 (24 h), a playlist stamped 25 h earlier
                        // has age 90,000,000 and is STALE. One stamped in the future gets a
                        // negative age and is also STALE. Any maxAgeMillis <= 0 accepts every timestamp.
                        if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                            // readPlaylist runs only after the age check passes, so a stale file
                            // is not turned into a playlist.
                            playlist = loader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService hears of the playlist here, before onHandleIntent
                            // checks the cancel flags, so it is told even when the LOAD is then
                            // reported as cancelled.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reuses the loader field, so onDestroy sees SAVING and leaves this save running. Only a
     * successful save returns early; every other path falls through to the ERROR_SAVING broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Goes ahead only with a non-null playlist and a non-empty file name. Anything else goes
        // straight to the ERROR_SAVING lines at the end.
        if (!(playlist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // If save throws IOException, the stack trace is printed and control reaches
                    // the ERROR_SAVING status and broadcast below.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.garsatix.kshslwdjrmx.Audioplayer_1586280842_ca48c2d15f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending, so receivers calling getCurrentPlaylist see the new
            // playlist. A null playlist sends nothing.
            currentPlaylist = playlist;
            intent.putExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Carries the status field. After loadPlaylist that is STALE, NOT_FOUND or ERROR_LOADING, or
     * still LOADING when the loader was cancelled or reported an error.
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garsatix.kshslwdjrmx.Audioplayer_1586280842_ca48c2d15f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like broadcastLoaded, it makes the playlist current before sending, but it carries only
     * PLAYLIST_ID and no file name.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.garsatix.kshslwdjrmx.Audioplayer_1586280842_ca48c2d15f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Carries only the file name, so receivers learn which file was written but not which
     * playlist.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garsatix.kshslwdjrmx.Audioplayer_1586280842_ca48c2d15f.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Either argument may be null, and its extra is then omitted. Receivers must allow for a
     * missing FILENAME or PLAYLIST_ID.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.garsatix.kshslwdjrmx.Audioplayer_1586280842_ca48c2d15f.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so the caller's setStatus must come first for the extra to match
        // this error.
        intent.putExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status change goes through here. Writing the field alone would leave readStatus and
     * the is* helpers reporting an old value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        // The field feeds the STATUS extra of broadcasts, and the preferences feed readStatus.
        status = playlistStatus;
        storeStatus("STATUS", playlistStatus);
    }

    private void storeStatus(String key, PlaylistStatus playlistStatus) {
        // Uses the same file name and MODE_PRIVATE as readStatus, so the two always address one
        // entry.
        SharedPreferences preferences = getSharedPreferences("com.garsatix.kshslwdjrmx.Audioplayer_1586280842_ca48c2d15f.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit() writes synchronously, so readStatus right afterwards sees the new
                // value. Blocking is acceptable here because setStatus runs on the worker thread.
                edit.commit();
            }
        }
    }

    /**
     * Lets code in the package install a playlist for later EXPAND or SAVE without a LOAD. It
     * sends no broadcast and does not notify AudioService.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
