/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step's status is written to
 * shared preferences, so other components can read it through the static helpers without binding
 * to the service. onHandleIntent picks the work by action. Load reads a file and applies an age
 * check, expand builds a new playlist from four string-array resources plus the current playlist's
 * metadata, and save writes the current playlist. The static currentPlaylist is shared between
 * requests: load and expand replace it, while expand and save read it. Cancel requests arrive in
 * onStartCommand on the main thread, which flags the volatile loader and expander the worker is
 * using.
 */
package com.garsatix.kshslwdjrmx;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586280846_71613e6fba_PlaylistManager extends IntentService
{
	/**
	 * ACTION_CANCEL is acted on in onStartCommand as it arrives. The other three actions wait in
	 * the worker queue.
	 */
	private static final String ACTION_CANCEL = "com.garsatix.kshslwdjrmx.Audioplayer_1586280846_71613e6fba.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.garsatix.kshslwdjrmx.Audioplayer_1586280846_71613e6fba.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.garsatix.kshslwdjrmx.Audioplayer_1586280846_71613e6fba.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.garsatix.kshslwdjrmx.Audioplayer_1586280846_71613e6fba.PlaylistManager.action.SAVE";

	private static final String BROADCAST_ERROR = "com.garsatix.kshslwdjrmx.Audioplayer_1586280846_71613e6fba.PlaylistManager.broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.garsatix.kshslwdjrmx.Audioplayer_1586280846_71613e6fba.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.garsatix.kshslwdjrmx.Audioplayer_1586280846_71613e6fba.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.garsatix.kshslwdjrmx.Audioplayer_1586280846_71613e6fba.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garsatix.kshslwdjrmx.Audioplayer_1586280846_71613e6fba.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Preference file holding the last status under STATUS. It outlives the service instance, so
	 * getStatus still works after the service stops.
	 */
	private static final String PLAYLIST_EXPANDER_PREFS_NAME = "com.garsatix.kshslwdjrmx.Audioplayer_1586280846_71613e6fba.PlaylistManager";
	private static final String PLAYLIST_EXPANDER_STATUS_KEY = "STATUS";

	/**
	 * Applies only when a load intent has no max-age extra at all. createLoadIntent always puts 0,
	 * which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECONDS = AlarmManager.INTERVAL_DAY;
	private static final String EXTRA_FILENAME = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.garsatix.kshslwdjrmx.PlaylistManager.extra.STATUS";

	/**
	 * Static so it survives between service instances and can be reached by the static accessors.
	 * It is written only after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by a cancel request and read on the worker thread, hence volatile.
	 * Nothing resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each load or save, and read from the main thread when cancelling.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audioplayer_1586280846_71613e6fba_PlaylistManager()
	{
		super("Audioplayer_1586280846_71613e6fba_PlaylistManager");
	}

	/**
	 * Max age 0 makes loadPlaylist accept a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586280846_71613e6fba_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or in error. If the
	 * loader reports cancellation or an error after open, no status is set here, so the stored
	 * status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if(loader != null)
		{
			try
			{
				// Age is measured from before the load starts. With the one-day default,
				// a timestamp 25 hours earlier gives 90,000,000 > 86,400,000, so STALE.
				long now = System.currentTimeMillis();

				loader.open(this, filename);

				if(!loader.isCancelled() && !loader.hasError())
				{
					// A timestamp later than now gives a negative age. That age counts as stale
					// unless the maximum is non-positive.
					long ageMilliseconds = now - loader.timestamp;

					// A non-positive maximum age accepts a playlist of any age
					if(maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds))
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Hand the loaded playlist to the AudioService.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		 PlaylistStatus status = PlaylistStatus.UNKNOWN;
		 SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_EXPANDER_PREFS_NAME, Context.MODE_PRIVATE);

		 if(prefs != null && prefs.contains(PLAYLIST_EXPANDER_STATUS_KEY))
		 {
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_EXPANDER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		 }

		 return status;
	}

	public static String getActionPrefix()
	{
		return "com.garsatix.kshslwdjrmx.Audioplayer_1586280846_71613e6fba.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playList)
	{
		currentPlaylist = playList;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Success returns early so that ending is skipped.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds the status extra in broadcasts. commit writes synchronously, so the static
	 * query helpers see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PLAYLIST_EXPANDER_STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audioplayer_1586280846_71613e6fba_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_EXPANDER_PREFS_NAME, Context.MODE_PRIVATE);

		if(prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if(prefsEditor != null)
			{
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell which failure happened. A null filename or
	 * playlist id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the instance field, so they reflect the most
	 * recent setStatus in any instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is left alone, so a write in progress is not marked cancelled
		// on shutdown.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra	(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);

				Playlist loadedPlaylist = null;

				if(filename != null && !"".equals(filename))
				{
					loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

					// Cancellation from any of the three sources wins, even over a playlist that
					// did load.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(loadedPlaylist != null)
					{
						if(loadedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before broadcasting, so a receiver calling getCurrentPlaylist
							// gets the new playlist.
							currentPlaylist = loadedPlaylist;

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						// It stays LOADING if the loader reported cancellation or an error.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;

				if(playlist != null)
				{
					String playlistId = playlist.id;

					// Missing extras default to 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check. If the save flag is true,
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;

					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if(playlist != null)
					{
						Resources resources = getResources();

						if(resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if(expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The id and title go to the constructor. The remaining metadata
								// is copied here so the expanded playlist keeps it.
								expander.category = playlist.category;
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if(expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if(expandedPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Replaced before the broadcast, so receivers read the expanded
								// playlist.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// The save runs after the expanded broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if(saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// If nothing is loaded or expanded yet, this is null and savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			// Queued intents run one at a time, so a cancel must be handled here to reach the
			// operation already running. stopSelf ends the service once the queue drains.
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if(expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent still goes to super, so it is also queued and later ignored in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
