/*
 * Runs queued download requests one at a time on the IntentService worker thread, streaming each
 * HTTP response into its target file and reporting every step as a local broadcast that carries
 * the request's url, path and cache file name. Cancels take two routes. onStartCommand, on the
 * main thread, records the url at once in a synchronized set shared with the worker. The copy loop
 * and the start of each request check that mark and consume it. Because a mark is consumed once,
 * one cancel stops at most one download.
 */
package quavonix.british.radio.ws;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, one request after the other, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts. The CANCEL action
 * stops the download of its FROM_URI, whether it is running or still waiting.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "quavonix.british.radio.ws.FileDownloader.action.CANCEL";
	private static final long PROGRESS_INTERVAL = 1000;

	/** Urls whose cancel came in and whose download has not yet been stopped. */
	private final Set<String> cancelledUrls = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A cancel is noted here, ahead of the queue, so that the running download sees it. The cancel
	 * intent is still queued: when its turn comes every download queued before it has been
	 * handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String sourceUrl = intent.getStringExtra("quavonix.british.radio.ws.extra.FROM_URI");
			if (sourceUrl != null) {
				cancelledUrls.add(sourceUrl);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A cancel whose url had no download here is still reported, so that the cache no longer
	 * shows that url as queued.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String sourceUrl = intent.getStringExtra("quavonix.british.radio.ws.extra.FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Reported only while the mark is still there, that is, when no download consumed it;
			// a download that took the mark has already sent its own CANCELLED.
			if (cancelledUrls.remove(sourceUrl)) {
				send(reply("CANCELLED", intent));
			}
			return;
		}
		// A cancel that arrived while this request waited in the queue is consumed here, before
		// any file is touched or any connection is opened.
		if (cancelledUrls.remove(sourceUrl)) {
			send(reply("CANCELLED", intent));
			return;
		}
		File file = new File(intent.getStringExtra("quavonix.british.radio.ws.extra.TO_PATH"));
		// OVERWRITE defaults to true. When it is false, an existing file is reported as downloaded
		// without any network access, and AUTOPLAY is passed along just as for a real download.
		if (!intent.getBooleanExtra("quavonix.british.radio.ws.extra.OVERWRITE", true) && file.exists()) {
			sendDownloaded(intent);
			return;
		}
		send(reply("DOWNLOADING", intent));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(sourceUrl).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra("quavonix.british.radio.ws.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any non-2xx code ends the request with an ERROR whose message includes the code; the
			// target file has not been opened or changed at this point.
			if (code < 200 || code >= 300) {
				sendError(intent, getString(R.string.download_failed_http, code));
				return;
			}
			String contentType = connection.getContentType();
			List<String> unacceptable = intent.getStringArrayListExtra("quavonix.british.radio.ws.extra.UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && unacceptable != null) {
				// Parameters are dropped before the comparison, so "audio/x-mpegurl;
				// charset=utf-8" is compared, ignoring case, as "audio/x-mpegurl".
				String mimeType = contentType.split(";")[0].trim();
				for (String type : unacceptable) {
					if (type.equalsIgnoreCase(mimeType)) {
						sendError(intent, getString(R.string.download_unacceptable_type, mimeType));
						return;
					}
				}
			}
			// getContentLength() gives -1 when the server sends no length, so a TOTAL_BYTES of 0
			// means the size is unknown.
			long total = Math.max(connection.getContentLength(), 0);
			if (copy(intent, connection.getInputStream(), file, total)) {
				sendDownloaded(intent);
			} else {
				// A cancelled copy leaves a partial file, which is removed here so that no
				// truncated download stays at the path.
				file.delete();
				send(reply("CANCELLED", intent));
			}
		} catch (IOException e) {
			// The same cleanup applies to a failed connection, read or write; the error message is
			// the exception's own and may be null.
			file.delete();
			sendError(intent, e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Copies the response into the file, with a PROGRESS broadcast at most once a second. Returns
	 * false when the url was cancelled on the way.
	 */
	private boolean copy(Intent request, InputStream in, File file, long total) throws IOException {
		String sourceUrl = request.getStringExtra("quavonix.british.radio.ws.extra.FROM_URI");
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			long done = 0;
			long lastProgress = 0;
			int count;
			while ((count = in.read(buffer)) != -1) {
				// Checked after each read and before the write, so a cancel takes effect within
				// one buffer; a read that blocks delays it by up to the 30 s read timeout.
				if (cancelledUrls.remove(sourceUrl)) {
					return false;
				}
				out.write(buffer, 0, count);
				done += count;
				long now = SystemClock.elapsedRealtime();
				// lastProgress starts at 0 and elapsedRealtime counts from boot, so the first
				// chunk is reported. After that there is at most one PROGRESS per second, and the
				// last bytes may be reported only by DOWNLOADED.
				if (now - lastProgress >= PROGRESS_INTERVAL) {
					lastProgress = now;
					Intent progress = reply("PROGRESS", request);
					progress.putExtra("quavonix.british.radio.ws.extra.PROGRESS_BYTES", done);
					progress.putExtra("quavonix.british.radio.ws.extra.TOTAL_BYTES", total);
					send(progress);
				}
			}
			return true;
		} finally {
			// Both streams close on every exit, including the cancel return; the caller
			// disconnects the connection itself.
			out.close();
			in.close();
		}
	}

	/**
	 * A broadcast of the given event with the request's FROM_URI, TO_PATH and
	 * AUDIO_CACHE_FILENAME.
	 */
	private Intent reply(String event, Intent request) {
		// Receivers tell events apart only by this action suffix, and the copied extras tell them
		// which request the event belongs to.
		Intent intent = new Intent("quavonix.british.radio.ws.FileDownloader.broadcast." + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", request.getStringExtra("quavonix.british.radio.ws.extra.FROM_URI"));
		intent.putExtra("quavonix.british.radio.ws.extra.TO_PATH", request.getStringExtra("quavonix.british.radio.ws.extra.TO_PATH"));
		intent.putExtra("quavonix.british.radio.ws.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("quavonix.british.radio.ws.extra.AUDIO_CACHE_FILENAME"));
		return intent;
	}

	private void sendDownloaded(Intent request) {
		Intent intent = reply("DOWNLOADED", request);
		intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", request.getBooleanExtra("quavonix.british.radio.ws.extra.AUTOPLAY", false));
		// When the requester supplied a pending intent, it is forwarded unchanged with the
		// DOWNLOADED event.
		PendingIntent playIntent = request.getParcelableExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT");
		if (playIntent != null) {
			intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT", playIntent);
		}
		send(intent);
	}

	private void sendError(Intent request, String message) {
		Intent intent = reply("ERROR", request);
		intent.putExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE", message);
		send(intent);
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
