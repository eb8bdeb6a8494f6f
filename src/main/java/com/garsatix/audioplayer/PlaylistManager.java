/*
 * Intent service that loads a playlist file, expands the current playlist from string-array
 * resources, or saves it, and reports each outcome by local broadcast. Queued intents run one at a
 * time on the worker thread through onHandleIntent, while onStartCommand handles cancel requests
 * on the main thread and marks the running loader or expander cancelled. The static
 * currentPlaylist is shared across calls: a load or expand replaces it, and expand and save read
 * it. Each step records a PlaylistStatus both in a field and in private shared preferences, so the
 * static is* helpers can read progress without a service instance.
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

public class PlaylistManager extends IntentService {
    /**
     * Action names share the prefix from getActionPrefix. LOAD, EXPAND and SAVE each select a
     * branch in onHandleIntent, while CANCEL is acted on in onStartCommand.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Constants for Intent extras
    private static final String EXTRA_PREFIX = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.";
    /**
     * Extras use their own fixed prefix, separate from the actions. MAX_AGE is a long in
     * milliseconds, the four RES_ID extras are string-array resource ids, and SAVE_AFTER_EXPANDING
     * is a boolean.
     */
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";

    // Constants for broadcasts
    private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    /**
     * Sent through LocalBroadcastManager, so they reach only receivers registered in this process.
     * Every broadcast built here adds CATEGORY_DEFAULT.
     */
    static final String BROADCAST_ERROR_ACTION = BROADCAST_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_LOADED_ACTION = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED_ACTION = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Preferences file that persists the last status under SHARED_PREFS_STATUS_KEY; it is read
     * back by the static getStatus.
     */
    private static final String SHARED_PREFS_NAME = "com.garsatix.kshslwdjrmx.Audioplayer_1586280840_3366f4f5e7.PlaylistManager";
    private static final String SHARED_PREFS_STATUS_KEY = "STATUS";

    /**
     * Static, so it is shared by every instance and outlives the service. Loads and expands write
     * it on the worker thread, and setCurrentPlaylist writes it from callers.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread. The loader field also holds the writer used
     * for saving.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel request and never reset here, so a later load or expand handled by the same
     * instance reports cancellation; saves don't check it.
     */
    private volatile boolean cancelled;

    public PlaylistManager() {
        super("Audioplayer_1586280840_3366f4f5e7_PlaylistManager");
    }

    /**
     * Reads the persisted status, not an instance field, so it works from any context. A missing
     * key gives UNKNOWN. A stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(SHARED_PREFS_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(preferences.getString(SHARED_PREFS_STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.garsatix.kshslwdjrmx.Audioplayer_1586280840_3366f4f5e7.PlaylistManager.";
    }

    /**
     * Max age 0 disables the staleness check in loadPlaylist, so the file is read however old it
     * is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, playlistFilename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null and records the reason in status for a missing, unreadable or stale file. A
     * cancelled or failed open also returns null but leaves status unchanged, so onHandleIntent
     * still sees LOADING and reports through its cancel check or a NOT_LOADED broadcast.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Age is this time minus the loader's timestamp. With a max age of 86,400,000 and
                // a timestamp two days old, age is about 172,800,000, which exceeds the max and
                // gives STALE.
                long currentTime = System.currentTimeMillis();
                loader.open(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long age = currentTime - loader.timestamp;
                    if (maxAgeMilliseconds > 0) {
                        // A negative age, meaning a timestamp in the future, also counts as stale.
                        if ((age < 0) || (age > maxAgeMilliseconds)) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    // The playlist is read only after the age check. AudioService is notified
                    // here, before onHandleIntent decides whether to broadcast or to report a
                    // cancel.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The field supplies STATUS_EXTRA in broadcasts, and the persisted copy supplies the static
     * getters; each change updates both.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREFS_STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows. Every caller runs on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_EXTRA, playlistFilename);
        // broadcastManager is assigned in onCreate, which runs before any intent reaches
        // onHandleIntent.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The error reason is the current status field, so callers set the status first. A null
     * filename or id is left out of the intent rather than sent as an extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving below, so both checks report busy during an
     * expand, which may end in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel PlaylistLoader or PlaylistExpander if still running
        if (this.status != PlaylistStatus.SAVING) {
            // While saving, the loader is the save writer, so it is not cancelled. The expander is
            // cancelled whatever the status.
            if ((this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
     * running job without waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel PlaylistManager if requested
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf leads to onDestroy. The cancel intent is still passed to super below,
                // and onHandleIntent then ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Start loading a playlist
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(FILENAME_EXTRA);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0.
                long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                        24 * 60 * 60 * 1000); // one day in milliseconds
                // A null or empty filename skips loading and reports ERROR_LOADING with the
                // filename as given.
                if ((playlistFilename != null) && (!playlistFilename.equals(""))) {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliseconds);
                    // A cancel flag on the service, loader or expander turns the result into
                    // CANCELLED_LOADING even if a playlist was read. In that case currentPlaylist
                    // is not replaced, although AudioService was already notified in loadPlaylist.
                    if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled()))
                            && ((this.expander == null) || (!this.expander.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced only after the cancel checks pass, and a later expand
                                // works on this playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(FILENAME_EXTRA, playlistFilename);
                                broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // STATUS_EXTRA carries what loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the loader reported an error.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                            broadcastIntent.putExtra(FILENAME_EXTRA, playlistFilename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Start expanding current playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever currentPlaylist holds, so a load or setCurrentPlaylist must
                // come first. With none, the else branch reports ERROR_EXPANDING without an id.
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    // A missing extra yields id 0. getStringArray throws
                    // Resources.NotFoundException for an id it can't find, and this method doesn't
                    // catch it.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String playlistFilename = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes this empty-string test, so a save can be requested
                    // with null; savePlaylist then reports ERROR_SAVING.
                    if ((!"".equals(playlistFilename))
                            && (intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false))) {
                        saveAfterExpanding = true;
                    }
                    Playlist expandedPlaylist = null;
                    // The service-level flag is checked only before expanding. A cancel that
                    // arrives during expand is seen afterwards through expander.isCancelled.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the playlist's id and title and copies
                            // description, category, author and artwork. The tracks come from the
                            // four resource arrays.
                            this.expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = playlist.description;
                                this.expander.category = playlist.category;
                                this.expander.author = playlist.author;
                                this.expander.artwork = playlist.artwork;
                                expandedPlaylist = this.expander
                                        .expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // On success, AudioService is notified, currentPlaylist is replaced, and
                        // the id is broadcast. Only after that does the optional save run, and it
                        // saves the expanded playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFilename);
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
                String playlistFilename = intent.getStringExtra(FILENAME_EXTRA);
                // Saves whatever currentPlaylist holds when this intent is handled. With none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled by onStartCommand()
            }
        }
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING and an error broadcast with the filename. Success sets SAVED and sends the
     * saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        boolean saved = false;
        if (playlist != null) {
            if ((playlistFilename != null) && (!"".equals(playlistFilename))) {
                setStatus(PlaylistStatus.SAVING);
                // Uses the loader field for saving, which is why onDestroy skips cancelling it
                // while status is SAVING.
                this.loader = new Playlist.PlaylistLoader(playlist);
                if (this.loader != null) {
                    try {
                        this.loader.save(this, playlistFilename);
                        saved = true;
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(playlistFilename);

                    } catch (IOException ioe) {
                        // The exception is only printed. saved stays false, so the check below
                        // reports the failure.
                        ioe.printStackTrace();
                    }
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

}
