package quavonix.british.radio.ws;

final class Radio45131$15 implements StreamInfoTask2.DownloadCallback {
	final Radio45131 radio;
	final AudioItem item;

	Radio45131$15(Radio45131 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloadFailed(String s, int status) {
		// Only statuses -3 and -1 record the returned text; every other failure is ignored.
		if (status != -3 && status != -1) {
			return;
		}
		radio.lastBadHtml = s;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		radio.fetchTrackInfo(item, result);
	}
}
