/*
 * Song-info callback that fills Radio45130's track-info fields, then replaces dialog 3 with dialog
 * 2. Title and description always come from the bound AudioItem. Artist, album and year come from
 * songInfo, or become empty strings when it is null, and the shoutcast field is cleared. Every
 * field is set before access$5000 runs and the dialog is shown.
 */
package quavonix.british.radio.ws;

final class Radio45130$16 implements SongInfoCallback {
    final Radio45130 radio;
    final AudioItem val$item;

    Radio45130$16(Radio45130 activity, AudioItem item) {
        radio = activity;
        val$item = item;
    }

    @Override
    public final void onSongInfo(SongInfo songInfo) {
        final SongInfo info = songInfo;

        radio.removeDialog(3);
        Radio45130.access$5300(radio);
        radio.trackInfoTitle = val$item.title;
        if (songInfo != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = val$item.description;
        Radio45130.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio45130.access$5500(radio);
        radio.showDialog(2);
    }
}
