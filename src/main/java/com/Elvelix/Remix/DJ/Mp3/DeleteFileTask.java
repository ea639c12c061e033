package com.Elvelix.Remix.DJ.Mp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and tells its listener on the main thread whether
 * every file is gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteResultListener
	{
		void onResult(boolean result);
	}

	private final DeleteResultListener listener;

	public DeleteFileTask(DeleteResultListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// With no paths given, the result is true.
		boolean result = true;
		for(String path : paths)
		{	File file = new File(path);
			// A file that is already missing counts as deleted; only a failed delete makes the
			// result false.
			if(file.exists() && !file.delete())
				result = false;
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		// Runs on the main thread.
		if(listener != null)
			listener.onResult(result);
	}
}
