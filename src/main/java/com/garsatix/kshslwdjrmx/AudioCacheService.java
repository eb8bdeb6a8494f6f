/*
 * Runs the audio download cache as an Android service that owns one current AudioCacheMap, which
 * maps source uris to downloaded files, and passes work to the AudioCacheLoader, AudioCacheSaver,
 * FileDownloader and AudioCacheUpdater services through intents. Their results come back as local
 * broadcasts to four inner receivers, which update the map, the pending-download set and the
 * foreground count, then re-broadcast as this service's ACTION_* events. The fields
 * currentFileName, loadingFileName and savingFileName, plus the lastChangeTime/lastSaveTime pair,
 * are shared by all receivers and methods. The static cacheMaps registry lets those services find
 * a map by cache file name. onCreate must run before any receiver or broadcast helper, because it
 * sets localBroadcastManager.
 */
package com.garsatix.kshslwdjrmx;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public setCache*, getCache*, isCached and hasCacheItem methods forward to the current
 * cacheMap. They do nothing, or return false, "" or an empty item, when it is null, which is the
 * case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheCallback
{
	/**
	 * Passed as the first constructor argument of every AudioCacheMap this service creates.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;

	/**
	 * Handles AudioCacheLoader results in two modes: a normal load of the current file, and a
	 * merge-and-delete load started by mergeAndDelete, which carries EXTRA_MERGE_AND_DELETE.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String filename = null;
			boolean deleteOnly = false;
			boolean itemFound = false;
			AudioCacheMap newCacheMap = null;
			String action = intent.getAction();
			if ("com.garsatix.kshslwdjrmx.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0)
				{
					// True only for loads started by mergeAndDelete; those are never tracked in
					// loadingFileName, so this flag alone routes them.
					deleteOnly = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
					if (deleteOnly)
					{
						itemFound = false;
						// merge loaded cache with current
						newCacheMap = null;
						// Merging the current file into itself is skipped. If nothing is
						// registered under the loaded name, nothing is merged and no LOADED
						// broadcast goes out.
						if (filename.length() > 0 && !filename.equals(currentFileName))
						{
							newCacheMap = getCache(filename);
							if (newCacheMap != null)
							{
								newCacheMap.removalListener = removalListener;
								newCacheMap.statusListener = statusListener;
								// When the registry already returns the map in use, there is
								// nothing to merge.
								if (newCacheMap != cacheMap)
								{
									if (cacheMap != null)
									{
										// Entries of the map in use are merged into the loaded
										// map, which then becomes current and is re-registered
										// under currentFileName, so the current file's registry
										// slot points at the merged result.
										newCacheMap.mergeFrom(cacheMap);
									}
								}
								cacheMap = newCacheMap;
								registerCache(currentFileName, cacheMap);
								// delete the file
								File cacheFile = getFileStreamPath(filename);
								String cacheFileName = cacheFile.getAbsolutePath();
								if (cacheFile.exists())
								{
									// The merged file is deleted on a background task; its result
									// is ignored, and the loaded map stays current either way.
									new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										public final void onDeleted(boolean success)
										{
										}
									}).execute(cacheFileName);
								}
								// mark cache as not found
								markNotFound(AudioCacheService.this, filename);
								if (filename.length() > 0 && cacheMaps != null)
								{
									// remove cache reference
									cacheMaps.remove(filename);
								}
								itemFound = true;
							}
						}
						if (itemFound)
						{
							// Bumping lastChangeTime makes isCacheChanged true, so the next
							// saveCurrentCache writes the merged map.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
						return;
					}
					// A normal load only counts if its file is still current; a load for a file
					// switched away from is ignored. With merge true, switchCache merges the map
					// in use into whatever the registry now holds under this name, if that is a
					// different map.
					if (filename.equals(currentFileName))
					{
						switchCache(filename, true);
						if (filename.equals(pendingFileName))
						{
							pendingFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// Clearing loadingFileName lets startLoader accept a later load of the
						// same name, which it would otherwise reject as a duplicate.
						loadingFileName = "";
					}
				}
				return;
			}
			if ("com.garsatix.kshslwdjrmx.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only the load this service is waiting on is reported; stray or merge-mode
				// cancels are dropped.
				if (filename != null && filename.equals(loadingFileName))
				{
					broadcastCancelled(filename);
					loadingFileName = "";
				}
				return;
			}
			if ("com.garsatix.kshslwdjrmx.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);
				deleteOnly = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Errors from merge-and-delete loads are not reported to listeners.
				if (!deleteOnly && filename != null && filename.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
			if ("com.garsatix.kshslwdjrmx.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);
				deleteOnly = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// A missing file in merge mode is marked not found so mergeAndDelete will not
				// retry it; nothing is broadcast.
				if (deleteOnly)
				{
					// mark cache as not found
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename != null && filename.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}		

	/**
	 * Handles AudioCacheSaver results. Each of the three outcomes clears savingFileName, which
	 * startSaver uses to reject a repeat save, and then starts any load waiting in
	 * pendingFileName, so that load only begins after the save has ended.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String filename = null;
			String action = intent.getAction();
			if ("com.garsatix.kshslwdjrmx.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName))
				{
					// lastSaveTime moves only on success. After a cancel or error, isCacheChanged
					// stays true and the next saveCurrentCache tries again.
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction(ACTION_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}
			if ("com.garsatix.kshslwdjrmx.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastCancelled(filename);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}
			if ("com.garsatix.kshslwdjrmx.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. EXTRA_AUDIO_CACHE_FILENAME is the cache file that was
	 * current when downloadCache started the job, so isCurrent tells whether that file is still
	 * current.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String fromUri = null, toPath = null, filename = null, errorMessage = null;
			String action = intent.getAction();
			boolean isCurrent = false;
			boolean decrement = true;
			filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			if (filename != null)
			{
				isCurrent = filename.equals(currentFileName);
			}
			if ("com.garsatix.kshslwdjrmx.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					// Events are applied to the current map when the job belongs to the current
					// file, or when the current map also holds the uri.
					if (isCurrent || cacheMap.contains(fromUri))
					{
						toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
						// The pending set ignores repeats, so a second DOWNLOADING event for the
						// same uri adds nothing.
						addPendingDownload(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}

			}
			if ("com.garsatix.kshslwdjrmx.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.contains(fromUri))
					{
						toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setCached(fromUri, true);
						// The status change goes through statusListener, which stamps
						// lastChangeTime and broadcasts ACTION_STATUS_CHANGED.
						cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoplay)
						{
							PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (pendingIntent != null)
							{
								try
								{
									// A cancelled PendingIntent is swallowed so the bookkeeping
									// below still runs.
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}
						// Must be read before the uri is removed from the set, because
						// isPendingDownload looks it up there. Only downloads this service counted
						// give a foreground count back.
						decrement = isCurrent || isPendingDownload(fromUri);
						// always clear from the set
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								// The set is nulled when empty; isPendingDownload and
								// addPendingDownload both handle null.
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (decrement)
						{
							// Each started download took one count in startForegroundNotification.
							// When the last one ends, the count is clamped at zero, the cache is
							// saved if it changed, and the service leaves the foreground and
							// removes the notification.
							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}

					}
					// The job belongs to another cache file, so AudioCacheUpdater is asked to
					// record it there. All original extras are copied, including the autoplay
					// ones, plus KEY and PATH. The result comes back to AudioCacheUpdaterReceiver.
					// When the current map also holds the uri, both this branch and the one above
					// run.
					if (!isCurrent)
					{
						toPath = intent.getStringExtra(EXTRA_TO_PATH);
						if (filename != null && filename.length() > 0)
						{
							if (fromUri != null && fromUri.length() > 0)
							{
								if (toPath != null && toPath.length() > 0)
								{
									// update non-current cache
									Intent updateIntent = new Intent("com.garsatix.kshslwdjrmx.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null)
									{
										updateIntent.putExtras(intent.getExtras());
									}
									updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
									updateIntent.putExtra("com.garsatix.kshslwdjrmx.extra.KEY", fromUri);
									updateIntent.putExtra("com.garsatix.kshslwdjrmx.extra.PATH", toPath);
									// On API 26 and later a background start uses
									// startForegroundService; the started service must then call
									// startForeground itself.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
									{
										startForegroundService(updateIntent);
									}
									else
									{
										startService(updateIntent);
									}
								}
							}
						}
					}
					return;
				}

			}
			if ("com.garsatix.kshslwdjrmx.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					// PROGRESS only updates the notification; the map's progress is not touched
					// here.
					if (isCurrent || cacheMap.contains(fromUri))
					{
						long progressBytes = intent.getLongExtra("com.garsatix.kshslwdjrmx.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.garsatix.kshslwdjrmx.extra.TOTAL_BYTES", 0);
						toPath = intent.getStringExtra(EXTRA_TO_PATH);
						String summary = "";
						if (toPath != null)
						{
							// Extract file name from path.
							String path = toPath;
							// Keeps the last path segment for the notification text:
							// "/files/audio/song.mp3" becomes "song.mp3", "a\\b.mp3" becomes
							// "b.mp3", and a path with no separator is shown whole.
							int idx = path.lastIndexOf('/');
							if (idx < 0)
							{
								idx = path.lastIndexOf('\\');
							}
							if (idx >= 0)
							{
								path = path.substring(idx + 1);
							}
							summary = path;
						}
						Notification notification = getNotificationBuilder().setContentText(summary).setProgress((int) totalBytes, (int) progressBytes, false).build();
						// Uses the same id as startForeground, so each update replaces the
						// foreground notification instead of adding one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
				return;
			}
			if ("com.garsatix.kshslwdjrmx.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.contains(fromUri))
					{
						cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
						// As with DOWNLOADED, a foreground count is given back only for a download
						// this service counted.
						if (isCurrent || isPendingDownload(fromUri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}

					}
				}
				return;
			}
			if ("com.garsatix.kshslwdjrmx.FileDownloader.broadcast.ERROR".equals(action))
			{
				fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.contains(fromUri))
					{
						cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
						errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						// Here listeners receive the message text in EXTRA_KEY, whereas
						// broadcastErrorMessage puts the key in EXTRA_KEY and the text in
						// EXTRA_ERROR_MESSAGE.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction(ACTION_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_KEY, errorMessage);
							localBroadcastManager.sendBroadcast(errorIntent);
						}
						else
						{
							broadcastError();
						}
						if (isCurrent || isPendingDownload(fromUri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads recorded into a cache file other than the
	 * current one. SAVED always broadcasts ACTION_DOWNLOADED. A foreground count is given back, by
	 * the same rules as in FileDownloaderReceiver, only when the uri is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String fromUri = null, toPath = null;
			String action = intent.getAction();
			if ("com.garsatix.kshslwdjrmx.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				fromUri = intent.getStringExtra("com.garsatix.kshslwdjrmx.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					toPath = intent.getStringExtra("com.garsatix.kshslwdjrmx.extra.PATH");
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					// Autoplay is fired here as well, because the copied download extras carry the
					// same autoplay flag and intent.
					if (autoplay)
					{
						PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}
					if (isPendingDownload(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}

					}
					else
					{
						broadcastDownloaded(fromUri, toPath);
					}
				}
			}
			else if ("com.garsatix.kshslwdjrmx.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				fromUri = intent.getStringExtra("com.garsatix.kshslwdjrmx.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isPendingDownload(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}

					}
				}
			}
			else if ("com.garsatix.kshslwdjrmx.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				fromUri = intent.getStringExtra("com.garsatix.kshslwdjrmx.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isPendingDownload(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * "" means no cache file has been chosen yet; setCurrentCache then merges instead of saving.
	 */
	private String currentFileName = "";
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save in flight, or "" when none; onCreate and onDestroy reset it.
	 */
	private String savingFileName;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the load in flight, or "" when none. Merge-and-delete loads never set it.
	 */
	private String loadingFileName;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Compared with lastSaveTime by isCacheChanged; both start at 0, so nothing counts as changed
	 * until a status change, merge or load.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * A load waiting for the current save to end; the saver receiver starts it and clears it.
	 */
	private String pendingFileName = "";
	/**
	 * Attached to every map made current. It reports a deleted entry file as ACTION_DELETED, or as
	 * an error carrying the path when the delete failed.
	 */
	private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener()
	{
		public final void onFileDeleted(String key, String path, boolean success)
		{
			if (success)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * The map served to callers and updated by the receivers; it is replaced by switchCache and
	 * merges, and is null after onDestroy.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, removalListener);

	/**
	 * Every status change in the current map stamps lastChangeTime, which makes the next
	 * saveCurrentCache write the map, broadcasts the key and status name, and then calls the
	 * external listener if one is set.
	 */
	private StatusListener statusListener = new StatusListener()
	{
		public final void onStatusChanged(String key, CacheItem.CacheStatus status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(ACTION_STATUS_CHANGED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_KEY, key);
			intent.putExtra(EXTRA_STATUS, status.name());
			localBroadcastManager.sendBroadcast(intent);
			if (externalStatusListener != null)
			{
				externalStatusListener.onStatusChanged(key, status);
			}
		}
	};
	private StatusListener externalStatusListener;
	/**
	 * Uris whose downloads this service started or saw begin and that have not ended; null rather
	 * than empty.
	 */
	private Set<String> pendingDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Number of running downloads holding the service in the foreground; it returns to 0 when the
	 * last one ends.
	 */
	private int foregroundCount;

	static int getDefaultCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	}

	/**
	 * Each call takes one count. Repeated startForeground calls with the same id only update the
	 * single notification.
	 */
	private void startForegroundNotification(Notification notification)
	{
		// Put this Service in a foreground state, so it won't readily be killed by
		// the system.
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Process-wide static registry, shared by all instances and kept across onDestroy. It is
	 * created on first use. A null or empty key is ignored, and a null map removes the entry.
	 */
	public static void registerCache(String key, AudioCacheMap cacheMap)
	{
		if (key != null && key.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null)
			{
				if (cacheMap != null)
				{
					cacheMaps.put(key, cacheMap);
				}
				else
				{
					cacheMaps.remove(key);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty key, or before anything has been registered.
	 */
	public static AudioCacheMap getCache(String key)
	{
		if (key != null && key.length() > 0 && cacheMaps != null)
		{
			return cacheMaps.get(key);
		}
		return null;
	}

	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Writes "notfound_" plus the file name as true in the private "AudioCacheService"
	 * preferences; for "old.cache" the key is "notfound_old.cache". apply() writes in the
	 * background.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					String key = NOT_FOUND_KEY + filename;
					editor.putBoolean(key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Ignores a null or empty name and a null map.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap)
	{
		if (filename == null || filename.length() <= 0 || cacheMap == null)
		{
			return;
		}
		// A repeat save of the file already being saved is dropped. A save of another file
		// replaces savingFileName, so the first save's result will no longer match in the saver
		// receiver.
		if (filename.equals(savingFileName))
		{
			return;
		}
		Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		// The intent carries only the file name, so the map is registered under it first for the
		// saver to find.
		registerCache(filename, cacheMap);
		saveIntent.putExtra(EXTRA_FILENAME, filename);
		savingFileName = filename;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			startForegroundService(saveIntent);
		}
		else
		{
			startService(saveIntent);
		}
	}

	/**
	 * If nothing is registered under the name, a fresh empty map is made current, registered and
	 * loaded; the map in use is dropped without merging, and its entries are kept only if its own
	 * file was saved. Otherwise the registered map takes over both listeners and, when merge is
	 * true, absorbs the map in use.
	 */
	private void switchCache(String filename, boolean merge)
	{
		AudioCacheMap newCacheMap = getCache(filename);
		if (newCacheMap == null)
		{
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), removalListener);
			cacheMap.statusListener = statusListener;
			registerCache(filename, cacheMap);
			// load the cache file
			startLoader(filename);
		}
		else
		{
			newCacheMap.removalListener = removalListener;
			newCacheMap.statusListener = statusListener;
			if (merge && cacheMap != null && newCacheMap != cacheMap)
			{
				newCacheMap.mergeFrom(cacheMap);
			}
			cacheMap = newCacheMap;
		}
		currentFileName = filename;
	}

	/**
	 * Saves only when something changed since the last successful save; for example lastChangeTime
	 * 1500 against lastSaveTime 1200 starts a save of the current file.
	 */
	private void saveCurrentCache()
	{
		if (isCacheChanged())
		{
			System.currentTimeMillis();
			startSaver(currentFileName, cacheMap);
		}
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		// downloaded earlier, just return it
		Intent intent = new Intent();
		intent.setAction(ACTION_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private boolean isCacheChanged()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused. Text and progress set on it stay on the builder and carry into later
	 * builds.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID).setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	public final void setCacheProgress(String key, int progress)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(key, progress);
		}
	}

	public final void setCacheProgressStatus(String key, int progress, CacheItem.CacheStatus status)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgressAndStatus(key, progress, status);
		}
	}

	public final void setCacheStatus(String key, CacheItem.CacheStatus status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(key, status);
		}
	}

	public final void setCacheFlag(String key, boolean isCached)
	{
		if (cacheMap != null)
		{
			cacheMap.setCached(key, isCached);
		}
	}

	public final String getCacheDirectory()
	{
		if (cacheMap != null)
		{
			return cacheMap.getDirectory();
		}
		return "";
	}

	private void saveCache(String filename)
	{
		startSaver(filename, cacheMap);
	}

	/**
	 * Same name: nothing happens. No current file yet: switch with merge, so entries added before
	 * any file was chosen are kept. Otherwise the old file is registered and saved, even if
	 * unchanged, then switchCache runs without merging. For example, switching "a" to "b" saves
	 * "a" and then shows "b" alone.
	 */
	public final void setCurrentCache(String filename)
	{
		if (filename.length() <= 0)
		{
			return;
		}
		if (cacheMap != null)
		{
			if (filename.equals(currentFileName))
			{
				return;
			}
			if (currentFileName == null || currentFileName.length() <= 0)
			{
				switchCache(filename, true);
				return;
			}
			registerCache(currentFileName, cacheMap);
			saveCache(currentFileName);
		}
		switchCache(filename, false);
	}

	/**
	 * Rejects a null or empty name and a repeat of the load already in flight. The loader is
	 * started with a plain startService, unlike the saver.
	 */
	final void startLoader(String filename)
	{
		if (filename == null || filename.length() <= 0)
		{
			return;
		}
		if (filename.equals(loadingFileName))
		{
			return;
		}
		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadingFileName = filename;
		startService(loadIntent);
		if (filename.equals(pendingFileName))
		{
			pendingFileName = "";
		}
	}

	final boolean isPendingDownload(String key)
	{
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * Creates the set on first use; adding a uri that is already there changes nothing.
	 */
	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Same as downloadCache without force or autoplay.
	 */
	public final boolean download(String fromUri)
	{
		return downloadCache(fromUri, false, false, null);
	}

	/**
	 * A uri already pending returns true without taking another foreground count. Only a download
	 * that is started takes one, which its end gives back. With force false, a cached entry whose
	 * file still exists is answered from the cache. A missing file falls through to a fresh download.
	 */
	public final boolean downloadCache(String fromUri, boolean force, boolean autoplay, PendingIntent pendingIntent)
	{
		if (isPendingDownload(fromUri))
		{
			// already on its way
			return true;
		}
		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			// With force set, the cached check is skipped and the file is always fetched again.
			if (!force && cacheMap.isCached(fromUri))
			{
				String toPath = cacheMap.getPath(fromUri);
				File file = new File(toPath);
				if (file.exists())
				{
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
					// downloaded earlier, just return it
					broadcastAlreadyInCache(fromUri, toPath);
					return true;
				}
			}
			// With no network, false is returned and the entry's status is left as it was.
			if (NetworkUtils.isAvailable())
			{
				cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
				// Creates the cache directory if it is missing; the result is not checked.
				new File(cacheMap.getDirectory()).mkdirs();
				// build file name
				String toPath = cacheMap.buildPath(fromUri);
				cacheMap.setPath(fromUri, toPath);
				// download the file
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
				downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
				downloadIntent.putExtra("com.garsatix.kshslwdjrmx.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// Tags the job with the current file so the receivers can tell later whether it
				// still belongs to the current map.
				downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
				downloadIntent.putExtra("com.garsatix.kshslwdjrmx.extra.TIMESTAMP", System.currentTimeMillis());
				if (pendingIntent != null)
				{
					downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
				}
				downloadIntent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				// Marks HTML responses as unacceptable for the downloader.
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.garsatix.kshslwdjrmx.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				// The foreground count is taken before the uri is marked pending; a DOWNLOADED,
				// CANCELLED or ERROR broadcast gives it back.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				startService(downloadIntent);
				addPendingDownload(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING entries are cancelled. The outcome comes back as a FileDownloader
	 * CANCELLED broadcast, which sets the status and gives back the foreground count.
	 */
	public final void cancelDownload(String fromUri)
	{
		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
			{
				// cancel the download
				Intent intent = new Intent("com.garsatix.kshslwdjrmx.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra("com.garsatix.kshslwdjrmx.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Like the other broadcast helpers, this sends through localBroadcastManager, so it only works
	 * after onCreate, and only receivers inside this process see it.
	 */
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * A generic error with an empty key, used when no message or key is available.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_KEY, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_KEY, key);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns false for no map, an empty key, no network or an uncached entry. It returns true
	 * once a cached entry is handled, even when its path is empty and nothing is done. An existing
	 * file is deleted in the background and the status is reset in the callback; a missing file is
	 * just marked uncached at once.
	 */
	public final boolean deleteCache(String key)
	{
		if (cacheMap != null && key != null && key.length() > 0 && NetworkUtils.isAvailable())
		{
			if (cacheMap.isCached(key))
			{
				final String toPath = cacheMap.getPath(key);
				if (toPath != null && toPath.length() > 0)
				{
					File file = new File(toPath);
					if (file.exists())
					{
						new FileDeleteTask(new FileDeleteTask.DeleteCallback()
						{
							public final void onDeleted(boolean success)
							{
								if (success)
								{
									// The callback runs later and uses whatever map is current by
									// then.
									cacheMap.setCached(key, false);
									cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
									// file deleted
									broadcastDeleted(key, toPath);
								}
								else
								{
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, toPath));
								}
							}
						}).execute(toPath);
					}
					else
					{
						cacheMap.setCached(key, false);
						cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Asks the loader to read another cache file in merge mode; AudioCacheLoaderReceiver then
	 * merges it into the current map and deletes it. Files already marked not found and the
	 * current file are skipped, so each old file is tried until it is merged or found missing.
	 */
	public final void mergeAndDelete(String filename)
	{
		if (filename.length() > 0)
		{
			boolean markedNotFound = false;
			if (filename.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null)
				{
					String key = NOT_FOUND_KEY + filename;
					markedNotFound = prefs.getBoolean(key, false);
				}
			}
			if (!markedNotFound && !filename.equals(currentFileName))
			{
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra(EXTRA_FILENAME, filename);
				loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				startService(loadIntent);
			}
		}
	}

	/**
	 * With no map, CacheItem.empty() is returned instead of null.
	 */
	public final CacheItem getCacheItem(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	public final boolean isCached(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.isCached(key);
		}
		return false;
	}

	public final boolean hasCacheItem(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.contains(key);
		}
		return false;
	}

	public final String getCacheFileName(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getFileName(key);
		}
		return "";
	}

	public final String getCachePath(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getPath(key);
		}
		return "";
	}

	/**
	 * The first six actions are commands handled by onStartCommand; the rest are broadcasts this
	 * service sends.
	 */
	public static final String ACTION_START = "com.garsatix.kshslwdjrmx.AudioCache.action.START";
	public static final String ACTION_DOWNLOAD = "com.garsatix.kshslwdjrmx.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.garsatix.kshslwdjrmx.AudioCache.action.DELETE";
	public static final String ACTION_LOAD_CACHE = "com.garsatix.kshslwdjrmx.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.garsatix.kshslwdjrmx.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_SET_ITEM = "com.garsatix.kshslwdjrmx.AudioCache.action.SET_ITEM";
	public static final String ACTION_SAVED = "com.garsatix.kshslwdjrmx.AudioCache.broadcast.SAVED";
	public static final String ACTION_LOADED = "com.garsatix.kshslwdjrmx.AudioCache.broadcast.LOADED";
	public static final String ACTION_DOWNLOADED = "com.garsatix.kshslwdjrmx.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_DOWNLOADING = "com.garsatix.kshslwdjrmx.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_DELETED = "com.garsatix.kshslwdjrmx.AudioCache.broadcast.DELETED";
	public static final String ACTION_ALREADY_IN_CACHE = "com.garsatix.kshslwdjrmx.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String ACTION_CANCELLED = "com.garsatix.kshslwdjrmx.AudioCache.broadcast.CANCELLED";
	public static final String ACTION_ERROR = "com.garsatix.kshslwdjrmx.AudioCache.broadcast.ERROR";
	public static final String ACTION_STATUS_CHANGED = "com.garsatix.kshslwdjrmx.AudioCache.broadcast.STATUS_CHANGE";
	public static final String EXTRA_FILENAME = "com.garsatix.kshslwdjrmx.extra.FILENAME";
	public static final String EXTRA_FROM_URI = "com.garsatix.kshslwdjrmx.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.garsatix.kshslwdjrmx.extra.TO_PATH";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.garsatix.kshslwdjrmx.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_OVERWRITE = "com.garsatix.kshslwdjrmx.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.garsatix.kshslwdjrmx.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.garsatix.kshslwdjrmx.extra.AUTOPLAY_INTENT";
	/**
	 * When true on ACTION_SAVE_CACHE, the save is skipped if isCacheChanged is false.
	 */
	public static final String EXTRA_ONLY_IF_CHANGED = "com.garsatix.kshslwdjrmx.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_STATUS = "com.garsatix.kshslwdjrmx.extra.STATUS";
	public static final String EXTRA_KEY = "com.garsatix.kshslwdjrmx.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = "com.garsatix.kshslwdjrmx.extra.ERROR_MESSAGE";
	public static final String EXTRA_MERGE_AND_DELETE = "com.garsatix.kshslwdjrmx.extra.MERGE_AND_DELETE";

	/**
	 * Prefix of the preference keys written by markNotFound and read by mergeAndDelete.
	 */
	private static final String NOT_FOUND_KEY = "notfound_";
	/**
	 * Used both for the channel made in onCreate and for the notification builder.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

	@Override
	public IBinder onBind(Intent arg0)
	{
		// Each bind gets a new CacheBinder around this service.
		return new CacheBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		// Sets up broadcasting, the low-importance silent notification channel on API 26 and
		// later, the map and all four receivers, each created and registered only if not already
		// present.
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// An EMPTY placeholder is replaced by a real map so status changes can be recorded.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), removalListener);
		}
		cacheMap.statusListener = statusListener;
		IntentFilter downloaderIntentFilter = null;
		if (downloaderReceiver == null)
		{
			downloaderIntentFilter = new IntentFilter("com.garsatix.kshslwdjrmx.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.garsatix.kshslwdjrmx.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.garsatix.kshslwdjrmx.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("com.garsatix.kshslwdjrmx.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.garsatix.kshslwdjrmx.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
			}
		}
		IntentFilter saverIntentFilter = null;
		if (saverReceiver == null)
		{
			saverIntentFilter = new IntentFilter("com.garsatix.kshslwdjrmx.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.garsatix.kshslwdjrmx.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.garsatix.kshslwdjrmx.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
				// Starts with no save or load in flight.
				savingFileName = "";
			}
		}
		IntentFilter loaderIntentFilter = null;
		if (loaderReceiver == null)
		{
			loaderIntentFilter = new IntentFilter("com.garsatix.kshslwdjrmx.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.garsatix.kshslwdjrmx.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntentFilter.addAction("com.garsatix.kshslwdjrmx.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.garsatix.kshslwdjrmx.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
				loadingFileName = "";
			}
		}
		IntentFilter updaterIntentFilter = null;
		if (updaterReceiver == null)
		{
			updaterIntentFilter = new IntentFilter("com.garsatix.kshslwdjrmx.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("com.garsatix.kshslwdjrmx.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("com.garsatix.kshslwdjrmx.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
			}
		}
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind on later binds instead of onBind.
		return true;
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first so no result can arrive while the service tears down.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// A final save if something changed; startSaver registers the map, so the saver still
		// finds it after cacheMap is nulled.
		saveCurrentCache();

		if (cacheMap != null)
		{
			// Detaches the listeners so the map left in the registry no longer calls back into
			// this destroyed service.
			cacheMap.statusListener = null;
			cacheMap.removalListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String filename = null, fromUri = null;
		// START and SET_ITEM do nothing beyond starting the service.
		String action = intent.getAction();
		if (action.equals(ACTION_START))
		{
			// nothing to do
		}
		else if (action.equals(ACTION_DELETE))
		{
			fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCache(fromUri);
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			downloadCache(fromUri, overwrite, autoplay, pendingIntent);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
			// nothing to do
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// LOAD and SAVE fall back to the current file when no name is given; if neither
			// exists, startLoader and startSaver ignore the empty name.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				filename = currentFileName;
			}
			startLoader(filename);

		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				filename = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if (onlyIfChanged && !isCacheChanged())
			{
				return START_NOT_STICKY;
			}
			saveCache(filename);
		}
		// START_NOT_STICKY tells the system not to recreate the service after it is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
}
