/*
 * A single-value enum naming the only play mode, streaming.
 */
package quavonix.british.radio.ws;

/** How the screens play their tracks: streamed by AudioService. */
public enum PlayerType {
    STREAM
}
