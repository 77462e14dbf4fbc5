/*
 * Removes dialog 3 from the given Radio45116 and shows a long toast saying track info could not be
 * obtained.
 */
package quavonix.british.radio.ws;

import android.widget.Toast;

final class Radio45116$18 implements Runnable
{
    final Radio45116 radio;
    
    Radio45116$18(Radio45116 radio)
    {
        super();
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
