/*
 * Removes dialog 3 from the Radio45124 and shows the unable_to_get_track_info message as a long
 * toast.
 */
package quavonix.british.radio.ws;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	TrackInfoFailedRunnable(Radio45124 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Radio45124 radio;
}
