/*
 * Download callback: on success it passes the item and result to the activity's showTrackInfo; on
 * error it stores the HTML in lastBadHtml only for error numbers -3 and -1.
 */
package quavonix.british.radio.ws;

final class TrackDownloadCallback implements StreamInfoTask2.DownloadCallback {
	
	TrackDownloadCallback(Radio45096 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String htmlContent, int errorNumber) {
		if (errorNumber == -3 || errorNumber == -1) {
			activity.lastBadHtml = htmlContent;
		}
	}
	
	@Override
	public final void onDownloaded(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	final Radio45096 activity;
	final AudioItem item;
}
