package quavonix.british.radio.ws;

final class TrackInfoListener implements TrackInfoCallback 
{  
	final Radio45095 radioActivity;
	final AudioItem audioItem;
	
	TrackInfoListener(Radio45095 radioActivity, AudioItem audioItem)
	{
		this.radioActivity = radioActivity;
		this.audioItem = audioItem;
	}
	
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
	    // Dialog 3 is removed and dialog 2 shown; the ids must match those used by Radio45095.
	    radioActivity.removeDialog(3);

	    radioActivity.hideTrackNotification();
	    
	    radioActivity.trackInfoTitle = audioItem.title;
	    // With no track info, the artist, album and year fields are blanked so values from the
	    // previous track are not shown.
	    if (trackInfo != null)
	    {
	    	radioActivity.trackInfoArtist = trackInfo.artist;
	    	radioActivity.trackInfoAlbum = trackInfo.album;
	    	radioActivity.trackInfoYear = trackInfo.year;
	    }
	    else
	    {
	    	radioActivity.trackInfoArtist = "";
	    	radioActivity.trackInfoAlbum = "";
	    	radioActivity.trackInfoYear = "";
	    }
	    // The Shoutcast field is always cleared on this path.
	    radioActivity.trackInfoShoutcast = "";
	    radioActivity.trackInfoDescription = audioItem.description;
	    radioActivity.populateTrackInfoDescription();
	    radioActivity.showingTrackInfo = true;
	    radioActivity.showNotification();
	    radioActivity.showDialog(2);
    }
}
