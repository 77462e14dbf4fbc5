/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package quavonix.british.radio.ws;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
		final Radio45097 radio;

		TrackInfoFailureRunnable(Radio45097 radio) {
			this.radio = radio;
		}

		@Override
		public void run() {
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
