/*
 * Removes dialog 3 from the outer activity and shows a long toast with the
 * unable_to_get_track_info message in place of track details.
 */
package quavonix.british.radio.ws;

import android.widget.Toast;

final class Radio46265$18 implements Runnable {
    final Radio46265 outer;

    Radio46265$18(final Radio46265 radio46265) {
        super();
        this.outer = radio46265;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
