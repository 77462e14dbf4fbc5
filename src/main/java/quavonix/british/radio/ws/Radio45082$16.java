/*
 * Fills the Radio45082 track-info fields for the captured item and shows dialog 2 after removing
 * dialog 3. Title and description always come from the item, and the shoutcast field is always
 * cleared.
 */
package quavonix.british.radio.ws;

final class Radio45082$16
  implements TrackInfoCallback
{
  final Radio45082 radio;
  final AudioItem item;

  Radio45082$16(Radio45082 paramRadio45082, AudioItem paramAudioItem)
  {
    this.radio = paramRadio45082;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.radio.removeDialog(3);
    Radio45082.access$5300(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // Artist, album and year come from the result, or are blanked to "" when the result is null,
    // so no values from an earlier track remain.
    if (paramTrackInfo != null)
    {
      this.radio.trackInfoArtist = paramTrackInfo.artist;
      this.radio.trackInfoAlbum = paramTrackInfo.album;
      this.radio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio45082.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio45082.access$5500(this.radio);
    this.radio.showDialog(2);
  }
}
