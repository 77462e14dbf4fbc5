package quavonix.british.radio.ws;

/**
 * Fills the track-info fields from the lookup result and shows dialog 2 in place of dialog 3.
 */
final class Radio45116$16
    implements TrackInfoCallback
{
    final Radio45116 radio;
    final AudioItem item;

    Radio45116$16(Radio45116 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio45116.access$5300(radio);
        radio.trackInfoTitle = item.title;
        // With no lookup result the fields are set to empty strings, not null, so the dialog still
        // shows the item's title and description.
        if(trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio45116.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio45116.access$5500(radio);
        radio.showDialog(2);
    }
}
