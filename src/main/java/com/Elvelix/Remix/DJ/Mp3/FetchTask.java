package com.Elvelix.Remix.DJ.Mp3;

import android.os.AsyncTask;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Reads the start of a track, an http(s) URL or a file: its ID3v2 tag when it has one, else its
 * first bytes. The listener gets the status of the source, then the result on the main thread.
 */
class FetchTask extends AsyncTask<String, Void, FetchResult>
{
	interface ResultListener
	{
		void onResult(FetchResult result);
		void onStatus(String source, int statusCode);
	}

	static final int STATUS_UNREADABLE   = -1;
	/**
	 * Both are negative, so they cannot clash with the HTTP codes also passed to onStatus.
	 */
	static final int STATUS_ERROR_ANSWER = -3;

	private static final int HEADER_SIZE  = 10;
	/**
	 * 1 << 20 is 1 MiB. Whatever size a header claims, no more tag bytes than this are read.
	 */
	private static final int MAX_TAG_SIZE = 1 << 20;

	private final ResultListener listener;

	FetchTask(ResultListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected FetchResult doInBackground(String... sources)
	{
		final String source = sources[0];
		try
		{
			InputStream stream;
			if(source.startsWith("http://") || source.startsWith("https://"))
			{	HttpURLConnection connection = (HttpURLConnection)new URL(source).openConnection();
				final int code = connection.getResponseCode();
				// Any code of 400 or above reports ERROR_ANSWER and returns no data. Other codes
				// are passed on as they are.
				if(code >= 400)
				{	listener.onStatus(source, STATUS_ERROR_ANSWER);
					return new FetchResult(source, null);
				}
				listener.onStatus(source, code);
				stream = connection.getInputStream();
			}
			else
				stream = new FileInputStream(source);

			try(InputStream in = stream)
			{	byte[] data = new byte[HEADER_SIZE];
				int count = read(in, data, 0);
				if(count == HEADER_SIZE && data[0] == 'I' && data[1] == 'D' && data[2] == '3')
				{	data = Arrays.copyOf(data, HEADER_SIZE + Math.min(TrackInfo.syncsafe(data, 6), MAX_TAG_SIZE));
					// A stream that ends early leaves count below the buffer length, and the copy
					// below trims the buffer.
					count = read(in, data, HEADER_SIZE);
				}
				// Without a tag, up to the first 10 bytes are returned. An empty source gives null
				// data.
				return new FetchResult(source, count > 0 ? Arrays.copyOf(data, count) : null);
			}
		}
		catch(IOException e)
		{	listener.onStatus(source, STATUS_UNREADABLE);
			return new FetchResult(source, null);
		}
	}

	/**
	 * Fills data from offset until it is full or the stream ends; returns the bytes it holds.
	 */
	private static int read(InputStream in, byte[] data, int offset) throws IOException
	{
		// A read returning 0 or -1 ends the loop. The returned count includes the bytes already
		// before offset.
		for(int count; offset < data.length && (count = in.read(data, offset, data.length - offset)) > 0; )
			offset += count;
		return offset;
	}

	@Override
	protected void onPostExecute(FetchResult result)
	{
		listener.onResult(result);
	}
}
