/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package quavonix.british.radio.ws;

import android.widget.Toast;

final class Radio45132$18 implements Runnable {
    private final Radio45132 radio;

    Radio45132$18(final Radio45132 radioParameter) {
        this.radio = radioParameter;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
    }
}
