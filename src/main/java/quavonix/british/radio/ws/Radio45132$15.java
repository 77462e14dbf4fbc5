/*
 * Receives the result of a stream-info download for one audio item and passes any result to the
 * radio along with that item.
 */
package quavonix.british.radio.ws;

final class Radio45132$15 implements StreamInfoTask2.DownloadCallback {
    private final Radio45132 radio;
    private final AudioItem item;
    
    Radio45132$15(final Radio45132 radioParameter, final AudioItem itemParameter) {
        this.radio = radioParameter;
        this.item = itemParameter;
    }
    
    @Override
    public final void onError(final String url, final int errorCode) {
        // Only error codes -1 and -3 record the failing URL in lastBadHtml; every other code is
        // ignored.
        switch(errorCode) {
            case -1:
            case -3: {
                radio.lastBadHtml = url;
                break;
            }
        }
    }
    
    @Override
    public final void onResult(final DownloadResult result) {
        radio.setStreamTrackInfoResult(this.item, result);
    }
}
