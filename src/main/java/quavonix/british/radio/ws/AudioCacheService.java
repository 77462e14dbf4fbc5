/*
 * Runs the audio cache as an Android service that keeps one current cache map, named by a cache
 * file, and hands work to helper services: FileDownloader fetches files, AudioCacheLoader reads
 * cache files, AudioCacheSaver writes them, and AudioCacheUpdater records downloads that finished
 * after the named cache was switched away. Their replies come back as local broadcasts to four
 * inner receivers, which update the map, the pending set and the active-download count and
 * re-broadcast AudioCache events. Maps are also published by file name in a static registry.
 * onCreate must run before any other call, because it sets the broadcast manager and registers the
 * receivers. While downloads are active the service stays in the foreground, and when the count
 * falls to zero it saves any changes.
 */
package quavonix.british.radio.ws;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also serves as the PlaylistLoader: its public methods act on whichever map is current when they
 * are called.
 */
public class AudioCacheService extends Service implements PlaylistLoader {
	/**
	 * Name of the cache file whose load is in flight. startLoad will not restart a load for this
	 * same name, and loader replies are honoured only when they name it. It is reset to "" once a
	 * reply has been handled.
	 */
	private String loadingFileName;
	/**
	 * The file name under which the current map is known. An empty value means the map has no file
	 * yet, and switchCache then carries its entries into the next cache.
	 */
	private String currentFileName= "";
	/**
	 * Name of the cache file being saved. startSave refuses a second save of the same name until a
	 * saver reply for it clears this field.
	 */
	private String savingFileName;
	/**
	 * A load that waits for a save to finish. Every saver reply for the saving file starts this
	 * load and clears it.
	 */
	private String pendingFileName= "";
	/**
	 * Example: a save starts at 1000, a status change at 1500 sets lastActivityTime, and SAVED
	 * arrives at 2000. lastSaveTime becomes 1000, which is still below 1500, so the map stays
	 * marked as changed.
	 */
	private long lastSaveTime;
	private long lastActivityTime;
	private long saveStartTime;
	/**
	 * Set in onCreate. Every broadcast and every receiver registration goes through it, so events
	 * stay inside this process.
	 */
	LocalBroadcastManager broadcastManager;
	private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
	private PlaylistLoader.StatusListener listener;
	/**
	 * Shared by every instance in the process and kept across onDestroy. It maps a cache file name
	 * to its map and is created lazily as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Incremented by each queueDownload call for a URL that is not already pending, and
	 * decremented by each finished, cancelled or failed download it tracks. It is clamped at zero,
	 * and reaching zero ends the foreground state.
	 */
	private int activeDownloads;
	/**
	 * Source URLs with a download in flight. The field is null rather than empty when nothing is
	 * pending.
	 */
	private Set<String> pendingDownloads;
	private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	
	/**
	 * Given to every map this service makes current. It turns the map's file-deletion outcome into
	 * a DELETED broadcast on success and an ERROR broadcast with a formatted message on failure.
	 */
	private AudioCacheMap.FileDeleteListener mapListener= new AudioCacheMap.FileDeleteListener() {
		@Override
		public final void onFileDeleted(String sourceUrl, String filePath, boolean success) {
			if (success)
			{
				AudioCacheService.this.broadcastDeleted(sourceUrl, filePath);
			}
			else
			{
				AudioCacheService.this.broadcastErrorMessage(sourceUrl, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[] { filePath }));
			}
		}
	};
	/**
	 * The current map. setCurrentCache and mergeAndDelete replace it, and onDestroy sets it to
	 * null, which is why the public accessors check for null.
	 */
	AudioCacheMap cacheMap= new AudioCacheMap(mapListener);
	/**
	 * Attached to every map that becomes current. Each status change stamps lastActivityTime, so
	 * the next saveIfChanged writes the map. It also broadcasts STATUS_CHANGE with the state name
	 * and URL, then forwards the change to the listener if one is set.
	 */
	private PlaylistLoader.StatusListener statusListener= new PlaylistLoader.StatusListener() {
		@Override
		public final void onStatusChanged(String sourceUrl, CacheItem.CacheState state) {
			AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("quavonix.british.radio.ws.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("quavonix.british.radio.ws.extra.STATUS", state.name());
			intent.putExtra("quavonix.british.radio.ws.extra.FILE", sourceUrl);
			AudioCacheService.this.broadcastManager.sendBroadcast(intent);
			if (AudioCacheService.this.listener != null) {
				AudioCacheService.this.listener.onStatusChanged(sourceUrl, state);
			}
		}
	};
	
	/**
	 * An empty or null name is ignored. A null map removes the entry, and any other map replaces
	 * the one stored under that name.
	 */
	public static void putCacheMap(final String sourceUrl, final AudioCacheMap cacheMap) {
		if ((sourceUrl != null) && (sourceUrl.length() > 0)) {
			if (cacheMaps == null) {
				cacheMaps= (Map) new ConcurrentHashMap();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(sourceUrl, cacheMap);
				} else {
					cacheMaps.remove(sourceUrl);
				}
			}
		}
	}
	
	/**
	 * Returns null for an empty name, before any map has been put, or when nothing is stored under
	 * the name.
	 */
	public static AudioCacheMap getCacheMap(final String sourceUrl) {
		if ((sourceUrl != null) && (sourceUrl.length() > 0)) {
			if (cacheMaps != null) {
				return (AudioCacheMap) cacheMaps.get(sourceUrl);
			}

		}
		return null;
	}
	
	/**
	 * Writes the current map under currentFileName only when activity is newer than the last
	 * completed save. startSave still drops the request when that name is empty or is already
	 * being saved.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			System.currentTimeMillis();
			startSave(currentFileName, cacheMap);
		}
	}
	
	// помечаем файл кэша как отсутствующий, чтобы больше не пытаться его объединять
	private static void markNotFound(final Context context, final String fileName) {

		if (fileName != null && fileName.length() > 0) {
			// Mode 0 is the private mode. The flag key is the file name with the prefix
			// "notfound_", so "a.cache" becomes "notfound_a.cache". loadAndMerge reads the same
			// key.
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", 0);
			if (preferences != null) {

				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}

	}
	
	/**
	 * Does nothing for an empty name or a null map, or while the same name is saving. The intent
	 * carries only the file name, so the map is published in the static registry under that name
	 * just before the saver is started.
	 */
	private void startSave(final String fileName, final AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(fileName, cacheMap);
			intent.putExtra("quavonix.british.radio.ws.extra.FILENAME", fileName);
			// Blocks duplicate saves of this name until AudioCacheSaverReceiver sees a SAVED,
			// CANCELLED or ERROR reply for it.
			savingFileName = fileName;
			// Copied into lastSaveTime on SAVED. Any activity after this moment therefore still
			// counts as unsaved.
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}
	
	/**
	 * If nothing is registered under sourceUrl, a fresh map becomes current, holding the entries of
	 * the old one when saveOldCache is set, and a load is started. The LOADED broadcast then calls
	 * back here and finds the registered map. Otherwise
	 * the existing map gets this service's listeners and, when saveOldCache is set, absorbs the
	 * entries of the map that was current.
	 */
	private void setCurrentCache(final String sourceUrl, final boolean saveOldCache) {
		AudioCacheMap cacheMap= getCacheMap(sourceUrl);
		if (cacheMap == null) {
			AudioCacheMap oldCache= this.cacheMap;
			// A fresh map takes over at once, so callers get an empty but usable map while the
			// load runs.
			this.cacheMap= new AudioCacheMap(mapListener);
			if ((saveOldCache) && (oldCache != null)) {
				this.cacheMap.mergeFrom(oldCache);
			}
			this.cacheMap.statusListener= statusListener;
			// Registered before startLoad. The LOADED reply then reaches the else branch and finds
			// this map by name.
			putCacheMap(sourceUrl, this.cacheMap);
			startLoad(sourceUrl);
		} else {
			cacheMap.deleteListener= mapListener;
			cacheMap.statusListener= statusListener;
			// The identity check stops a map from merging into itself when the registered map is
			// already current.
			if ((saveOldCache) && (this.cacheMap != null) && (cacheMap != this.cacheMap)) {
				cacheMap.mergeFrom(this.cacheMap);
			}
			this.cacheMap= cacheMap;
		}
		// Set in both branches. The loader receiver compares LOADED replies against this name.
		currentFileName= sourceUrl;
	}
	
	/**
	 * Both values are wall-clock milliseconds. Activity is stamped by status changes and loads,
	 * and saving is stamped on a SAVED reply with the time that save started, so an edit made
	 * while a save is in flight still counts as unsaved.
	 */
	private boolean hasChangedSinceSave() {
		return lastActivityTime > lastSaveTime;
	}
	
	/**
	 * Works only for a name other than the current one that has a map registered, and returns
	 * false with no change otherwise. The loaded map absorbs the current entries, becomes current
	 * and is re-registered under currentFileName. The merged file's name is then deleted from
	 * disk, flagged as not found and dropped from the registry.
	 */
	private boolean mergeAndDelete(final String fileName) {
		if ((fileName != null && fileName.length() > 0) && (!fileName.equals(currentFileName))) {
			AudioCacheMap cacheMap= getCacheMap(fileName);
			if (cacheMap != null) {
				if (cacheMap != null) {
					cacheMap.deleteListener= mapListener;
					cacheMap.statusListener= statusListener;
					if ((cacheMap != this.cacheMap) && (this.cacheMap != null)) {
						cacheMap.mergeFrom(this.cacheMap);
					}
					this.cacheMap= cacheMap;
					putCacheMap(currentFileName, this.cacheMap);
				}

				// удаляем файл объединённого кэша
				File file= getFileStreamPath(fileName);
				String filePath= file.getAbsolutePath();
				if (file.exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onComplete(boolean success) {}
					}).execute(new String[]{ filePath });
				}
				// Flagged whether or not the file existed, so a later loadAndMerge with this name
				// does nothing.
				markNotFound(this, fileName);
				if ((fileName != null) && (fileName.length() > 0)) {
					if (cacheMaps !=null) {
						cacheMaps.remove(fileName);
					}
				}
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Built once and reused. Each caller sets its own content text, and PROGRESS also sets the
	 * bar, before building. The "audio_cache" channel is created in onCreate on Android O and
	 * later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(
				getApplicationContext(), "audio_cache")
                   .setContentTitle(getString(R.string.status_downloading))
                   .setCategory(NotificationCompat.CATEGORY_SERVICE)
                   .setSmallIcon(android.R.drawable.stat_sys_download)
                   .setTicker("")
                   .setOnlyAlertOnce(true)
                   .setOngoing(true)
                   .setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * The set is reset to null when it empties, which is why isPending and addPending test for
	 * null first.
	 */
	private void removePending(String sourceUrl) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(sourceUrl);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads= null;
			}
		}
	}
	
	/**
	 * The clamp keeps extra replies from driving the count negative. At zero, pending changes are
	 * saved and stopForeground(true) leaves the foreground and removes the download notification.
	 */
	private void decrementActive() {
		--this.activeDownloads;
		if (this.activeDownloads <= 0) {
			this.activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}
	
	/**
	 * Keeps the part after the last '/', and falls back to the last backslash only when there is
	 * no '/'. For example, "dir/x.mp3" gives "x.mp3", "a\\b.mp3" gives "b.mp3", a name with no
	 * separator is returned whole, and null gives "".
	 */
	private static String getFileName(final String path) {

		if (null == path) {
			return "";
		}

		String result = path;

		final int slash = path.lastIndexOf('/');

		int forwardSlash = slash < 0 ? path.lastIndexOf('\\') : slash;

		if (forwardSlash >= 0) {
			result = path.substring(forwardSlash + 1);
		}

		return result;

	}

	private void saveCache(String fileName) {
		// Always saves the current map, even when fileName names some other cache.
		startSave(fileName, cacheMap);
	}

	private void addPending(String sourseUrl) {
		if (this.pendingDownloads == null) {
			this.pendingDownloads= new ArraySet<>();
		}

		this.pendingDownloads.add(sourseUrl);
	}
	
	/**
	 * Carries an empty FILE extra and no message. It is used when a load, a save or a download
	 * fails without text.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("quavonix.british.radio.ws.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("quavonix.british.radio.ws.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * A repeat call for the name already loading is ignored. The loader is started as an ordinary
	 * service. Clearing a matching pendingFileName stops a later saver reply from loading the same
	 * file again.
	 */
	final void startLoad(final String fileName) {
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("quavonix.british.radio.ws.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(intent);
			if (fileName.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	/**
	 * Does nothing after onDestroy has set the map to null. The same holds for setStatus and
	 * setComplete.
	 */
	public final void setProgress2(final String sourceUrl, final int progress2) {
		if (this.cacheMap != null) {
			this.cacheMap.setProgress(sourceUrl, progress2);
		}

	}
	
	final void broadcastDownloaded(final String sourceUrl, final String filePath) {
		Intent intent = new Intent();
		intent.setAction("quavonix.british.radio.ws.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", sourceUrl);
		intent.putExtra("quavonix.british.radio.ws.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}
	
	public final void setStatus(final String sourceUrl, final CacheItem.CacheState status) {
		if (this.cacheMap != null) {
			this.cacheMap.setStatus(sourceUrl, status);
		}

	}
	
	public final void setComplete(final String sourceUrl, final boolean status) {
		if (this.cacheMap != null) {
			this.cacheMap.setDownloaded(sourceUrl, status);
		}
	}
	
	/**
	 * Returns true when the URL is already pending (nothing changes), when a download is started,
	 * or when the file is already on disk. It returns false when there is no map, the URL is empty
	 * or the network is unavailable. The count is raised and the foreground notification shown
	 * first, and every path that starts no download calls decrementActive to undo that.
	 */
	public final boolean queueDownload(final String sourceUrl, final boolean overwrite, final boolean autoplay, final PendingIntent playIntent) {
		if (!this.isPending(sourceUrl)) {
			Notification notification= getNotificationBuilder()
					.setContentText("")
					.build();
			++activeDownloads;
			startForeground(R.id.audio_download_notification, notification);
			// Download when overwrite is requested, when the URL is not cached, or when the cached
			// file has gone from disk. getFilePath is reached only for a cached URL without
			// overwrite.
			if ((cacheMap != null) && (sourceUrl != null) && (sourceUrl.length() > 0)) {
				if ((overwrite || !cacheMap.isCached(sourceUrl)) ||
						!new File(cacheMap.getFilePath(sourceUrl)).exists()) {
					if (NetworkState.isAvailable()) {
						cacheMap.setStatus(sourceUrl, CacheItem.CacheState.QUEUED);
						(new File(this.cacheMap.getDirectory())).mkdirs();
						// A new file name is stored on the item first, so TO_PATH below reads back
						// the path the downloader must write.
						String filePath= cacheMap.createFileName(sourceUrl);
						cacheMap.setFileName(sourceUrl, filePath);
						Intent intent= new Intent(this, FileDownloader.class);
						intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", sourceUrl);
						intent.putExtra("quavonix.british.radio.ws.extra.TO_PATH", this.cacheMap.getFilePath(sourceUrl));
						intent.putExtra("quavonix.british.radio.ws.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", autoplay);
						// Records which cache file was current when the download was queued.
						// FileDownloaderReceiver compares it with currentFileName to tell whether
						// the cache was switched in the meantime.
						intent.putExtra("quavonix.british.radio.ws.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
						intent.putExtra("quavonix.british.radio.ws.extra.TIMESTAMP", System.currentTimeMillis());
						if (playIntent != null) {
							intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT", playIntent);
						}

						intent.putExtra("quavonix.british.radio.ws.extra.OVERWRITE", false);
						ArrayList arraylist = new ArrayList();
						arraylist.add("text/html");
						intent.putStringArrayListExtra("quavonix.british.radio.ws.extra.UNACCEPTABLE_MIME_TYPES", arraylist);
						this.startService(intent);
						// The DOWNLOADING reply adds the URL again. The set ignores the duplicate.
						this.addPending(sourceUrl);
						return true;
					}
				} else {
					// The file is present and no overwrite was asked for. The item is marked
					// READY, ALREADY_IN_CACHE is broadcast, and the count raised above is dropped.
					cacheMap.setStatus(sourceUrl, CacheItem.CacheState.READY);
					String filePath= this.cacheMap.getFilePath(sourceUrl);
					Intent intent= new Intent();
					intent.setAction("quavonix.british.radio.ws.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", sourceUrl);
					intent.putExtra("quavonix.british.radio.ws.extra.TO_PATH", filePath);
					broadcastManager.sendBroadcast(intent);
					decrementActive();
					return true;
				}
			}
		} else {
			return true;
		}
		// Reached when there is no map, the URL is empty or the network is unavailable.
		decrementActive();
		return false;
	}
	
	final void broadcastDeleted(final String sourceUrl, final String filePath) {
		Intent intent= new Intent();
		intent.setAction("quavonix.british.radio.ws.AudioCache.broadcast.DELETED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", sourceUrl);
		intent.putExtra("quavonix.british.radio.ws.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * fileName must not be null. Names flagged as not found, and the current name, are skipped.
	 * The loader runs with MERGE_AND_DELETE, so its LOADED reply goes to mergeAndDelete instead of
	 * replacing the current cache. loadingFileName is left untouched.
	 */
	public final void loadAndMerge(String fileName) {
		if (fileName.length() > 0) {
			boolean notFound= false;
			if (fileName.length() > 0) {
				SharedPreferences preferences= getSharedPreferences("AudioCacheService", 0);
				if (preferences != null) {
					notFound= preferences.getBoolean("notfound_" + fileName, false);
				}
			}
			if ((!notFound) && (!fileName.equals(currentFileName))) {
				Intent intent= new Intent(this, AudioCacheLoader.class);
				intent.putExtra("quavonix.british.radio.ws.extra.FILENAME", fileName);
				intent.putExtra("quavonix.british.radio.ws.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}
	
	final void broadcastErrorMessage(final String sourceUrl, final String errorMessage) {
		Intent intent= new Intent();
		intent.setAction("quavonix.british.radio.ws.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("quavonix.british.radio.ws.extra.FILE", sourceUrl);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Switching to the current name does nothing. From an unnamed cache, the new cache absorbs the
	 * current entries. From a named one, the current map is published and saved under its name,
	 * then the switch happens without merging. For example, a current name of "" with three
	 * entries, switched to "a", carries those three entries into "a".
	 */
	public final void switchCache(String fileName) {
		if (fileName.length() > 0) {
			if (this.cacheMap != null) {
				if (fileName.equals(this.currentFileName)) {
					return;
				}
				if ((this.currentFileName == null) || (this.currentFileName.length() <= 0)) {
					setCurrentCache(fileName, true);
					return;
				}
				putCacheMap(this.currentFileName, this.cacheMap);
				saveCache(this.currentFileName);
			}
			// Also reached when the map is null, as after onDestroy. setCurrentCache then creates
			// a fresh map.
			setCurrentCache(fileName, false);
		}
	}
	
	final boolean isPending(String sourceUrl) {
		return this.pendingDownloads != null && sourceUrl != null && this.pendingDownloads.contains(sourceUrl);
	}
	
	public final boolean download(final String sourceUrl) {
		return queueDownload(sourceUrl, false, false, (PendingIntent) null);
	}
	
	/**
	 * Acts only while the item is QUEUED or DOWNLOADING. The cancel is only a request to
	 * FileDownloader, and its CANCELLED reply updates the status and the counts.
	 */
	public final void cancelDownload(final String sourceUrl) {
		if ((cacheMap != null) && (sourceUrl != null) && (sourceUrl.length() > 0)) {
			CacheItem.CacheState status= cacheMap.getStatus(sourceUrl);
			if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
				Intent intent= new Intent("quavonix.british.radio.ws.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", sourceUrl);
				intent.putExtra("quavonix.british.radio.ws.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("quavonix.british.radio.ws.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}
	
	/**
	 * Needs a map, a non-empty URL, an available network and a cached item, and otherwise returns
	 * false. When those hold it returns true right away: the file deletion finishes later in the
	 * callback, and if the path is empty nothing is changed. A file already missing from disk is
	 * reset to not downloaded and READY at once.
	 */
	public final boolean deleteCached(final String sourceUrl) {
		if ((cacheMap != null) && (sourceUrl != null) && (sourceUrl.length() > 0)
				&& (NetworkState.isAvailable()) && (cacheMap.isCached(sourceUrl))) {
			String filePath= cacheMap.getFilePath(sourceUrl);
			if ((filePath != null) && (filePath.length() > 0)) {
				if (new File(filePath).exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onComplete(boolean success) {
							if (success) {
								cacheMap.setDownloaded(sourceUrl, false);
								cacheMap.setStatus(sourceUrl, CacheItem.CacheState.READY);
								AudioCacheService.this.broadcastDeleted(sourceUrl, filePath);
							} else {
								AudioCacheService.this.broadcastErrorMessage(sourceUrl, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[] { filePath }));
							}
						}
					}).execute(new String[] { filePath });
				} else {
					this.cacheMap.setDownloaded(sourceUrl, false);
					this.cacheMap.setStatus(sourceUrl, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}
	
	public final CacheItem getItem(String fileName) {
		if (this.cacheMap != null) {
			return this.cacheMap.getItem(fileName);
		}
		// A neutral item from CacheItem.empty() when no map is current.
		return CacheItem.empty();
	}
	
	public final boolean isTracked(String fileName) {
		if (this.cacheMap != null) {
			return this.cacheMap.contains(fileName);
		}

		return false;
	}

	public final boolean isInCache(String fileName) {
		if (this.cacheMap != null) {
			return this.cacheMap.isCached(fileName);
		}
		return false;
	}
	
	public final String getFilePath(String fileName) {
		if (this.cacheMap != null) {
			return this.cacheMap.getFilePath(fileName);
		}
		return "";
	}
	
	final void broadcastLoaded(final String fileName) {
		Intent intent= new Intent();
		intent.setAction("quavonix.british.radio.ws.AudioCache.broadcast.LOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("quavonix.british.radio.ws.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(final String fileName) {
		Intent intent= new Intent();
		intent.setAction("quavonix.british.radio.ws.AudioCache.broadcast.CANCELLED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("quavonix.british.radio.ws.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first, because every receiver registration below and every broadcast depend on
		// it.
		this.broadcastManager= LocalBroadcastManager.getInstance(this);
		// All maps place downloaded files under a "cache" folder in the app's private files
		// directory.
		AudioCacheMap.setDirectory(new File(getFilesDir(), "cache").getPath());
		NetworkState.init(this);
		notificationManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// On Android O and later the channel must exist before startForeground uses it. Low
		// importance, with no badge, lights or vibration, and hidden on the lock screen, keeps
		// download progress quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel= new NotificationChannel("audio_cache",
					this.getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification
					.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The map created with the instance is kept unless it is missing or is the shared EMPTY
		// map. It then gets this service's status listener.
		if ((this.cacheMap == null) || (this.cacheMap == AudioCacheMap.EMPTY)) {
			this.cacheMap= new AudioCacheMap(mapListener);
		}
		this.cacheMap.statusListener = statusListener;
		if (this.downloaderReceiver == null) {
			IntentFilter intentFilter= new IntentFilter("quavonix.british.radio.ws.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("quavonix.british.radio.ws.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("quavonix.british.radio.ws.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("quavonix.british.radio.ws.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("quavonix.british.radio.ws.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.downloaderReceiver= new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
			}
		}
		if (this.saverReceiver == null) {
			IntentFilter intentFilter= new IntentFilter("quavonix.british.radio.ws.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("quavonix.british.radio.ws.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("quavonix.british.radio.ws.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.saverReceiver= new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
				// Clears any stale save guard, so the first startSave is not blocked.
				this.savingFileName= "";
			}
		}
		if (this.loaderReceiver == null) {
			IntentFilter intentFilter2= new IntentFilter("quavonix.british.radio.ws.AudioCacheLoader.broadcast.LOADED");
			intentFilter2.addAction("quavonix.british.radio.ws.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter2.addAction("quavonix.british.radio.ws.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter2.addAction("quavonix.british.radio.ws.AudioCacheLoader.broadcast.ERROR");
			intentFilter2.addCategory("android.intent.category.DEFAULT");
			this.loaderReceiver= new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter2);
				this.loadingFileName= "";
			}
		}
		if (this.updaterReceiver == null) {
			IntentFilter intentFilter3= new IntentFilter("quavonix.british.radio.ws.AudioCacheUpdater.broadcast.SAVED");
			intentFilter3.addAction("quavonix.british.radio.ws.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter3.addAction("quavonix.british.radio.ws.AudioCacheUpdater.broadcast.ERROR");
			intentFilter3.addCategory("android.intent.category.DEFAULT");
			this.updaterReceiver= new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter3);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no reply can touch the map while it is being torn
		// down.
		if (this.downloaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver= null;
		}
		if (this.saverReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver= null;
			this.savingFileName= "";
		}
		if (this.loaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver= null;
			this.loadingFileName= "";
		}
		if (this.updaterReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver= null;
		}
		// The save must start before the map is set to null below, because startSave needs the
		// map.
		this.saveIfChanged();
		if (this.cacheMap != null) {
			// The map may stay in the static registry. Detaching the listeners stops it from
			// calling back into this destroyed service.
			this.cacheMap.statusListener= null;
			this.cacheMap.deleteListener= null;
		}
		this.cacheMap= null;
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action= intent.getAction();
		String fileName;
		if (!action.equals("quavonix.british.radio.ws.AudioCache.action.START")) {
			if (action.equals("quavonix.british.radio.ws.AudioCache.action.SAVE_CACHE")) {
				fileName= intent.getStringExtra("quavonix.british.radio.ws.extra.FILENAME");
				if ((fileName == null || fileName.length() == 0) && (this.currentFileName != null) && (this.currentFileName.length() > 0)) {
					fileName= this.currentFileName;
				}
				// Without ONLY_IF_CHANGED, or when it is false, the save always runs. With it, the
				// save runs only if there was activity since the last completed save.
				if (!intent.getBooleanExtra("quavonix.british.radio.ws.extra.ONLY_IF_CHANGED", false)
						|| hasChangedSinceSave()) {
					saveCache(fileName);
				}
			} else if (action.equals("quavonix.british.radio.ws.AudioCache.action.LOAD_CACHE")) {
				fileName= intent.getStringExtra("quavonix.british.radio.ws.extra.FILENAME");
				if ((fileName == null || fileName.length() == 0) && (this.currentFileName != null) && (this.currentFileName.length() > 0)) {
					fileName= this.currentFileName;
				}
				startLoad(fileName);
			} else if (!action.equals("quavonix.british.radio.ws.AudioCache.action.SET_ITEM")) {
				if (action.equals("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD")) {
					this.queueDownload(
							intent.getStringExtra("quavonix.british.radio.ws.extra.FROM_URI"),
							intent.getBooleanExtra("quavonix.british.radio.ws.extra.OVERWRITE", false),
							intent.getBooleanExtra("quavonix.british.radio.ws.extra.AUTOPLAY", false),
							(PendingIntent) intent.getParcelableExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT"));
				} else if (action.equals("quavonix.british.radio.ws.AudioCache.action.DELETE")) {
					this.deleteCached(intent.getStringExtra("quavonix.british.radio.ws.extra.FROM_URI"));
				}
			}
			return 2;
		}
		return 2;
	}
	
	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	/**
	 * Handles AudioCacheLoader replies. A plain load is honoured only for the file that is still
	 * current, and merge loads go through mergeAndDelete.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		public AudioCacheLoaderReceiver() {}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action= intent.getAction();
			String fileName;
			if ("quavonix.british.radio.ws.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				fileName= intent.getStringExtra("quavonix.british.radio.ws.extra.FILENAME");
				if ((fileName != null) && (fileName.length() > 0)) {
					if (!intent.getBooleanExtra("quavonix.british.radio.ws.extra.MERGE_AND_DELETE", false)) {
						// A load for a cache that has since been switched away from is dropped.
						// setCurrentCache with saveOldCache set makes the registered map current
						// and, if it differs from the current map, gives it the entries gained
						// while loading.
						if (fileName.equals(AudioCacheService.this.currentFileName)) {
							AudioCacheService.this.setCurrentCache(fileName, true);
							if (fileName.equals(AudioCacheService.this.pendingFileName)) {
								AudioCacheService.this.pendingFileName = "";
							}
							AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(fileName);
							AudioCacheService.this.loadingFileName = "";
						}
					} else if (AudioCacheService.this.mergeAndDelete(fileName)) {
						AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(fileName);
					}
				}
			} else if ("quavonix.british.radio.ws.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				fileName= intent.getStringExtra("quavonix.british.radio.ws.extra.FILENAME");
				if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName))) {
					AudioCacheService.this.broadcastCancelled(fileName);
					AudioCacheService.this.loadingFileName = "";
				}
			} else if ("quavonix.british.radio.ws.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				fileName= intent.getStringExtra("quavonix.british.radio.ws.extra.FILENAME");
				// A missing merge file is flagged so loadAndMerge skips it from then on. Merge
				// loads raise no error broadcast.
				if (intent.getBooleanExtra("quavonix.british.radio.ws.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, fileName);
				} else if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName))) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFileName = "";
				}
			} else if ("quavonix.british.radio.ws.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				fileName= intent.getStringExtra("quavonix.british.radio.ws.extra.FILENAME");
				if (!intent.getBooleanExtra("quavonix.british.radio.ws.extra.MERGE_AND_DELETE", false)
						&& (fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName))) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFileName = "";
				}
			}
		}
	}
	
	/**
	 * Acts only on replies naming the file being saved. Each of SAVED, CANCELLED and ERROR clears
	 * the save guard and starts the deferred load, if there is one. Only SAVED moves lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		public AudioCacheSaverReceiver() {}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action= intent.getAction();
			String fileName;
			if ("quavonix.british.radio.ws.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				fileName= intent.getStringExtra("quavonix.british.radio.ws.extra.FILENAME");
				if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName))) {
					AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
					Intent savedEvent= new Intent();
					savedEvent.setAction("quavonix.british.radio.ws.AudioCache.broadcast.SAVED");
					savedEvent.addCategory("android.intent.category.DEFAULT");
					savedEvent.putExtra("quavonix.british.radio.ws.extra.FILENAME", fileName);
					AudioCacheService.this.broadcastManager.sendBroadcast(savedEvent);
					AudioCacheService.this.savingFileName = "";
					if ((AudioCacheService.this.pendingFileName != null)
							&& (AudioCacheService.this.pendingFileName.length() > 0)) {
						AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			} else if ("quavonix.british.radio.ws.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				fileName= intent.getStringExtra("quavonix.british.radio.ws.extra.FILENAME");
				if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName))) {
					AudioCacheService.this.broadcastCancelled(fileName);
					AudioCacheService.this.savingFileName = "";
					if ((AudioCacheService.this.pendingFileName != null)
							&& (AudioCacheService.this.pendingFileName.length() > 0)) {
						AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			} else if ("quavonix.british.radio.ws.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				fileName= intent.getStringExtra("quavonix.british.radio.ws.extra.FILENAME");
				if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName))) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFileName = "";
					if ((AudioCacheService.this.pendingFileName != null)
							&& (AudioCacheService.this.pendingFileName.length() > 0)) {
						AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles FileDownloader replies. An event is accepted when it was queued under the current
	 * cache name or when its URL is in the current map. A download that finished under another
	 * cache name is passed to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		public FileDownloaderReceiver() {}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action= intent.getAction();
			String audioCacheFileName= intent.getStringExtra("quavonix.british.radio.ws.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrentCache;
			if ((audioCacheFileName != null) && (audioCacheFileName.equals(currentFileName))) {
				isCurrentCache = true;
			} else {
				isCurrentCache = false;
			}
			String sourceUrl;
			if ("quavonix.british.radio.ws.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				sourceUrl= intent.getStringExtra("quavonix.british.radio.ws.extra.FROM_URI");
				if ((sourceUrl != null) && (sourceUrl.length() > 0)
						&& ((isCurrentCache) || (AudioCacheService.this.cacheMap.contains(sourceUrl)))) {
					String filePath= intent.getStringExtra("quavonix.british.radio.ws.extra.TO_PATH");
					AudioCacheService.this.cacheMap.setStatus(sourceUrl, CacheItem.CacheState.DOWNLOADING);
					AudioCacheService.this.addPending(sourceUrl);
					Intent downloadingEvent= new Intent();
					downloadingEvent.setAction("quavonix.british.radio.ws.AudioCache.broadcast.DOWNLOADING");
					downloadingEvent.addCategory("android.intent.category.DEFAULT");
					downloadingEvent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", sourceUrl);
					downloadingEvent.putExtra("quavonix.british.radio.ws.extra.TO_PATH", filePath);
					AudioCacheService.this.broadcastManager.sendBroadcast(downloadingEvent);
				}
			}
			if ("quavonix.british.radio.ws.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				sourceUrl= intent.getStringExtra("quavonix.british.radio.ws.extra.FROM_URI");
				if ((sourceUrl != null) && (sourceUrl.length() > 0)) {
					if ((isCurrentCache) || (AudioCacheService.this.cacheMap.contains(sourceUrl))) {
						String downloadedPath= intent.getStringExtra("quavonix.british.radio.ws.extra.TO_PATH");
						AudioCacheService.this.cacheMap.setDownloaded(sourceUrl, true);
						AudioCacheService.this.cacheMap.setStatus(sourceUrl, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("quavonix.british.radio.ws.extra.AUTOPLAY", false)) {
							PendingIntent mPlayIntent= intent.getParcelableExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT");
							if (mPlayIntent != null) {
								try {
									mPlayIntent.send();
								} catch (PendingIntent.CanceledException e) {}
							}
						}

						final boolean wasActive;
						// Only downloads queued under the current cache, or still pending here,
						// were counted by queueDownload. Only those lower activeDownloads.
						if ((!isCurrentCache) && (!isPending(sourceUrl))) {
							wasActive = false;
						} else {
							wasActive = true;
						}

						AudioCacheService.this.removePending(sourceUrl);
						AudioCacheService.this.broadcastDownloaded(sourceUrl, downloadedPath);
						if (wasActive) {
							--AudioCacheService.this.activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs for any non-empty URL, even one this map does not track. The other
					// cache file still records the finished download through the updater.
					if (!isCurrentCache) {
						String filePath= intent.getStringExtra("quavonix.british.radio.ws.extra.TO_PATH");
						startUpdater(audioCacheFileName, sourceUrl, filePath, intent);
					}
					return;
				}
			} else if ("quavonix.british.radio.ws.FileDownloader.broadcast.PROGRESS".equals(action)) {
				sourceUrl= intent.getStringExtra("quavonix.british.radio.ws.extra.FROM_URI");
				if ((sourceUrl != null) && (sourceUrl.length() > 0)
						&& ((isCurrentCache) || (AudioCacheService.this.cacheMap.contains(sourceUrl)))) {
					// Byte counts default to 0, which shows an empty bar. The notification text is
					// just the file's name, so "dir/x.mp3" shows as "x.mp3".
					long progress= intent.getLongExtra("quavonix.british.radio.ws.extra.PROGRESS_BYTES", 0L);
					long total= intent.getLongExtra("quavonix.british.radio.ws.extra.TOTAL_BYTES", 0L);
					String filePath= intent.getStringExtra("quavonix.british.radio.ws.extra.TO_PATH");
					if (filePath != null) {
						filePath= AudioCacheService.getFileName(filePath);
					} else {
						filePath = "";
					}
					Notification notification= getNotificationBuilder()
							.setContentText(filePath)
							.setProgress((int)total, (int)progress, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("quavonix.british.radio.ws.FileDownloader.broadcast.CANCELLED".equals(action)) {
				sourceUrl= intent.getStringExtra("quavonix.british.radio.ws.extra.FROM_URI");
				if ((sourceUrl != null) && (sourceUrl.length() > 0)
						&& ((isCurrentCache) || (AudioCacheService.this.cacheMap.contains(sourceUrl)))) {
					AudioCacheService.this.cacheMap.setStatus(sourceUrl, CacheItem.CacheState.CANCELLED);
					// The same counting rule as DOWNLOADED applies, so a cancel for a download
					// this service never counted leaves activeDownloads unchanged.
					if ((isCurrentCache) || (AudioCacheService.this.isPending(sourceUrl))) {
						AudioCacheService.this.removePending(sourceUrl);
						--AudioCacheService.this.activeDownloads;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			} else if ("quavonix.british.radio.ws.FileDownloader.broadcast.ERROR".equals(action)) {
				sourceUrl= intent.getStringExtra("quavonix.british.radio.ws.extra.FROM_URI");
				if ((sourceUrl != null) && (sourceUrl.length() > 0)
						&& ((isCurrentCache) || (AudioCacheService.this.cacheMap.contains(sourceUrl)))) {
					AudioCacheService.this.cacheMap.setStatus(sourceUrl, CacheItem.CacheState.ERROR);
					String mesg= intent.getStringExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE");
					// A non-empty downloader message is re-sent in the FILE extra of the ERROR
					// broadcast. Without a message, the plain error broadcast is used.
					if ((mesg != null) && (mesg.length() > 0)) {
						Intent errorEvent= new Intent();
						errorEvent.setAction("quavonix.british.radio.ws.AudioCache.broadcast.ERROR");
						errorEvent.addCategory("android.intent.category.DEFAULT");
						errorEvent.putExtra("quavonix.british.radio.ws.extra.FILE", mesg);
						AudioCacheService.this.broadcastManager.sendBroadcast(errorEvent);
					} else {
						AudioCacheService.this.broadcastError();
					}
					if ((isCurrentCache) || (AudioCacheService.this.isPending(sourceUrl))) {
						AudioCacheService.this.removePending(sourceUrl);
						--AudioCacheService.this.activeDownloads;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheUpdater replies, keyed by the KEY extra. SAVED sends the autoplay intent
	 * if asked and broadcasts DOWNLOADED in every case. All three actions lower activeDownloads
	 * only for a URL still pending here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		
		public AudioCacheUpdaterReceiver() {}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action= intent.getAction();
			String sourceUrl;
			if ("quavonix.british.radio.ws.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				sourceUrl= intent.getStringExtra("quavonix.british.radio.ws.extra.KEY");
				if ((sourceUrl != null) && (sourceUrl.length() > 0)) {
					String filePath = intent.getStringExtra("quavonix.british.radio.ws.extra.PATH");
					if (intent.getBooleanExtra("quavonix.british.radio.ws.extra.AUTOPLAY", false)) {
						PendingIntent playIntent = (PendingIntent)intent.getParcelableExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT");
						if (playIntent != null) {
							try {
								playIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					if (AudioCacheService.this.isPending(sourceUrl)) {
						AudioCacheService.this.removePending(sourceUrl);
						AudioCacheService.this.broadcastDownloaded(sourceUrl, filePath);
						AudioCacheService.this.decrementActive();
					} else {
						AudioCacheService.this.broadcastDownloaded(sourceUrl, filePath);
					}
				}
			} else if ("quavonix.british.radio.ws.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				sourceUrl = intent.getStringExtra("quavonix.british.radio.ws.extra.KEY");
				if ((sourceUrl != null) && (sourceUrl.length() > 0) && (AudioCacheService.this.isPending(sourceUrl))) {
					AudioCacheService.this.removePending(sourceUrl);
					AudioCacheService.this.decrementActive();
				}
			} else if ("quavonix.british.radio.ws.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				sourceUrl = intent.getStringExtra("quavonix.british.radio.ws.extra.KEY");
				if ((sourceUrl != null) && (sourceUrl.length() > 0) && (AudioCacheService.this.isPending(sourceUrl))) {
					AudioCacheService.this.removePending(sourceUrl);
					AudioCacheService.this.decrementActive();
				}
			}
		}
	}
	
	/**
	 * Does nothing if the cache name, the URL or the path is empty. All extras of the downloader
	 * reply are copied first, including AUTOPLAY and AUTOPLAY_INTENT. The three explicit extras
	 * are then written over them, and the updater is started as a foreground service.
	 */
	private void startUpdater(String audioCacheFileName, String sourceUrl, String filePath, Intent meta) {
		if ((audioCacheFileName == null) || (audioCacheFileName.isEmpty())) {
		} else if ((sourceUrl == null) || (sourceUrl.isEmpty())) {
		} else if ((filePath == null) || (filePath.isEmpty())) {
		} else {
			Intent intent = new Intent("quavonix.british.radio.ws.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			if (meta != null) {
				intent.putExtras(meta.getExtras());
			}
			intent.putExtra("quavonix.british.radio.ws.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
			intent.putExtra("quavonix.british.radio.ws.extra.KEY", sourceUrl);
			intent.putExtra("quavonix.british.radio.ws.extra.PATH", filePath);
			ContextCompat.startForegroundService(this, intent);
		}
	}
}
