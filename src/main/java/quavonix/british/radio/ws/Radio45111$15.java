/*
 * Receives the download outcome for one AudioItem and hands a successful result to the owning
 * Radio45111.
 */
package quavonix.british.radio.ws;

final class Radio45111$15
    implements StreamInfoTask2.DownloadCallback
{
    final Radio45111 outer;
    final AudioItem item;

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the message in lastBadHtml; any other code is dropped.
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        Radio45111.access$3100(outer, item, downloadresult);
    }

    Radio45111$15(Radio45111 Radio45111, AudioItem audioitem)
    {
        super();

        outer = Radio45111;
        item = audioitem;
    }
}
