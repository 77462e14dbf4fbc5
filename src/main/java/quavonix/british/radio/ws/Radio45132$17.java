/*
 * Shows dialog 2 for an item with only its title and description, blanking artist, album, year and
 * shoutcast after removing dialog 3.
 */
package quavonix.british.radio.ws;

final class Radio45132$17 implements Runnable {
    private final Radio45132 radio;
    private final AudioItem item;
    
    Radio45132$17(final Radio45132 radioParameter, final AudioItem itemParameter) {
        this.radio = radioParameter;
        this.item = itemParameter;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        
        radio.clearTrackInfoNotifications();
        
        // Here setupTrackInfoDialog runs before the fields are set, unlike the TrackInfoCallback
        // path.
        radio.setupTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showAdditionalStreamMetadata();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
