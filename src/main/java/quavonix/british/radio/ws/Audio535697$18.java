/*
 * Runnable that shows track info for one AudioItem when no details are available. It removes
 * dialog 3, fills title and description from the item, clears the artist, album, year and
 * shoutcast fields, sets showingTrackInfo and opens dialog 2.
 */
package quavonix.british.radio.ws;

final class Audio535697$18 implements Runnable
{
    final AudioItem val$item;
    final Audio535697 this$0;
    
    Audio535697$18(final Audio535697 audio, final AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio535697.access$5400(this$0);
        Audio535697.access$5600(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio535697.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
