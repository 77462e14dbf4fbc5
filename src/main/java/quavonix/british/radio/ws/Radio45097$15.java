/*
 * Hands download events for one AudioItem back to Radio45097, which shows the finished result
 * through showTrackInfo.
 */
package quavonix.british.radio.ws;

// track info download callback
final class TrackDownloadCallback implements Downloader.DownloadCallback {
		final Radio45097 radio;

		final AudioItem item;

		TrackDownloadCallback(Radio45097 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void onDownloadAttempt(String url, int attempt) {
			// Only attempt values -3 and -1 store the URL in lastBadHtml; every other value leaves
			// it untouched.
			if (attempt == -3
					|| attempt == -1) {
				radio.lastBadHtml = url;
			}
		}

		@Override
		public void onDownloadComplete(DownloadResult result) {
			radio.showTrackInfo(item, result);
		}
	}
