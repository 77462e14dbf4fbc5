/*
 * Shows dialog 2 for an AudioItem that has no looked-up details: title and description come from
 * the item, and every other field is blanked.
 */
package quavonix.british.radio.ws;

final class EmptyTrackInfoRunnable implements Runnable {
		final Radio45097 radio;

		final AudioItem item;

		EmptyTrackInfoRunnable(Radio45097 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void run() {
			radio.removeDialog(3);
			radio.resetTrackInfoDialog();
			// Unlike TrackInfoLoadCallback, this calls prepareTrackInfoDialog before the fields
			// are assigned.
			radio.prepareTrackInfoDialog();
			radio.trackTitle = item.title;
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
			radio.trackShoutcast = "";
			radio.trackDescription = item.description;
			radio.refreshTrackInfoViews();
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
	}
