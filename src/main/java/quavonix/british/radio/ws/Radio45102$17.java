/*
 * Shows the track-info dialog using only the item's title and description, with every other field
 * blank; the dialog is reset before the fields are filled, not after.
 */
package quavonix.british.radio.ws;

final class Radio45102$17 implements Runnable {

	final Radio45102 outer;
	final AudioItem item;

	Radio45102$17(Radio45102 that, AudioItem audioitem) {
		outer = that;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.resetTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoText();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
