package quavonix.british.radio.ws;

final class Radio45131$17 implements Runnable {
	final Radio45131 radio;
	final AudioItem item;

	Radio45131$17(Radio45131 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback that shows the dialog with the title and description only and clears every
		// looked-up field.
		radio.removeDialog(3);
		radio.updateTrackInfoDialogData();
		radio.dataAvailableForTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.dismissProgressIndicator();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
