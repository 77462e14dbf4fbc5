/*
 * Handles one intent at a time on the IntentService worker thread. It finds or builds the map for
 * the named cache file, records the download and writes the file. It then broadcasts the outcome
 * with the request's extras echoed back.
 */
package quavonix.british.radio.ws;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: its SET_DOWNLOADED
 * action marks KEY as downloaded to PATH in the cache AUDIO_CACHE_FILENAME and saves that file,
 * then reports SAVED, CANCELLED or ERROR with KEY, PATH and the autoplay extras. The map
 * registered under that name is used when there is one, so that a later save of it keeps the
 * mark; otherwise the file is read, and a missing file starts an empty map.
 */
public class AudioCacheUpdater extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The foreground notification is posted on every start, before the intent is queued, just
		// as AudioCacheSaver does.
		startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action returns without a broadcast, so its sender hears nothing back.
		if (!"quavonix.british.radio.ws.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra("quavonix.british.radio.ws.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("quavonix.british.radio.ws.extra.KEY");
		String path = intent.getStringExtra("quavonix.british.radio.ws.extra.PATH");
		String event;
		try {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
			if (cacheMap == null) {
				try {
					cacheMap = AudioCacheMap.load(this, fileName);
				} catch (FileNotFoundException e) {
					// A missing file gives a fresh map, so the first finished download creates the
					// cache file.
					cacheMap = new AudioCacheMap(null);
				}
			}
			if (cancelled) {
				event = "CANCELLED";
			} else {
				// Only the file's name is stored, and getFilePath later joins it to the cache
				// directory, so PATH resolves to the same file only when it lies in that
				// directory. setFileName also deletes any different earlier file of this key.
				cacheMap.setFileName(key, new File(path).getName());
				cacheMap.setDownloaded(key, true);
				// Set last, so a status listener hears DOWNLOADED only after the file name and
				// complete flag are in place.
				cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				cacheMap.save(this, fileName);
				event = "SAVED";
			}
		} catch (IOException | JSONException e) {
			event = "ERROR";
		}
		Intent reply = new Intent("quavonix.british.radio.ws.AudioCacheUpdater.broadcast." + event);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("quavonix.british.radio.ws.extra.AUDIO_CACHE_FILENAME", fileName);
		reply.putExtra("quavonix.british.radio.ws.extra.KEY", key);
		reply.putExtra("quavonix.british.radio.ws.extra.PATH", path);
		reply.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", intent.getBooleanExtra("quavonix.british.radio.ws.extra.AUTOPLAY", false));
		// Copied only when given, so a receiver sees a null extra when no autoplay intent was
		// sent.
		PendingIntent playIntent = intent.getParcelableExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT");
		if (playIntent != null) {
			reply.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT", playIntent);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
