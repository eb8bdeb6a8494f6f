/*
 * Callback that receives a cache entry's key and its new CacheStatus.
 */
package com.garsatix.kshslwdjrmx;

public interface StatusListener
{
	void onStatusChanged(String key, CacheItem.CacheStatus status);
}
