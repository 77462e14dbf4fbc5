/*
 * Opens the track-info dialog for the captured track with only its title and description, clearing
 * artist, album, year and the shoutcast field, in the same steps and order as the null-result path
 * of the TrackInfo callback.
 */
package quavonix.british.radio.ws;

final class Radio45081$17 implements Runnable {
    final Radio45081 this$0;
    final AudioItem val$track;

    Radio45081$17(final Radio45081 this$0, final AudioItem val$track) {
        this.this$0 = this$0;
        this.val$track = val$track;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.dismissTrackInfoProgress();
        this$0.trackTitle = this.val$track.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = this.val$track.description;
        this$0.prepareTrackInfoDialog();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoViews();
        this$0.showDialog(2);
    }
}
