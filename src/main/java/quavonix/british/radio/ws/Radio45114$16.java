package quavonix.british.radio.ws;

final class Radio45114$16 implements TrackInfoCallback {
	final Radio45114 owner;
	final AudioItem item;
	Radio45114$16(Radio45114 radio, AudioItem titleMap) {
		owner = radio;
		item = titleMap;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	    // Dialog 3 is dismissed first, then dialog 2 is shown with the filled-in fields.
	    owner.removeDialog(3);
	    owner.hideProgress();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
		    owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    owner.refreshTrackInfoViews();
	    owner.showingTrackInfo = true;
	    owner.prepareTrackInfoDialog();
	    owner.showDialog(2);
	}
}
