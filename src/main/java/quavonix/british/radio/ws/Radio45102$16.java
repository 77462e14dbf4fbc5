/*
 * Fills the outer screen's track-info fields from the item's title and description and from the
 * received TrackInfo, then refreshes the text, removes dialog 3 and shows dialog 2.
 */
package quavonix.british.radio.ws;

final class Radio45102$16 implements TrackInfoCallback {

	final Radio45102 outer;
	final AudioItem item;

	Radio45102$16(Radio45102 that, AudioItem audioitem) {
		outer = that;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with blank artist, album and year.
		if(trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoText();
		outer.showingTrackInfo = true;
		outer.resetTrackInfoDialog();
		outer.showDialog(2);
	}
}
