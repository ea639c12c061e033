package com.Elvelix.Remix.DJ.Mp3;

/**
 * One item of the audio cache: the URI it is stored under (key), the path of its file, the
 * playback position, whether its file has been downloaded (flag) and its download state.
 */
public class CacheItem
{
	public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String     key;
	/**
	 * Starts empty rather than null, so isCached's length check and writeUTF work on new items.
	 */
	public String     path     = "";
	public int        position;
	public boolean    flag;
	public CacheState state    = CacheState.READY;

	public CacheItem(String key)
	{
		this.key = key;
	}

	/**
	 * The item answered for a URI the cache does not know.
	 */
	public static CacheItem empty()
	{
		// A new item on every call, so changes made to it reach no cache.
		return new CacheItem("");
	}
}
