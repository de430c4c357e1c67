/*
 * Drives AudioCacheService through Robolectric against a local HTTP server. Each test checks the
 * broadcasts the service sends under its own AudioCache actions and the state of its items.
 * Robolectric records the services that the service starts but does not run them, so runStarted
 * pops and runs FileDownloader, AudioCacheSaver or AudioCacheLoader by hand. awaitBroadcast then
 * polls for the result, and because it searches every broadcast sent so far, tests clear the list
 * before waiting again on the same action.
 */
package com.torlelin.suaraayamhutanoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;
import com.torlelin.suaraayamhutanoffline.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String PREFIX = "com.torlelin.suaraayamhutanoffline.";
	/**
	 * The body served for every .mp3 path; the download test compares the stored file with it byte
	 * for byte.
	 */
	private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;

	@Before
	public void serveAudio() throws Exception {

		// Port 0 lets the system pick a free port; base is built from the port it chose.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Paths ending in .mp3 get AUDIO as audio/mpeg, and others get an HTML page as
			// text/html. Paths starting with /missing get 404 and the rest get 200. So
			// /missing.mp3 fails on its status, while /page passes the status check and can fail
			// only on its type.
			byte[] body = path.endsWith(".mp3") ? AUDIO : "<html></html>".getBytes();
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {

		server.stop(0);
	}

	/** Starts the service from an intent with the given action, as Android does. */
	private ServiceController<AudioCacheService> start(String action, String extra, String value) {

		Intent intent = new Intent(app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action." + action);
		if (extra != null) {
			intent.putExtra(PREFIX + "extra." + extra, value);
		}
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent);
		controller.create().startCommand(0, 1);
		return controller;
	}

	/** Starts the service that the last startService asked for, as Android would; it works on its own thread. */
	private Intent runStarted(Class<? extends IntentService> type) {

		Intent intent = shadowOf(app).getNextStartedService();
		// Also fails here if the next queued start is a different service than the one expected.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		Robolectric.buildIntentService(type, intent).create().startCommand(0, 1);
		return intent;
	}

	/** Idles the main looper until a broadcast of the action arrives, within five seconds. */
	private Intent awaitBroadcast(String action) throws InterruptedException {

		// Idling runs whatever is queued on the main thread, where Robolectric delivers broadcasts
		// to receivers; the loop retries every 10 ms until the deadline.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			// Scans every broadcast sent since the last clear, not only new ones, so an earlier
			// broadcast of the same action also matches.
			for (Intent intent : shadowOf(app).getBroadcastIntents()) {
				if ((PREFIX + "AudioCache.broadcast." + action).equals(intent.getAction())) {
					return intent;
				}
			}
		}
		throw new AssertionError("no broadcast " + action);
	}

	@Test
	public void startedAndBoundServiceBroadcastsStatusChanges() throws Exception {

		AudioCacheService service = start("START", null, null).get();
		// The test relies on onBind returning a ServiceBinder for this service.
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>)service.onBind(new Intent());
		List<Status> heard = new ArrayList<>();
		binder.getService().setStatusListener((fromUri, status) -> heard.add(status));

		binder.getService().setItemStatus("http://host/a.mp3", Status.QUEUED);

		// One status change must reach both the STATUS_CHANGE broadcast, with the URI in FILE, and
		// the listener set through the binder.
		Intent change = awaitBroadcast("STATUS_CHANGE");
		assertEquals("QUEUED", change.getStringExtra(PREFIX + "extra.STATUS"));
		assertEquals("http://host/a.mp3", change.getStringExtra(PREFIX + "extra.FILE"));
		assertEquals(List.of(Status.QUEUED), heard);
	}

	@Test
	public void downloadStoresTheFileAndThenReusesIt() throws Exception {

		String uri = base + "/song.mp3";
		AudioCacheService service = start("DOWNLOAD", "FROM_URI", uri).get();
		// The item is QUEUED as soon as DOWNLOAD is handled, before the downloader has run.
		assertEquals(Status.QUEUED, service.getItemStatus(uri));
		runStarted(FileDownloader.class);

		Intent downloaded = awaitBroadcast("DOWNLOADED");
		String path = downloaded.getStringExtra(PREFIX + "extra.TO_PATH");
		assertEquals(uri, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
		// The default of true means this passes only if AUTOPLAY is present and false.
		assertFalse(downloaded.getBooleanExtra(PREFIX + "extra.AUTOPLAY", true));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(uri));
		assertEquals(Status.DOWNLOADED, service.getItemStatus(uri));

		// A second download of a cached URI must start no new FileDownloader. Instead it answers
		// ALREADY_IN_CACHE with the stored path and moves the item to READY, as the next lines
		// check.
		assertTrue(service.download(uri, false, true));
		Intent reused = awaitBroadcast("ALREADY_IN_CACHE");
		assertEquals(path, reused.getStringExtra(PREFIX + "extra.TO_PATH"));
		assertTrue(reused.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
		assertEquals(Status.READY, service.getItemStatus(uri));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void failedOrHtmlDownloadIsAnErrorAndLeavesNoFile() throws Exception {

		AudioCacheService service = start("START", null, null).get();
		for (String uri : new String[] {base + "/missing.mp3", base + "/page"}) {
			// Cleared each round so that the first URI's ERROR cannot satisfy the second wait.
			shadowOf(app).clearBroadcastIntents();
			assertTrue(service.download(uri, false, false));
			runStarted(FileDownloader.class);

			Intent error = awaitBroadcast("ERROR");
			// The message is the downloader's string resource filled in with the URI. It is
			// forwarded under the service's own ERROR action, with the URI in FILE.
			assertEquals(app.getString(R.string.unable_to_download_file, uri), error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
			assertEquals(uri, error.getStringExtra(PREFIX + "extra.FILE"));
			assertEquals(Status.ERROR, service.getItemStatus(uri));
			// After either failure, neither the target file nor its .tmp file may remain.
			assertFalse(new File(service.getItemPath(uri)).exists());
			assertFalse(new File(service.getItemTempPath(uri)).exists());
		}
	}

	@Test
	public void deleteRemovesTheFileAndKeepsTheItem() throws Exception {

		String uri = base + "/song.mp3";
		ServiceController<AudioCacheService> controller = start("START", null, null);
		AudioCacheService service = controller.get();
		File file = new File(app.getCacheDir(), "song.mp3");
		Files.write(file.toPath(), AUDIO);
		// The item is set up directly with a path and the saved flag, with no download involved.
		service.setItemPath(uri, file.getPath());
		service.setItemSaved(uri, true);

		// Called directly as a later command, with start id 2.
		service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DELETE").putExtra(PREFIX + "extra.FROM_URI", uri), 0, 2);

		Intent deleted = awaitBroadcast("DELETED");
		assertEquals(uri, deleted.getStringExtra(PREFIX + "extra.FROM_URI"));
		assertEquals(file.getPath(), deleted.getStringExtra(PREFIX + "extra.TO_PATH"));
		assertFalse(file.exists());
		assertTrue(service.hasItem(uri));
		assertFalse(service.isCached(uri));
		// After a delete the item stays in the map, no longer cached, with status READY.
		assertEquals(Status.READY, service.getItemStatus(uri));
		// With the item no longer saved, a further delete is refused.
		assertFalse(service.deleteItem(uri));

		// a delete still running when the service is destroyed ends without its cache
		Files.write(file.toPath(), AUDIO);
		service.setItemSaved(uri, true);
		// Cleared so that the wait below cannot match the first delete's DELETED.
		shadowOf(app).clearBroadcastIntents();
		assertTrue(service.deleteItem(uri));
		controller.destroy();
		awaitBroadcast("DELETED");
		assertFalse(file.exists());
	}

	@Test
	public void failedDeleteBroadcastsItsMessage() throws Exception {

		String uri = base + "/folder.mp3";
		AudioCacheService service = start("START", null, null).get();
		// File.delete fails on a directory that still holds a file, so this delete reports
		// failure.
		File folder = new File(app.getCacheDir(), "folder");
		folder.mkdirs();
		Files.write(new File(folder, "inside").toPath(), AUDIO);
		service.setItemPath(uri, folder.getPath());
		service.setItemSaved(uri, true);

		// deleteItem returns true for starting the delete, even though the delete itself will
		// fail.
		assertTrue(service.deleteItem(uri));

		Intent error = awaitBroadcast("ERROR");
		// The error message names the path that could not be deleted, while the URI goes in FILE.
		assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
				error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
		assertEquals(uri, error.getStringExtra(PREFIX + "extra.FILE"));
		assertTrue(folder.exists());
	}

	@Test
	public void savedCacheLoadsIntoAFreshServiceAndIsSavedAgainOnDestroy() throws Exception {

		AudioCacheService first = start("START", null, null).get();
		first.setItemPath("http://host/a.mp3", "/cache/a.mp3");
		first.setItemSaved("http://host/a.mp3", true);
		first.setItemStatusWithProgress("http://host/a.mp3", 100, Status.DOWNLOADED);
		first.setItemStatus("http://host/b.mp3", Status.QUEUED);
		// No FILENAME extra is given, so the save uses the default name asserted below.
		first.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 2);
		runStarted(AudioCacheSaver.class);
		assertEquals("com.torlelin.suaraayamhutanoffline_cache.dat",
				awaitBroadcast("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

		shadowOf(app).clearBroadcastIntents();
		// A fresh service started with LOAD_CACHE and no FILENAME reads the same default file.
		ServiceController<AudioCacheService> controller = start("LOAD_CACHE", null, null);
		AudioCacheService second = controller.get();
		runStarted(AudioCacheLoader.class);
		assertEquals("com.torlelin.suaraayamhutanoffline_cache.dat",
				awaitBroadcast("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
		CacheItem a = second.getItem("http://host/a.mp3");
		assertEquals("/cache/a.mp3", a.path);
		assertEquals(Status.DOWNLOADED, a.status);
		assertEquals(100, a.progress);
		assertTrue(a.saved);
		assertEquals(Status.QUEUED, second.getItemStatus("http://host/b.mp3"));
		assertFalse(second.isCached("http://host/b.mp3"));

		List<Status> heard = new ArrayList<>();
		// The listener is not parcelled, so it is set again on the loaded service, where it still
		// hears changes.
		second.setStatusListener((fromUri, status) -> heard.add(status));
		second.setItemStatus("http://host/b.mp3", Status.CANCELLED);
		assertEquals("CANCELLED", awaitBroadcast("STATUS_CHANGE").getStringExtra(PREFIX + "extra.STATUS"));
		assertEquals(List.of(Status.CANCELLED), heard);

		// Destroying the service starts AudioCacheSaver with the default name and a map that
		// already holds b's CANCELLED status.
		controller.destroy();
		Intent save = runStarted(AudioCacheSaver.class);
		assertEquals("com.torlelin.suaraayamhutanoffline_cache.dat", save.getStringExtra(PREFIX + "extra.FILENAME"));
		AudioCacheMap saved = save.getParcelableExtra(PREFIX + "extra.AUDIO_CACHE");
		assertEquals(Status.CANCELLED, saved.getItemStatus("http://host/b.mp3"));
	}

	@Test
	public void loadOfANameNeverSavedIsCancelledAndOfAnythingElseAnError() throws Exception {

		// No file of this name exists, so openFileInput throws FileNotFoundException and the load
		// ends as CANCELLED.
		AudioCacheService service = start("LOAD_CACHE", "FILENAME", "never_saved.dat").get();
		runStarted(AudioCacheLoader.class);
		assertEquals("never_saved.dat", awaitBroadcast("CANCELLED").getStringExtra(PREFIX + "extra.FILENAME"));

		// A parcel with one entry whose status name Status.valueOf rejects, with no progress or
		// saved fields after it. Reading it throws, so the load ends in ERROR.
		Parcel parcel = Parcel.obtain();
		parcel.writeInt(1);
		parcel.writeString("http://host/a.mp3");
		parcel.writeString("/cache/a.mp3");
		parcel.writeString("NOT_A_STATUS");
		try (FileOutputStream out = app.openFileOutput("not_a_map.dat", 0)) {
			out.write(parcel.marshall());
		}
		parcel.recycle();
		service.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE")
				.putExtra(PREFIX + "extra.FILENAME", "not_a_map.dat"), 0, 2);
		runStarted(AudioCacheLoader.class);
		assertNotNull(awaitBroadcast("ERROR"));
		// The failed load adds none of the file's entries to the service.
		assertFalse(service.hasItem("http://host/a.mp3"));
	}
}
