/*
 * Loads a saved audio cache in the background and reports the outcome by local broadcast. The
 * app-private file named by the FILENAME extra is read into a fresh AudioCacheMap, which is
 * registered with AudioCacheService only if the whole read succeeds; any failure discards it. The
 * broadcast action is LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.Elvelix.Remix.DJ.Mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME into a new cache, registers it under that name, then broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		final String filename = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.FILENAME");
		// Not used here; it is only echoed back in the broadcast for the receiver to act on.
		final boolean mergeAndDelete = intent.getBooleanExtra("com.Elvelix.Remix.DJ.Mp3.extra.MERGE_AND_DELETE", false);
		String result = "com.Elvelix.Remix.DJ.Mp3.AudioCacheLoader.broadcast.LOADED";
		// No file listener, so files deleted when the read evicts items beyond the default size
		// are not reported.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try(InputStream in = openFileInput(filename))
		{	cache.readFrom(in);
			AudioCacheService.registerCache(filename, cache);
		}
		catch(FileNotFoundException e)
		{	result = "com.Elvelix.Remix.DJ.Mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		catch(IOException e)
		{	e.printStackTrace();
			result = "com.Elvelix.Remix.DJ.Mp3.AudioCacheLoader.broadcast.ERROR";
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.FILENAME", filename);
		broadcast.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.MERGE_AND_DELETE", mergeAndDelete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
