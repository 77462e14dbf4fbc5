/*
 * Callback for a download tied to one track: on success it passes that track and the download
 * result to the outer player's showTrackInfo.
 */
package quavonix.british.radio.ws;

final class Radio45110$15 implements StreamInfoTask2.DownloadCallback {

    final Radio45110 this$0;
    final AudioItem   val$track;

    Radio45110$15(Radio45110 itemplayer, AudioItem audioitem) {
        super();
        this$0 = itemplayer;
        val$track = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the message in lastBadHtml; any other code is ignored.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;

        }
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        this$0.showTrackInfo(val$track, result);
    }

}
