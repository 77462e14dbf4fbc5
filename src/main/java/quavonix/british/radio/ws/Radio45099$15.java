/*
 * Download callback tied to one AudioItem; it hands the finished result, with that item, to the
 * activity's showTrackInfo.
 */
package quavonix.british.radio.ws;

final class Radio45099$15 implements StreamInfoTask2.DownloadCallback {
    public void onStatus(String html, int status) {
        // Any other status code leaves lastHtml as it was.
        if (status == -3 || status == -1) {
            radio.lastHtml = html;
        }
    }

    public void onComplete(DownloadResult result) {
        radio.showTrackInfo(item, result);
    }

    Radio45099$15(Radio45099 paramRadio45099, AudioItem paramAudioItem) {
        radio = paramRadio45099;
        item = paramAudioItem;
    }

    final Radio45099 radio;
    final AudioItem item;
}
