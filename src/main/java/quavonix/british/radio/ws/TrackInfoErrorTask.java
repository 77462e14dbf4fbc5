/*
 * Runnable that removes dialog 3 and shows a long toast saying track info is unavailable; since it
 * touches dialogs and toasts, it has to run on the UI thread.
 */
package quavonix.british.radio.ws;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable 
{
	final Radio45095 radioActivity;
	
	TrackInfoErrorTask(Radio45095 radioActivity)
	{
		this.radioActivity = radioActivity;
	}
	
    @Override
    public final void run() 
    {
    	radioActivity.removeDialog(3);
    	Toast.makeText(radioActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
