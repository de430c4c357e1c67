/*
 * Runs on the IntentService worker thread. It flattens the map with its own writeToParcel, writes
 * the Parcel.marshall bytes in one call and echoes FILENAME in every broadcast. AudioCacheLoader
 * reads the same bytes back.
 */
package com.torlelin.suaraayamhutanoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE to the app's private file FILENAME, in the map's own
 * parcel form, and broadcasts SAVED, ERROR, or CANCELLED when no map came.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {

		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String cacheFileName = intent.getStringExtra("com.torlelin.suaraayamhutanoffline.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.torlelin.suaraayamhutanoffline.extra.AUDIO_CACHE");
		// Without a map extra nothing is written, and any earlier file stays as it was.
		if (map == null) {

			sendBroadcast(saverIntent("CANCELLED", cacheFileName));
			return;
		}
		Parcel parcel = Parcel.obtain();
		// MODE_PRIVATE replaces whatever the file held before.
		try (FileOutputStream out = openFileOutput(cacheFileName, MODE_PRIVATE)) {

			map.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
			sendBroadcast(saverIntent("SAVED", cacheFileName));
		}
		catch (IOException | RuntimeException e) {

			sendBroadcast(saverIntent("ERROR", cacheFileName));
		}
		finally {
			parcel.recycle();
		}
	}

	private static Intent saverIntent(String broadcast, String cacheFileName) {

		Intent intent = new Intent();
		intent.setAction("com.torlelin.suaraayamhutanoffline.AudioCacheSaver.broadcast." + broadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torlelin.suaraayamhutanoffline.extra.FILENAME", cacheFileName);
		return intent;
	}
}
