/*
 * Fills the track info fields on Radio45139 when details for one AudioItem arrive, then opens
 * dialog 2 after removing dialog 3. Title and description come from the item; artist, album and
 * year come from trackInfo, or are empty strings when it is null. The shoutcast field is always
 * blanked.
 */
package quavonix.british.radio.ws;

final class Radio45139$16 implements TrackInfoCallback {

    final Radio45139 outer;
    final AudioItem         item;

    Radio45139$16(Radio45139 radio, AudioItem item6) {
        outer = radio;
        item = item6;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Radio45139.access$5300(outer);
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio45139.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio45139.access$5500(outer);
        outer.showDialog(2);
    }
}
