package quavonix.british.radio.ws;

/**
 * Callback for a stream info download on an item. It records failing URLs on the activity and
 * hands the result back to it.
 */
final class Radio46269$15 implements StreamInfoTask2.DownloadCallback
{
    final  Radio46269 outer;
    final  quavonix.british.radio.ws.AudioItem item;

    Radio46269$15(Radio46269 radio46269, quavonix.british.radio.ws.AudioItem audioItem)
    {
    	super();
        outer = radio46269;
        item = audioItem;
    }

	@Override
	public final void onStatus(String s, int i)
	{
		// Status codes -3 and -1 both record the URL as the last bad one. Any other code is
		// ignored.
		switch (i) {
			case -3:
		    case -1:
				outer.lastBadUrl = s;
				break;		
		}
	}

    @Override
    public final void onComplete(DownloadResult downloadResult)
    {
        Radio46269.access$3100(outer, item, downloadResult);
    }
}
