/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package quavonix.british.radio.ws;

import android.widget.Toast;

final class Radio45081$18 implements Runnable {
    final Radio45081 this$0;

    Radio45081$18(final Radio45081 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
