/*
 * When track info arrives, removes dialog 3, fills the activity's track-info fields from the item
 * and the result, sets showingTrackInfo and shows dialog 2.
 */
package quavonix.british.radio.ws;

final class Radio45092$16 implements TrackInfoCallback {
    final Radio45092 radio;
    final AudioItem item;

    Radio45092$16(Radio45092 radio2, AudioItem i) {
        radio = radio2;
        item = i;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        radio.removeDialog(3);
        Radio45092.access$5300(radio);
        radio.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings, so values from an earlier
        // track are not shown.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio45092.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio45092.access$5500(radio);
        radio.showDialog(2);
    }
}
