/*
 * Runnable that removes dialog 3 and shows the unable-to-get-track-info message as a long toast
 * (duration 1).
 */
package quavonix.british.radio.ws;

import android.widget.Toast;

final class Radio45110$18 implements Runnable {

    final Radio45110 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Radio45110$18(Radio45110 itemplayer) {
        super();
        this$0 = itemplayer;
    }
}
