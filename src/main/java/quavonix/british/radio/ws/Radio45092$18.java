/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package quavonix.british.radio.ws;

import android.widget.Toast;

final class Radio45092$18 implements Runnable {
    final Radio45092 radio;

    Radio45092$18(Radio45092 radio2) {
        radio = radio2;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
