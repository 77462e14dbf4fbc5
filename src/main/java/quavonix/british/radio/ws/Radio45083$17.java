package quavonix.british.radio.ws;

/**
 * Shows the track info dialog with only the details known from the AudioItem.
 */
final class Radio45083$17 implements Runnable {
    Radio45083$17(Radio45083 radio, AudioItem item){
        this.radio = radio;
        this.item = item;
    }

	public void run()
	{
        // Same result as Radio45083$16 with a null TrackInfo, except that access$5500 runs before
        // the fields are set rather than after.
        radio.removeDialog(3);
            Radio45083.access$5300(radio);
            Radio45083.access$5500(radio);
            radio.trackInfoTitle = item.title;// set the fields we can set from the AudioItem
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            Radio45083.access$5000(radio);
            radio.showingTrackInfo = true;
            radio.showDialog(2);
	}
final Radio45083 radio;
private final AudioItem item;
}
