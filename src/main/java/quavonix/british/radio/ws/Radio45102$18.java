/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package quavonix.british.radio.ws;

import android.widget.Toast;

final class Radio45102$18 implements Runnable {

	final Radio45102 outer;

	Radio45102$18(Radio45102 that) {
		outer = that;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
