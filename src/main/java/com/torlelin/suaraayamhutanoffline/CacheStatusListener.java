/*
 * AudioCacheMap calls this after each status setter, passing the new status.
 */
package com.torlelin.suaraayamhutanoffline;

import com.torlelin.suaraayamhutanoffline.CacheItem.Status;

public interface CacheStatusListener {

	void onStatusChanged(String fromUri, Status status);
}
