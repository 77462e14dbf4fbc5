/*
 * A Runnable that shows the owner's track details using only the AudioItem's title and
 * description. It clears artist, album, year and shoutcast text, updates the views, marks the info
 * as showing and opens dialog 2 after removing dialog 3.
 */
package quavonix.british.radio.ws;

final class ShowTrackInfoTask implements Runnable {
    final Radio46205 owner;
    final AudioItem item;

    ShowTrackInfoTask(final Radio46205 owner,
            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.refreshPlaybackControls();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
