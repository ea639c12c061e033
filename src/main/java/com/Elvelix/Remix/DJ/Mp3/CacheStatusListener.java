package com.Elvelix.Remix.DJ.Mp3;

/**
 * Told when the state of a cache item changes.
 */
public interface CacheStatusListener
{
	/**
	 * Called outside the cache's lock, and only when the state actually changes.
	 */
	void onStatusChanged(String key, CacheItem.CacheState state);
}
