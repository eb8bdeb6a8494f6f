/*
 * Wraps LruCache with per-field getters and setters over CacheItem. Getters never return null: a
 * url the map doesn't hold yields a fresh empty item, which isn't stored. Setters store an item
 * through getOrAdd, which counts as a use and may push out the oldest entry. An eviction deletes
 * that entry's file and tells the removal listener, and status changes go to the status listener.
 * AudioCacheSaver and AudioCacheLoader turn a map into a file and back, and mergeFrom joins two
 * maps.
 */
package com.garsatix.kshslwdjrmx;

import android.net.Uri;
import android.os.Environment;
import android.util.LruCache;

import java.io.File;
import java.util.Map;

/**
 * Cache entries keyed by url, at most the given number of them. The least recently used entry is
 * pushed out first, and its file is deleted. A setter given a url not yet held adds its entry.
 */
public class AudioCacheMap extends LruCache<String, CacheItem>
{
	public interface RemovalListener
	{
		void onFileDeleted(String key, String path, boolean success);
	}

	/**
	 * A shared map with capacity one: storing a second url in it evicts the first and deletes that
	 * entry's file.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(1, null);

	public RemovalListener removalListener;
	public StatusListener statusListener;

	public AudioCacheMap(int size, RemovalListener removalListener)
	{
		super(size);
		this.removalListener = removalListener;
	}

	@Override
	protected void entryRemoved(boolean evicted, String key, CacheItem oldValue, CacheItem newValue)
	{
		// Only evictions delete files; remove, or a put that replaces an entry, leaves the file on
		// disk. When the entry's path names no existing file, the entry is dropped with no delete
		// and no listener call.
		if (evicted && new File(oldValue.path).isFile())
		{
			boolean success = new File(oldValue.path).delete();
			if (removalListener != null)
			{
				removalListener.onFileDeleted(key, oldValue.path, success);
			}
		}
	}

	/**
	 * get also makes the url the most recently used, and putting a new item may evict the least
	 * recently used one.
	 */
	private CacheItem getOrAdd(String key)
	{
		CacheItem item = get(key);
		if (item == null)
		{
			item = new CacheItem();
			put(key, item);
		}
		return item;
	}

	public boolean contains(String key)
	{
		// Counts as a use as well, since LruCache.get reorders the entries.
		return get(key) != null;
	}

	public boolean isCached(String key)
	{
		// A url the map doesn't hold reads as not cached, through the empty item.
		return getItem(key).cached;
	}

	public CacheItem getItem(String key)
	{
		CacheItem item = get(key);
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheStatus getStatus(String key)
	{
		return getItem(key).status;
	}

	public void setStatus(String key, CacheItem.CacheStatus status)
	{
		// The listener hears every status that is set, even one equal to the old status.
		getOrAdd(key).status = status;
		if (statusListener != null)
		{
			statusListener.onStatusChanged(key, status);
		}
	}

	public void setCached(String key, boolean cached)
	{
		getOrAdd(key).cached = cached;
	}

	public void setProgress(String key, int progress)
	{
		getOrAdd(key).progress = progress;
	}

	public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status)
	{
		setProgress(key, progress);
		setStatus(key, status);
	}

	public String getPath(String key)
	{
		return getItem(key).path;
	}

	public void setPath(String key, String path)
	{
		CacheItem item = getOrAdd(key);
		item.path = path;
		// fileName is derived here whenever path is set, so the two never disagree.
		item.fileName = new File(path).getName();
	}

	public String getFileName(String key)
	{
		return getItem(key).fileName;
	}

	/**
	 * The url's hash keeps apart urls that end in the same name, for example
	 * "http://a/x/track.mp3" and "http://a/y/track.mp3".
	 */
	public String buildPath(String key)
	{
		String name = Uri.parse(key).getLastPathSegment();
		// String.hashCode may be negative; Integer.toHexString prints its two's-complement form,
		// so -1 becomes "ffffffff" and a name never holds a minus sign. A url with no path segment
		// gets the bare hash.
		return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + (name != null ? "_" + name : "");
	}

	/**
	 * The app's own folder of the shared storage, which needs no permission from API 19 on.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.garsatix.kshslwdjrmx/cache/audio").getPath();
	}

	/**
	 * Copies in every entry of the map held in memory; where both hold a url, the other map's entry
	 * wins. Entries go in from least to most recently used, so their order is kept.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		// When the two maps together hold more urls than the capacity, these puts evict this map's
		// oldest entries and delete their files. A url already held is replaced, which is not an
		// eviction, so its old file stays.
		for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet())
		{
			put(entry.getKey(), entry.getValue());
		}
	}
}
