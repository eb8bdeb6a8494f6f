/*
 * Runs on the IntentService worker thread, one request at a time. It reads the JSON array in the
 * named private file into a new AudioCacheMap, hands that map to AudioCacheService.registerCache,
 * and reports LOADED, FILE_NOT_FOUND or ERROR as a local broadcast. The broadcast carries back the
 * filename and the merge-and-delete flag of the request (false when the request had none), so the
 * receiver can tell which request it answers. AudioCacheUpdater also calls read directly when no
 * map is registered under a name.
 */
package com.garsatix.kshslwdjrmx;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map file of internal storage and registers what it read with AudioCacheService
 * under the file's name before it broadcasts LOADED.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String BROADCAST = "com.garsatix.kshslwdjrmx.AudioCacheLoader.broadcast.";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;
		try
		{
			// registerCache runs only when read returns, so a missing or malformed file never
			// registers a map.
			AudioCacheService.registerCache(filename, read(this, filename));
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			// This catch comes before the IOException one because FileNotFoundException is a
			// subclass of IOException; a file not yet written is reported apart from one that
			// can't be read or parsed.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | JSONException e)
		{
			result = "ERROR";
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * The file holds the entries as AudioCacheSaver.write put them, least recently used first.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(filename);
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				bytes.write(buffer, 0, count);
			}
		}
		finally
		{
			in.close();
		}
		JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
		// Capacity comes from the service's default size, not from the file. If the file holds
		// more entries than that, put evicts the oldest ones and deletes their files, with no
		// listener to hear it.
		AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		for (int i = 0; i < entries.length(); i++)
		{
			JSONObject entry = entries.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
			item.progress = entry.getInt("progress");
			item.cached = entry.getBoolean("cached");
			item.path = entry.getString("path");
			item.fileName = entry.getString("fileName");
			// put makes each key the most recently used, so putting entries in file order rebuilds
			// the saved order.
			cacheMap.put(entry.getString("key"), item);
		}
		return cacheMap;
	}
}
