/*
 * Copies a TrackInfo lookup for one AudioItem into Radio45097's track fields, then removes dialog
 * 3 and shows dialog 2.
 */
package quavonix.british.radio.ws;

final class TrackInfoLoadCallback implements TrackInfoCallback {
		final Radio45097 radio;

		final AudioItem item;

		TrackInfoLoadCallback(Radio45097 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void onTrackInfoReady(TrackInfo trackInfo) {
			radio.removeDialog(3);

			radio.resetTrackInfoDialog();
			radio.trackTitle = item.title;
			// A null trackInfo blanks artist, album and year, so no values from an earlier track
			// remain; title and description always come from the item.
			if (trackInfo != null) {
				radio.trackArtist = trackInfo.artist;
				radio.trackAlbum = trackInfo.album;
				radio.trackYear = trackInfo.year;
			} else {
				radio.trackArtist = "";
				radio.trackAlbum = "";
				radio.trackYear = "";
			}
			radio.trackShoutcast = "";
			radio.trackDescription = item.description;
			// The views are refreshed only after every track field has been assigned.
			radio.refreshTrackInfoViews();
			radio.showingTrackInfo = true;
			radio.prepareTrackInfoDialog();
			radio.showDialog(2);
		}
	}
