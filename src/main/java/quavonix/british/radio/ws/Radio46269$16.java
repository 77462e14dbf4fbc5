package quavonix.british.radio.ws;

/**
 * Shows the track info dialog once info arrives. The title and description always come from the
 * item.
 */
final class Radio46269$16 implements TrackInfoCallback
{
    final  Radio46269 outer;
    final  quavonix.british.radio.ws.AudioItem item;

    Radio46269$16(Radio46269 radio46269, quavonix.british.radio.ws.AudioItem audioItem)
    {
    	super();
        outer = radio46269;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
    	outer.removeDialog(3);
        Radio46269.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with the artist, album and year left blank.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio46269.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio46269.access$5500(outer);
        outer.showDialog(2);	
    }
}
