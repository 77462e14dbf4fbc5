package quavonix.british.radio.ws;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Radio46204$18 implements Runnable {
	final Radio46204 radio;
	
	Radio46204$18(Radio46204 activity) {
		super();
		this.radio = activity;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
