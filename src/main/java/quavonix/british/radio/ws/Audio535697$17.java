/*
 * Receives track info for one AudioItem and fills the owning Audio535697's trackInfo fields. Title
 * and description come from the item; artist, album and year come from trackInfo, or are empty
 * strings when it is null. It removes dialog 3 first and ends by setting showingTrackInfo and
 * calling showDialog(2).
 */
package quavonix.british.radio.ws;

final class Audio535697$17 implements TrackInfoCallback
{
    final AudioItem val$item;
    final Audio535697 this$0;
    
    Audio535697$17(final Audio535697 audio, final AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio535697.access$5400(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio535697.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio535697.access$5600(this$0);
        this$0.showDialog(2);
    }
}
