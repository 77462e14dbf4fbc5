package quavonix.british.radio.ws;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
final class Radio45107$18 implements Runnable
{
	final Radio45107 this$0;
	
	Radio45107$18(Radio45107 radio45107)
	{
		this.this$0 = radio45107;
	}
	
	@Override
	public void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
