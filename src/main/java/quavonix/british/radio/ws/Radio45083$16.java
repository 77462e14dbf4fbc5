package quavonix.british.radio.ws;

final class Radio45083$16 implements TrackInfoCallback {
	
    Radio45083$16(Radio45083 radio, AudioItem item){
        this.radio = radio;
        this.item = item;
    }

	public void onTrackInfo(TrackInfo info)
	{
        // Dialog 3 is removed first so that it is not showing together with dialog 2, which is
        // shown last.
        radio.removeDialog(3);
            Radio45083.access$5300(radio);
            radio.trackInfoTitle = item.title;// set the fields we can set from the AudioItem
            // if we got a TrackInfo object, show the artist, album and year too
            if(info != null){
                radio.trackInfoArtist = info.artist;
                radio.trackInfoAlbum = info.album;
                radio.trackInfoYear = info.year;
            }
            else{
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            Radio45083.access$5000(radio);
            radio.showingTrackInfo = true;
            Radio45083.access$5500(radio);
            radio.showDialog(2);
	}
final Radio45083 radio;
private final AudioItem item;
}
