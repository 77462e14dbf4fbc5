/*
 * Callback for a track info download: status codes -3 and -1 keep the returned HTML on the outer
 * Radio45115 object, and a result is passed with the audio item to showTrackInfo.
 */
package quavonix.british.radio.ws;

final class Radio45115$15 implements Track_Info_Task.DownloadCallback {
	final Radio45115 this$0; final AudioItem val$audioItem;

	Radio45115$15(Radio45115 radio, AudioItem audioItem) {
		this$0 = radio; val$audioItem = audioItem;
	}

	@Override
	public final void onStatus(String html, int code) {
		switch (code) {
		case -3: case -1:
			this$0.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onResult(DownloadResult result) {
		this$0.showTrackInfo(val$audioItem, result);
	}
}
