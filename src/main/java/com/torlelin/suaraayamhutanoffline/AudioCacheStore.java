/*
 * Per-URI cache operations keyed by the source URI string. In AudioCacheMap, the setters create
 * missing entries, and the getters answer with an empty item's values for unknown URIs.
 */
package com.torlelin.suaraayamhutanoffline;

import com.torlelin.suaraayamhutanoffline.CacheItem.Status;

public interface AudioCacheStore {

	CacheItem getItem(String fromUri);

	String getCacheDirectory();

	void setStatusListener(CacheStatusListener listener);

	void setItemProgress(String fromUri, int progress);

	void setItemStatusWithProgress(String fromUri, int progress, Status status);

	void setItemStatus(String fromUri, Status status);

	void setItemPath(String fromUri, String path);

	void setItemSaved(String fromUri, boolean saved);

	boolean hasItem(String fromUri);

	boolean isCached(String fromUri);

	Status getItemStatus(String fromUri);

	String getItemPath(String fromUri);

	String getItemTempPath(String fromUri);

	String generateItemPath(String fromUri);
}
