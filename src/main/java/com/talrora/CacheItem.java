/*
 * Plain mutable record that AudioCacheMap fills and writes out field by field.
 */
package com.talrora;

/**
 * One entry of an AudioCacheMap: where the file of a uri lies, how its download stands, whether
 * the file is saved and how far the download got.
 */
public class CacheItem
{
	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	/**
	 * An empty path means no file; eviction deletes a file only for a saved item whose path is not
	 * empty.
	 */
	public String path = "";
	public CacheStatus status = CacheStatus.READY;
	public boolean saved;
	public int progress;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
