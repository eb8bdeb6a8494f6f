/*
 * Runs playlist work on the IntentService worker thread. A load request reads a named file through
 * a PlaylistLoader and keeps the result in the static loadedPlaylist. An expand request rebuilds
 * that playlist from four string-array resources and can save it, and a save request writes
 * loadedPlaylist to a file. Each phase is recorded in the volatile status field and in a private
 * SharedPreferences entry that the static is* helpers read back, and outcomes go out as local
 * broadcasts. A cancel request is caught in onStartCommand on the main thread, which flags the
 * instance and cancels the active loader or expander.
 */
package com.garsatix.kshslwdjrmx;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586280845_6d85be35e4_PlaylistManager extends IntentService {
    /**
     * Must match the literal returned by getActionPrefix and the cancel action tested in
     * onStartCommand, since those repeat this text instead of using the constant.
     */
    private static final String PREFIX = "com.samplelabs.kshslwdjrmx.Audioplayer_1586280845_6d85be35e4.PlaylistManager.";
    private static final String PREFS_NAME = "com.samplelabs.kshslwdjrmx.Audioplayer_1586280845_6d85be35e4.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_BROADCAST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the actions, so senders and receivers must use these
     * exact constants.
     */
    private static final String EXTRA_PREFIX = "com.samplelabs.kshslwdjrmx.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Shared by every instance of the service and read by other classes through getLoadedPlaylist;
     * load and expand replace it before broadcasting.
     */
    private static Playlist loadedPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and read by the worker thread in
     * onHandleIntent; it is never cleared, so later load requests handled by this instance end as
     * CANCELLED_LOADING.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return "com.samplelabs.kshslwdjrmx.Audioplayer_1586280845_6d85be35e4.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1586280845_6d85be35e4_PlaylistManager.loadedPlaylist = playlist;
    }

    public Audioplayer_1586280845_6d85be35e4_PlaylistManager() {
        super("Audioplayer_1586280845_6d85be35e4_PlaylistManager");
    }

    /**
     * Also true during EXPANDING, and isSaving is too, so an expansion counts as both loading and
     * saving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it works from any component without a reference to the
     * running service; with no stored entry it returns UNKNOWN. A stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException, so renaming
     * constants breaks values stored earlier.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS_PREF)) {
            String val = pref.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(val);
        }
        return status;
    }

    /**
     * In-memory copy of the latest status; broadcastError and the not-loaded broadcast read its
     * name, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Keeps the field and the preference in step, so the static queries and the broadcast extras
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(STATUS_PREF, status);
    }

    /**
     * Volatile because onStartCommand and onDestroy on the main thread cancel it while the worker
     * uses it; savePlaylist reuses this field for the loader that writes the file.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Builds an explicit intent for this service; an intent sent without the max-age extra would
     * instead get the one-day default in onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586280845_6d85be35e4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // a maximum age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.open(this, fileName);
                // A cancelled or failed open returns null without changing status; onHandleIntent
                // then checks the loader's cancelled state itself.
                if (loader.isCancelled() || loader.hasError()) {
                    return null;
                }
                long lastModified = loader.timestamp;
                // Age is measured from startTime, taken before the open. Example: maxAgeMillisecs
                // 86,400,000 and a timestamp 90,000,000 ms before startTime give an age over the
                // limit, so status becomes STALE and null is returned; a timestamp after startTime
                // gives a negative age and is also treated as stale.
                long lastModifiedAgeMillisecs = startTime - lastModified;
                if (maxAgeMillisecs > 0
                        && (lastModifiedAgeMillisecs < 0 || lastModifiedAgeMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist loadedPlaylist = loader.readPlaylist(this);
                // FRESH is set before the AudioService callback and before onHandleIntent stores
                // the playlist in loadedPlaylist.
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(loadedPlaylist);

                return loadedPlaylist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Volatile for the same cross-thread cancellation as loader; it keeps the last expander after
     * its request ends, and the load path also checks its cancelled state.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Saves only with a non-null playlist and a non-empty file name; otherwise, or when save
     * throws IOException, it ends with ERROR_SAVING and an error broadcast carrying the file name.
     * Success ends with SAVED and a saved broadcast.
     */
    private void savePlaylist(Playlist expandedPlaylist, String fileName) {
        if (expandedPlaylist != null && fileName != null && !"".equals(fileName)) {
            // While the status is SAVING, onDestroy leaves this loader uncancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(expandedPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(String prefName, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the current status field, so callers set the failure status first; a
     * null file name or id is left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so this is set before every
        // broadcast helper uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is marked cancelled unless a save is in progress, so a
        // file being written is not cancelled here.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (loader.isPending() || loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist existingPlaylist;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
                // day; buildLoadIntent passes 0 to skip the check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // A cancel that arrived during loading wins over any result, even a loaded
                // playlist.
                if (!this.cancelled) {
                    // Also reports cancellation when the loader was cancelled without the service
                    // flag being set, as onDestroy does.
                    if ((this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {

                            Intent intent1 = new Intent();
                            intent1.setAction(ACTION_BROADCAST_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);

                            // loadedPlaylist is set before sending, so receivers can read it
                            // through getLoadedPlaylist when the broadcast arrives.
                            Audioplayer_1586280845_6d85be35e4_PlaylistManager.loadedPlaylist = playlist;
                            intent1.putExtra(EXTRA_FILENAME, fileName);
                            intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent1);
                        }
                        return;
                    }

                    // Reached for a stale, missing or unreadable file; the status extra tells
                    // receivers which.
                    Intent intent2 = new Intent();
                    intent2.setAction(ACTION_BROADCAST_NOT_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra(EXTRA_STATUS, status.name());
                    intent2.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent2);
                    return;
                }

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                existingPlaylist = loadedPlaylist;
                if (existingPlaylist != null) {
                    String playlistID = existingPlaylist.id;
                    // All four resource ids must be supplied; a missing extra defaults to 0, which
                    // is not a valid resource id, so getStringArray would throw
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off even when the save extra is true; a null
                    // name keeps the extra's value, and savePlaylist then ends with ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else if (existingPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Id and title come through the constructor and description and
                            // artwork are copied next, so the expanded playlist keeps the loaded
                            // playlist's metadata.
                            expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
                            if (expander != null) {
                                String[] filePaths = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistExpander e = expander;
                                e.description = existingPlaylist.description;
                                e.artwork = existingPlaylist.artwork;

                                expandedPlaylist = e.expand(filePaths, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the null result, so a cancelled expansion
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if ((this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    // EXPANDED is set and AudioService notified before loadedPlaylist is replaced
                    // and the broadcast sent; an optional save then moves the status to SAVING and
                    // then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {

                        Intent intent1 = new Intent();
                        intent1.setAction(ACTION_BROADCAST_EXPANDED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);

                        Audioplayer_1586280845_6d85be35e4_PlaylistManager.loadedPlaylist = expandedPlaylist;
                        intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intent1);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                    return;
                }
                // No playlist is loaded, so the error broadcast carries neither a file name nor an
                // id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this moment; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }

            // cancelling is handled in onStartCommand
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // The literal is the same text as ACTION_CANCEL; the cancel intent is still passed to
            // super and queued, and onHandleIntent returns on it.
            if ("com.samplelabs.kshslwdjrmx.Audioplayer_1586280845_6d85be35e4.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
