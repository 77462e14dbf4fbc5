package quavonix.british.radio.ws;

import quavonix.british.radio.ws.StreamInfoTask2.DownloadCallback;

/**
 * Callback for the result of a track info download.
 */
final class Radio45114$15 implements DownloadCallback {
	final Radio45114 owner;
    final AudioItem item;

    Radio45114$15(Radio45114 radio, AudioItem titleMap) {
        owner = radio;
        item = titleMap;
    }
	
	@Override
	public final void onFailure(String url, int responseCode) {
		 // Only codes -3 and -1 record the URL; every other failure is ignored without a trace.
		 if (responseCode != -3 && responseCode != -1) {
			 return;
		 }
		 owner.lastBadHtml = url;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		// The download result goes straight to the owner, together with the item it was requested
		// for.
		owner.showTrackInfo(item, result);
	}

}
