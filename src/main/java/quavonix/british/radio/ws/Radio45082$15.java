/*
 * Forwards stream-info download results to the Radio45082 instance. A finished download is shown
 * as track info for the captured item. Status messages are stored in streamInfoError only for
 * codes -3 and -1, and any other code is ignored.
 */
package quavonix.british.radio.ws;

final class Radio45082$15
  implements StreamInfoTask2.DownloadCallback
{
  final Radio45082 radio;
  final AudioItem item;

  Radio45082$15(Radio45082 paramRadio45082, AudioItem paramAudioItem)
  {
    this.radio = paramRadio45082;
    this.item = paramAudioItem;
  }

  @Override
  public final void onDownloaded(DownloadResult paramDownloadResult)
  {
    this.radio.showTrackInfo(this.item, paramDownloadResult);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    if ((paramInt != -3) && (paramInt != -1))
    {
      return;
    }
    this.radio.streamInfoError = paramString;
  }
}
