/*
 * Declares only a nested callback type; implementers of the outer interface take on no methods.
 */
package quavonix.british.radio.ws;

/**
 * The cache side of the playlists: whatever keeps the cache state of playlist items reports its
 * changes through a StatusListener.
 */
public interface PlaylistLoader {

	interface StatusListener {
		void onStatusChanged(String sourceUrl, CacheItem.CacheState state);
	}
}
