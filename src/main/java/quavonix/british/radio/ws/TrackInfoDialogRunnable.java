/*
 * Shows track info for an AudioItem using only its title and description, then replaces dialog 3
 * with dialog 2.
 */
package quavonix.british.radio.ws;

final class TrackInfoDialogRunnable implements Runnable {
	TrackInfoDialogRunnable(Radio45124 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.disableInfoIconAnimation();
		radio.setTrackInfoVisibility();
		radio.trackInfoTitle = item.title;
		// Cleared so values from an earlier track do not stay on screen.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDate();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
	final Radio45124 radio;
	
	final AudioItem item;
}
