/*
 * Callback that, once track info arrives, removes dialog 3 and the progress indicator, fills the
 * activity's track fields from the item and the info, and opens dialog 2.
 */
package quavonix.british.radio.ws;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	TrackInfoLoadedCallback(Radio45096 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * After the track info is obtained, show the track information dialog
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.dismissTrackInfoProgress();
		activity.trackTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings instead of null.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.updateTrackInfoFields();
		activity.showingTrackInfo = true;
		// Here resetTrackInfoFields is called after updateTrackInfoFields, whereas
		// ShowTrackInfoWithoutDetails calls it before setting the fields.
		activity.resetTrackInfoFields();
		activity.showDialog(2);
	}

	final Radio45096 activity;
	final AudioItem item;
}
