/*
 * Loads, expands and saves one process-wide playlist on an IntentService worker thread, and
 * reports each result through local broadcasts and a status name stored in private shared
 * preferences. LOAD reads a file through a PlaylistLoader and checks its age. EXPAND builds a
 * larger playlist from the current one and four string-array resources, and may then save it. SAVE
 * writes the current playlist to a file. Each outcome is first stored by setStatus and then
 * broadcast, because the ERROR and NOT_LOADED broadcasts copy the status field. CANCEL is handled
 * on the main thread in onStartCommand, which sets flags that the worker checks after a load or
 * expand.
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

public class Audioplayer_1586280846_dd1f96ed1c_PlaylistManager extends IntentService {
    /**
     * Action names for the service intents. ACTION_CANCEL takes effect in onStartCommand, and the
     * other three in onHandleIntent.
     */
    public static final String ACTION_CANCEL = "com.garsatix.kshslwdjrmx.Audioplayer_1586280846_dd1f96ed1c.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.garsatix.kshslwdjrmx.Audioplayer_1586280846_dd1f96ed1c.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.garsatix.kshslwdjrmx.Audioplayer_1586280846_dd1f96ed1c.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.garsatix.kshslwdjrmx.Audioplayer_1586280846_dd1f96ed1c.PlaylistManager.action.SAVE";
    /**
     * The action constants spell this same prefix out in full, and getActionPrefix exposes it to
     * other classes.
     */
    private static final String ACTION_PREFIX = "com.garsatix.kshslwdjrmx.Audioplayer_1586280846_dd1f96ed1c.PlaylistManager.";
    /**
     * Sent through LocalBroadcastManager, so these names reach only receivers registered in this
     * process.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys use their own prefix, which differs from ACTION_PREFIX, so senders and receivers
     * must use these exact strings.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILES_RES_ID";
    /**
     * A long extra. Zero or less turns the age check off, and its absence means
     * DEFAULT_MAX_AGE_MILLISECS.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A boolean extra read only by EXPAND. It has no effect when EXTRA_FILENAME is an empty
     * string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() on ERROR and PLAYLIST_NOT_LOADED broadcasts, and receivers can
     * turn it back with valueOf.
     */
    public static final String EXTRA_STATUS = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Key of the one entry in the PREFS_NAME file. saveStatus writes it and readStatus reads it.
     */
    public static final String PREFS_STATUS = "STATUS";
    private static final long MILLISECS_PER_SEC = 1000;
    private static final long SECS_PER_DAY = 86400;
    /**
     * 86400 s × 1000 = 86,400,000 ms, one day. This is used when a LOAD intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = SECS_PER_DAY * MILLISECS_PER_SEC;
    /**
     * The file holding the persisted status. Its name is ACTION_PREFIX without the trailing dot.
     */
    private static final String PREFS_NAME = "com.garsatix.kshslwdjrmx.Audioplayer_1586280846_dd1f96ed1c.PlaylistManager";
    /**
     * Static so the playlist outlives one service instance and is shared by the static getter and
     * setter and by later intents.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate and used by every broadcast, so no broadcast can be sent before
     * onCreate.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * The fields below are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the expander of the latest EXPAND and is not cleared afterwards. The LOAD branch also
     * checks its isCancelled flag, so a cancelled expander turns a later LOAD on this instance
     * into CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Holds the loader of the latest load or save, so a CANCEL reaches whichever of the two is
     * current.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, playlistLoader holds the loader doing the save, so it is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Only a loader still pending or running is marked cancelled. A finished one keeps its
            // state.
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // This check does not depend on status, so a pending or running expander is cancelled in
        // every case.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * IntentService uses this string as the name of its worker thread.
     */
    public Audioplayer_1586280846_dd1f96ed1c_PlaylistManager() {
        super("Audioplayer_1586280846_dd1f96ed1c_PlaylistManager");
    }

    /**
     * Builds an explicit intent aimed at this service class with ACTION_LOAD, so it reaches only
     * this component.
     */
    static Intent createLoadIntent(Context paramContext, String paramString) {
        Intent intent = new Intent(ACTION_LOAD, null, paramContext, Audioplayer_1586280846_dd1f96ed1c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, paramString);
        // A max age of 0 turns off the age check in loadPlaylist, so this intent loads the file
        // however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, or the loader was cancelled or
     * failed on open. In that last case no status is set here, so it stays LOADING.
     */
    private Playlist loadPlaylist(String paramString, long maxAgeMillis) {
        // Stored in the field before open, so a CANCEL on the main thread can mark this loader
        // while it works.
        playlistLoader = new Playlist.PlaylistLoader();

        PlaylistStatus localPlaylistStatus;
        if (playlistLoader != null) {
            // Taken before open, so time spent opening the file does not count toward the measured
            // age.
            long now = System.currentTimeMillis();
            try {
                Playlist localPlaylist = null;
                // open can throw FileNotFoundException or IOException. The catches below set
                // NOT_FOUND or ERROR_LOADING, and the method returns null.
                playlistLoader.open(this, paramString);
                if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasError())) {
                    // Age is now minus the file timestamp. For example, now 1,000,000 and
                    // timestamp 900,000 give an age of 100,000 ms, well within the one-day
                    // default.
                    long age = now - playlistLoader.timestamp;
                    // A max age of zero or less accepts any age. With a limit set, a negative age
                    // (timestamp in the future) counts as stale.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        // The playlist is read only after the age check passes, so a stale file is
                        // not parsed.
                        localPlaylist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks the cancellation
                        // flags.
                        AudioService.onPlaylistLoaded(localPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                // Returns null when the loader was cancelled or reported an error, or when the
                // file was stale.
                return localPlaylist;
            } catch (FileNotFoundException e1) {
                localPlaylistStatus = PlaylistStatus.NOT_FOUND;
                setStatus(localPlaylistStatus);
            } catch (IOException e1) {
                e1.printStackTrace();
                localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(localPlaylistStatus);
            }
        }

        // Reached only after one of the catch blocks, with the status already set to NOT_FOUND or
        // ERROR_LOADING.
        return null;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. A stored value must be a PlaylistStatus
     * constant name, because valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;

        // Uses the same file and key as saveStatus. If the key is absent, nothing has been stored
        // yet and UNKNOWN is returned.
        SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((localSharedPreferences != null) && (localSharedPreferences.contains(PREFS_STATUS))) {
            String str = localSharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            localPlaylistStatus = PlaylistStatus.valueOf(str);
        }

        return localPlaylistStatus;
    }

    /**
     * Returns ACTION_PREFIX, with its trailing dot, which begins every BROADCAST_ name.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Installs a playlist for later EXPAND or SAVE intents without loading a file. No broadcast is
     * sent and AudioService is not told.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name ends with ERROR_SAVING and an error broadcast,
     * and nothing is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set here too because this method is also reached from EXPAND, where the status was
        // EXPANDED up to this point.
        setStatus(PlaylistStatus.SAVING);
        // This reuses the playlistLoader field, which is why onDestroy checks for SAVING before
        // cancelling it.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null) {
            return;
        }
        try {
            // If save throws IOException, the stack trace is printed and the catch reports
            // ERROR_SAVING with the file name.
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change is persisted at once. The value persists until the next call, even
     * across process restarts.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds EXTRA_STATUS in broadcasts, and saveStatus persists the same value for
        // readStatus and the is helpers.
        status = newStatus;
        saveStatus(PREFS_STATUS, status);
    }

    /**
     * Carries only the file name and no playlist id.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String paramString, PlaylistStatus paramStatus) {

        // MODE_PRIVATE limits the file to this app. readStatus opens the same file by PREFS_NAME.
        SharedPreferences localSharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                String str = paramStatus.name();
                localEditor.putString(paramString, str);
                // commit writes synchronously, so a reader that runs after this call sees the new
                // status.
                localEditor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers must call setStatus before this. File
     * name and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they work from any component
     * holding a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper paramContextWrapper) {
        boolean result = false;
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        if (localPlaylistStatus == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * EXPANDING counts as loading too, since an expand produces a new playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        boolean result = false;
        if ((localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    /**
     * EXPANDING counts as saving too, since an expand may end with a save of its result.
     */
    static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        boolean result = false;
        if ((localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    @Override
    protected void onHandleIntent(Intent paramIntent) {
        // A null intent is ignored, and nothing is stored or broadcast.
        if (paramIntent != null) {
            String filename;
            Playlist localPlaylist;
            long maxAgeMillis;

            String action = paramIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file name is checked. An empty or missing name
                // then becomes ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                filename = paramIntent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day. createLoadIntent passes 0, which means no limit.
                maxAgeMillis = paramIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING, or keeps LOADING
                // when the loader was cancelled or reported an error.
                localPlaylist = loadPlaylist(filename, maxAgeMillis);
                // A loaded playlist is discarded if any cancel flag is set, and the outcome is
                // reported as CANCELLED_LOADING.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (localPlaylist != null) {
                        if (localPlaylist != null) {
                            Intent actionIntent = new Intent();
                            actionIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            actionIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is replaced before broadcasting, so receivers
                            // calling getCurrentPlaylist see the new one.
                            currentPlaylist = localPlaylist;
                            actionIntent.putExtra(EXTRA_FILENAME, filename);
                            actionIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
                            // No status change here, so the persisted status stays FRESH, as
                            // loadPlaylist set it.
                            broadcaster.sendBroadcast(actionIntent);
                        }
                    } else {
                        Intent actionIntent = new Intent();
                        actionIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
                        // the loader was cancelled or failed on open.
                        actionIntent.putExtra(EXTRA_STATUS, this.status.name());
                        actionIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(actionIntent);
                    }
                } else {
                    // CANCELLED_LOADING replaces whatever loadPlaylist stored, even FRESH, and
                    // currentPlaylist stays as it was.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    // Expansion works on currentPlaylist. Without one, the result is
                    // ERROR_EXPANDING with neither file name nor playlist id.
                    setStatus(PlaylistStatus.EXPANDING);
                    localPlaylist = currentPlaylist;
                    if (localPlaylist != null) {
                        String playlistId = localPlaylist.id;
                        Playlist expandedPlaylist = null;
                        // All four ids must name string arrays. getStringArray throws
                        // Resources.NotFoundException otherwise, including for the default 0.
                        int filesResId = paramIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = paramIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        // Used only for the save after expanding. Its null or empty value controls
                        // saveAfterExpanding and savePlaylist.
                        String saveFilename = paramIntent.getStringExtra(EXTRA_FILENAME);

                        // saving afterwards needs a non-empty file name
                        boolean saveAfterExpanding = !"".equals(saveFilename) && paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        // A CANCEL that arrived before this point ends the request before an
                        // expander exists. The error names the source playlist.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, localPlaylist.id);
                            return;
                        } else if (localPlaylist != null) {
                            Resources localResources = getResources();
                            if (localResources != null) {
                                // Only id and name go to the constructor. The metadata below is
                                // copied so the expanded playlist keeps it.
                                playlistExpander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
                                if (playlistExpander != null) {
                                    // A missing resource throws here, out of onHandleIntent, and
                                    // the persisted status stays EXPANDING.
                                    String[] files = localResources.getStringArray(filesResId);
                                    String[] titles = localResources.getStringArray(titlesResId);
                                    String[] descriptions = localResources.getStringArray(descriptionsResId);
                                    String[] trackTypes = localResources.getStringArray(trackTypesResId);
                                    playlistExpander.description = localPlaylist.description;
                                    playlistExpander.artwork = localPlaylist.artwork;
                                    playlistExpander.author = localPlaylist.author;
                                    playlistExpander.category = localPlaylist.category;
                                    // expand takes the arrays in the same order as the extras
                                    // above: files, titles, descriptions, track types.
                                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                        // Cancellation is checked after build because a CANCEL arriving through
                        // onStartCommand can stop expand midway.
                        if (playlistExpander != null && playlistExpander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if (expandedPlaylist != null) {
                            // EXPANDED is stored before AudioService and receivers are told, so
                            // pollers already see it during their callbacks.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent actionIntent = new Intent();
                                actionIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                actionIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The current playlist is replaced before broadcasting so
                                // receivers get the expanded one.
                                currentPlaylist = expandedPlaylist;

                                actionIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(actionIntent);
                            }
                            // A null file name also passes the check above, and savePlaylist then
                            // reports ERROR_SAVING. Status moves from EXPANDED to SAVING, then to
                            // SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, saveFilename);
                            }
                        } else {
                            // Reached when getResources returned null or build returned null. The
                            // broadcast still carries the source playlist id.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }

                    // Returns so that the SAVE and CANCEL checks below are skipped for an EXPAND
                    // intent.
                    return;
                }
                if (ACTION_SAVE.equals(action)) {
                    // savePlaylist sets SAVING again. A null currentPlaylist ends as ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(currentPlaylist, paramIntent.getStringExtra(EXTRA_FILENAME));
                    return;
                }
                if (ACTION_CANCEL.equals(action)) {
                    // cancellation is handled in onStartCommand
                }
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect while the
     * worker is busy. cancelled is never cleared, so later LOAD or EXPAND intents on this instance
     * report cancellation.
     */
    @Override
    public int onStartCommand(Intent paramIntent, int flags, int startId) {
        // A null intent skips the CANCEL check and goes straight to super.
        if (paramIntent != null) {
            String action = paramIntent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Unlike onDestroy, this does not check for SAVING, so a loader being used for a
                // save is marked cancelled too.
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // onDestroy then cancels any loader or expander still pending or running.
                stopSelf();
            }
        }

        // super queues every intent, including CANCEL. onHandleIntent later does nothing with a
        // CANCEL.
        return super.onStartCommand(paramIntent, flags, startId);
    }
}
