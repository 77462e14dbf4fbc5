/*
 * Fills the radio's track-info fields for one item from fetched TrackInfo, removes dialog 3,
 * clears notifications, then shows dialog 2.
 */
package quavonix.british.radio.ws;

final class Radio45132$16 implements TrackInfoCallback {
    private final Radio45132 radio;
    private final AudioItem item;
    
    Radio45132$16(final Radio45132 radioParameter, final AudioItem itemParameter) {
        this.radio = radioParameter;
        this.item = itemParameter;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo radioTrackInfo) {
        radio.removeDialog(3);
        
        radio.clearTrackInfoNotifications();
        
        // Title and description always come from the item itself, not from the fetched info.
        radio.trackInfoTitle = item.title;
        // A null TrackInfo blanks artist, album and year, so no values from an earlier item
        // remain.
        if(radioTrackInfo != null && radioTrackInfo != null) {
            radio.trackInfoArtist = radioTrackInfo.artist;
            radio.trackInfoAlbum = radioTrackInfo.album;
            radio.trackInfoYear = radioTrackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        
        radio.showAdditionalStreamMetadata();
        
        radio.showingTrackInfo = true;
        
        radio.setupTrackInfoDialog();
        radio.showDialog(2);
    }
}
