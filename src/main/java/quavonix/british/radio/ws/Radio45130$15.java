/*
 * HtmlFetcher callback bound to a Radio45130 and an AudioItem. A result is passed with both to
 * Radio45130.access$3100; error codes -3 and -1 store the HTML in lastBadHtml, and other codes are
 * ignored.
 */
package quavonix.british.radio.ws;

final class Radio45130$15 implements HtmlFetcher.Callback {
    final Radio45130 radio;
    final AudioItem val$item;

    Radio45130$15(Radio45130 activity, AudioItem item) {
        radio = activity;
        val$item = item;
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                return;
        }
    }

    @Override
    public final void onResult(HtmlEntry entry) {
        Radio45130.access$3100(radio, val$item, entry);
    }
}
