/*
 * Loads the Radio45124 track info fields from a TrackInfo and its AudioItem, then replaces dialog
 * 3 with dialog 2.
 */
package quavonix.british.radio.ws;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	TrackInfoLoadedCallback(Radio45124 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.disableInfoIconAnimation();
		radio.trackInfoTitle = item.title;
		// A null TrackInfo is accepted: artist, album and year become empty strings, while title
		// and description still come from the item.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDate();
		radio.showingTrackInfo = true;
		radio.setTrackInfoVisibility();
		radio.showDialog(2);
	}
	
	final Radio45124 radio;
	
	final AudioItem item;
}
