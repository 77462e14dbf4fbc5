/*
 * Download callback that passes a result for the captured item to Radio45138.showTrackInfo, and
 * keeps the returned HTML in lastBadHtml on two error types.
 */
package quavonix.british.radio.ws;

final class Radio45138$15 implements StreamInfoTask2.DownloadCallback {
    final Radio45138 this$0;
    final AudioItem val$item;
    
    Radio45138$15(Radio45138 r, AudioItem item) {
        this.this$0 = r;
        this.val$item = item;
    }
    
    @Override
    public final void onDownloadError(String badHtml, int errorType) {
        // Only error types -3 and -1 store the HTML; every other type is ignored.
        switch (errorType) {
            default:
                return;
            case -3:
            case -1:
            	this.this$0.lastBadHtml = badHtml;
                break;
        }
    }
    
    @Override
    public final void onDownloadResult(DownloadResult info) {
        this.this$0.showTrackInfo(this.val$item, info);
    }
}
