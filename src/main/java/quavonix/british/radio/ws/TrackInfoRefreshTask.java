/*
 * Runnable that removes dialog 3, replaces the track notification with the general one, and fills
 * the activity's track-info fields from the audio item alone. It then shows dialog 2.
 */
package quavonix.british.radio.ws;

final class TrackInfoRefreshTask implements Runnable 
{
	final Radio45095 radioActivity;
	final AudioItem audioItem;
	
	TrackInfoRefreshTask(Radio45095 radioActivity, AudioItem audioItem)
	{
		this.radioActivity = radioActivity;
		this.audioItem = audioItem;
	}
	
    @Override
    public final void run() 
    {
	    radioActivity.removeDialog(3);

	    radioActivity.hideTrackNotification();
	    radioActivity.showNotification();

	    radioActivity.trackInfoTitle = audioItem.title;

	    // Unlike TrackInfoListener, the tag fields are always cleared here; the description is set
	    // before populateTrackInfoDescription is called, so that call sees the new value.
	    radioActivity.trackInfoArtist = "";
	    radioActivity.trackInfoAlbum = "";
	    radioActivity.trackInfoYear = "";
	    radioActivity.trackInfoShoutcast = "";
	    radioActivity.trackInfoDescription = audioItem.description;
	    radioActivity.populateTrackInfoDescription();
	    radioActivity.showingTrackInfo = true;
		radioActivity.showDialog(2);
    }
}
