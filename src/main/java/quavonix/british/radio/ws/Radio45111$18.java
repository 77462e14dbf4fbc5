/*
 * Runnable that removes dialog 3 and reports, in a long toast (duration 1), that track info could
 * not be got.
 */
package quavonix.british.radio.ws;

import android.widget.Toast;

final class Radio45111$18
    implements Runnable
{
    final Radio45111 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Radio45111$18(Radio45111 Radio45111)
    {
        super();

        outer = Radio45111;
    }
}
