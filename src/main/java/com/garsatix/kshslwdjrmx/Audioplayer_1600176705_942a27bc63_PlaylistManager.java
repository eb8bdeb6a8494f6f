/*
 * Runs playlist work off the main thread: each queued intent loads a playlist file, expands the
 * current playlist from string-array resources, or saves it to internal storage. Every step
 * records a PlaylistStatus through setStatus, both in a field and in SharedPreferences, so other
 * components can query progress through the static readStatus helpers without holding this
 * service. Results go out as local broadcasts, and the loaded or expanded playlist becomes the
 * process-wide current playlist just before its broadcast is sent. A CANCEL intent is handled on
 * the main thread in onStartCommand, where it marks the loader, expander and service as cancelled
 * so that queued or running work reports cancellation instead of a result.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists in a background thread.
 */
public class Audioplayer_1600176705_942a27bc63_PlaylistManager extends IntentService {

    /**
     * onHandleIntent compares the incoming intent's action with these strings to pick the work to
     * do.
     */
    private static final String ACTION_LOAD =
            "com.garsatix.kshslwdjrmx.Audioplayer_1600176705_942a27bc63.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.garsatix.kshslwdjrmx.Audioplayer_1600176705_942a27bc63.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.garsatix.kshslwdjrmx.Audioplayer_1600176705_942a27bc63.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.garsatix.kshslwdjrmx.Audioplayer_1600176705_942a27bc63.PlaylistManager.action.CANCEL";

    // Loads and saves playlist files
    private volatile Playlist.PlaylistLoader loader;

    // Expands the current playlist from resource arrays
    private volatile Playlist.PlaylistExpander expander;

    // Intent extra keys
    private static final String PLAYLIST_ID = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Used both as a request extra and as an extra on the outgoing broadcasts, so receivers can
     * match a result to the file they asked for.
     */
    private static final String FILENAME = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILENAME";
    /**
     * A positive value rejects files older than that many milliseconds. Zero or a negative value
     * turns the age check off.
     */
    private static final String MAX_AGE_MILLISECS = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when FILENAME is the empty string.
     */
    private static final String SAVE_AFTER_EXPANDING = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds status.name() on error and not-loaded broadcasts, so receivers can tell why the work
     * failed or was cancelled.
     */
    private static final String EXTRA_STATUS = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.STATUS";
    // Broadcast actions
    private static final String PLAYLIST_LOADED =
            "com.garsatix.kshslwdjrmx.Audioplayer_1600176705_942a27bc63.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED =
            "com.garsatix.kshslwdjrmx.Audioplayer_1600176705_942a27bc63.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED =
            "com.garsatix.kshslwdjrmx.Audioplayer_1600176705_942a27bc63.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED =
            "com.garsatix.kshslwdjrmx.Audioplayer_1600176705_942a27bc63.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * A single action for every failure or cancellation. The reason travels in EXTRA_STATUS.
     */
    private static final String ERROR =
            "com.garsatix.kshslwdjrmx.Audioplayer_1600176705_942a27bc63.PlaylistManager.broadcast.ERROR";
    /**
     * Every ACTION_* and broadcast action string above starts with this prefix. The extra keys use
     * a different one.
     */
    public static String getActionPrefix() {
        return "com.garsatix.kshslwdjrmx.Audioplayer_1600176705_942a27bc63.PlaylistManager.";
    }


