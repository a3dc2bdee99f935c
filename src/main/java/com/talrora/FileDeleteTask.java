/*
 * Deletes one file on an AsyncTask worker and hands the boolean result to the listener on the main
 * thread.
 */
package com.talrora;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteResultListener
	{
		void onResult(boolean delete);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used. The result is false when the file did not exist or could
		// not be deleted.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		// The listener may be null, in which case the result is dropped.
		if (listener != null)
		{
			listener.onResult(deleted);
		}
	}
}
