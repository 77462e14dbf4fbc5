/*
 * Callback for a stream-info download for one AudioItem: a successful result is handed, together
 * with the item, to the Radio45139 instance. On error codes -3 or -1 the returned HTML is kept in
 * lastBadHtml, and any other error code is ignored.
 */
package quavonix.british.radio.ws;

final class Radio45139$15 implements StreamInfoTask2.DownloadCallback {

    final Radio45139 outer;
    final AudioItem item;

    Radio45139$15(Radio45139 radio, AudioItem item5) {
        outer = radio;
        item = item5;
    }

    @Override
    public final void onError(String html, int responseCode) {
        switch (responseCode) {
            case -3: {
                outer.lastBadHtml = html;
                break;
            }
            case -1: {
                outer.lastBadHtml = html;
                break;
            }
        }
    }

    @Override
    public final void onDownloaded(DownloadResult downloadResult) {
        Radio45139.access$3100(outer, item, downloadResult);
    }
}
