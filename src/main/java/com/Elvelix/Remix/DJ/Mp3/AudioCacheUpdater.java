/*
 * Records a finished download in an audio cache and saves it. For the SET_DOWNLOADED action it
 * takes the cache registered under AUDIO_CACHE_FILENAME, or else reads it from the app file of
 * that name. It then sets KEY's path, downloaded flag and DOWNLOADED state and writes the cache
 * back. It broadcasts SAVED with the autoplay extras, or ERROR.
 */
package com.Elvelix.Remix.DJ.Mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the registered
 * one, else the one in its file) and writes that cache's file; then broadcasts SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AudioCacheSaver.startInForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null || !"com.Elvelix.Remix.DJ.Mp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		final String filename = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.KEY");
		final String path = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.PATH");
		// The action stays ERROR unless the read and the write both succeed; a file with an
		// unknown version also ends here.
		Intent broadcast = new Intent("com.Elvelix.Remix.DJ.Mp3.AudioCacheUpdater.broadcast.ERROR");
		try
		{
			// Updating the registered cache in place lets its current holders and status listener
			// see the change.
			AudioCacheMap cache = AudioCacheService.findCache(filename);
			if(cache == null)
			{	cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				try(InputStream in = openFileInput(filename))
				{	cache.readFrom(in);
				}
				catch(FileNotFoundException e)
				{	// a cache with no file yet gets one now
				}
			}
			cache.setPath(key, path);
			cache.setFlag(key, true);
			// The state is set last, so a status listener told of DOWNLOADED already finds the
			// path and flag set.
			cache.setState(key, CacheItem.CacheState.DOWNLOADED);
			try(OutputStream out = openFileOutput(filename, MODE_PRIVATE))
			{	cache.writeTo(out);
			}
			broadcast.setAction("com.Elvelix.Remix.DJ.Mp3.AudioCacheUpdater.broadcast.SAVED");
			broadcast.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.PATH", path);
			broadcast.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.AUTOPLAY", intent.getBooleanExtra("com.Elvelix.Remix.DJ.Mp3.extra.AUTOPLAY", false));
			broadcast.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.AUTOPLAY_INTENT", (android.os.Parcelable)intent.getParcelableExtra("com.Elvelix.Remix.DJ.Mp3.extra.AUTOPLAY_INTENT"));
		}
		catch(IOException e)
		{	e.printStackTrace();
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
