/*
 * Callback for a stream-info download made for one AudioItem: success hands the item and result
 * back to Radio45092 through access$3100, while an error only records the URL as lastBadHtml, and
 * only for result codes -3 and -1.
 */
package quavonix.british.radio.ws;

final class Radio45092$15 implements StreamInfoTask2.DownloadCallback {
    final Radio45092 radio;
    final AudioItem item;

    Radio45092$15(Radio45092 radio2, AudioItem audioItem) {
        radio = radio2;
        item = audioItem;
    }

    @Override
    public final void onError(String url, int result) {
        switch (result) {
            case -3:
            case -1: {
                radio.lastBadHtml = url;
                return;
            }
        }
    }

    @Override
    public final void onLoaded(DownloadResult infos) {
        Radio45092.access$3100(radio, item, infos);
    }
}
