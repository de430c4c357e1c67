/*
 * Checks three things on a bare AudioCacheMap: reading an unknown URI adds no entry, setItemPath
 * alone adds an entry that is still not cached, and only the saved flag makes it cached.
 */
package com.torlelin.suaraayamhutanoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlelin.suaraayamhutanoffline.CacheItem.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	@Test
	public void settersCreateItemsThatAreCachedOnlyWhenSaved() {

		AudioCacheMap map = new AudioCacheMap();
		assertFalse(map.hasItem("http://host/a.mp3"));
		// Getters on an unknown URI return CacheItem's default values.
		assertEquals(Status.NONE, map.getItemStatus("http://host/a.mp3"));
		assertEquals("", map.getItemPath("http://host/a.mp3"));

		map.setItemPath("http://host/a.mp3", "/cache/a.mp3");
		assertTrue(map.hasItem("http://host/a.mp3"));
		assertFalse(map.isCached("http://host/a.mp3"));
		assertEquals("/cache/a.mp3.tmp", map.getItemTempPath("http://host/a.mp3"));

		map.setItemSaved("http://host/a.mp3", true);
		assertTrue(map.isCached("http://host/a.mp3"));
	}
}
