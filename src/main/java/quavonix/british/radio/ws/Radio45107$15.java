/*
 * Callback bound to one Radio45107 and one AudioItem: chosen status messages are kept in
 * streamMessage, and the download result is handed back to Radio45107 with the item.
 */
package quavonix.british.radio.ws;

final class Radio45107$15 implements StreamInfoTask2.DownloadCallback
{
	final Radio45107 this$0;
	final AudioItem val$item;
	
	Radio45107$15(Radio45107 radio45107, AudioItem audioitem)
	{
		this.this$0 = radio45107;
		this.val$item = audioitem;
	}
	
	@Override
	public void onStatus(String s, int i1)
	{
		// Only codes -3 and -1 keep the message
		if(i1 == -3 || i1 == -1)
		{
			this.this$0.streamMessage = s;
		}
	}

	@Override
	public void onDownloaded(DownloadResult downloadResult)
	{
		// The item captured at construction goes with the result, so the callback needs no other
		// state.
		Radio45107.access$3100(this.this$0, this.val$item, downloadResult);
	}
}
