/*
 * Loads, expands and saves a playlist one request at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Callers build intents, for example with
 * createLoadIntent, and onHandleIntent dispatches on the action. A load runs through loadPlaylist;
 * an expansion builds a new playlist from string-array resources and can go straight on to
 * savePlaylist. Every step writes its PlaylistStatus both to a field and to SharedPreferences, so
 * static helpers such as getStatus and isLoadingOrExpanding can read progress from any
 * ContextWrapper. The static currentPlaylist carries the result of a load or expansion into later
 * expand and save requests, and a cancel intent caught in onStartCommand flags the loader and
 * expander in flight.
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

public class Audioplayer_1586280848_fe6ffa8610_PlaylistManager extends IntentService {

	/**
	 * Mirrors the persisted status for this instance. It is volatile because onDestroy reads it on
	 * the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared, so once it is set every later LOAD or EXPAND
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader and expander of the request in progress. They are volatile so that the main-thread
	 * cancel in onStartCommand and onDestroy sees the objects the worker created last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Shared across instances: a successful load or expansion sets it, and EXPAND and SAVE read it
	 * as their input, so an expand with no earlier load fails with ERROR_EXPANDING.
	 */
	private static Playlist currentPlaylist;

	private static final String PREFIX = "com.garsatix.kshslwdjrmx.Audioplayer_1586280848_fe6ffa8610.PlaylistManager.";
	/**
	 * Extras use this prefix while actions and broadcasts use PREFIX, so senders and receivers
	 * must use these constants rather than one prefix for both.
	 */
	private static final String EXTRA_PREFIX = "com.garsatix.kshslwdjrmx.PlaylistManager.";
	private static final String PREFS_NAME = "com.garsatix.kshslwdjrmx.Audioplayer_1586280848_fe6ffa8610.PlaylistManager";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String STATUS = "STATUS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * A max age of zero turns off the staleness check in loadPlaylist, so the file is read
	 * whatever its timestamp. An intent without this extra gets the one-day default from
	 * onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586280848_fe6ffa8610_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on every failure, and also when the loader is cancelled or reports an error.
	 * Only the stale, not-found and I/O cases set a status here; the others leave it for the
	 * caller. Age is measured from a start time taken before open.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long time = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.hasError()) {
						long age = time - loader.timestamp;
						// Stale when a positive limit is set and the stored timestamp is either in
						// the future or too old. For example, maxAge 86,400,000 with a timestamp
						// 90,000,000 ms before now gives age 90,000,000, so STALE is set and null
						// returns without reading the file.
						if ( (maxAgeMilliSecs > 0) && ((age < 0) ||
								(age > maxAgeMilliSecs)) ) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
						
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before currentPlaylist is replaced; onHandleIntent
						// replaces it only after its cancel check.
						AudioService.onPlaylistLoaded(playlist);
					}
				}

			} catch (FileNotFoundException trfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status so callers outside the service can see progress. A missing key
	 * gives UNKNOWN, and a stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ( (sp != null) && (sp.contains(STATUS)) ) {
			String statusString = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name() );
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, fails before SAVING is set, so the error
		// broadcast carries ERROR_SAVING.
		if ( (playlist == null) || 
				(filename == null) || ("".equals(filename)) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
			
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		
	}
	
	/**
	 * Sets the field first and then commits synchronously to SharedPreferences, so getStatus
	 * called right after a step already sees that step's status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn which failure happened only from this status name, so setStatus must run
		// before each broadcastError call.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (id != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audioplayer_1586280848_fe6ffa8610_PlaylistManager() {
		super(Audioplayer_1586280848_fe6ffa8610_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, and only pending or running loads are marked
		// cancelled. An expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ( (expander != null) && 
				(expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs one queued intent at a time on the worker thread. LOAD, EXPAND and SAVE each begin
		// by publishing their in-progress status.
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra
					(EXTRA_FILENAME);
			// Without the extra, the limit is 1000*60*60*24 = 86,400,000 ms, which is one day.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
			
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			
			Playlist playlist = loadPlaylist(filename, maxAge);

		
			// Checked after loading, so a cancel that arrives mid-load wins over any result, and
			// currentPlaylist is then left unchanged.
			if (cancelled || 
					((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled()) ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				
   				if (playlist != null) {
   					Intent broadcast = new Intent();
   					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
   					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
   					currentPlaylist = playlist;
   					broadcast.putExtra(EXTRA_FILENAME, filename);
   					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
   					broadcastManager.sendBroadcast(broadcast);
   				}
			}
			else {
				// The status name tells receivers why nothing loaded: STALE, NOT_FOUND or
				// ERROR_LOADING, or still LOADING when the loader reported its own error.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
					}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			final Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String id = null;
			if (oldPlaylist != null) {
				id = oldPlaylist.id;
			}
			
			final String filename;
			boolean saving;
			    
				// A missing resource extra defaults to 0, which getStringArray rejects by throwing
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra
						(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra
						(EXTRA_TITLES_RES_ID, 0);
				final int descReId = intent.getIntExtra
						(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra
						(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				filename = intent.getStringExtra
						(EXTRA_FILENAME);
				// Saving needs both a non-empty filename and the save flag. A null filename still
				// counts as non-empty here, and savePlaylist then reports ERROR_SAVING.
				saving = !"".equals(filename);
				final boolean save =
						intent.getBooleanExtra
						(EXTRA_SAVE_AFTER_EXPANDING, false);
				saving = saving && save;			

			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			    
    		if (oldPlaylist != null) {
    		final Resources res = getResources();
			if (res != null) {
    			// The new expander keeps the old playlist's id and title and copies its author,
    			// artwork, description and category, so only the track list comes from the
    			// resource arrays.
    			expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
    			if (expander != null) {
					final String[] files = res.getStringArray(filesResId);
					final String[] titles = res.getStringArray(titlesResId);
					final String[] descriptions = res.getStringArray(descReId);
					final String[] trackTypes = res.getStringArray(trackTypesResId);	
					expander.author = oldPlaylist.author;
					expander.artwork = oldPlaylist.artwork;
					expander.description = oldPlaylist.description;
					expander.category = oldPlaylist.category;
					    							 
					playlist = expander.expand(files, titles,
									descriptions, trackTypes)
						.build();
					}
				}
			}
	
			if ( (expander != null) && expander.isCancelled() ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
						
			if (playlist != null) {	
				setStatus(PlaylistStatus.EXPANDED);
				// Called with the expanded playlist, before currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// Saving runs only after the EXPANDED broadcast has gone out, and its own SAVING,
				// then SAVED or ERROR_SAVING, status replaces EXPANDED.
				if (saving) {
					savePlaylist(playlist, filename);
				}
				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
		
			// Saves whatever the last load or expansion left in currentPlaylist. If there is none,
			// savePlaylist reports ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent would see the cancel only
			// after the running request finished. The intent is still queued by
			// super.onStartCommand and reaches the empty branch there.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;				
				if (loader != null) { 
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
