/*
 * Each intent is one download, run on the IntentService worker thread. It skips an existing target
 * unless OVERWRITE is set, and it checks the HTTP status and content type before streaming the
 * body. DOWNLOADING goes out only after those checks pass, and DOWNLOADED only after the rename,
 * so a receiver never sees success for a partial file. Any failure deletes the temp file and
 * broadcasts ERROR with a readable message. Every broadcast carries FROM_URI.
 */
package com.torlelin.suaraayamhutanoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one intent at a time, and broadcasts DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR. The body is written to TO_PATH plus ".tmp" and renamed, so a
 * half-written file never stands at TO_PATH.
 */
public class FileDownloader extends IntentService {

	public FileDownloader() {

		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String fromUri = intent.getStringExtra("com.torlelin.suaraayamhutanoffline.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.torlelin.suaraayamhutanoffline.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.torlelin.suaraayamhutanoffline.extra.ACCEPT_HEADER");
		// Read here only to be echoed in DOWNLOADED; it does not change how the file is fetched.
		boolean autoplay = intent.getBooleanExtra("com.torlelin.suaraayamhutanoffline.extra.AUTOPLAY", false);
		boolean overwrite = intent.getBooleanExtra("com.torlelin.suaraayamhutanoffline.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
				"com.torlelin.suaraayamhutanoffline.extra.UNACCEPTABLE_MIME_TYPES");

		File file = new File(toPath);
		// Without OVERWRITE, an existing file cancels the run before any network access.
		if (!overwrite && file.exists()) {

			sendBroadcast(downloaderIntent("CANCELLED", fromUri));
			return;
		}
		File tempFile = new File(toPath + ".tmp");
		HttpURLConnection connection = null;
		try {
			// A URL that is not HTTP or HTTPS makes this cast throw ClassCastException, a
			// RuntimeException, so that case also ends in ERROR.
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code);
			}
			String contentType = connection.getContentType();
			// Example: "text/html; charset=UTF-8" becomes "text/html". The list must hold bare,
			// lower-case types to match, and a missing header becomes "".
			String mimeType = contentType == null ? ""
					: contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
				throw new IOException("unacceptable type " + mimeType);
			}

			Intent downloading = downloaderIntent("DOWNLOADING", fromUri);
			downloading.putExtra("com.torlelin.suaraayamhutanoffline.extra.TO_PATH", toPath);
			sendBroadcast(downloading);

			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(tempFile)) {
				byte[] buffer = new byte[8192];
				for (int read; (read = in.read(buffer)) != -1;) {
					out.write(buffer, 0, read);
				}
			}
			// The output stream is already closed here, so the renamed file holds the complete
			// body.
			if (!tempFile.renameTo(file)) {
				throw new IOException("cannot rename " + tempFile);
			}

			Intent downloaded = downloaderIntent("DOWNLOADED", fromUri);
			downloaded.putExtra("com.torlelin.suaraayamhutanoffline.extra.TO_PATH", toPath);
			downloaded.putExtra("com.torlelin.suaraayamhutanoffline.extra.AUTOPLAY", autoplay);
			sendBroadcast(downloaded);
		}
		catch (IOException | RuntimeException e) {

			// Only the temp file is removed; a file already at TO_PATH is left as it was.
			tempFile.delete();
			Intent error = downloaderIntent("ERROR", fromUri);
			error.putExtra("com.torlelin.suaraayamhutanoffline.extra.ERROR_MESSAGE",
					getString(R.string.unable_to_download_file, fromUri));
			sendBroadcast(error);
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static Intent downloaderIntent(String broadcast, String fromUri) {

		Intent intent = new Intent();
		intent.setAction("com.torlelin.suaraayamhutanoffline.FileDownloader.broadcast." + broadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torlelin.suaraayamhutanoffline.extra.FROM_URI", fromUri);
		return intent;
	}
}
