/*
 * Shows the track info dialog with only the audio item's title and description, leaving artist,
 * album, year and shoutcast blank, in the same order of steps as the callback's null-result path.
 */
package quavonix.british.radio.ws;

final class Radio45115$17
implements Runnable
{

final Radio45115 this$0;

final AudioItem val$audioItem;

Radio45115$17(Radio45115 radio, AudioItem audioItem)
{
this.this$0 = radio;
this.val$audioItem = audioItem;
}

@Override
public final void run()
{
	// Dialog 3 is removed before dialog 2 is shown, as in the other track info paths.
	this.this$0.removeDialog(3);
	this.this$0.clearTrackInfo();
	this.this$0.trackInfoTitle = this.val$audioItem.title;
	this.this$0.trackInfoArtist = "";
	this.this$0.trackInfoAlbum = "";
	this.this$0.trackInfoYear = "";
	this.this$0.trackInfoShoutcast = "";
	this.this$0.trackInfoDescription = this.val$audioItem.description;
	this.this$0.applyTrackInfo();
	this.this$0.showingTrackInfo = true;
	// Views are refreshed after the fields are filled, as in the callback path.
	this.this$0.updateTrackInfoViews();
	this.this$0.showDialog(2);
}
}
