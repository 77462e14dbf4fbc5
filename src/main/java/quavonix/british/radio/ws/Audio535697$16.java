/*
 * Callback for a stream-info download tied to one AudioItem. Results are forwarded to
 * Audio535697.streamInfoDownloadComplete with that item, and errors with code -3 or -1 keep their
 * text in lastBadHtml.
 */
package quavonix.british.radio.ws;

final class Audio535697$16 implements StreamInfoTask2.DownloadCallback
{
    final AudioItem val$item;
    final Audio535697 this$0;
    
    Audio535697$16(final Audio535697 audio, final AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }
    
    @Override
    public final void onError(final String s, final int n) {
        if (n == -3 || n == -1) {
            this$0.lastBadHtml = s;
        }
    }
    
    @Override
    public final void onResult(final DownloadResult downloadResult) {
        this$0.streamInfoDownloadComplete(val$item, downloadResult);
    }
}
