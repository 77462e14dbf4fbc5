/*
 * Shows track info for the captured item with no fetched details. It removes dialog 3, takes the
 * title and description from the item, blanks artist, album, year and shoutcast, sets
 * showingTrackInfo and shows dialog 2.
 */
package quavonix.british.radio.ws;

final class Radio45082$17
  implements Runnable
{
  final Radio45082 radio;
  final AudioItem item;

  Radio45082$17(Radio45082 paramRadio45082, AudioItem paramAudioItem)
  {
    this.radio = paramRadio45082;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio45082.access$5300(this.radio);
    Radio45082.access$5500(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio45082.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
