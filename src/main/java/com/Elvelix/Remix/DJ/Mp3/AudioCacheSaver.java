/*
 * Saves a registered audio cache in the background. It looks the cache up in AudioCacheService by
 * the FILENAME extra, overwrites the app-private file of that name with it and reports SAVED or
 * ERROR by local broadcast. On Android 8.0 and later, each start first puts the service in the
 * foreground.
 */
package com.Elvelix.Remix.DJ.Mp3;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.findCache) to the app file of
 * that name, then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService must go to the foreground.
	 */
	static void startInForeground(Service service)
	{
		// From Android O a service started with startForegroundService must call startForeground
		// shortly after, so this runs in onStartCommand on every start, before the intent waits in
		// the worker queue.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{	service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.build());
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startInForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		final String filename = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.FILENAME");
		// Stays ERROR when no cache is registered under the name or the write fails.
		String result = "com.Elvelix.Remix.DJ.Mp3.AudioCacheSaver.broadcast.ERROR";
		AudioCacheMap cache = AudioCacheService.findCache(filename);
		if(cache != null)
		{
			try(OutputStream out = openFileOutput(filename, MODE_PRIVATE))
			{	cache.writeTo(out);
				result = "com.Elvelix.Remix.DJ.Mp3.AudioCacheSaver.broadcast.SAVED";
			}
			catch(IOException e)
			{	e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
