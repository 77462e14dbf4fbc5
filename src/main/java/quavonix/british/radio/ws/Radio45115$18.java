/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package quavonix.british.radio.ws;

import android.widget.Toast;

final class Radio45115$18 implements Runnable {
	final Radio45115 this$0;
	
	Radio45115$18(Radio45115 radio) {
	    this.this$0 = radio;
	  }
	
	@Override
	public final void run(){
	    this.this$0.removeDialog(3);
	    // A duration of 1 is Toast.LENGTH_LONG.
	    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show(); //Unable to get track info
	  }
}
