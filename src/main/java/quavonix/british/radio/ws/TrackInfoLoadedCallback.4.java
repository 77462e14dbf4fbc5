/*
 * Turns a TrackInfo lookup for one AudioItem into the owner's track fields. The title and
 * description come from the item, and artist, album and year come from the info. The views are
 * then refreshed and dialog 2 is shown.
 */
package quavonix.british.radio.ws;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio46205 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(final Radio46205 owner,
            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackTitle = item.title;
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Playback controls are refreshed after the fields are set.
        owner.refreshPlaybackControls();
        owner.showDialog(2);
    }
}
