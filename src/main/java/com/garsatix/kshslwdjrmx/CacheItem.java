/*
 * A new item is READY, at progress zero, not cached, with empty path and file name; empty()
 * returns one that isn't held by any map.
 */
package com.garsatix.kshslwdjrmx;

/**
 * One entry of an {@link AudioCacheMap}: where a url's download stands and where its file is.
 */
public class CacheItem
{
	public enum CacheStatus
	{
		QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
	}

	public CacheStatus status = CacheStatus.READY;
	public int progress;
	public boolean cached;
	public String path = "";
	public String fileName = "";

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
