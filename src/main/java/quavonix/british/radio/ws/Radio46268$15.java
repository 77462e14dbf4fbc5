/*
 * Callback for a stream-info download on behalf of one audio item: a result is shown as that
 * item's track info, while error codes -3 and -1 keep the offending HTML in the radio's
 * lastBadHtml field and other codes are ignored.
 */
package quavonix.british.radio.ws;

final class Radio46268$15 implements StreamInfoTask2.DownloadCallback {
    final Radio46268 radio;
    final AudioItem item;

    Radio46268$15(final Radio46268 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override // quavonix.british.radio.ws.StreamInfoTask2.DownloadCallback
    public final void onDownloadResult(final DownloadResult result) {
        radio.showTrackInfo(item, result);
    }

    @Override // quavonix.british.radio.ws.StreamInfoTask2.DownloadCallback
    public final void onBadHtml(String html, int errCode) {
        switch (errCode) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
