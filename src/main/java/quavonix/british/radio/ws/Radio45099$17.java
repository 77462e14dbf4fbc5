/*
 * Runnable that shows dialog 2 for one item with only its title and description, leaving the
 * artist, album, year and shoutcast fields empty.
 */
package quavonix.british.radio.ws;

final class Radio45099$17 implements java.lang.Runnable {
    public void run() {
        radio.removeDialog(3);
        radio.resetTrackInfoDialog();
        radio.hideLoadingState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The views are filled only after all fields are set, so they match the values above.
        radio.fillTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio45099$17(Radio45099 paramRadio45099, AudioItem paramAudioItem) {
        radio = paramRadio45099;
        item = paramAudioItem;
    }

    final Radio45099 radio;
    final AudioItem item;
}
