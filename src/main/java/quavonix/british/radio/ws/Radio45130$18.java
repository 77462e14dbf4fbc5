/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package quavonix.british.radio.ws;

import android.widget.Toast;

final class Radio45130$18 implements Runnable {
    final Radio45130 radio;

    Radio45130$18(Radio45130 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
