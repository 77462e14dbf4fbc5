package quavonix.british.radio.ws;

/**
 * Callback for the track info download of an AudioItem.
 */
final class Radio45083$15 implements StreamInfoTask2.DownloadCallback {

    Radio45083$15(Radio45083 radio, AudioItem item){
        this.radio = radio;
        this.item = item;
    }

	public void onError(String result, int progress2)
	{
			// Only progress codes -3 and -1 keep the text; every other code is ignored.
			if (progress2 != -3) {
				if (progress2 != -1) 
					return;	            
			}
            // keep the text of the failed download
            radio.lastBadHtml = result;
	}

	public void onResult(DownloadResult result)
	{
            Radio45083.access$3100(radio, item, result);
	}
final Radio45083 radio;
private final AudioItem item;
}
