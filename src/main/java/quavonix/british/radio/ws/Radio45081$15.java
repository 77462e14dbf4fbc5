/*
 * Callback for fetching a track's stream info: a result goes to showTrackInfo on the owning
 * Radio45081 with the captured track, and certain errors keep the returned text in lastBadHtml.
 */
package quavonix.british.radio.ws;

final class Radio45081$15 implements StreamInfoTask2.DownloadCallback {
    final Radio45081 this$0;
    final AudioItem val$track;

    Radio45081$15(final Radio45081 this$0, final AudioItem val$track) {
        this.this$0 = this$0;
        this.val$track = val$track;
    }

    @Override
    public final void onError(final String result, final int n) {
        if (n != -3) {
            if (n != -1) {
                return;
            }
        }
        this$0.lastBadHtml = result;
    }

    @Override
    public final void onResult(final DownloadResult downloadResult) {
        this$0.showTrackInfo(this.val$track, downloadResult);
    }
}
