package quavonix.british.radio.ws;

/**
 * Download callback for one audio item; results are forwarded to the activity.
 */
final class Radio46204$15 implements Downloader.DownloadCallback {
	final Radio46204 radio;
	final AudioItem item;
	
	Radio46204$15(Radio46204 radio, AudioItem audioItem) {
		super();
		this.radio = radio;
		this.item = audioItem;
	}
	
	@Override
	public final void onFailure(String html, int errorCode) {
			switch (errorCode) {
				// Only error codes -3 and -1 keep the returned HTML on the activity; other codes
				// are ignored.
				case -3:
				case -1:
					this.radio.lastBadHtml = html;
				break;
			}
	}
	
	@Override
	public final void onSuccess(DownloadResult downloadResult) {
		Radio46204.access$3100(this.radio, this.item, downloadResult);
	}
}
