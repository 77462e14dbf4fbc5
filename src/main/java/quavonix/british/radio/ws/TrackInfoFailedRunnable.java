/*
 * Removes dialog 3 from Radio45089 and shows a long toast saying the track info could not be
 * fetched.
 */
package quavonix.british.radio.ws;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Radio45089 radio;

	TrackInfoFailedRunnable(Radio45089 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
