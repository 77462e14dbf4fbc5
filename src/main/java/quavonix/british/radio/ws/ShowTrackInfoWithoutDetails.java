/*
 * Runnable that removes dialog 3 and the progress indicator, then opens dialog 2 with only the
 * item's title and description, blanking artist, album, year and shoutcast.
 */
package quavonix.british.radio.ws;

final class ShowTrackInfoWithoutDetails implements Runnable {
	ShowTrackInfoWithoutDetails(Radio45096 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.dismissTrackInfoProgress();
		activity.resetTrackInfoFields();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		// The fields are assigned before this call, so the dialog shows these values.
		activity.updateTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Radio45096 activity;
	final AudioItem item;
}