    public Audioplayer_1600176705_942a27bc63_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Audioplayer_1600176705_942a27bc63_PlaylistManager");
    }

    // SharedPreferences file name and keys
    private static final String PREFS_NAME =
            "com.garsatix.kshslwdjrmx.Audioplayer_1600176705_942a27bc63.PlaylistManager";
    /**
     * The key under which the status enum's name() is stored. readStatus turns it back into an
     * enum with valueOf.
     */
    private static final String STATUS = "STATUS";

    /**
     * Creates an Intent that starts this service to perform action Load.
     *
     * @param context A {@link Context}
     * @param filename The name of the file within internal storage
     * @return The Intent to be used with {@link ContextWrapper#startService(Intent)}
     */
    static Intent createLoadIntent (Context context, String filename)
    {
        // An explicit intent aimed at this class, so startService delivers it here.
        Intent pmIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1600176705_942a27bc63_PlaylistManager.class);
        pmIntent.putExtra(FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so a load started from this intent accepts
        // a file of any age.
        pmIntent.putExtra(MAX_AGE_MILLISECS, 0L);
        return pmIntent;
    }

    /**
     * Creates an Intent that starts this service to perform action Expand.
     *
     * @param context A {@link Context}
     * @param filename The name of the file within internal storage to save to
     * @param filesResId The string array of the tracks' files
     * @param titlesResId The string array of the tracks' titles
     * @param descriptionsResId The string array of the tracks' descriptions
     * @param trackTypesResId The string array of the tracks' types
     * @param saveAfterExpanding Whether to save the expanded playlist to filename
     * @return The Intent to be used with {@link ContextWrapper#startService(Intent)}
     */
    static Intent createExpandIntent (Context context, String filename, int filesResId,
            int titlesResId, int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding)
    {
        Intent pmIntent = new Intent(ACTION_EXPAND, null, context,
                Audioplayer_1600176705_942a27bc63_PlaylistManager.class);
        // The filename matters only for the optional save. An empty string forces saving off in
        // onHandleIntent.
        pmIntent.putExtra(FILENAME, filename);
        // All four resource ids are read back with a default of 0, so callers must supply real
        // string-array ids.
        pmIntent.putExtra(FILES_RES_ID, filesResId);
        pmIntent.putExtra(TITLES_RES_ID, titlesResId);
        pmIntent.putExtra(DESCRIPTIONS_RES_ID, descriptionsResId);
        pmIntent.putExtra(TRACK_TYPES_RES_ID, trackTypesResId);
        pmIntent.putExtra(SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return pmIntent;
    }


    /**
     * Loads a {@link Playlist} from a specified file within the app's
     * internal storage area
     *
     * @param filename The name of the file within internal storage
     * @param maxAgeMillisecs The maximum age the file containing the playlist
     *                        may be, in milliseconds
     * @return The Playlist loaded, or null if the playlist wasn't loaded or 
     * should not be loaded.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillisecs)
    {
        // Stays null on every path except a successful read, so a null return covers stale,
        // missing, unreadable and cancelled files alike.
        Playlist pl = null;
        instantiateLoader();
        if (null == loader) return pl;
        try {
            // The clock is read before open, so the file's age is measured against the moment the
            // load began.
            long currentTime = System.currentTimeMillis ();
            loader.open(this, filename);
            // If open leaves the loader cancelled or in error, nothing is read and no status is
            // set here. The caller then sees a null result.
            if (!loader.isCancelled() && !loader.hasError())
            {
                // Example: with maxAgeMillisecs 86,400,000 and a file timestamp 90,000,000 ms
                // before currentTime, the age is over the limit, so STALE is set and the file is
                // never read. A timestamp later than currentTime gives a negative age and is also
                // treated as stale.
                long ageMillisecs = currentTime - loader.timestamp;
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 ||
                        ageMillisecs > maxAgeMillisecs))
                {
                    final PlaylistStatus status = PlaylistStatus.STALE;
                    setStatus (status);
                    return pl;
                }
                pl = loader.readPlaylist(this);
                final PlaylistStatus status = PlaylistStatus.FRESH;
                setStatus(status);
                // AudioService is told about the new playlist before the caller broadcasts it.
                AudioService.onPlaylistLoaded(pl);
            }
        }
        catch (FileNotFoundException ex)
        {
            // FileNotFoundException is a subclass of IOException, so this clause has to come
            // before the general one to report NOT_FOUND instead of ERROR_LOADING.
            final PlaylistStatus status = PlaylistStatus.NOT_FOUND;
            setStatus (status);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            final PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
            setStatus (status);
        }
        return pl;
    }


    // The current status, also stored in SharedPreferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reads the persisted value rather than the instance field, so it works from any
     * ContextWrapper in the app even when no service instance is at hand. It returns UNKNOWN until
     * a status has been stored.
     */
    static PlaylistStatus readStatus (ContextWrapper contextWrapper)
    {
        // The status is unknown until one has been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = contextWrapper.getSharedPreferences
                (PREFS_NAME, MODE_PRIVATE);
        if (null != sp && sp.contains(STATUS))
            status = PlaylistStatus.valueOf(sp.getString
                    (STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Creates a new loader for reading and writing playlist files.
     */
    private void instantiateLoader()
    {
        // Replaces any earlier loader, so onDestroy and CANCEL only reach the most recent one.
        loader = new Playlist.PlaylistLoader();
    }

	/**
	 * Static, so it is shared across the process. EXPAND and SAVE both act on whatever playlist is
	 * stored here.
	 */
	static Playlist getCurrentPlaylist ()
    {
        return currentPlaylist;
    }

    /**
     * Written on the worker thread by broadcastPlaylistLoaded and broadcastPlaylistExpanded, and
     * through setCurrentPlaylist by other callers.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist (Playlist playlist) {
        Audioplayer_1600176705_942a27bc63_PlaylistManager.currentPlaylist = playlist;
    }

	/**
	 * Reflects the last persisted status, not whether a worker thread is active right now.
	 */
	static boolean isExpanding (ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    /**
     * True for either of the two states in which the current playlist is about to be replaced.
     */
    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
	

    /**
     * True while the current playlist may be written to a file or replaced by an expansion.
     */
    static boolean isSavingOrExpanding (ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // A global manager for LocalBroadcasts
    private LocalBroadcastManager broadcaster;
    // Set once a CANCEL action has been received
    private volatile boolean cancelled;


    @Override
    public void onCreate ()
    {
        super.onCreate();
        // Obtained in onCreate, which runs before any onHandleIntent, so every broadcast helper
        // can use it.
        this.broadcaster = LocalBroadcastManager.getInstance
                (this);
    }

    @Override
    public void onDestroy()
    {
        // Tell the loader to stop if it is doing anything but saving.
        // If the latter, we'll leave it alone.
        if (status != PlaylistStatus.SAVING) if (loader != null)
            if (loader.isRunning() || loader.isPending()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // The expander is cancelled only while it is running or pending. A finished expansion is
        // left as it is.
        if (null != expander)
        {
            if (expander.isRunning() || expander.isPending()) expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle action LOAD, SAVE or EXPAND in the provided background thread with the provided
     * parameters.
     */
    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                final String filename;
                // LOADING is stored before any other work, so isLoadingOrExpanding reports true
                // for the whole load.
                final PlaylistStatus status = PlaylistStatus.LOADING;
                setStatus (status);
                filename = intent.getStringExtra(FILENAME);
                // The 24-hour default (86,400,000 ms) applies only when the extra is absent.
                // createLoadIntent always supplies 0.
                long maxAgeMillisecs = intent.getLongExtra (MAX_AGE_MILLISECS,
                        60 * 60 * 24 * 1000 /* Millisecs in 24 hours */
                        );
                // A null or empty filename skips loading entirely and ends with ERROR_LOADING and
                // an error broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlistPlaylist =
                            loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel from any of three sources (the service flag, the loader state or
                    // the expander state) turns even a successful read into CANCELLED_LOADING, and
                    // no playlist is made current.
                    if (! cancelled && (loader == null || ! loader.isCancelled()) &&
                            (null == this.expander || ! expander.isCancelled())) {
                        // A null result is broadcast as not loaded, carrying whichever status
                        // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                        if (null != playlistPlaylist)
                        {
                            broadcastPlaylistLoaded (filename,
                                    playlistPlaylist);
                        }
                        else broadcastPlaylistNotLoaded (filename);
                    }
                    else {
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                    }
                }
                else {
                    final PlaylistStatus status2 = PlaylistStatus.ERROR_LOADING;
                    setStatus (status2);
                    broadcastError (filename, null);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                Playlist playlistPlaylist = null;
                setStatus (PlaylistStatus.EXPANDING);
                Playlist pl = getCurrentPlaylist();
                // Expansion needs a current playlist, whose id, title and metadata seed the
                // expander. Without one the work ends at once with ERROR_EXPANDING.
                if (null == pl)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                    return;
                }
                // Captured before expansion so that the error broadcasts further down can name the
                // playlist.
                final String plId = pl.id;
                final int filesIntVal = intent.getIntExtra
                        (FILES_RES_ID, 0);
                final int titlesIntVal = intent.getIntExtra
                        (TITLES_RES_ID, 0);
                final int descrIntVal = intent.getIntExtra
                        (DESCRIPTIONS_RES_ID, 0);
                final int trackTypesIntVal = intent.getIntExtra
                        (TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra (FILENAME);
                // Example: a FILENAME of "" gives false whatever SAVE_AFTER_EXPANDING holds. A
                // null filename passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean bSaveAfterExpanding = "".equals (filename) ?
                        false :
                        intent.getBooleanExtra (SAVE_AFTER_EXPANDING, false);
                // Catches a CANCEL that arrived before expansion began. A cancel during expansion
                // is seen through expander.isCancelled below.
                if (cancelled)
                {
                    setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError (null, pl.id);
                    return;
                }
                else if (null != pl) {
                    Resources resources = getResources();
                    if (null != resources) {
                        // Kept in a field so that onDestroy and a CANCEL in onStartCommand can
                        // reach the running expansion.
                        expander = new Playlist.PlaylistExpander(pl.id,
                                pl.title);
                        if (null != expander) {
                            String[] files = resources.getStringArray(filesIntVal);
                            String[] titles = resources.getStringArray(titlesIntVal);
                            String[] descriptions = resources.getStringArray(descrIntVal);

                            String[] trackTypes = resources.getStringArray(trackTypesIntVal);

                            // The current playlist's metadata is copied onto the expander so the
                            // built playlist keeps it.
                            expander.description = pl.description;
                            expander.author = pl.author;
                            expander.artwork = pl.artwork;
                            expander.category = pl.category;
                            playlistPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked first, so a cancelled expansion is never broadcast or
                // made current even if build returned a playlist.
                if (null != this.expander && expander.isCancelled()) {
                    final PlaylistStatus status = PlaylistStatus.CANCELLED_EXPANDING;
                    setStatus(status);
                    broadcastError(null, plId);
                }
                else if (null != playlistPlaylist) {
                    final PlaylistStatus status = PlaylistStatus.EXPANDED;
                    setStatus(status);
                    // AudioService is handed the expanded playlist, which the broadcast below
                    // makes current.
                    AudioService.onPlaylistExpanded(playlistPlaylist);
                    broadcastPlaylistExpanded(playlistPlaylist);
                    // Saving runs after the expanded broadcast, and its own status (SAVED or
                    // ERROR_SAVING) then replaces EXPANDED.
                    if (bSaveAfterExpanding) savePlaylist(playlistPlaylist, filename);
                }
                else
                {
                    PlaylistStatus status = PlaylistStatus.ERROR_EXPANDING;
                    setStatus (status);
                    broadcastError (null, plId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                final String filename;
                // Saves whatever playlist is current at this point. When there is none,
                // savePlaylist ends with ERROR_SAVING.
                PlaylistStatus status = PlaylistStatus.SAVING;
                setStatus (status);
                filename = intent.getStringExtra(FILENAME);
                savePlaylist (getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * The current playlist is replaced before sending, so receivers that call getCurrentPlaylist
     * get the expanded one.
     */
    private void broadcastPlaylistExpanded (Playlist playlist)
    {
        if (null != playlist) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist (playlist);
            intent.putExtra(PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Sends the current status field, which the caller has just set, along with each identifier
     * that is not null.
     */
    private void broadcastError (String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra (EXTRA_STATUS, status.name());
        if (null != filename) intent.putExtra (FILENAME, filename);
        if (null != playlistId) intent.putExtra (PLAYLIST_ID,
                playlistId);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Makes the loaded playlist current before sending, matching the order used in
     * broadcastPlaylistExpanded.
     */
    private void broadcastPlaylistLoaded
            (String filename,
             Playlist playlistPlaylist)
    {
        Intent intent = new Intent();
                intent.setAction(PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist (playlistPlaylist);
        intent.putExtra (FILENAME, filename);
        intent.putExtra (PLAYLIST_ID, playlistPlaylist.id);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS tells receivers why nothing was loaded.
     */
    private void broadcastPlaylistNotLoaded (String filename)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra (EXTRA_STATUS, status.name());
        intent.putExtra (FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued for the worker.
     * Handling CANCEL here lets it reach work that is already running. The intent is still passed
     * to super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (null != expander) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves a {@link Playlist} to a specified file within the app's
     * internal storage area.
     *
     * @param playlist The object to be persisted
     * @param filename The absolute (or relative) location of the file
     */
    private void savePlaylist (Playlist playlist, String filename) {
        // A playlist and a non-empty filename are both required. Otherwise the save ends with
        // ERROR_SAVING and an error broadcast.
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
        }
        else
        {
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
            return;
        }
            // A fresh loader wraps the playlist and replaces the field. Because status is SAVING,
            // onDestroy leaves this loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
        if (null == this.loader) return;
            try {
                // On success the method reports SAVED and returns. An IOException falls through to
                // ERROR_SAVING below.
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ex)
                { ex.printStackTrace(); }
        setStatus (PlaylistStatus.ERROR_SAVING);
        broadcastError (filename, null);
    }

    /**
     * The field feeds the broadcasts and onDestroy, while the stored copy serves the static
     * queries from other components.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved (String filename) {
        Intent intent = new Intent();
        intent.setAction (PLAYLIST_SAVED);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra (FILENAME, filename);
        broadcaster.sendBroadcast (intent);
    }

    private void persistStatus (String key, PlaylistStatus status) {
        SharedPreferences sp =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != sp) {
            SharedPreferences.Editor spe = sp.edit();
            if (null != spe) {
                spe.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the calling step
                // goes on. Blocking is acceptable here because callers run on the worker thread.
                spe.commit ();
            }
        }
    }
}
