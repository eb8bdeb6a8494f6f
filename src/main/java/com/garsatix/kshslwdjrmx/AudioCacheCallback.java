/*
 * Declares the cache operations that a bound client reaches through the binder; the player uses
 * setCurrentCache, isCached, getCachePath, download and deleteCache, passing a track's url as the
 * key.
 */
package com.garsatix.kshslwdjrmx;

import android.app.PendingIntent;

/**
 * What the clients bound to {@link AudioCacheService} call on it through its {@link CacheBinder}.
 */
public interface AudioCacheCallback
{
	void setCurrentCache(String filename);

	boolean download(String fromUri);

	boolean downloadCache(String fromUri, boolean force, boolean autoplay, PendingIntent pendingIntent);

	void cancelDownload(String fromUri);

	boolean deleteCache(String key);

	void mergeAndDelete(String filename);

	boolean isCached(String key);

	String getCachePath(String key);

	CacheItem getCacheItem(String key);
}
