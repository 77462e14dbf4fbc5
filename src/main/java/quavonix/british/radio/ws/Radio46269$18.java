package quavonix.british.radio.ws;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Radio46269$18 implements Runnable
{

    final  Radio46269 outer;

    Radio46269$18(Radio46269 radio46269)
    {
    	super();
        outer = radio46269;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
