/*
 * Fills Radio45089's track-info fields from an AudioItem's title and description, clears the
 * artist, album, year and shoutcast fields, then refreshes the views and swaps dialog 3 for dialog
 * 2.
 */
package quavonix.british.radio.ws;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio45089 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio45089 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
