/*
 * Takes the map registered under the request's filename from AudioCacheService, writes every entry
 * as a JSON array with write, and broadcasts SAVED or ERROR with the filename. From onCreate it
 * runs as a foreground service; on API 26 and later it first creates a low-importance notification
 * channel. AudioCacheUpdater reuses goForeground and write. A name with no registered map gives
 * ERROR just as a failed write does.
 */
package com.garsatix.kshslwdjrmx;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the cache map registered with AudioCacheService under a name to the file of that name in
 * internal storage.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String BROADCAST = "com.garsatix.kshslwdjrmx.AudioCacheSaver.broadcast.";
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Notification id 2 here and 3 in AudioCacheUpdater keep the two services' foreground
		// notifications apart.
		goForeground(this, 2);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result = "ERROR";
		// null when nothing is registered under the name; the file is then left untouched and
		// ERROR is reported.
		AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
		if (cacheMap != null)
		{
			try
			{
				write(this, filename, cacheMap);
				// Set only after write returns, so any failure keeps the ERROR preset.
				result = "SAVED";
			}
			catch (IOException | JSONException e)
			{
			}
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Services started with startForegroundService must call startForeground soon after.
	 */
	static void goForeground(Service service, int notificationId)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager notificationManager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
			// NotificationChannel exists only from API 26, hence the version check; on older
			// versions NotificationCompat ignores the channel id it is given.
			notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		service.startForeground(notificationId, new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID).setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	/**
	 * Entries are written least recently used first, so reading them back in order keeps it. The
	 * saver and AudioCacheUpdater may write the same file at once: taking the entries and writing
	 * them is one step, so a write never puts back entries older than the last one's.
	 */
	static synchronized void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException, JSONException
	{
		JSONArray entries = new JSONArray();
		// snapshot is taken inside the class lock, so a change made to the map while this write
		// runs shows up only in a later write.
		for (Map.Entry<String, CacheItem> entry : cacheMap.snapshot().entrySet())
		{
			CacheItem item = entry.getValue();
			entries.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name()).put("progress", item.progress).put("cached", item.cached).put("path", item.path).put("fileName", item.fileName));
		}
		// MODE_PRIVATE replaces the file's contents rather than appending to them.
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try
		{
			// The whole array is built in memory and written in one call, as UTF-8, which is the
			// encoding AudioCacheLoader.read decodes.
			out.write(entries.toString().getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
	}
}
