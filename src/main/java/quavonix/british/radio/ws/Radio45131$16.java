package quavonix.british.radio.ws;

final class Radio45131$16 implements TrackInfoCallback {
	final Radio45131 radio;
	final AudioItem item;

	Radio45131$16(Radio45131 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the new details.
		radio.removeDialog(3);
		radio.updateTrackInfoDialogData();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			// With no track info, the artist, album and year are cleared so values from an earlier
			// track do not show.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.dismissProgressIndicator();
		radio.showingTrackInfo = true;
		radio.dataAvailableForTrackInfoDialog();
		radio.showDialog(2);
	}
}
