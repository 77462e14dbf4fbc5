/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the captured item's title and
 * description.
 */
package quavonix.british.radio.ws;

final class Radio45138$17 implements Runnable {
    final Radio45138 this$0;
    final AudioItem val$item;
    
    Radio45138$17(Radio45138 r, AudioItem audioItem) {
        this.this$0 = r;
        this.val$item = audioItem;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoLoading();
        this.this$0.clearTrackInfoFields();
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no TrackInfo, every other field is blanked.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoView();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
