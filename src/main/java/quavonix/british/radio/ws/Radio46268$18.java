/*
 * Runs when track info cannot be fetched: closes dialog 3 and shows a long toast saying track info
 * is unavailable.
 */
package quavonix.british.radio.ws;

import android.widget.Toast;

final class Radio46268$18 implements Runnable {
    final Radio46268 radio;

    Radio46268$18(final Radio46268 radio) {
        this.radio = radio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
