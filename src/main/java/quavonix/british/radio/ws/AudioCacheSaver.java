/*
 * Saves one registered cache map on the IntentService worker thread and announces the outcome as a
 * local broadcast whose action ends in the event name.
 */
package quavonix.british.radio.ws;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService has registered under FILENAME to that file in the app's
 * files and reports SAVED, CANCELLED or ERROR with FILENAME. It is started as a foreground
 * service, so it shows the cache notification while it works.
 */
public class AudioCacheSaver extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start command, before the intent is queued, so the notification is up
		// while queued saves wait their turn.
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
		String fileName = intent.getStringExtra("quavonix.british.radio.ws.extra.FILENAME");
		// The map is looked up under the same name it is saved to; an unregistered name gives
		// ERROR and leaves the file untouched.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
		String event;
		// Checked before saving, so a save that reaches the worker after destruction leaves the
		// file as it was.
		if (cancelled) {
			event = "CANCELLED";
		} else if (cacheMap == null) {
			event = "ERROR";
		} else {
			try {
				cacheMap.save(this, fileName);
				event = "SAVED";
			} catch (IOException e) {
				event = "ERROR";
			}
		}
		Intent reply = new Intent("quavonix.british.radio.ws.AudioCacheSaver.broadcast." + event);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("quavonix.british.radio.ws.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
