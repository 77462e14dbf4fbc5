/*
 * Runnable that opens dialog 2 for an item using only its own title and description, with no
 * looked-up details.
 */
package quavonix.british.radio.ws;

final class Radio45111$17
    implements Runnable
{
    final Radio45111 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Radio45111.access$5300(outer);
        Radio45111.access$5500(outer);
        outer.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are cleared so values from a previous track never
        // show.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio45111.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Radio45111$17(Radio45111 Radio45111, AudioItem audioitem)
    {
        super();

        outer = Radio45111;
        item = audioitem;
    }
}
