/*
 * Callback that removes dialog 3, fills Radio45138's track-info fields for the captured item and
 * shows dialog 2. The title and description always come from the item, and artist, album and year
 * come from the TrackInfo when there is one.
 */
package quavonix.british.radio.ws;

final class Radio45138$16 implements TrackInfoCallback {
    final Radio45138 this$0;
    final AudioItem val$item;
    
    Radio45138$16(Radio45138 r, AudioItem audioItem) {
        this.this$0 = r;
        this.val$item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoLoading();
        this.this$0.trackInfoTitle = this.val$item.title;
        
        // A null info blanks artist, album and year, so values from an earlier item do not stay on
        // screen.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoView();
        this.this$0.showingTrackInfo = true;
        this.this$0.clearTrackInfoFields();
        this.this$0.showDialog(2);
    }
}
