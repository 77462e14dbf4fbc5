/*
 * Opens the same dialog 2 for an AudioItem without fetched details. It removes dialog 3, takes the
 * title and description from the item, blanks the artist, album, year and shoutcast fields, and
 * marks track info as showing.
 */
package quavonix.british.radio.ws;

final class Radio45139$17 implements Runnable {

    final Radio45139 outer;
    final AudioItem         item;

    Radio45139$17(Radio45139 radio, AudioItem item7) {
        outer = radio;
        item = item7;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio45139.access$5300(outer);
        Radio45139.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio45139.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
