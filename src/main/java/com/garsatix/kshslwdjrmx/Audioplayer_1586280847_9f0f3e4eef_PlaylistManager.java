/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and acts on a cancel request earlier, in onStartCommand on the main thread. Each request records
 * its progress as a PlaylistStatus. That status is kept both in a field and in shared preferences,
 * so the static readStatus helpers can report it to other components. Results go out as local
 * broadcasts carrying the filename, the playlist id or the status name. Successful loads and
 * expansions replace the static currentPlaylist. An expand request works on whatever
 * currentPlaylist holds, so a load or setCurrentPlaylist must come first, and a save request
 * writes currentPlaylist as it stands.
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

public class Audioplayer_1586280847_9f0f3e4eef_PlaylistManager extends IntentService {

    // The playlist most recently loaded or expanded by this service.
    private static Playlist currentPlaylist = null;

    // Set once a cancel request has been received.
    private volatile boolean cancelled;

    // The status of the latest operation, also kept in the shared preferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Loads or saves a playlist file; a new instance is created for each operation.
    private volatile Playlist.PlaylistLoader playlistFile;

    // Builds the expanded playlist from the resource arrays.
    private volatile Playlist.PlaylistExpander playlistBuilder;

    /**
     * Set in onCreate and used by all five broadcast methods, so results only reach receivers
     * registered with the LocalBroadcastManager in this app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Action strings select the branch taken in onHandleIntent; CANCEL is also checked earlier, in
     * onStartCommand.
     */
    public static final String PLAYLIST_MANAGER_ACTION_LOAD =
            "com.garsatix.kshslwdjrmx.Audioplayer_1586280847_9f0f3e4eef.PlaylistManager.action.LOAD";

    public static final String PLAYLIST_MANAGER_ACTION_EXPAND =
            "com.garsatix.kshslwdjrmx.Audioplayer_1586280847_9f0f3e4eef.PlaylistManager.action.EXPAND";

    public static final String PLAYLIST_MANAGER_ACTION_SAVE =
            "com.garsatix.kshslwdjrmx.Audioplayer_1586280847_9f0f3e4eef.PlaylistManager.action.SAVE";

    public static final String PLAYLIST_MANAGER_ACTION_CANCEL =
            "com.garsatix.kshslwdjrmx.Audioplayer_1586280847_9f0f3e4eef.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
     * category to match.
     */
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED =
            "com.garsatix.kshslwdjrmx.Audioplayer_1586280847_9f0f3e4eef.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.garsatix.kshslwdjrmx.Audioplayer_1586280847_9f0f3e4eef.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED =
            "com.garsatix.kshslwdjrmx.Audioplayer_1586280847_9f0f3e4eef.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED =
            "com.garsatix.kshslwdjrmx.Audioplayer_1586280847_9f0f3e4eef.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String PLAYLIST_MANAGER_BROADCAST_ERROR =
            "com.garsatix.kshslwdjrmx.Audioplayer_1586280847_9f0f3e4eef.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts; FILENAME is used in both
     * directions.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_FILENAME =
            "com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILENAME";

    public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS =
            "com.garsatix.kshslwdjrmx.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID =
            "com.garsatix.kshslwdjrmx.PlaylistManager.extra.PLAYLIST_ID";

    public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID =
            "com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILES_RES_ID";

    public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID =
            "com.garsatix.kshslwdjrmx.PlaylistManager.extra.TITLES_RES_ID";

    public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID =
            "com.garsatix.kshslwdjrmx.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID =
            "com.garsatix.kshslwdjrmx.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Read only for EXPAND, and ignored when FILENAME is an empty string.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING =
            "com.garsatix.kshslwdjrmx.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String PLAYLIST_MANAGER_EXTRA_STATUS =
            "com.garsatix.kshslwdjrmx.PlaylistManager.extra.STATUS";

    /**
     * Name of the private preferences file that holds the status; getPreferencePrefix appends a
     * dot to it.
     */
    public static final String PLAYLIST_MANAGER_PREFERENCES =
            "com.garsatix.kshslwdjrmx.Audioplayer_1586280847_9f0f3e4eef.PlaylistManager";

    public static final String PLAYLIST_MANAGER_PREFERENCE_STATUS =
            "STATUS";

