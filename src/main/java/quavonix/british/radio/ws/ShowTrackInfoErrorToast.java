/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying track info could not
 * be obtained.
 */
package quavonix.british.radio.ws;

import android.widget.Toast;

final class ShowTrackInfoErrorToast implements Runnable {

	ShowTrackInfoErrorToast(Radio45096 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Radio45096 activity;
}
