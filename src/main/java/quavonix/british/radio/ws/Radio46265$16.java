/*
 * When track info arrives for an item, clears dialog 3, fills the outer track-info fields and
 * shows dialog 2.
 */
package quavonix.british.radio.ws;

final class Radio46265$16 implements TrackInfoCallback {
    final Radio46265 outer;
    final AudioItem item;

    Radio46265$16(final Radio46265 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Radio46265.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null result sets artist, album and year to empty strings, so they are never null.
        // Title and description always come from the item, and shoutcast is always cleared.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio46265.access$5000(this.outer);
        // showingTrackInfo is set before access$5500 runs and before dialog 2 is shown.
        this.outer.showingTrackInfo = true;
        Radio46265.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
