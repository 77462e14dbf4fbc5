/*
 * Receives the download outcome for one audio item on behalf of a Radio46265. A result is passed
 * with the item to Radio46265.access$3100. For error codes -1 and -3 only, the returned HTML is
 * kept in lastBadHtml, and every other error code is ignored.
 */
package quavonix.british.radio.ws;

final class Radio46265$15 implements
        Downloader.DownloadCallback {
    final Radio46265 outer;
    final AudioItem item;

    Radio46265$15(
            final Radio46265 outer,
            final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onError(
            final String html,
            final int errorCode) {
        switch (errorCode) {
            case -1:
            case -3: {
                this.outer.lastBadHtml = html;
                break;
            }
        }
    }

    @Override
    public final void onResult(
            final DownloadResult result) {
        Radio46265.access$3100(
                this.outer,
                this.item,
                result);
    }
}
