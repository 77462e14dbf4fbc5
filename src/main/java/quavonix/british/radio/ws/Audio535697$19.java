/*
 * Runnable that removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying
 * track info could not be fetched.
 */
package quavonix.british.radio.ws;

import android.widget.Toast;

final class Audio535697$19 implements Runnable
{
    final Audio535697 this$0;
    
    Audio535697$19(final Audio535697 audio) {
        this.this$0 = audio;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
