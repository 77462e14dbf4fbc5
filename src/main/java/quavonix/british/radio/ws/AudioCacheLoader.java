/*
 * Loads one saved cache map on the IntentService worker thread and announces the outcome as a
 * local broadcast whose action ends in the event name.
 */
package quavonix.british.radio.ws;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files, registers its map with AudioCacheService
 * under that name and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, with FILENAME and
 * MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Written by onDestroy and read by the worker thread, hence volatile; a load that ends after
	 * destruction is not registered.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("quavonix.british.radio.ws.extra.FILENAME");
		String event;
		try {
			AudioCacheMap cacheMap = AudioCacheMap.load(this, fileName);
			// The check comes after the read, so the file is still read, but a cancelled load
			// never replaces the registered map.
			if (cancelled) {
				event = "CANCELLED";
			} else {
				AudioCacheService.putCacheMap(fileName, cacheMap);
				event = "LOADED";
			}
		} catch (FileNotFoundException e) {
			event = "FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			event = "ERROR";
		}
		Intent reply = new Intent("quavonix.british.radio.ws.AudioCacheLoader.broadcast." + event);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("quavonix.british.radio.ws.extra.FILENAME", fileName);
		// MERGE_AND_DELETE is only passed through for the receiver; this service neither merges
		// nor deletes anything.
		reply.putExtra("quavonix.british.radio.ws.extra.MERGE_AND_DELETE", intent.getBooleanExtra("quavonix.british.radio.ws.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
