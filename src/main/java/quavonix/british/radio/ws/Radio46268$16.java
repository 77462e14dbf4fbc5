/*
 * Handles a track-info lookup for one audio item by closing dialog 3, interrupting text-to-speech,
 * filling the radio's track-info fields, storing them, refreshing the views and showing dialog 2.
 */
package quavonix.british.radio.ws;

final class Radio46268$16 implements TrackInfoCallback {
    final Radio46268 radio;
    final AudioItem item;

    Radio46268$16(final Radio46268 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override // quavonix.british.radio.ws.TrackInfoCallback
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.interruptTextToSpeech();
        // A null result still shows the dialog, with empty strings for artist, album and year.
        if (trackInfo != null) {
            radio.trackInfoTitle = this.item.title;
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoTitle = this.item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Title and description come from the item in both branches; only artist, album and year
        // depend on the lookup.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.storeTrackInfo();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoViews();
        radio.showDialog(2);
    }
}
