/*
 * Operations a client gets through the binder of AudioCacheService. These cover choosing and
 * merging caches by file name, reading and setting item fields, and downloading, cancelling or
 * deleting. The launcher selects its cache on connect, reads a cached file through isItemCached
 * and getItemPath, and calls download on a tap.
 */
package com.Elvelix.Remix.DJ.Mp3;

import android.app.PendingIntent;

/**
 * What a client that binds AudioCacheService can ask of the audio cache.
 */
public interface CacheServiceApi
{
	void mergeCache(String filename);
	void selectCache(String filename);
	String getCacheDirectory();

	CacheItem getCacheItem(String filename);
	boolean isItemKnown(String filename);
	boolean isItemCached(String filename);
	String getItemPath(String filename);
	String getItemKey(String filename);

	void setItemPosition(String filename, int position);
	void setItemPositionState(String filename, int position, CacheItem.CacheState state);
	void setItemFlag(String filename, boolean flag);
	void setItemState(String filename, CacheItem.CacheState state);

	boolean download(String from);
	boolean downloadItem(String from, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);
	boolean deleteCache(String from);
	void cancelDownload(String from);
}
