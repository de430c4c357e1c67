/*
 * Keeps a HashMap from source URI to a mutable CacheItem. Every setter goes through item(), so it
 * creates the entry on first use, while the getters fall back to a fresh empty item without
 * storing it. Only the two status setters notify the listener, and they do so after the fields are
 * written. The map is flattened to a Parcel field by field and rebuilt by CREATOR in the same
 * order; AudioCacheSaver and AudioCacheLoader persist it this way.
 */
package com.torlelin.suaraayamhutanoffline;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.torlelin.suaraayamhutanoffline.CacheItem.Status;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The cache table: one CacheItem per URI. A setter creates the item of an unknown URI. The
 * parcel carries every item, but not the status listener.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Seeded with the clock when the class loads and incremented for each generated path, so names
	 * made within one process do not repeat.
	 */
	private static final AtomicLong sequence = new AtomicLong(System.currentTimeMillis());

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheStatusListener statusListener;

	public AudioCacheMap() {
	}

	/**
	 * Get-or-create, and the only place entries are added; the setters and CREATOR both use it.
	 */
	private CacheItem item(String fromUri) {

		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fromUri, item);
		}
		return item;
	}

	private void notifyStatus(String fromUri, Status status) {

		if (statusListener != null) {
			statusListener.onStatusChanged(fromUri, status);
		}
	}

	@Override
	public CacheItem getItem(String fromUri) {

		// An unknown URI yields a throwaway item with CacheItem's defaults; writing to that item
		// changes nothing in the map, and hasItem stays false.
		CacheItem item = items.get(fromUri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {

		return Environment.getExternalStorageDirectory()
				+ "/Android/data/com.torlelin.suaraayamhutanoffline/cache";
	}

	@Override
	public void setStatusListener(CacheStatusListener listener) {

		statusListener = listener;
	}

	@Override
	public void setItemProgress(String fromUri, int progress) {

		item(fromUri).progress = progress;
	}

	@Override
	public void setItemStatusWithProgress(String fromUri, int progress, Status status) {

		CacheItem item = item(fromUri);
		item.progress = progress;
		item.status = status;
		notifyStatus(fromUri, status);
	}

	@Override
	public void setItemStatus(String fromUri, Status status) {

		item(fromUri).status = status;
		notifyStatus(fromUri, status);
	}

	@Override
	public void setItemPath(String fromUri, String path) {

		item(fromUri).path = path;
	}

	@Override
	public void setItemSaved(String fromUri, boolean saved) {

		item(fromUri).saved = saved;
	}

	@Override
	public boolean hasItem(String fromUri) {

		return items.containsKey(fromUri);
	}

	@Override
	public boolean isCached(String fromUri) {

		return getItem(fromUri).saved;
	}

	@Override
	public Status getItemStatus(String fromUri) {

		return getItem(fromUri).status;
	}

	@Override
	public String getItemPath(String fromUri) {

		return getItem(fromUri).path;
	}

	@Override
	public String getItemTempPath(String fromUri) {

		// Example: a stored path of "/cache/a.mp3" gives "/cache/a.mp3.tmp".
		return getItemPath(fromUri) + ".tmp";
	}

	/** A new path in the cache directory, named after the URI's last segment, that no file holds yet. */
	@Override
	public String generateItemPath(String fromUri) {

		String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		File file;
		// This only checks that no file exists at the moment; nothing is created, so the name is
		// not reserved on disk.
		do {
			file = new File(getCacheDirectory(), sequence.incrementAndGet() + "_" + name);
		} while (file.exists());
		return file.getPath();
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {

		// Layout: a count, then for each entry the key, path, status name, progress, and saved as
		// 1 or 0. CREATOR must read in exactly this order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.path);
			out.writeString(item.status.name());
			out.writeInt(item.progress);
			out.writeInt(item.saved ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

		@Override
		public AudioCacheMap createFromParcel(Parcel in) {

			AudioCacheMap map = new AudioCacheMap();
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.item(in.readString());
				item.path = in.readString();
				item.status = Status.valueOf(in.readString());
				item.progress = in.readInt();
				item.saved = in.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {

			return new AudioCacheMap[size];
		}
	};
}
