/*
 * Receives the result of a download for one AudioItem on behalf of the owner. onResponse keeps the
 * raw text for two codes, and onResult hands the item and the result to the owner's track-info
 * dialog.
 */
package quavonix.british.radio.ws;

final class TrackDownloadCallback implements DownloadClientService.DownloadCallback {
    final Radio46205 owner;
    final AudioItem item;

    TrackDownloadCallback(final Radio46205 owner,
            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResponse(final String result,
            final int sourceCode) {
        // Codes -3 and -1 share one branch. Any other code leaves lastBadHtml unchanged.
        switch (sourceCode) {
        case -3:
        case -1:
            // keep the text that came with these result codes
            owner.lastBadHtml = result;
            break;
        default:
            break;
        }
    }
    
    @Override
    public final void onResult(
    		final DownloadResult info) {
        owner.showTrackInfoDialog(item, info);
    }
}
