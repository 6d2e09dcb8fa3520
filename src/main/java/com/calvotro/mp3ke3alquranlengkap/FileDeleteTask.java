package com.calvotro.mp3ke3alquranlengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute in the background and hands the result to its
 * listener on the main thread.
 */
@SuppressWarnings("deprecation")
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteResultListener {
		void onResult(boolean result);
	}

	private final DeleteResultListener listener;

	FileDeleteTask(final DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		listener.onResult(result);
	}
}
