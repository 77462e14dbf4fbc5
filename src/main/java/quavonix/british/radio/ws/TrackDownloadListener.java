package quavonix.british.radio.ws;

import quavonix.british.radio.ws.Downloader.DownloadCallback;

final class TrackDownloadListener implements DownloadCallback 
{         
	final Radio45095 radioActivity;
	final AudioItem audioItem;
	
	TrackDownloadListener(Radio45095 radioActivity, AudioItem audioItem)
	{
		this.radioActivity = radioActivity;
		this.audioItem = audioItem;
	}
	
    @Override
    public final void onDownloadSucceeded(DownloadResult result)
    {
    	radioActivity.handleDownloadResult(audioItem, result);
    }
    
    @Override
    public final void onDownloadFailed(String mess, int errorCode)
    {
// Keeps the failure message on the activity for later use; the listener itself shows nothing.
if (errorCode == -3 || errorCode == -1)
{
	radioActivity.lastBadHtml = mess;
}
		
    }
}
