/*
 * Lists the stages of loading, expanding and saving a playlist, each with its success, failure or
 * cancelled outcome.
 */
package quavonix.british.radio.ws;

/**
 * What a PlaylistManager is doing or last did with its playlist; stored by name in its shared
 * preferences so that the screens can poll it.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
