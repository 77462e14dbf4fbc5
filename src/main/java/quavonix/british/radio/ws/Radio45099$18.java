/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package quavonix.british.radio.ws;

import android.widget.Toast;

final class Radio45099$18 implements java.lang.Runnable
{
	public void run() {
        radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Radio45099$18(Radio45099 paramRadio45099) {
        radio = paramRadio45099;
	}

	final Radio45099 radio;
}
