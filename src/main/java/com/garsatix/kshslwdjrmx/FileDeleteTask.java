/*
 * Only the first path passed to execute is used. The callback gets File.delete's result, which is
 * false when the file was missing or could not be deleted.
 */
package com.garsatix.kshslwdjrmx;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells the callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onDeleted(success);
	}
}
