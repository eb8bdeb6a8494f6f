/*
 * Runs playlist load, expand and save requests one after another on a single worker thread and
 * keeps one shared current playlist in a static field. Each outcome goes out as a local broadcast
 * whose action starts with the shared prefix. Callers build a load intent with newLoadIntent or
 * send expand, save and cancel intents. onStartCommand handles cancel at once on the main thread
 * by flagging the loader and expander, and onHandleIntent dispatches everything else in arrival
 * order. Every status change goes through setStatus, which writes both the volatile field and
 * shared preferences, so readStatus and the is* queries work from any component with a context.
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
     * IntentService that loads, expands and saves the shared playlist one request at a time on its
     * worker thread. Cancel is the exception: it acts in onStartCommand. Each status change is
     * also stored in shared preferences, so other components can query it through the static is*
     * methods.
     */
    public class Audioplayer_1586280847_64c532be17_PlaylistManager extends IntentService {
        /**
         * All action and broadcast names share this prefix; receivers can match against it through
         * getActionPrefix().
         */
        private static final String ACTION_PREFIX =
                "com.garsatix.kshslwdjrmx.Audioplayer_1586280847_64c532be17.PlaylistManager.";

        /**
         * onHandleIntent acts only on these four actions and ignores any other action string.
         * Cancel is acted on only in onStartCommand.
         */
        private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
        private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
        private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
        private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

        /**
         * Every broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT. LOADED
         * carries the filename and playlist id, NOT_LOADED the status and filename, SAVED the
         * filename, EXPANDED the id, and ERROR the status plus an optional filename and id.
         */
        private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
        private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
        private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
        private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

        /**
         * Extras use a shorter prefix than actions and broadcasts, so the two sets of names cannot
         * be built from one constant.
         */
        static final String EXTRA_MAX_AGE_MILLISECS =
                "com.garsatix.kshslwdjrmx.PlaylistManager.extra.MAX_AGE_MILLISECS";

        /**
         * A load reads the file named here, while expand and save write to it. Most broadcasts
         * echo it back.
         */
        static final String EXTRA_FILENAME = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILENAME";
        static final String EXTRA_PLAYLIST_ID = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.PLAYLIST_ID";
        /**
         * The four resource ids go to expander.expand in a fixed order: files, titles,
         * descriptions, then track types.
         */
        static final String EXTRA_FILES_RES_ID =
                "com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILES_RES_ID";
        static final String EXTRA_TITLES_RES_ID =
                "com.garsatix.kshslwdjrmx.PlaylistManager.extra.TITLES_RES_ID";
        static final String EXTRA_DESCRIPTIONS_RES_ID =
                "com.garsatix.kshslwdjrmx.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String EXTRA_TRACK_TYPES_RES_ID =
                "com.garsatix.kshslwdjrmx.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        /**
         * Read with a default of false, so an expand intent without this extra never saves.
         */
        static final String EXTRA_SAVE_AFTER_EXPANDING =
                "com.garsatix.kshslwdjrmx.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        /**
         * readStatus and saveStatus must both use this file name and STATUS_KEY, or the static
         * queries would not see what the worker writes.
         */
        static final String PLAYLIST_MANAGER_PREFERENCES =
                "com.garsatix.kshslwdjrmx.Audioplayer_1586280847_64c532be17.PlaylistManager";

        static final String STATUS_KEY = "STATUS";

        /**
         * Key for the status name put into NOT_LOADED and ERROR broadcasts. Being private, it is
         * readable by name only inside this class.
         */
        private static final String EXTRA_STATUS =
                "com.garsatix.kshslwdjrmx.PlaylistManager.extra.STATUS";

        /**
         * Assigned in onCreate, which IntentService runs before onHandleIntent. Every broadcast
         * helper dereferences it.
         */
        private LocalBroadcastManager broadcastManager;
        /**
         * Volatile because onStartCommand and onDestroy run on the main thread while
         * onHandleIntent runs on the worker thread.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        /**
         * Set only on the main thread in onStartCommand and read on the worker thread. Nothing
         * shown ever resets it to false.
         */
        private volatile boolean cancelRequested;

        /**
         * Both fields keep their last object after a request ends, and each new load, save or
         * expand replaces them. A cancel therefore reaches only the latest one. The load path also
         * checks expander.isCancelled, so an expander cancelled earlier in this instance makes
         * later loads report CANCELLED_LOADING.
         */
        private volatile Playlist.PlaylistLoader playlistFile;
        private volatile Playlist.PlaylistExpander expander;

        /**
         * Static, so every instance of this service and callers of get/setCurrentPlaylist share
         * one playlist. It is replaced only after a successful load or expand.
         */
        private static Playlist currentPlaylist;

        public static String getActionPrefix() {
            return ACTION_PREFIX;
        }

        /**
         * A max age of 0 turns off the staleness check, so any existing file is used whatever its
         * age. Without this extra, onHandleIntent falls back to one day.
         */
        static Intent newLoadIntent(Context context, String filename) {
            // The explicit component sends the intent to this service, and the action string picks
            // the branch in onHandleIntent.
            Intent intent = new Intent(ACTION_LOAD, null, context,
                    Audioplayer_1586280847_64c532be17_PlaylistManager.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
            return intent;
        }

        /**
         * Returns null when the file is missing, unreadable, stale, or when the loader ends
         * cancelled or failed. In the last two cases the status is left as it was.
         */
        private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
            // Stays null unless the file is opened, passes the age check and is read.
            Playlist playlist = null;

            playlistFile = new Playlist.PlaylistLoader();
            if (playlistFile == null) {
                return null;
            }

            try {
                long now = System.currentTimeMillis();

                // open can throw FileNotFoundException, which becomes NOT_FOUND, or another
                // IOException, which becomes ERROR_LOADING. The timestamp is read only after open
                // returns.
                playlistFile.open(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasError()) {

                    // With a positive maxAgeMilliseconds, a file older than that
                    // (or dated in the future) is stale and is not used

                    long then = playlistFile.timestamp;
                    // With the one-day default, maxAge is 86,400,000 ms. A file written two days
                    // ago has age 172,800,000, so it is STALE.
                    long age = now - then;

                    // With maxAge 0, as newLoadIntent sends, the first test fails and the file is
                    // always read. With a positive maxAge, a timestamp 1,000 ms ahead of now gives
                    // age -1,000, which is STALE.
                    if ((maxAgeMilliseconds > 0L) && ((age < 0L) || (age > maxAgeMilliseconds))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // reload the playlist from its file

                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation. It can therefore receive a playlist that is then
                        // reported as CANCELLED_LOADING and never becomes currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it has to be caught first to get
                // its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return playlist;
        }

        /**
         * Gives UNKNOWN when no status was ever stored. A stored string that is not a
         * PlaylistStatus name makes valueOf throw IllegalArgumentException.
         */
        static PlaylistStatus readStatus(ContextWrapper context) {
            PlaylistStatus status = PlaylistStatus.UNKNOWN;

            // MODE_PRIVATE is inherited from Context. It opens the same file that saveStatus
            // writes.
            SharedPreferences playlistManagerPrefs =
                    context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
            // The contains check lets a missing key return UNKNOWN without going through valueOf.
            if ((playlistManagerPrefs != null) && playlistManagerPrefs.contains(STATUS_KEY)) {
                String statusString =
                        playlistManagerPrefs.getString(STATUS_KEY,
                                PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }

            return status;
        }

        /**
         * Changes the playlist that later expand and save requests use, with no status change or
         * broadcast.
         */
        static void setCurrentPlaylist(Playlist playlist) {
            currentPlaylist = playlist;
        }

        /**
         * Carries the current status name so receivers can tell which step failed. Filename and id
         * are added only when non-null.
         */
        private void broadcastError(String filename, String playlistId) {
            // No component is set. The local manager delivers it to every registered receiver
            // whose filter matches ERROR and the default category.
            Intent intent = new Intent();

            intent.setAction(ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is read when the broadcast is sent, so every caller sets the failing
            // status first, as each call site does.
            intent.putExtra(EXTRA_STATUS, this.status.name());
            if (null != filename)
                intent.putExtra(EXTRA_FILENAME, filename);
            if (null != playlistId)
                intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

            broadcastManager.sendBroadcast(intent);
        }

        /**
         * commit() writes synchronously, so the stored status is up to date before the worker
         * moves to its next step.
         */
        private void saveStatus(String key, PlaylistStatus status) {
            SharedPreferences playlistManagerPrefs =
                    getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
            if (playlistManagerPrefs != null) {
                SharedPreferences.Editor editor = playlistManagerPrefs.edit();
                if (editor != null) {
                    editor.putString(key, status.name());
                    // The boolean that commit returns is ignored, so a failed write goes unnoticed
                    // here.
                    editor.commit();
                }
            }
        }

        /**
         * Keeps the field and the stored copy in step. The field feeds broadcasts and onDestroy;
         * the stored copy feeds the static queries.
         */
        private void setStatus(PlaylistStatus status) {
            // The field is written before preferences, so a broadcast sent right after always
            // carries the new value.
            this.status = status;
            saveStatus(STATUS_KEY, status);
        }

        private void broadcastPlaylistSaved(String filename) {
            Intent intent = new Intent();

            intent.setAction(PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Sent only after save returns without an IOException and SAVED has been stored.
            intent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(intent);
        }

        /**
         * A null playlist or a null or empty filename gives ERROR_SAVING without touching any
         * file.
         */
        private void savePlaylist(Playlist playlist, String filename) {
            // An empty filename still reaches broadcastError and is echoed back as "". A null
            // filename leaves out the filename extra.
            if ((null == playlist) || (null == filename) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            } else {
                // SAVING is stored before the write begins, so an onDestroy during the write
                // leaves the loader running.
                setStatus(PlaylistStatus.SAVING);

                // Wrapping the playlist in a loader points playlistFile at the writer, so a cancel
                // from onStartCommand can flag it too.
                playlistFile = new Playlist.PlaylistLoader(playlist);
                if (playlistFile == null) {
                    return;
                }

                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }

        /**
         * Null until a load or expand succeeds or setCurrentPlaylist is called.
         */
        static Playlist getCurrentPlaylist() {
            return currentPlaylist;
        }

        /**
         * These queries read the stored copy, not the field, so they work with no running
         * instance. They report the last status written, which can outlive the service instance.
         */
        static boolean isExpanding(ContextWrapper context) {
            return readStatus(context) == PlaylistStatus.EXPANDING;
        }

        /**
         * EXPANDING counts as loading here and also as saving in isSaving.
         */
        static boolean isLoading(ContextWrapper context) {
            PlaylistStatus status = readStatus(context);
            return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);

        }

        static boolean isSaving(ContextWrapper context) {
            PlaylistStatus status = readStatus(context);
            return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);

        }

        public Audioplayer_1586280847_64c532be17_PlaylistManager() {
            // IntentService uses this name for its worker thread.
            super("Audioplayer_1586280847_64c532be17_PlaylistManager");
        }

        @Override
        public void onCreate() {
            super.onCreate();

            // getInstance returns one manager for the whole process, so receivers registered
            // anywhere in the app with it get these broadcasts.
            broadcastManager = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy() {
            // A loader that is saving is left running so the write is not cut short. Pending or
            // running loads are marked cancelled instead.
            if ((this.status != PlaylistStatus.SAVING) &&
                    (null != playlistFile)) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }

            // Unlike the loader, the expander is cancelled whatever the current status is.
            if ((expander != null) && (expander.isPending() || expander.isRunning())) {
                expander.cancel();
            }

            // Called last, so the cancel flags are set before IntentService stops its worker.
            super.onDestroy();
        }

        /**
         * This method is invoked on the worker thread with a request to process.
         * Only one Intent is processed at a time, but the processing happens on a
         * worker thread that runs independently from other application logic.
         * So, if this code takes a long time, it will hold up other requests to
         * the same IntentService, but it will not hold up anything else.
         *
         * @param intent The value passed to {@link
         *               Context#startService(Intent)}.
         */
        @Override
        protected void onHandleIntent(Intent intent) {
            // A null intent falls through every branch and changes nothing.
            if (intent != null) {
                final String action = intent.getAction();
                if (ACTION_LOAD.equals(action)) {
                    // LOADING is stored before the filename is checked, so a bad request goes from
                    // LOADING to ERROR_LOADING.
                    setStatus(PlaylistStatus.LOADING);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Intents from newLoadIntent always carry 0, so the one-day default applies
                    // only to load intents built elsewhere.
                    final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            24L * 60 * 60 * 1000); // default: one day

                    // For a null filename the error broadcast has no filename extra. For "" it
                    // carries an empty one.
                    if ((null == filename) || ("".equals(filename))) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // load playlist from file with name filename

                        Playlist newPlaylist = loadPlaylist(filename, maxAge);
                        // Cancellation wins over the result: even if a playlist was read, it does
                        // not become currentPlaylist.
                        if (cancelRequested ||
                                ((playlistFile != null) && playlistFile.isCancelled()) ||
                                ((expander != null) && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else if (null != newPlaylist) { // the load succeeded

                            if (null != newPlaylist) {
                                // currentPlaylist is replaced before the broadcast goes out, so
                                // receivers calling getCurrentPlaylist see the new playlist.
                                Intent intent2 = new Intent();

                                intent2.setAction(PLAYLIST_LOADED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);

                                // newPlaylist is the result of loading the playlist

                                currentPlaylist = newPlaylist;

                                intent2.putExtra(EXTRA_FILENAME, filename);
                                // The id comes from the loaded playlist and may differ from any id
                                // the caller expected.
                                intent2.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                                broadcastManager.sendBroadcast(intent2);
                            }
                        } else { // the load failed

                            // A failed load leaves currentPlaylist holding whatever it held
                            // before.
                            Intent intent2 = new Intent();

                            intent2.setAction(PLAYLIST_NOT_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                            // when the loader ended cancelled or failed.
                            intent2.putExtra(EXTRA_STATUS, status.name());
                            intent2.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(intent2);
                        }
                    }
                } else if (ACTION_EXPAND.equals(action)) {
                    // Expanding needs a current playlist. Each resource id extra defaults to 0 and
                    // must name a string array, or getStringArray throws
                    // Resources.NotFoundException.
                    setStatus(PlaylistStatus.EXPANDING);

                    // A local snapshot of the static field, so a setCurrentPlaylist call during
                    // the expand does not change which playlist is expanded.
                    Playlist existingPlaylist = currentPlaylist;
                    Playlist newPlaylist = null;

                    if (null != existingPlaylist) {
                        // Kept so the error and cancel broadcasts below can name the playlist even
                        // when no expanded one is built.
                        String playlistId = existingPlaylist.id;

                        int filesResid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        // Used only when saving after the expand. The expander itself never sees
                        // it.
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // An empty filename turns saving off. A null filename passes this check,
                        // and savePlaylist then reports ERROR_SAVING.
                        boolean saveAfterExpanding =
                                !"".equals(filename) &&
                                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                        // Checked before any resources are read. The early return leaves
                        // currentPlaylist as it was.
                        if (cancelRequested) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, existingPlaylist.id);
                            return;
                        } else if (null != existingPlaylist) {
                            Resources res = this.getResources();

                            if (null != res) {
                                // Assigning the field before expand runs lets onStartCommand or
                                // onDestroy cancel it partway through. The new playlist keeps the
                                // existing id and title.
                                expander = new Playlist.PlaylistExpander(existingPlaylist.id,
                                        existingPlaylist.title);
                                if (null != expander) {
                                    String[] files = res.getStringArray(filesResid);
                                    String[] titles = res.getStringArray(titlesResid);
                                    String[] descriptions = res.getStringArray(descriptionsResid);
                                    String[] trackTypesStrings = res.getStringArray(trackTypesResid);
                                    // expand takes the four arrays in this order. build() gives
                                    // the playlist that is checked below.
                                    newPlaylist = expander.expand(files, titles,
                                            descriptions, trackTypesStrings).build();
                                }
                            }
                        }

                        // Checked after expand() returns, because onStartCommand or onDestroy may
                        // cancel the expander while it runs.
                        if ((expander != null) && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if (null != newPlaylist) {
                            // EXPANDED is stored even when a save follows. savePlaylist then moves
                            // the status to SAVING and on to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is notified before currentPlaylist is replaced and
                            // before the expanded broadcast is sent.
                            AudioService.onPlaylistExpanded(newPlaylist);

                            if (null != newPlaylist) {
                                Intent intent2 = new Intent();

                                intent2.setAction(PLAYLIST_EXPANDED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaced before broadcasting so receivers reading
                                // getCurrentPlaylist get the expanded playlist.
                                currentPlaylist = newPlaylist;

                                intent2.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                                broadcastManager.sendBroadcast(intent2);
                            }

                            // The save runs on this same worker thread, after the expanded
                            // broadcast has been sent.
                            if (saveAfterExpanding) {
                                // For example, a filename "list.dat" with the save extra true
                                // gives EXPANDED, then the expanded broadcast, then SAVING, then
                                // SAVED and the saved broadcast, all on this thread.
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            // Reached when getResources returned null, so no playlist was built.
                            // The existing id is still reported.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        // No current playlist, so the error broadcast carries neither a filename
                        // nor an id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else if (ACTION_SAVE.equals(action)) {
                    // Saves whatever currentPlaylist holds now; if it is null, the result is
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);

                    // A null or empty filename sends savePlaylist straight to ERROR_SAVING without
                    // touching any file.
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    savePlaylist(currentPlaylist, filename);
                } else if (ACTION_CANCEL.equals(action)) {
                    // Cancelling is handled in onStartCommand.
                }
            }
        }

        /**
         * Runs on the main thread as soon as each intent arrives, unlike onHandleIntent, so a
         * cancel takes effect while a long load or expand is still running.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if (null != intent) {
                final String action = intent.getAction();
                if (ACTION_CANCEL.equals(action)) {
                    // Stays set for the rest of this service instance, so later queued loads and
                    // expands in it also report cancellation.
                    cancelRequested = true;
                    if (null != playlistFile) {
                        // The loader is flagged by writing its state directly, while the expander
                        // is flagged through cancel().
                        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                    if (null != expander) {
                        expander.cancel();
                    }
                    // stopSelf leads to onDestroy, which cancels the expander again and flags the
                    // loader unless the status is SAVING.
                    stopSelf();
                }
            }

            // Cancel intents are still passed on and queued; onHandleIntent ignores them.
            return super.onStartCommand(intent, flags, startId);
        }
    }
