/*
 * Runs when playback of an AudioItem starts without track info: it removes dialog 3, takes id and
 * cover art from the item, clears every text field and shows dialog 2.
 */
package quavonix.british.radio.ws;

final class Radio45107$17 implements Runnable
{
	final Radio45107 this$0;
	final AudioItem val$item;
	
	Radio45107$17(Radio45107 radio45107, AudioItem audioitem)
	{
		this.this$0 = radio45107;
		this.val$item = audioitem;
	}
	
	@Override
	public void run()
	{
		this.this$0.removeDialog(3);
		Radio45107.access$5300(this.this$0);
		Radio45107.access$5500(this.this$0);
		
		this.this$0.trackId = this.val$item.id;
		this.this$0.trackName = "";
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackExtra = "";
		this.this$0.trackCoverArt = this.val$item.coverArt;
		Radio45107.access$5000(this.this$0);
		
		this.this$0.isPlaying = true;
		this.this$0.showDialog(2);
	}
}
