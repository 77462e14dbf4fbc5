/*
 * Runnable that removes dialog 3 of Radio45138 and shows the unable_to_get_track_info string as a
 * toast.
 */
package quavonix.british.radio.ws;

import android.widget.Toast;

final class Radio45138$18 implements Runnable {
    final Radio45138 this$0;
    
    Radio45138$18(Radio45138 r) {
        this.this$0 = r;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
