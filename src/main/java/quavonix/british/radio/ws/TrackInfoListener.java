/*
 * Handles a ShoutcastTreeTask result for one audio item. It removes dialog 3, clears the
 * activity's pending task and item, and fills the activity's track-info fields from the item and
 * the returned tags. It then shows dialog 2 with the scroll position reset.
 */
package quavonix.british.radio.ws;

final class TrackInfoListener implements ShoutcastTreeTask.Listener 
{  
	final Radio45095 radioActivity;
	final AudioItem audioItem;
	
	TrackInfoListener(Radio45095 radioActivity, AudioItem audioItem)
	{
		this.radioActivity = radioActivity;
		this.audioItem = audioItem;
	}
	
    @Override
    public final void onMetadataLoaded(String title, String album, String artist, String year)
    {
	    radioActivity.removeDialog(3);

	    radioActivity.infoTask = null; radioActivity.pendingItem = null;
	    
	    radioActivity.trackInfoTitle = audioItem.title;
	    // If at least one tag is present, all three are copied as given, so any missing ones stay
	    // null; only when all three are null are they set to empty strings.
	    if (artist != null || album != null || year != null)
	    {
	    	radioActivity.trackInfoArtist = artist;
	    	radioActivity.trackInfoAlbum = album;
	    	radioActivity.trackInfoYear = year;
	    }
	    else
	    {
	    	radioActivity.trackInfoArtist = "";
	    	radioActivity.trackInfoAlbum = "";
	    	radioActivity.trackInfoYear = "";
	    }
	    radioActivity.trackInfoShoutcast = "";
	    radioActivity.trackInfoDescription = audioItem.description;
	    radioActivity.trackInfoScrollY = 0;
	    radioActivity.showingTrackInfo = true;
	    radioActivity.showDialog(2);
    }
}
