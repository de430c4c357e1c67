package com.torlelin.suaraayamhutanoffline;

/**
 * One cached audio file: where it is stored, how far its download is, and whether the file is
 * saved on disk.
 */
public class CacheItem {

	/**
	 * Saved caches store these by name, so renaming one breaks loading older saves.
	 */
	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

	public String path = "";
	public Status status = Status.NONE;
	public int progress;
	public boolean saved;

	public static CacheItem empty() {

		return new CacheItem();
	}
}
