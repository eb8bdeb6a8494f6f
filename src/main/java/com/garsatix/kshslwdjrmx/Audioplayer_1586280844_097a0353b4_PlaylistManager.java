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

/**
 * Handles LOAD, SAVE and EXPAND one at a time on the IntentService worker thread. CANCEL acts in
 * onStartCommand on the main thread so it can reach a job that is already running. Each status is
 * also stored in shared preferences, so readStatus sees it from other instances.
 */
public class Audioplayer_1586280844_097a0353b4_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and never reset here, so every intent this instance handles afterwards
     * sees it.
     */
    private volatile boolean cancelled;

    /**
     * Static so getCurrentPlaylist keeps working across service instances. LOAD and EXPAND replace
     * it, and SAVE reads it.
     */
    private static Playlist currentPlaylist;

    private static final String PREFIX = "com.garsatix.kshslwdjrmx.Audioplayer_1586280844_097a0353b4.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.";

    private static final String PREFS_NAME = "com.garsatix.kshslwdjrmx.Audioplayer_1586280844_097a0353b4.PlaylistManager";

    /**
     * Broadcast when a playlist was loaded successfully. It carries the
     * {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID} extras.<br>
     * <br>
     * The loaded playlist replaces any playlist that may have been loaded
     * previously.
     */
    public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast when a playlist with a given filename was not found, was too old,
     * or could not be loaded. It carries the {@link #EXTRA_STATUS} and
     * {@link #EXTRA_FILENAME} extras.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast upon successfully saving a playlist to storage.
     * The file name of the saved playlist will appear in the {@link #EXTRA_FILENAME} extra.
     */
    public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast upon successfully expanding the current playlist. The id of the
     * expanded playlist will appear in the {@link #EXTRA_PLAYLIST_ID} extra.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast upon an error or a cancellation while loading, expanding or saving a playlist.<br>
     * <br>
     * You will get at least {@link #EXTRA_STATUS}, and {@link #EXTRA_FILENAME} and
     * {@link #EXTRA_PLAYLIST_ID} where they are known.
     */
    public static final String ACTION_PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * An {@link android.content.Intent} with the {@link #EXTRA_FILENAME} extra and optionally
     * the {@link #EXTRA_MAX_AGE_MILLISECS} extra to signal that a playlist should be
     * loaded from storage.
     */
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";

    /**
     * An {@link android.content.Intent} with the {@link #EXTRA_FILENAME}
     * extra to signal that the current playlist should be saved to
     * storage with the given filename.
     */
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";

    /**
     * An {@link android.content.Intent} with the
     * {@link #EXTRA_FILES_RES_ID},
     * {@link #EXTRA_TITLES_RES_ID},
     * {@link #EXTRA_DESCRIPTIONS_RES_ID},
     * {@link #EXTRA_TRACK_TYPES_RES_ID},
     * and optionally
     * {@link #EXTRA_SAVE_AFTER_EXPANDING} and {@link #EXTRA_FILENAME} to signal that the current
     * playlist should be expanded with the given resource ids.
     */
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    /**
     * An {@link android.content.Intent} to signal that a running load or expansion
     * should be cancelled and the service stopped.
     */
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Extra for intents that may be given a filename of a playlist.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Extra for maximum age of a playlist to be loaded. This is
     * only valid when the action is {@link #ACTION_LOAD}.
     * It is specified in milliseconds; zero or less means no limit.
     * The default is 24 hours (24*60*60*1000).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Extra for status, sent with {@link #ACTION_PLAYLIST_ERROR} and
     * {@link #ACTION_PLAYLIST_NOT_LOADED}. The value is the name of one of the
     * {@link PlaylistStatus} values.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Extra giving the id of the playlist concerned.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Extra giving resource id to use for expanding the playlist,
     * used with {@link #ACTION_EXPAND}.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * Extra giving resource id to use for expanding the playlist,
     * used with {@link #ACTION_EXPAND}.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * Extra giving resource id to use for expanding the playlist,
     * used with {@link #ACTION_EXPAND}.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * Extra giving resource id to use for expanding the playlist,
     * used with {@link #ACTION_EXPAND}.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Extra giving a boolean flag to save the playlist after expanding.
     * The default is false.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 24*60*60*1000 = 86,400,000 ms, which fits in an int. It widens to long when passed to
     * getLongExtra.
     */
    public static final int DEFAULT_MAX_AGE_MILLISECS_VALUE = 24*60*60*1000;

    /**
     *  Creates the task to process the load and save intents.
     */
    public Audioplayer_1586280844_097a0353b4_PlaylistManager() {
        super("Audioplayer_1586280844_097a0353b4_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expansion is cancelled whatever the status.
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A CANCEL queued behind a running job would reach onHandleIntent only after that job ends, so
     * it acts here first.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued. CANCEL then reaches the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns an intent for loading a playlist with no age limit.
     * @param filename playlist filename
     * @return intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1586280844_097a0353b4_PlaylistManager.ACTION_LOAD, null,
                context, Audioplayer_1586280844_097a0353b4_PlaylistManager.class);
        intent.putExtra(Audioplayer_1586280844_097a0353b4_PlaylistManager.EXTRA_FILENAME, filename);
        // 0 means no age limit. Without this extra, the 24-hour default applies.
        intent.putExtra(Audioplayer_1586280844_097a0353b4_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns true if the playlist is currently being expanded. This indicator
     * is available even if the expansion occurred from a previous instance of this application.
     * @return is expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is currently being loaded or expanded. This indicator
     * is available even if the load/expansion occurred from a previous instance of this application.
     * @return is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is currently being saved or expanded. This indicator
     * is available even if the save/expansion occurred from a previous instance of this application.
     * @return is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the current playlist. This can be null.
     * @param playlist the new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the current playlist. This can be null.
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads back the latest playlist status saved in shared preferences by
     * {@link #setStatus(PlaylistStatus)}.
     * @param context
     * @return playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN when nothing has been stored yet. A stored name that is not a PlaylistStatus
        // constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // read the shared preference
        SharedPreferences preferences = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the playlist manager's prefix for any intent actions.
     * @return prefix
     */
    public static String getPrefix() {
        return PREFIX;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the filename is checked, so isLoadingOrExpanding is true as soon
                // as the intent is handled.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS_VALUE);
                // A null filename gives an error broadcast without EXTRA_FILENAME, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // This blocks until the load ends. Cancellation is checked only afterwards, so
                    // a playlist already read and passed to AudioService can still be reported as
                    // cancelled.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // make sure the calling activity, if any, didn't signal to cancel
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // EXTRA_STATUS holds whatever loadPlaylist left: NOT_FOUND, STALE,
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist expandedPlaylist = null;
                // get the playlist to expand
                Playlist target = currentPlaylist;

                Resources res;
                String playlistId = null;
                // Works on a snapshot of the static field, so a later setCurrentPlaylist does not
                // switch the target midway.
                if (target != null) {
                    playlistId = target.id;
                    // A missing extra gives 0, which is not a valid resource id. getStringArray
                    // then throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(
                            EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename. A null filename passes this
                    // check, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // make sure this method wasn't signaled to cancel
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, target.id);
                        return;
                    } else if (target != null &&
                            (res = getResources()) != null) {
                        // Stored in the field so CANCEL and onDestroy can cancel a running
                        // expansion.
                        playlistExpander = new Playlist.PlaylistExpander(target.id, target.title);
                        if (playlistExpander != null) {
                            // get the resources given
                            final String[] filenames = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(
                                    descriptionsResId);
                            final String[] trackTypes = res.getStringArray(
                                    trackTypesResId);
                            playlist = playlistExpander.expand(
                                    filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                    // make sure the calling activity, if any, didn't signal to cancel
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Cancellation takes precedence even when a playlist was built.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the built playlist, which then becomes
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        expandedPlaylist = playlist;
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs within this same intent, after the EXPANDED broadcast. The status
                        // ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    // No current playlist to expand, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set first so that onDestroy leaves the loader uncancelled during the save.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist from storage. A playlist older than the given maximum age
     * is rejected as stale when that age is positive. A loaded playlist is also
     * handed to {@link AudioService}.
     *
     * @param fileName the file name
     * @param maxAgeMilliSecs maximum allowed age, in milliseconds
     * @return the playlist that is loaded from storage, or null
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Kept in the field so CANCEL and onDestroy can mark it cancelled while open or read runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before open, so the time spent opening does not count toward the age.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.open(this, fileName);
                // check for stale playlist
                if (!playlistLoader.isCancelled()
                        && !playlistLoader.hasError()) {
                    // With timestamp 1,000 ms before now and a maximum of 86,400,000, the age is
                    // 1,000 and the playlist is fresh.
                    final long ageMilliSecs =
                            currentTimeMillis - playlistLoader.timestamp;
                    // Only a positive limit is checked. A timestamp in the future gives a negative
                    // age and also counts as stale.
                    if (maxAgeMilliSecs > 0
                        && (ageMilliSecs < 0
                            || ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called before onHandleIntent checks for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // not loaded
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Reached only for IOExceptions other than FileNotFoundException. That subclass is
                // caught earlier as NOT_FOUND, and its catch must stay first.
                e.printStackTrace();
                // not loaded
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the given playlist to an application filename.
     * On success this broadcasts an event with the intent action
     * {@value #ACTION_PLAYLIST_SAVED} and the filename; otherwise an error is broadcast.
     *
     * @param playlist the playlist to be saved
     * @param filename
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // save the playlist
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    // EXPAND can call this after EXPANDED was stored, so the status is set to
                    // SAVING again before writing.
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the current status and stores it in shared preferences.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field feeds broadcastError and onDestroy, and the preference feeds readStatus.
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so setStatus must be called before this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Store the status in shared preferences
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the following broadcast.
                editor.commit();
            }
        }
    }
}
