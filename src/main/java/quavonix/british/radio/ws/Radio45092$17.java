/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3 and setting
 * artist, album, year and shoutcast to empty strings.
 */
package quavonix.british.radio.ws;

final class Radio45092$17 implements Runnable {
    final Radio45092 radio;
    final AudioItem item;

    Radio45092$17(Radio45092 radio2, AudioItem i) {
        radio = radio2;
        item = i;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio45092.access$5300(radio);
        Radio45092.access$5500(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // Unlike the track-info callback, access$5500 runs here before the fields are filled
        // rather than after access$5000.
        Radio45092.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
