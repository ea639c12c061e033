/*
 * Keeps one audio cache's items in an access-ordered LinkedHashMap, so get calls and every put
 * move an item to the recent end. Once a put makes the map larger than maxSize, the eldest entry
 * is removed and its file deleted on a background task whose result goes to fileListener, while
 * state changes go to statusListener. Public accessors lock on the instance, and the map
 * round-trips through a versioned binary stream.
 */
package com.Elvelix.Remix.DJ.Mp3;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one audio cache by URI, least recently used first. Past maxSize the eldest item
 * is dropped and its file deleted; fileListener is told how the deletion went.
 */
public class AudioCacheMap
{
	public interface CacheFileListener
	{
		void onDeleteResult(String from, String to, boolean success);
	}

	/**
	 * With maxSize 0 any item put into it is evicted at once, so it stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static final int FILE_VERSION = 1;

	public volatile CacheStatusListener statusListener;
	public volatile CacheFileListener   fileListener;

	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int maxSize, CacheFileListener fileListener)
	{
		this.maxSize = maxSize;
		this.fileListener = fileListener;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// Runs after each put. With maxSize 2 and a third item added, the least recently
				// used item is dropped and its file removed.
				if(size() <= AudioCacheMap.this.maxSize)
					return false;
				deleteFile(eldest.getValue());
				return true;
			}
		};
	}

	private void deleteFile(CacheItem item)
	{
		final String from = item.key;
		final String to = item.path;
		// When the item never got a path or its file is already gone, nothing is deleted and the
		// listener is not called.
		if(to == null || to.length() == 0 || !new File(to).exists())
			return;
		new DeleteFileTask(new DeleteFileTask.DeleteResultListener()
		{
			@Override
			public void onResult(boolean result)
			{
				CacheFileListener listener = fileListener;
				if(listener != null)
					listener.onDeleteResult(from, to, result);
			}
		})
		.execute(to);
	}

	private CacheItem item(String uri)
	{
		// Unlike getItem, this creates and stores a missing item, which can evict the eldest
		// entry; callers hold the lock.
		CacheItem item = items.get(uri);
		if(item == null)
		{	item = new CacheItem(uri);
			items.put(uri, item);
		}
		return item;
	}

	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		// An unknown URI gets a new empty item rather than null, so getPath and getKey return ""
		// and getState returns READY. A known item is marked recently used.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean isKnown(String uri)
	{
		return items.containsKey(uri);
	}

	public synchronized boolean isCached(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null && item.flag && item.path.length() > 0;
	}

	public String getPath(String uri)
	{
		return getItem(uri).path;
	}

	public String getKey(String uri)
	{
		return getItem(uri).key;
	}

	public CacheItem.CacheState getState(String uri)
	{
		return getItem(uri).state;
	}

	public synchronized void setPosition(String uri, int position)
	{
		item(uri).position = position;
	}

	public void setPositionState(String uri, int position, CacheItem.CacheState state)
	{
		setPosition(uri, position);
		setState(uri, state);
	}

	public synchronized void setFlag(String uri, boolean flag)
	{
		item(uri).flag = flag;
	}

	public synchronized void setPath(String uri, String path)
	{
		item(uri).path = path;
	}

	public void setState(String uri, CacheItem.CacheState state)
	{
		synchronized(this)
		{	CacheItem item = item(uri);
			// An unchanged state sends no notification.
			if(item.state == state)
				return;
			item.state = state;
		}
		// Called outside the lock, so the listener can call back into this map.
		CacheStatusListener listener = statusListener;
		if(listener != null)
			listener.onStatusChanged(uri, state);
	}

	/**
	 * The folder the cache's files are downloaded to.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.Elvelix.Remix.DJ.Mp3/audio").getAbsolutePath();
	}

	/**
	 * A path in getDirectory() for the file of uri: its last segment, made unique by the URI's hash.
	 */
	public String getNewPath(String uri)
	{
		String name = uri;
		int query = name.indexOf('?');
		if(query >= 0) name = name.substring(0, query);
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
	}

	/**
	 * Adds the items of other that this cache lacks, or holds without a downloaded file.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		List<CacheItem> copies = new ArrayList<CacheItem>();
		// Items of other are copied under other's lock, and this lock is taken only afterwards, so
		// the two locks are never held together.
		synchronized(other)
		{	for(CacheItem item : other.items.values())
				copies.add(copy(item));
		}
		synchronized(this)
		{	for(CacheItem item : copies)
			{	CacheItem mine = items.get(item.key);
				// A downloaded item from other replaces one here that is not downloaded; otherwise
				// an existing item is kept.
				if(mine == null || (!mine.flag && item.flag))
					items.put(item.key, item);
			}
		}
	}

	private static CacheItem copy(CacheItem item)
	{
		CacheItem copy = new CacheItem(item.key);
		copy.path = item.path;
		copy.position = item.position;
		copy.flag = item.flag;
		copy.state = item.state;
		return copy;
	}

	public synchronized void writeTo(OutputStream stream) throws IOException
	{
		DataOutputStream out = new DataOutputStream(stream);
		// Layout: version, item count, then for each item its key, path, position, flag and state
		// name. readFrom reads the same fields in the same order.
		out.writeInt(FILE_VERSION);
		out.writeInt(items.size());
		for(CacheItem item : items.values())
		{	out.writeUTF(item.key);
			out.writeUTF(item.path);
			out.writeInt(item.position);
			out.writeBoolean(item.flag);
			out.writeUTF(item.state.name());
		}
		out.flush();
	}

	public synchronized void readFrom(InputStream stream) throws IOException
	{
		DataInputStream in = new DataInputStream(stream);
		if(in.readInt() != FILE_VERSION)
			throw new IOException("unknown audio cache file version");
		// Items are added to those already here in the written order, least recently used first,
		// and may evict older ones beyond maxSize.
		for(int count = in.readInt(); count > 0; count--)
		{	CacheItem item = new CacheItem(in.readUTF());
			item.path = in.readUTF();
			item.position = in.readInt();
			item.flag = in.readBoolean();
			try
			{	item.state = CacheItem.CacheState.valueOf(in.readUTF());
			}
			catch(IllegalArgumentException e)
			{	throw new IOException(e);
			}
			items.put(item.key, item);
		}
	}
}