    /**
     * Builds a LOAD request with a maximum age of 0, which turns off the staleness check in
     * loadPlaylist so the file's timestamp is never compared.
     */
    static Intent createLoadIntent(Context context, String url) {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Audioplayer_1586280847_9f0f3e4eef_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, url);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The name given to IntentService labels its worker thread.
     */
    public Audioplayer_1586280847_9f0f3e4eef_PlaylistManager() {
        super("Audioplayer_1586280847_9f0f3e4eef_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager  = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread for each start request, before the intent is queued for
     * onHandleIntent, so a CANCEL can reach a load or expand already running on the worker thread.
     * The cancel intent is still passed to super and later arrives at onHandleIntent, where it
     * does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        if ((null != intent) && (PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction()))) {
            // Never cleared within this service instance.
            cancelled = true;
            if (null != playlistFile) {
                // Warn the Loader so that it can end smoothly, if in a process.
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != playlistBuilder) {
                // Warn the PlaylistExpander so that it can end smoothly, if in a process.
                playlistBuilder.cancel();
            }
            // Ends the started service; onDestroy then signals any loader or expander still
            // running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, id);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the single worker thread, one intent at a time in arrival order, so load,
        // expand and save never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillisecs = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails at once with ERROR_LOADING, without touching any
                // file.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // On failure loadPlaylist returns null and leaves behind whatever status it
                    // set, which the NOT_LOADED broadcast below then carries.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes precedence over the result. A playlist read before the
                    // cancel arrived is still reported as CANCELLED_LOADING, and currentPlaylist
                    // is left unchanged.
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) ||
                            ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        broadcastPlaylistNotLoaded(filename);
                    }
                    else {
                        // This broadcast also stores the playlist in currentPlaylist for later
                        // EXPAND and SAVE requests.
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                }
            }
            else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion reads the static currentPlaylist, not the intent, so it fails with
                // ERROR_EXPANDING when no load has succeeded and setCurrentPlaylist was not
                // called.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = playlist.id;
                // Each resource id defaults to 0 when absent; all four must name string-array
                // resources, or getStringArray throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // Only the empty string is excluded here, so a null filename passes. For example,
                // FILENAME absent and SAVE_AFTER_EXPANDING true gives true, and savePlaylist then
                // reports ERROR_SAVING.
                boolean saveAfterExpansion = (!"".equals(filename)) ?
                        intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                Playlist expandedPlaylist = null;
                // A cancel received before this point skips building entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else {
                    Resources res = getResources();
                    if (null != res) {
                        // Stored in the field before expand runs, so onStartCommand and onDestroy
                        // can cancel it from the main thread.
                        playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistBuilder != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypeIds = res.getStringArray(trackTypesResId);
                            // The id and title went to the constructor and the description and
                            // category are set here, so all four values from the loaded playlist
                            // reach the builder.
                            Playlist.PlaylistExpander builder = playlistBuilder;
                            builder.description = playlist.description;
                            builder.category = playlist.category;
                            expandedPlaylist = builder.expand(files, titles, descriptions, trackTypeIds).build();
                        }
                    }
                }
                // The expander can be cancelled from onStartCommand while expand runs; that
                // case reports CANCELLED_EXPANDING even if a playlist was built.
                if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                }
                else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
                else {
                    // Status becomes EXPANDED and AudioService is told before the broadcast, and
                    // the broadcast replaces currentPlaylist before any save. With saving on,
                    // status then moves through SAVING to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpansion)
                        savePlaylist(expandedPlaylist, filename);
                }
            }
            else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                // If currentPlaylist is null, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread while the worker may still be inside loadPlaylist or expand, so it
     * only signals them through their state.
     */
    @Override
    public void onDestroy() {
        // Stop any loading or expanding still in progress; a save is left to finish.
        if ((null != status) && (status != PlaylistStatus.SAVING)) {
            if ((null != playlistFile) && (playlistFile.isRunning() || playlistFile.isPending())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is signalled whatever the status is.
        if ((null != playlistBuilder) && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns a playlist only when the file opens without error or cancellation, is fresh enough
     * and is read. Every other path returns null; the early return after open leaves the status as
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // The new loader goes into the field at once, so a cancel from the main thread can reach
        // it while open or readPlaylist runs.
        playlistFile = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (null != playlistFile) {
            long age;
            try {
                // The clock is read before open, so time spent opening does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasError()) {
                    return loadedPlaylist;
                }
                // Example: with the default 86400000 and a timestamp 90000000 ms before now, age
                // is 90000000, which is over the limit, so the result is STALE. A timestamp later
                // than now gives a negative age, which is also STALE.
                age = now - playlistFile.timestamp;
                // A maximum age of 0 or less disables the staleness check.
                if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                }
                // FRESH is set and AudioService is notified only after readPlaylist returns; an
                // IOException from it becomes ERROR_LOADING below.
                loadedPlaylist = playlistFile.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedPlaylist);
            }
            catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Checks its input before touching any file: a null playlist, or a null or empty filename,
     * ends with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The field now holds this save's loader, which onStartCommand will mark cancelled if a
        // cancel arrives.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null)
            return;

        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Does nothing for a null playlist. Otherwise it stores currentPlaylist before sending, so a
     * receiver that calls getCurrentPlaylist finds the new playlist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
            broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Carries the status name so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart; no
     * other non-error broadcast includes it.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Always sends the status name; filename and playlist id are added only when non-null, so
     * receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reads the last committed status from the preferences file, so it works from any
     * ContextWrapper without binding to the service; with no stored key it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
                        Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PLAYLIST_MANAGER_PREFERENCE_STATUS)) {
            final String statusString =
                    preferences.getString(PLAYLIST_MANAGER_PREFERENCE_STATUS,
                            PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusString);
        }
        return result;
    }

    /**
     * Based only on the stored status, not on whether the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    public static String getPreferencePrefix() {
        return PLAYLIST_MANAGER_PREFERENCES + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests use, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously on the worker thread, so the status is stored before setStatus
     * returns.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences =
                getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The field feeds the broadcasts and the preference copy feeds readStatus; both are updated
     * together on every change.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYLIST_MANAGER_PREFERENCE_STATUS, status);
    }
}
