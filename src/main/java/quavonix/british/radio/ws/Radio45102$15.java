/*
 * Receives the stream-info download for one audio item: a result is passed with the item to the
 * outer screen's showTrackInfo, and error codes -3 or -1 keep the returned text in lastBadHtml.
 */
package quavonix.british.radio.ws;

final class Radio45102$15 implements StreamInfoTask2.DownloadCallback {

	final Radio45102 outer;
	final AudioItem item;

	Radio45102$15(Radio45102 that, AudioItem audioitem) {
		outer = that;
		item = audioitem;
	}

	@Override
	public final void onDownloadError(String s, int i) {
		if (i == -3 || i == -1)
			outer.lastBadHtml = s;
	}

	@Override
	public final void onResult(DownloadResult downloadresult) {
		outer.showTrackInfo(item, downloadresult);
	}
}
