/*
 * Shows the same track-info display as the callback that receives track info, but with only the
 * item's title and description filled in and every other field blank.
 */
package quavonix.british.radio.ws;

final class Radio46265$17 implements Runnable {
    final Radio46265 outer;
    final AudioItem item;

    Radio46265$17(final Radio46265 outer,
                                final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio46265.access$5300(this.outer);
        // Here access$5500 runs before the fields are set. The track-info callback runs it after
        // setting them and showingTrackInfo.
        Radio46265.access$5500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio46265.access$5000(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
