package quavonix.british.radio.ws;

/**
 * Shows the track info dialog with only the item's title and description, leaving the other fields
 * blank.
 */
final class Radio46269$17 implements Runnable
{
    final  Radio46269 outer;
    final  quavonix.british.radio.ws.AudioItem item;

    Radio46269$17(Radio46269 radio46269, quavonix.british.radio.ws.AudioItem audioItem)
    {
    	super();
        outer = radio46269;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown, as in the track info callback.
        outer.removeDialog(3);
        Radio46269.access$5300(outer);
        Radio46269.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio46269.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
