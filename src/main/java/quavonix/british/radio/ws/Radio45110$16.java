/*
 * Callback tied to one track that removes dialog 3, refills the outer player's track-info fields
 * from the loaded info and the track's own title and description, refreshes the views, hides the
 * spinner and then shows dialog 2.
 */
package quavonix.british.radio.ws;

final class Radio45110$16 implements TrackInfoCallback {

    final Radio45110 this$0;
    final AudioItem   val$track;

    Radio45110$16(Radio45110 itemplayer, AudioItem audioitem) {
        super();
        this$0 = itemplayer;
        val$track = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$track.title;

        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$track.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.hideSpinner();
        this$0.showDialog(2);
    }

}
