/*
 * Handles the arrival of track info for one AudioItem: it removes dialog 3, fills the Radio45107
 * track fields from the item and the info, marks playback as started and shows dialog 2.
 */
package quavonix.british.radio.ws;

final class Radio45107$16 implements TrackInfoCallback
{
	final Radio45107 this$0;
	final AudioItem val$item;
	
	Radio45107$16(Radio45107 radio45107, AudioItem audioitem)
	{
		this.this$0 = radio45107;
		this.val$item = audioitem;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo)
	{
		this.this$0.removeDialog(3);
		Radio45107.access$5300(this.this$0);

		this.this$0.trackId = this.val$item.id;

		// A null result still counts as playing; the text fields become empty strings rather than
		// null.
		if (trackInfo != null) {
			this.this$0.trackName = trackInfo.name;
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
		} else {
			this.this$0.trackName = "";
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
		}

		this.this$0.trackExtra = "";
		this.this$0.trackCoverArt = this.val$item.coverArt;
		Radio45107.access$5000(this.this$0);
		
		this.this$0.isPlaying = true;
		Radio45107.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
