package quavonix.british.radio.ws;

import android.widget.Toast;

/**
 * Reports that the track info could not be fetched.
 */
final class Radio45083$18 implements Runnable {
    Radio45083$18(Radio45083 radio){
        this.radio = radio;
    }

	public void run()
	{
        // Dialog 3 is dismissed before the toast is shown.
        radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
final Radio45083 radio;
}
