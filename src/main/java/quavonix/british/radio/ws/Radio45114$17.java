package quavonix.british.radio.ws;

final class Radio45114$17 implements Runnable {
	final Radio45114 owner;
	final AudioItem item;
	Radio45114$17(Radio45114 radio, AudioItem titleMap) {
		owner = radio;
		item = titleMap;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.hideProgress();
        // Unlike the TrackInfoCallback path, the dialog is prepared before the fields are set;
        // refreshTrackInfoViews then updates the views.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}

}
