package quavonix.british.radio.ws;

/**
 * Download callback that keeps the raw content of some failed results and passes each finished
 * download to the activity.
 */
final class Radio45116$15
implements StreamInfoTask2.DownloadCallback
{
    final Radio45116 radio;
    final AudioItem item;
    
    Radio45116$15(Radio45116 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStringResult(String content, int resultCode)
    {
        // Only result codes -3 and -1 keep the content in lastBadHtml; other codes leave it
        // unchanged.
        if (resultCode == -3 || resultCode == -1)
           radio.lastBadHtml = content;
    }   
    
    @Override
    public final void onResponse(DownloadResult downloadResult)
    {
        Radio45116.access$3100(radio, item, downloadResult);
    }
}
