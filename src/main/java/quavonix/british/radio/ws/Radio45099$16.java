/*
 * Fills the activity's track-info fields from a lookup result for one item, then closes dialog 3
 * and opens dialog 2.
 */
package quavonix.british.radio.ws;

final class Radio45099$16 implements TrackInfoCallback {

    Radio45099$16(Radio45099 paramRadio45099, AudioItem paramAudioItem) {
        this.radio = paramRadio45099;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	    radio.removeDialog(3);
		radio.resetTrackInfoDialog();
	    radio.trackInfoTitle = item.title;
		// A null result is allowed: artist, album and year are then set to empty strings, so these
		// fields are always assigned.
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
	    // Every field is assigned before this call, so the views show this item's values.
	    radio.fillTrackInfoViews();
	    radio.showingTrackInfo = true;
	    radio.hideLoadingState();
	    radio.showDialog(2);
	}

	final Radio45099 radio;
	final AudioItem item;
}
