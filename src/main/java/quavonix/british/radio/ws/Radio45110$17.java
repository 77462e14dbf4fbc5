/*
 * Runnable tied to one track that shows dialog 2 with only the track's own title and description,
 * leaving artist, album, year and the shoutcast field empty.
 */
package quavonix.british.radio.ws;

final class Radio45110$17 implements Runnable {

    final Radio45110 this$0;
    final AudioItem   val$track;

    Radio45110$17(Radio45110 itemplayer, AudioItem audioitem) {
        super();
        this$0 = itemplayer;
        val$track = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the spinner hidden before the fields are filled and dialog 2
        // opens.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.hideSpinner();
        this$0.trackInfoTitle = val$track.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$track.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
