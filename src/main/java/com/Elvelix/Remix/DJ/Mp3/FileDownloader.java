/*
 * Downloads one request at a time on the IntentService worker thread and reports each step by
 * local broadcast. A request copies FROM_URI to TO_PATH in chunks, with throttled PROGRESS
 * broadcasts, and the file is deleted unless the result is DOWNLOADED. Cancels are counted per URI
 * on the main thread as soon as they arrive, and uncounted when the worker reaches the CANCEL
 * intent. Both threads therefore share the synchronized cancels map.
 */
package com.Elvelix.Remix.DJ.Mp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH and broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED
 * or ERROR, each with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. The CANCEL action stops the
 * downloads of its URI queued before it: they run before the CANCEL intent is handled.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.Elvelix.Remix.DJ.Mp3.FileDownloader.action.CANCEL";
	private static final String BROADCAST     = "com.Elvelix.Remix.DJ.Mp3.FileDownloader.broadcast.";
	private static final String EXTRA         = "com.Elvelix.Remix.DJ.Mp3.extra.";
	/**
	 * Shortest gap between two PROGRESS broadcasts of one download.
	 */
	private static final long   PROGRESS_MILLIS = 500;

	// CANCEL intents not yet handled, by URI
	private final Map<String, Integer> cancels = new HashMap<String, Integer>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Cancel is handled here, as queued intents run one at a time and a cancel would otherwise
	 * wait behind the download it is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
			countCancel(intent.getStringExtra(EXTRA + "FROM_URI"), 1);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		if(ACTION_CANCEL.equals(intent.getAction()))
		{	countCancel(intent.getStringExtra(EXTRA + "FROM_URI"), -1);
			return;
		}

		final String from = intent.getStringExtra(EXTRA + "FROM_URI");
		final String to = intent.getStringExtra(EXTRA + "TO_PATH");
		// A request cancelled before it starts gets CANCELLED without any DOWNLOADING broadcast.
		if(isCancelled(from))
		{	broadcast("CANCELLED", intent);
			return;
		}
		broadcast("DOWNLOADING", intent);

		final File file = new File(to);
		String result = "ERROR";
		try
		{
			URLConnection connection = new URL(from).openConnection();
			final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if(accept != null)
				connection.setRequestProperty("Accept", accept);
			// Non-HTTP connections skip this check; an error code ends as ERROR through the catch.
			if(connection instanceof HttpURLConnection && ((HttpURLConnection)connection).getResponseCode() >= 400)
				throw new IOException("HTTP " + ((HttpURLConnection)connection).getResponseCode());

			final String type = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the content type is lowercased and each entry is matched as a prefix, so
			// "text/html; charset=utf-8" matches "text/". A match returns at once with its own
			// ERROR carrying ERROR_MESSAGE, before the file is opened.
			if(type != null && unacceptable != null)
			{	for(String mimeType : unacceptable)
				{	if(type.toLowerCase(Locale.US).startsWith(mimeType))
					{	Intent error = result("ERROR", intent);
						error.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unacceptable_mime_type, type));
						LocalBroadcastManager.getInstance(this).sendBroadcast(error);
						return;
					}
				}
			}

			// Is -1 when the length is unknown, and is passed on as is.
			final long total = connection.getContentLength();
			long downloaded = 0;
			long lastProgress = SystemClock.uptimeMillis();
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[16384];
				// Checked for each chunk so a cancel stops a running download after one read.
				for(int count; (count = in.read(buffer)) > 0; )
				{	if(isCancelled(from))
						break;
					out.write(buffer, 0, count);
					downloaded += count;
					if(SystemClock.uptimeMillis() - lastProgress >= PROGRESS_MILLIS)
					{	lastProgress = SystemClock.uptimeMillis();
						sendProgress(intent, downloaded, total);
					}
				}
			}
			// A cancel that arrived during the copy gives CANCELLED even if the stream was read to
			// its end. Otherwise a last PROGRESS goes out so receivers see the full count before
			// DOWNLOADED.
			if(isCancelled(from))
				result = "CANCELLED";
			else
			{	sendProgress(intent, downloaded, total);
				result = "DOWNLOADED";
			}
		}
		catch(IOException e)
		{	e.printStackTrace();
		}

		// Removes a partial or failed file, so TO_PATH keeps a file only after DOWNLOADED.
		if(!"DOWNLOADED".equals(result))
			file.delete();
		broadcast(result, intent);
	}

	private synchronized void countCancel(String from, int change)
	{
		// Two pending cancels of one URI give 2. The entry is removed when the count falls to 0,
		// so isCancelled is only a key check.
		final int count = (cancels.containsKey(from) ? cancels.get(from) : 0) + change;
		if(count > 0)
			cancels.put(from, count);
		else
			cancels.remove(from);
	}

	private synchronized boolean isCancelled(String from)
	{
		return cancels.containsKey(from);
	}

	private void sendProgress(Intent request, long downloaded, long total)
	{
		Intent progress = result("PROGRESS", request);
		progress.putExtra(EXTRA + "PROGRESS_BYTES", downloaded);
		progress.putExtra(EXTRA + "TOTAL_BYTES", total);
		LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
	}

	private void broadcast(String result, Intent request)
	{
		Intent intent = result(result, request);
		// Only DOWNLOADED passes the autoplay extras on.
		if("DOWNLOADED".equals(result))
		{	intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable)request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private Intent result(String result, Intent request)
	{
		Intent intent = new Intent(BROADCAST + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		return intent;
	}
}
