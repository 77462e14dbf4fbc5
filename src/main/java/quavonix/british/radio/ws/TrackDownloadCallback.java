/*
 * Passes a finished download result together with its AudioItem to Radio45089.showTrackInfo; for
 * result codes -3 and -1 it stores the error message in lastBadHtml and ignores any other code.
 */
package quavonix.british.radio.ws;

final class TrackDownloadCallback implements Downloader.DownloadCallback {
	final Radio45089 radio;
	final AudioItem item;

	TrackDownloadCallback(Radio45089 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String errorMessage, int resultCode) {
		switch (resultCode) {
		case -3:
			radio.lastBadHtml = errorMessage;
			break;
		case -1:
			radio.lastBadHtml = errorMessage;
			break;
		}
	}
}
