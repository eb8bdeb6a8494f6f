/*
 * Runs playlist work one intent at a time on the IntentService worker thread. A load intent reads
 * a stored playlist file and checks its age. An expand intent rebuilds the currently loaded
 * playlist from four string-array resources, and a save intent writes the loaded playlist to a
 * file. Results reach the app as local broadcasts, and the loaded playlist is shared through a
 * static field that load and expand replace. Each step saves a status in private shared
 * preferences for the static readers, and a cancel intent is caught in onStartCommand before it is
 * queued, so it can stop work already in progress.
 */
package com.garsatix.kshslwdjrmx;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586280845_f65eaef3c0_PlaylistManager extends IntentService {
    static final String ACTION_PREFIX = "com.garsatix.kshslwdjrmx.Audioplayer_1586280845_f65eaef3c0.PlaylistManager.";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_PREFIX = "com.garsatix.kshslwdjrmx.PlaylistManager.";

    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Load intents may carry this extra; when it is absent, onHandleIntent falls back to
     * DEFAULT_MAX_AGE_MILLISECS, which is one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;  // 24*60*60*1000

    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    static final String BROADCAST_PREFIX = "com.garsatix.kshslwdjrmx.Audioplayer_1586280845_f65eaef3c0.PlaylistManager.broadcast.";

    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String PREFS_PLAYLIST_MANAGER = "com.garsatix.kshslwdjrmx.Audioplayer_1586280845_f65eaef3c0.PlaylistManager";

    /**
     * This is the key under which setStatus writes the status name and from which readStatus reads
     * it back.
     */
    private static final String STATUS_PREF = "STATUS";

    /**
     * This field is static, so the playlist outlives a single intent and service instance within
     * the process. Load and expand store into it; expand and save read from it.
     */
    private static Playlist sLoadedPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * These fields are written by onStartCommand or onDestroy on the main thread and read by
     * onHandleIntent on the worker thread, which is why they are volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader used last, whether for reading or saving, so the cancellation paths can
     * mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value last persisted by setStatus; broadcastError and the not-loaded broadcast
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getLoadedPlaylist() {
        return sLoadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        sLoadedPlaylist = loadedPlaylist;
    }

    public Audioplayer_1586280845_f65eaef3c0_PlaylistManager() {
        // IntentService uses this name to label its worker thread.
        super(Audioplayer_1586280845_f65eaef3c0_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586280845_f65eaef3c0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check on the stored playlist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, loader error, staleness, a missing file or an I/O failure. The
     * last three set STALE, NOT_FOUND or ERROR_LOADING; after a cancellation or loader error the
     * status stays LOADING, as onHandleIntent set it.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) return playlist;
        try {
            // The clock is read before the file is opened, so time spent opening it is not counted
            // as age.
            long nowMillis = System.currentTimeMillis();

            playlistFile.open(this, filename);

            if (playlistFile.isCancelled() || playlistFile.hasError()) {
                return playlist;
            }

            long ageMillis = nowMillis - playlistFile.timestamp;

            // For example, with maxAgeMillis 86400000 and a file stamped 90000000 ms ago, the age
            // exceeds the limit and the result is STALE. A negative age, meaning a timestamp in
            // the future, is also stale. A maxAgeMillis of 0 or less skips the check.
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = playlistFile.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service is told about the playlist here, before onHandleIntent broadcasts
            // the result.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Builds a new playlist that keeps the source's id and title, using four string arrays looked
     * up by resource id, and returns null when getResources gives nothing. The expander is kept in
     * a field so onStartCommand and onDestroy can cancel it while expand runs.
     */
    private Playlist expandPlaylist(
        Playlist playlist,
        int filesResId,
        int titlesResId,
        int descriptionsResId,
        int trackTypesResId
    ) {
        Playlist newPlaylist = null;
        Resources res = getResources();
        if (res != null) {
            String[] files = null, titles = null, descriptions = null, trackTypes = null;
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander != null) {
                files = res.getStringArray(filesResId);
                titles = res.getStringArray(titlesResId);
                descriptions = res.getStringArray(descriptionsResId);
                trackTypes = res.getStringArray(trackTypesResId);

                // Carry the loaded playlist's properties over to the expanded one
                expander.description = playlist.description;
                expander.category = playlist.category;

                newPlaylist = expander.expand(
                    files,
                    titles,
                    descriptions,
                    trackTypes
                ).build();
            }
        }
        return newPlaylist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast. On success, PLAYLIST_SAVED is broadcast and the early return keeps the error tail
     * for failures only.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) return;
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the in-memory field and the persisted preference
     * stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(STATUS_PREF, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Stores the enum's name, which readStatus maps back to a constant with valueOf.
     */
    private void saveStatusPref(String key, PlaylistStatus valStatus) {
        // Get the playlist manager's preferences
        SharedPreferences sharedPref = getSharedPreferences(
            PREFS_PLAYLIST_MANAGER,
            Context.MODE_PRIVATE
        );

        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, valStatus.name());

                // Write to disk synchronously
                editor.commit();
            }
        }
    }

    /**
     * Always includes the current status name; the filename and playlist id are added only when
     * non-null, so receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Returns UNKNOWN until some status has been stored. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);

        if (sharedPref != null && sharedPref.contains(STATUS_PREF)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPref.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so any component
     * with a context can query them, even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once the service has a context; every broadcast below depends on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Attempt interrupting & quickly ending the load task, unless saving
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending()
                    || playlistFile.isRunning()
                ) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Attempt interrupting & quickly ending the expand task
        if (expander != null) {
            if (expander.isPending()
                || expander.isRunning()
            ) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so it is ignored.
        if (intent == null) return;
        final String action = intent.getAction();
        String filename = null;
        // Set to 1 only when an expand intent asks to save afterwards and its filename is not
        // empty.
        int save=0;

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Without the extra, the one-day default applies; intents from createLoadIntent pass 0
            // and skip the age check.
            Playlist playlist = loadPlaylist(filename, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS));

            // Only go ahead with post-load activity if the task wasn't cancelled
            if (cancelled
                || (playlistFile != null
                    && playlistFile.isCancelled()
                )
                || (expander != null
                    && expander.isCancelled()
                )
            ) {
                // Cancellation takes precedence even when the playlist was read successfully; the
                // static playlist is then left unchanged.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    // Broadcast playlist
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before sendBroadcast, so receivers that call
                    // getLoadedPlaylist see the new playlist.
                    Audioplayer_1586280845_f65eaef3c0_PlaylistManager.setLoadedPlaylist(playlist);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    // Broadcasts the Intent to receivers in this app
                    localBroadcastManager.sendBroadcast(localIntent);
                }
            } else {
                // Broadcast error
                Intent localIntent = new Intent();
                // The status explains the failure, for example STALE or NOT_FOUND from
                // loadPlaylist, or LOADING after a loader error or cancellation.
                localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Puts the status into the Intent
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);
                // Broadcasts the Intent to receivers in this app
                localBroadcastManager.sendBroadcast(localIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works only on a playlist that an earlier load or expand stored. With none,
            // ERROR_EXPANDING is broadcast without a playlist id.
            final Playlist loadedPlaylist = getLoadedPlaylist();
            String playlistId = null;

            if (loadedPlaylist != null) {
                playlistId = loadedPlaylist.id;
                Playlist playlist = null;

                // Each resource id defaults to 0 when its extra is absent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                        ? 1
                        : 0;
                }

                // Checked before expanding, so a cancel that arrived earlier skips the resource
                // work entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else {
                    playlist = expandPlaylist(
                        loadedPlaylist,
                        filesResId,
                        titlesResId,
                        descriptionsResId,
                        trackTypesResId
                    );
                }

                // Report the cancellation rather than an expand error
                if (expander != null
                    && expander.isCancelled()
                ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The audio service is notified before the static playlist is replaced and the
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        // Broadcast playlist
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1586280845_f65eaef3c0_PlaylistManager.setLoadedPlaylist(playlist);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        // Broadcasts the Intent to receivers in this app
                        localBroadcastManager.sendBroadcast(localIntent);
                    }

                    // Saving runs after the expanded broadcast, so receivers see EXPANDED first
                    // and then SAVED or an error.
                    if (save == 1) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the static field holds; if nothing was loaded, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(getLoadedPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so a cancel can reach a
     * load or expand still running on the worker thread. stopSelf leads to onDestroy, which
     * repeats the cancellation. The intent is still passed on, and onHandleIntent does nothing
     * with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Attempt interrupting & quickly ending load task
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Attempt interrupting & quickly ending expand task
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
