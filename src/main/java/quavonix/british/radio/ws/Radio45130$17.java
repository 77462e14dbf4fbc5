/*
 * Runnable that shows track info for the bound AudioItem with no song details. It removes dialog
 * 3, takes title and description from the item, and clears artist, album, year and shoutcast. It
 * then sets showingTrackInfo and shows dialog 2.
 */
package quavonix.british.radio.ws;

final class Radio45130$17 implements Runnable {
    final Radio45130 radio;
    final AudioItem val$item;

    Radio45130$17(Radio45130 activity, AudioItem item) {
        radio = activity;
        val$item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio45130.access$5300(radio);
        Radio45130.access$5500(radio);
        radio.trackInfoTitle = val$item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = val$item.description;
        Radio45130.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
