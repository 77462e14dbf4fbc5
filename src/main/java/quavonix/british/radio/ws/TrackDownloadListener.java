/*
 * Passes a ShoutcastMetadataTask's results for one audio item to the Radio45095 activity: loaded
 * metadata is shown as track info, and failures with code -3 or -1 store their message in
 * lastBadHtml.
 */
package quavonix.british.radio.ws;

final class TrackDownloadListener implements ShoutcastMetadataTask.Listener 
{         
	final Radio45095 radioActivity;
	final AudioItem audioItem;
	
	TrackDownloadListener(Radio45095 radioActivity, AudioItem audioItem)
	{
		this.radioActivity = radioActivity;
		this.audioItem = audioItem;
	}
	
    @Override
    public final void onMetadataLoaded(DownloadResult result)
    {
    	radioActivity.showTrackInfo(audioItem, result);
    }
    
    public final void onDownloadFailed(String mess, int errorCode)
    {
// Any other error code is ignored.
if (errorCode == -3 || errorCode == -1)
{
	radioActivity.lastBadHtml = mess;
}
		
    }
}
