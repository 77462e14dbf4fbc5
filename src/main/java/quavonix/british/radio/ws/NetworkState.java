/*
 * Answers three static yes/no questions from one stored application context; canDownload()
 * combines the other two.
 */
package quavonix.british.radio.ws;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the network and the storage allow now, read through the application context that
 * AudioCacheService hands over with init when it is created. Until then every check is false.
 */
public final class NetworkState {
	private static Context context;

	private NetworkState() {}

	static void init(Context context) {
		// Storing the application context rather than the caller's context keeps no activity or
		// service alive through this static field.
		NetworkState.context = context.getApplicationContext();
	}

	/**
	 * True when the active network is connected.
	 */
	public static boolean isAvailable() {
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when there is no active network, which counts as unavailable.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when the app's files, which hold the cache, can be used.
	 */
	public static boolean canUseCache() {
		return context != null && context.getFilesDir() != null;
	}

	/**
	 * True when a download can run: the network is connected and the cache can take the file.
	 */
	public static boolean canDownload() {
		return isAvailable() && canUseCache();
	}
}
