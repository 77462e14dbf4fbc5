/*
 * Holds one cache entry's mutable status; the copy constructor takes a snapshot of all four
 * fields, and empty() stands for a url with no entry.
 */
package quavonix.british.radio.ws;

/**
 * What the audio cache knows about one source url: its state, whether its file is complete, the
 * name of that file in the cache directory, and the saved play position.
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, STOPPED, PAUSED, CANCELLED, ERROR
	}

	public CacheState state = CacheState.NONE;
	public boolean complete;
	public String fileName = "";
	public int progress;

	public CacheItem() {}

	public CacheItem(CacheItem item) {
		state = item.state;
		complete = item.complete;
		fileName = item.fileName;
		progress = item.progress;
	}

	/**
	 * The item of a url that the cache does not track.
	 */
	public static CacheItem empty() {
		// A fresh instance on every call, so a caller may change the returned item without
		// touching any other.
		return new CacheItem();
	}
}
