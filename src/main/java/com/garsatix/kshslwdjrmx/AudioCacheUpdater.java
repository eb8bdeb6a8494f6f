/*
 * Takes a finished download that belongs to a named cache file, marks its url cached and
 * DOWNLOADED with the new path, and writes the whole map back with AudioCacheSaver.write. The map
 * used is the one registered under the name if there is one, else the file's contents, else a new
 * empty map when the file doesn't exist yet. It runs in the foreground, as the saver does, and
 * answers SAVED or ERROR.
 */
package com.garsatix.kshslwdjrmx;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that ended for a cache file other than the current one in that file, and
 * broadcasts SAVED with the request's extras (KEY, PATH and the autoplay ones).
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String BROADCAST = "com.garsatix.kshslwdjrmx.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.goForeground(this, 3);
	}

	/**
	 * A map still registered under the name is what AudioCacheService would use for that file
	 * again, so it takes the entry too; otherwise the file is read.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra("com.garsatix.kshslwdjrmx.extra.KEY");
		String result = "ERROR";
		try
		{
			AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
			if (cacheMap == null)
			{
				try
				{
					cacheMap = AudioCacheLoader.read(this, filename);
				}
				catch (FileNotFoundException e)
				{
					// A missing file starts a fresh map, so the first download recorded under a
					// name creates that name's file.
					cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// setPath adds the entry when the url isn't held yet, so the three setters also work
			// for a url new to the map.
			cacheMap.setPath(key, intent.getStringExtra("com.garsatix.kshslwdjrmx.extra.PATH"));
			cacheMap.setCached(key, true);
			// setStatus also notifies the map's status listener when the map registered with the
			// service has one.
			cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			AudioCacheSaver.write(this, filename, cacheMap);
			result = "SAVED";
		}
		catch (IOException | JSONException e)
		{
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
