/*
 * Fills the outer activity's track-info fields from a looked-up TrackInfo plus the item's own
 * title and description, then opens dialog 2.
 */
package quavonix.british.radio.ws;

final class Radio45111$16
    implements TrackInfoCallback
{
    final Radio45111 outer;
    final AudioItem item;

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Radio45111.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still leads to dialog 2, with artist, album and year set to empty
        // strings so no values from an earlier track remain.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio45111.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio45111.access$5500(outer);
        outer.showDialog(2);
    }

    Radio45111$16(Radio45111 Radio45111, AudioItem audioitem)
    {
        super();

        outer = Radio45111;
        item = audioitem;
    }
}
