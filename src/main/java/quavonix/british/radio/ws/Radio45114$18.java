package quavonix.british.radio.ws;

import android.widget.Toast;

final class Radio45114$18 implements Runnable {
	final Radio45114 owner;

	Radio45114$18(Radio45114 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
        // Only removes dialog 3 and shows a message; hideProgress is not called here.
        owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
