/*
 * Keeps a table of audio items keyed by source URI (status, file path, saved flag) and serves the
 * AudioCacheStore interface by forwarding each call to the store held in cache, returning neutral
 * defaults once it is null. The actual work runs in other services started by intent:
 * FileDownloader fetches a file, AudioCacheSaver writes the whole table to a named file and
 * AudioCacheLoader reads one back. Their results come back as broadcasts to three inner receivers
 * registered in onCreate, which update item statuses and re-broadcast AudioCache events to the
 * app. Each status change in the store goes through an installed listener to broadcastStatusChange
 * and then the optional statusListener. Saves and loads are keyed by file name, and onDestroy
 * saves to lastLoadedFile before dropping the store.
 */
package com.torlelin.suaraayamhutanoffline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.torlelin.suaraayamhutanoffline.CacheItem.Status;
import com.torlelin.suaraayamhutanoffline.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

	/**
	 * Name of the last cache file whose LOADED result was accepted; onDestroy saves back to it,
	 * and while it is empty saveCache returns at once and nothing is written.
	 */
	String lastLoadedFile = "";
	/**
	 * A load waiting behind a save; every saver outcome runs it through loadCache and clears it,
	 * and loadCache or a matching LOADED result also clears it.
	 */
	String pendingLoadFile = "";
	/**
	 * Starts as an AudioCacheMap, is replaced whole by the parcel from a LOADED broadcast and is
	 * set to null in onDestroy, which is why every forwarding method checks it for null.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private boolean saving;
	/**
	 * File name of the save in flight; saveCache ignores a second request for the same name and
	 * the saver receiver drops results for any other name. Reset to an empty string when the save
	 * ends.
	 */
	private String savingFileName;
	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean loading;
	/**
	 * File name of the load in flight, with the same rules as savingFileName but for loadCache and
	 * the loader receiver.
	 */
	private String loadingFileName;
	/**
	 * Optional outside listener, told of each status change right after the STATUS_CHANGE
	 * broadcast for it.
	 */
	private CacheStatusListener statusListener;
	
	@Override
	public final CacheItem getItem(String fromUri) {
		
		return cache != null
			? cache.getItem(fromUri)
			: CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
    	
		return cache != null
			? cache.getCacheDirectory()
			: "";
	}
	
	@Override
	public final void setStatusListener(CacheStatusListener listener) {
		
		statusListener = listener;
	}

	@Override
	public final void setItemProgress(String fromUri, int progress) {
		
		if (cache != null) {
			cache.setItemProgress(fromUri, progress);
		}
	}

	@Override
	public final void setItemStatusWithProgress(String fromUri, int progress, Status status) {
		
		if (cache != null) {
			cache.setItemStatusWithProgress(fromUri, progress, status);
		}
	}

	@Override
	public final void setItemStatus(String fromUri, Status status) {
		
		if (cache != null) {
			cache.setItemStatus(fromUri, status);
		}
	}

	@Override
	public final void setItemPath(String fromUri, String path) {
		
		if (cache != null) {
			cache.setItemPath(fromUri, path);
		}
	}

	@Override
	public final void setItemSaved(String fromUri, boolean saved) {
		
		if (cache != null) {
			cache.setItemSaved(fromUri, saved);
		}
	}

	/**
	 * Returns true when the file is already on disk (ALREADY_IN_CACHE is broadcast at once) or a
	 * download was handed to FileDownloader; false for an empty URI, a missing store or no
	 * connectivity. The download's own outcome arrives later through FileDownloaderReceiver.
	 */
	public final boolean download(String fromUri, boolean overwrite, final boolean autoplay) {// broadcast results
		
		if (cache == null) {
			return false;
		}
		if (fromUri == null || fromUri.length() <= 0) {
			return false;
		}
		// With overwrite false a cached entry whose file still exists is served as is; if the file
		// has vanished the code falls through and fetches it again under a new path.
		if (!overwrite && cache.isCached(fromUri)) {

			String toPath = cache.getItemPath(fromUri);
			File file = new File(toPath);
			if (file.exists()) {

				// Setting READY on the store also fires its listener, so a STATUS_CHANGE broadcast
				// goes out before ALREADY_IN_CACHE.
				cache.setItemStatus(fromUri, Status.READY);

				Intent intent = new Intent();
				intent.setAction("com.torlelin.suaraayamhutanoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.torlelin.suaraayamhutanoffline.extra.FROM_URI", fromUri);
				intent.putExtra("com.torlelin.suaraayamhutanoffline.extra.TO_PATH", toPath);
				intent.putExtra("com.torlelin.suaraayamhutanoffline.extra.AUTOPLAY", autoplay);
				sendBroadcast(intent);
				
				return true;
			}
		}
		// Connectivity is checked only after the cache hit, so items already on disk are still
		// served offline.
		if (!ConnectivityChecker.isAvailable()) {
			
			return false;
		}
		// QUEUED is set before the downloader starts so observers see the item before any
		// DOWNLOADING result comes back.
		cache.setItemStatus(fromUri, Status.QUEUED);
		File cacheDirectory = new File(cache.getCacheDirectory());
		cacheDirectory.mkdirs();
		
		// A new path is generated and stored on every download, and the TO_PATH sent below is read
		// back from the store.
		final String path = cache.generateItemPath(fromUri);
    	
		cache.setItemPath(fromUri, path);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.torlelin.suaraayamhutanoffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.torlelin.suaraayamhutanoffline.extra.TO_PATH", cache.getItemPath(fromUri));
		intent.putExtra("com.torlelin.suaraayamhutanoffline.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.torlelin.suaraayamhutanoffline.extra.AUTOPLAY", autoplay);
		// The downloader always gets OVERWRITE false; this method's overwrite argument only
		// decides whether the cache hit above is used.
		intent.putExtra("com.torlelin.suaraayamhutanoffline.extra.OVERWRITE", false);
		
		// The downloader is told to reject responses whose type is text/html.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.torlelin.suaraayamhutanoffline.extra.UNACCEPTABLE_MIME_TYPES",
				unacceptableMimeTypes);
		startService(intent);
		return true;
	}

	/**
	 * Used when no specific message is known: FILE is empty and no ERROR_MESSAGE extra is set.
	 */
	final void broadcastError() {
		
    	// the service is in trouble. broadcast it
    	Intent intent = new Intent();
		intent.setAction("com.torlelin.suaraayamhutanoffline.AudioCache.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torlelin.suaraayamhutanoffline.extra.FILE", "");
    	sendBroadcast(intent);
	}

	/**
	 * The status goes out as its enum name, so a receiver can turn it back into a Status with
	 * Status.valueOf.
	 */
	final void broadcastStatusChange(String fromUri, Status status) {

		Intent intent = new Intent();
		intent.setAction("com.torlelin.suaraayamhutanoffline.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torlelin.suaraayamhutanoffline.extra.STATUS", status.name());
		intent.putExtra("com.torlelin.suaraayamhutanoffline.extra.FILE", fromUri);
		sendBroadcast(intent);
	}

	@Override
	public final boolean hasItem(String fromUri) {

		return cache != null ? cache.hasItem(fromUri) : false;
	}

	@Override
	public final boolean isCached(String fromUri) {

		return cache != null ? cache.isCached(fromUri) : false;
	}

	@Override
	public final Status getItemStatus(String fromUri) {

		return cache != null ? cache.getItemStatus(fromUri) : Status.NONE;
	}

	@Override
	public final String getItemPath(String fromUri) {

		return cache != null ? cache.getItemPath(fromUri) : "";
	}

	@Override
	public final String getItemTempPath(String fromUri) {

		return cache != null ? cache.getItemTempPath(fromUri) : "";
	}

	@Override
	public final String generateItemPath(String fromUri) {

		return cache != null ? cache.generateItemPath(fromUri) : "";
	}

	
	/**
	 * Hands the whole store to AudioCacheSaver as a parcel extra, cast to AudioCacheMap, so the
	 * store must be that type here. A save under a different name replaces savingFileName, after
	 * which results for the earlier save are ignored.
	 */
	final void saveCache(String cacheFileName) {
		
		if (cacheFileName == null || cacheFileName.length() <= 0
				|| cache == null || cacheFileName.equals(savingFileName)) {
			return;
		}
		
		Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra("com.torlelin.suaraayamhutanoffline.extra.AUDIO_CACHE",
				(AudioCacheMap)cache);
		intent.putExtra("com.torlelin.suaraayamhutanoffline.extra.FILENAME", cacheFileName);
		saving = true;
		savingFileName = cacheFileName;
		startService(intent);
	}
	
	/**
	 * The loaded store arrives in AudioCacheLoaderReceiver. Clearing pendingLoadFile when it names
	 * this file keeps the saver receiver from starting the same load again.
	 */
	final void loadCache(String cacheFileName) {
		
		if (cacheFileName == null || cacheFileName.length() <= 0
				|| cache == null || cacheFileName.equals(loadingFileName)) {
			return;
		}
		
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.torlelin.suaraayamhutanoffline.extra.FILENAME", cacheFileName);
		loading = true;
		loadingFileName = cacheFileName;
		startService(intent);
		if (cacheFileName.equals(pendingLoadFile)) {
			pendingLoadFile = "";
		}
	}

	/**
	 * Returns true for any cached entry, even when the file is deleted in the background and that
	 * fails later (the failure arrives as an ERROR broadcast); false when the entry is not cached,
	 * the URI is empty, there is no store or there is no connectivity.
	 */
	public final boolean deleteItem(final String fromUri) {
		
		if (cache == null
				|| fromUri == null || fromUri.length() <= 0
				|| !ConnectivityChecker.isAvailable()) {
			return false;
		}
		
		if (cache.isCached(fromUri)) {
			
			final String path = cache.getItemPath(fromUri);
			// An entry with no recorded path counts as deleted, with no status change.
			if (path == null || path.length() <= 0) {
				
				return true;
			}
			
			File file = new File(path);
			if (file.exists()) {
			
				// Runs when FileDeleteTask finishes; on success the entry is marked unsaved and
				// READY and DELETED is broadcast, on failure an ERROR carrying a message is
				// broadcast.
				FileDeleteCallback fileDeleteCallback = new FileDeleteCallback() {
	
					@Override
					public final void onResult(boolean ok) {
						
						if (ok) {
							
							// The service's own setters are used, as they skip the cache once
							// onDestroy has cleared it while the delete was running.
							setItemSaved(fromUri, false);
							setItemStatus(fromUri, Status.READY);
							
				        	Intent intent = new Intent();
							intent.setAction("com.torlelin.suaraayamhutanoffline.AudioCache.broadcast.DELETED");
				        	intent.addCategory(Intent.CATEGORY_DEFAULT);
				        	intent.putExtra("com.torlelin.suaraayamhutanoffline.extra.FROM_URI", fromUri);
							intent.putExtra("com.torlelin.suaraayamhutanoffline.extra.TO_PATH", path);
				        	sendBroadcast(intent);
						}
						else {
				        	Intent intent = new Intent();
							intent.setAction("com.torlelin.suaraayamhutanoffline.AudioCache.broadcast.ERROR");
				        	intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.torlelin.suaraayamhutanoffline.extra.ERROR_MESSAGE",
									AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
					    	intent.putExtra("com.torlelin.suaraayamhutanoffline.extra.FILE", fromUri);
				        	sendBroadcast(intent);
						}
					}
				};
				FileDeleteTask task = new FileDeleteTask(fileDeleteCallback);
				task.execute(path);
			}
			else {
				
				// The file is already gone, so the entry is reset at once and no DELETED broadcast
				// is sent.
				cache.setItemSaved(fromUri, false);
				cache.setItemStatus(fromUri, Status.READY);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Broadcasts AudioCache CANCELLED for a cache file name; the loader receiver uses it.
	 */
	final void broadcastCancelled(String cacheFileName) {
		
    	Intent intent = new Intent();
		intent.setAction("com.torlelin.suaraayamhutanoffline.AudioCache.broadcast.CANCELLED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.torlelin.suaraayamhutanoffline.extra.FILENAME", cacheFileName);
    	sendBroadcast(intent);			
	}
	
	@Override
	public IBinder onBind(Intent intent) {

		// The binder gives clients this instance, so they call the public methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onCreate() {
		
		// A missing store or the shared EMPTY instance is replaced with a fresh AudioCacheMap
		// before the listener is set on it.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// The same forwarding listener is installed again in the LOADED handler, since that
		// handler replaces the store.
		cache.setStatusListener(new CacheStatusListener() {
			
			@Override
			public void onStatusChanged(String fromUri, Status status) {
				
				broadcastStatusChange(fromUri, status);
				if (statusListener != null) {
					statusListener.onStatusChanged(fromUri, status);
				}
			}
		});

		// The null checks register each receiver once per instance; onDestroy unregisters them and
		// sets them back to null.
		if (downloaderReceiver == null) {
			
			IntentFilter filter = new IntentFilter("com.torlelin.suaraayamhutanoffline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.torlelin.suaraayamhutanoffline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.torlelin.suaraayamhutanoffline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.torlelin.suaraayamhutanoffline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			
			IntentFilter filter = new IntentFilter("com.torlelin.suaraayamhutanoffline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.torlelin.suaraayamhutanoffline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.torlelin.suaraayamhutanoffline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			
			IntentFilter filter = new IntentFilter("com.torlelin.suaraayamhutanoffline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.torlelin.suaraayamhutanoffline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.torlelin.suaraayamhutanoffline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * On API 33 and later the receiver is registered as not exported, so it only gets broadcasts
	 * from this app.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		
		// Receivers are removed before the store is set to null, so no result broadcast is handled
		// after that.
		if (downloaderReceiver != null) {
			
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		
		// This runs after savingFileName was reset, so the duplicate check in saveCache passes,
		// and before cache is set to null, since saveCache returns when there is no store. Its
		// SAVED result is not handled here, as the saver receiver is already gone.
		saveCache(lastLoadedFile);

		if (cache != null) {
			cache.setStatusListener(null);
		}
		// From here on the forwarding methods return their defaults (empty item, empty path, NONE,
		// false).
		cache = null;
	}
	
	/**
	 * Routes each action to the matching method. START_NOT_STICKY means the system does not
	 * recreate the service to redeliver commands if it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		String action = intent.getAction();
		if (action.equals("com.torlelin.suaraayamhutanoffline.AudioCache.action.START")) {
			
			// nothing to do
		}
		else if (action.equals("com.torlelin.suaraayamhutanoffline.AudioCache.action.SAVE_CACHE")) {
			
			String cacheFileName = intent.getStringExtra("com.torlelin.suaraayamhutanoffline.extra.FILENAME");
			if (cacheFileName == null || cacheFileName.length() == 0) {
				// With no file name given, saving and loading both use the same default file.
				cacheFileName = "com.torlelin.suaraayamhutanoffline_cache.dat";
			}
			saveCache(cacheFileName);
		}
		else if (action.equals("com.torlelin.suaraayamhutanoffline.AudioCache.action.LOAD_CACHE")) {

			String cacheFileName = intent.getStringExtra("com.torlelin.suaraayamhutanoffline.extra.FILENAME");
			if (cacheFileName == null || cacheFileName.length() == 0) {
				cacheFileName = "com.torlelin.suaraayamhutanoffline_cache.dat";
			}
			loadCache(cacheFileName);
		}
		else if (action.equals("com.torlelin.suaraayamhutanoffline.AudioCache.action.SET_ITEM")) {
			
			// nothing to do
		}
		else if (action.equals("com.torlelin.suaraayamhutanoffline.AudioCache.action.DOWNLOAD")) {
			
			// A missing OVERWRITE or AUTOPLAY extra counts as false.
			download(intent.getStringExtra("com.torlelin.suaraayamhutanoffline.extra.FROM_URI"),
					intent.getBooleanExtra("com.torlelin.suaraayamhutanoffline.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.torlelin.suaraayamhutanoffline.extra.AUTOPLAY", false));
		}
		else if (action.equals("com.torlelin.suaraayamhutanoffline.AudioCache.action.DELETE")) {

			deleteItem(intent.getStringExtra("com.torlelin.suaraayamhutanoffline.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	/**
	 * Turns FileDownloader results into item statuses and AudioCache broadcasts. Each branch
	 * ignores URIs the current store has no entry for, for example after a load replaced the
	 * store.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.torlelin.suaraayamhutanoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				
				String fromUri = intent.getStringExtra("com.torlelin.suaraayamhutanoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {

					String toPath = intent.getStringExtra("com.torlelin.suaraayamhutanoffline.extra.TO_PATH");
					cache.setItemStatus(fromUri, Status.DOWNLOADING);

					Intent i = new Intent();
					i.setAction("com.torlelin.suaraayamhutanoffline.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.torlelin.suaraayamhutanoffline.extra.FROM_URI", fromUri);
					i.putExtra("com.torlelin.suaraayamhutanoffline.extra.TO_PATH", toPath);
					sendBroadcast(i);
				}
			}
			if ("com.torlelin.suaraayamhutanoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				
				String fromUri = intent.getStringExtra("com.torlelin.suaraayamhutanoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {

					String toPath = intent.getStringExtra("com.torlelin.suaraayamhutanoffline.extra.TO_PATH");
					// Saved is set before the status, so listeners reacting to DOWNLOADED already
					// see the item as saved.
					cache.setItemSaved(fromUri, true);
					cache.setItemStatus(fromUri, Status.DOWNLOADED);
					// AUTOPLAY is echoed from the download request so receivers of DOWNLOADED know
					// whether playback was asked for.
					final boolean autoplay = intent.getBooleanExtra("com.torlelin.suaraayamhutanoffline.extra.AUTOPLAY", false);

					Intent i = new Intent();
					i.setAction("com.torlelin.suaraayamhutanoffline.AudioCache.broadcast.DOWNLOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.torlelin.suaraayamhutanoffline.extra.FROM_URI", fromUri);
					i.putExtra("com.torlelin.suaraayamhutanoffline.extra.TO_PATH", toPath);
					i.putExtra("com.torlelin.suaraayamhutanoffline.extra.AUTOPLAY", autoplay);
					sendBroadcast(i);
				}
			}
			else if ("com.torlelin.suaraayamhutanoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				
				String fromUri = intent.getStringExtra("com.torlelin.suaraayamhutanoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					
					cache.setItemStatus(fromUri, Status.CANCELLED);
				}
			}
			else if ("com.torlelin.suaraayamhutanoffline.FileDownloader.broadcast.ERROR".equals(action)) {
				
				String fromUri = intent.getStringExtra("com.torlelin.suaraayamhutanoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					
					// ERROR is set on the item even when no message comes with it; only the
					// broadcast differs below.
					cache.setItemStatus(fromUri, Status.ERROR);
					final String errorMessage = intent.getStringExtra("com.torlelin.suaraayamhutanoffline.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						
						// broadcast error message to receivers
						Intent i = new Intent();
						i.setAction("com.torlelin.suaraayamhutanoffline.AudioCache.broadcast.ERROR");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.torlelin.suaraayamhutanoffline.extra.ERROR_MESSAGE", errorMessage);
						i.putExtra("com.torlelin.suaraayamhutanoffline.extra.FILE", fromUri);
						sendBroadcast(i);
					}
					else {
						broadcastError();
					}
				}
			}
		}
	}
	
	/**
	 * Each of the three saver outcomes broadcasts, clears the save in flight and then starts any
	 * waiting load; results whose file name differs from savingFileName are dropped.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.torlelin.suaraayamhutanoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				
				String cacheFileName = intent.getStringExtra("com.torlelin.suaraayamhutanoffline.extra.FILENAME");
				if (cacheFileName == null || !cacheFileName.equals(savingFileName)) {
					return;
				}

				Intent i = new Intent();
				i.setAction("com.torlelin.suaraayamhutanoffline.AudioCache.broadcast.SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.torlelin.suaraayamhutanoffline.extra.FILENAME", cacheFileName);
				sendBroadcast(i);
				
				savingFileName = "";
				saving = false;
				if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
					
					loadCache(pendingLoadFile);
					pendingLoadFile = "";
				}
			}
			else if ("com.torlelin.suaraayamhutanoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

				String cacheFileName = intent.getStringExtra("com.torlelin.suaraayamhutanoffline.extra.FILENAME");
				if (cacheFileName == null || !cacheFileName.equals(savingFileName)) {
					return;
				}
				
				Intent i = new Intent();
				i.setAction("com.torlelin.suaraayamhutanoffline.AudioCache.broadcast.CANCELLED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.torlelin.suaraayamhutanoffline.extra.FILENAME", cacheFileName);
				sendBroadcast(i);
				
				savingFileName = "";
				saving = false;
				if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
					
					loadCache(pendingLoadFile);
					pendingLoadFile = "";
				}
			}
			else if ("com.torlelin.suaraayamhutanoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				
				String cacheFileName = intent.getStringExtra("com.torlelin.suaraayamhutanoffline.extra.FILENAME");
				if (cacheFileName == null || !cacheFileName.equals(savingFileName)) {
					return;
				}
				
				// A failed save is reported as a generic ERROR with no file name.
				broadcastError();
				
				savingFileName = "";
				saving = false;
				if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
					
					loadCache(pendingLoadFile);
					pendingLoadFile = "";
				}
			}
		}
	}
	
	/**
	 * Handles loader outcomes for the file in loadingFileName only; LOADED replaces the whole
	 * store, CANCELLED and ERROR leave the current store in place.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.torlelin.suaraayamhutanoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				
				String cacheFileName = intent.getStringExtra("com.torlelin.suaraayamhutanoffline.extra.FILENAME");
				if (cacheFileName == null || !cacheFileName.equals(loadingFileName)) {
					return;
				}
				
				// Recorded so that onDestroy saves back to the file this store came from.
				lastLoadedFile = cacheFileName;

				// Entries held in the previous store are dropped; the store is now the parcel sent
				// by the loader.
				cache = intent.getParcelableExtra(
						"com.torlelin.suaraayamhutanoffline.extra.AUDIO_CACHE");
				if (cacheFileName.equals(pendingLoadFile)) {
					pendingLoadFile = "";
				}
				// The new store gets the forwarding listener so its status changes still reach the
				// broadcasts and statusListener.
				cache.setStatusListener(new CacheStatusListener() {
					
					@Override
					public void onStatusChanged(String fromUri, Status status) {
						
						broadcastStatusChange(fromUri, status);
						if (statusListener != null) {
							statusListener.onStatusChanged(fromUri, status);
						}
					}
				});

				Intent i = new Intent();
				i.setAction("com.torlelin.suaraayamhutanoffline.AudioCache.broadcast.LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.torlelin.suaraayamhutanoffline.extra.FILENAME", cacheFileName);
				sendBroadcast(i);
				
				loadingFileName = "";
				loading = false;
			}
			else if ("com.torlelin.suaraayamhutanoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

				String cacheFileName = intent.getStringExtra("com.torlelin.suaraayamhutanoffline.extra.FILENAME");
				if (cacheFileName == null || !cacheFileName.equals(loadingFileName)) {
					return;
				}
				
				// The cancellation is forwarded as an AudioCache CANCELLED broadcast carrying the
				// file name.
				broadcastCancelled(cacheFileName);

				loadingFileName = "";
				loading = false;
			}
			else if ("com.torlelin.suaraayamhutanoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				String cacheFileName = intent.getStringExtra("com.torlelin.suaraayamhutanoffline.extra.FILENAME");
				if (cacheFileName == null || !cacheFileName.equals(loadingFileName)) {
					return;
				}
				
				// A failed load is reported as a generic ERROR, and the store in use before the
				// load stays in place.
				broadcastError();

				loadingFileName = "";
				loading = false;
			}
		}
	}
}
