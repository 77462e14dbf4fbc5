/*
 * Fills Radio45089's track-info fields from the item's title and description and from TrackInfo's
 * artist, album and year, using empty strings when TrackInfo is null. It then refreshes the views,
 * calls prepareTrackInfo and shows dialog 2 in place of dialog 3.
 */
package quavonix.british.radio.ws;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio45089 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio45089 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfo();
		radio.showDialog(2);
	}
}
