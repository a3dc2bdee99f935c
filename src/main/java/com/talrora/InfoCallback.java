/*
 * Called on the main thread by ResourceLoader.loadInfo with the read result.
 */
package com.talrora;

/**
 * Hears the track info that ResourceLoader.loadInfo read; null when the stream had none.
 */
public interface InfoCallback
{
	void onInfoLoaded(LoadResult result);
}
