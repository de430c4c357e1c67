package com.torlelin.suaraayamhutanoffline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the files at the given paths off the main thread and reports whether every delete succeeded. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteCallback {

		void onResult(boolean ok);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {

		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {

		boolean ok = true;
		for (String path : paths) {
			// &= does not short-circuit, so every path is tried even after a failure. No paths
			// gives true; a non-empty directory gives false.
			ok &= new File(path).delete();
		}
		return ok;
	}

	@Override
	protected void onPostExecute(Boolean ok) {

		callback.onResult(ok);
	}
}
