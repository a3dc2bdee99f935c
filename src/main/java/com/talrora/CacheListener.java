/*
 * Only holds StatusListener, which AudioCacheMap.setStatus calls after each stored change, outside
 * the map's lock.
 */
package com.talrora;

/**
 * Implemented by the cache service; StatusListener hears every status change of a cache entry.
 */
public interface CacheListener
{
	interface StatusListener
	{
		void onStatusChanged(String uri, CacheItem.CacheStatus status);
	}
}
