/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message when track
 * details cannot be obtained.
 */
package quavonix.british.radio.ws;

import android.widget.Toast;

final class Radio45139$18 implements Runnable {

    final Radio45139 outer;

    Radio45139$18(Radio45139 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
