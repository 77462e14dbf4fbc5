/*
 * Passes a finished track info download, with its AudioItem, to Radio45124.showTrackInfo.
 */
package quavonix.british.radio.ws;

import quavonix.british.radio.ws.Downloader.DownloadCallback;

final class TrackInfoDownloadCallback implements DownloadCallback {
	TrackInfoDownloadCallback(Radio45124 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResponse(final String response, int code) {
		// Only codes -3 and -1 store the response text in lastBadHtml; other codes leave it
		// untouched.
		if ((code == -3) || (code == -1)) {
			radio.lastBadHtml = response;
		}
	}
	
	@Override
	public final void onDownloaded(final DownloadResult result) {
		radio.showTrackInfo(item, result);
	}
	
	final Radio45124 radio;
	
	final AudioItem item;
}
