package quavonix.british.radio.ws;

/**
 * Fallback when track info cannot be fetched: shows dialog 2 with only the item's title and
 * description.
 */
final class Radio45116$17 implements Runnable
{
    final Radio45116 radio;
    final AudioItem item;
    
    Radio45116$17(Radio45116 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio45116.access$5300(radio);
        Radio45116.access$5500(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio45116.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
