/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the whole private file
 * into memory and rebuilds the map from a Parcel through AudioCacheMap.CREATOR. It then reports
 * the outcome by broadcast. Each broadcast carries FILENAME back, so a receiver can tell which
 * load it answers.
 */
package com.torlelin.suaraayamhutanoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME back into an AudioCacheMap and broadcasts LOADED with it
 * in AUDIO_CACHE, CANCELLED when no such file was saved, or ERROR when the file holds no map.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {

		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String cacheFileName = intent.getStringExtra("com.torlelin.suaraayamhutanoffline.extra.FILENAME");
		// Obtained before the try so that the finally recycles it, whichever branch ends the load.
		Parcel parcel = Parcel.obtain();
		try (FileInputStream in = openFileInput(cacheFileName)) {

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, read);
			}
			byte[] data = bytes.toByteArray();
			parcel.unmarshall(data, 0, data.length);
			// unmarshall leaves the read position at the end of the data; without this rewind,
			// createFromParcel would start reading past everything that was loaded.
			parcel.setDataPosition(0);
			// If the file holds a status name the enum lacks, Status.valueOf throws an
			// IllegalArgumentException, which the second catch turns into ERROR.
			AudioCacheMap map = AudioCacheMap.CREATOR.createFromParcel(parcel);

			Intent loaded = loaderIntent("LOADED", cacheFileName);
			loaded.putExtra("com.torlelin.suaraayamhutanoffline.extra.AUDIO_CACHE", map);
			sendBroadcast(loaded);
		}
		catch (FileNotFoundException e) {

			sendBroadcast(loaderIntent("CANCELLED", cacheFileName));
		}
		catch (IOException | RuntimeException e) {

			sendBroadcast(loaderIntent("ERROR", cacheFileName));
		}
		finally {
			parcel.recycle();
		}
	}

	private static Intent loaderIntent(String broadcast, String cacheFileName) {

		Intent intent = new Intent();
		intent.setAction("com.torlelin.suaraayamhutanoffline.AudioCacheLoader.broadcast." + broadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torlelin.suaraayamhutanoffline.extra.FILENAME", cacheFileName);
		return intent;
	}
}
