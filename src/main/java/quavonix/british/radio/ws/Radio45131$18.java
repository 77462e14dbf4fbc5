package quavonix.british.radio.ws;

import android.widget.Toast;

final class Radio45131$18 implements Runnable {
	final Radio45131 radio;

	Radio45131$18(Radio45131 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed before the toast reports that track info could not be fetched.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
