package quavonix.british.radio.ws;

/**
 * Fills the track info fields for an item and shows dialog 2 once the lookup returns.
 */
final class Radio46204$16 implements TrackInfoCallback {
	final Radio46204 radio;
	final AudioItem item;

	Radio46204$16(Radio46204 radio, AudioItem audioItem) {
		super();
		this.radio = radio;
		this.item = audioItem;
	}
			
	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		// Dialog 3 is dismissed before dialog 2 is shown.
		this.radio.removeDialog(3);
		Radio46204.access$5300(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		// A null result leaves empty strings, so the dialog still opens with the item's own title
		// and description.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio46204.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		Radio46204.access$5500(this.radio);
		this.radio.showDialog(2);
	}
}
