/*
 * Shows track info for one item without any lookup: like the lookup callback given a null result,
 * it takes title and description from the item, blanks the other fields, stores them and opens
 * dialog 2 after closing dialog 3.
 */
package quavonix.british.radio.ws;

final class Radio46268$17 implements Runnable {
    final Radio46268 radio;
    final AudioItem item;

    Radio46268$17(final Radio46268 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        radio.removeDialog(3);
        radio.interruptTextToSpeech();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.storeTrackInfo();
        radio.showingTrackInfo = true;
        // Views refresh after the fields are set, as in the callback that stores first.
        radio.refreshTrackInfoViews();
        radio.showDialog(2);
    }
}
