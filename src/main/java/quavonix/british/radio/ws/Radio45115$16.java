/*
 * Handles track info arriving for an audio item: it removes dialog 3, fills the outer object's
 * track info fields from the item and the result, and shows dialog 2.
 */
package quavonix.british.radio.ws;

final class Radio45115$16 implements TrackInfoCallback {
	final Radio45115 this$0;
	final AudioItem val$audioItem;
	Radio45115$16(Radio45115 radio, AudioItem audioItem) {
		this$0 = radio; val$audioItem = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = val$audioItem.title;
		// A null result still opens the dialog, with artist, album and year blank, so the title
		// and description from the audio item are shown either way.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.applyTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.updateTrackInfoViews();
		this$0.showDialog(2);
	}
}
