/*
 * Reads an asset's audio tags with MediaMetadataRetriever in doInBackground, then gives four tag
 * strings to the listener in onPostExecute.
 */
package quavonix.british.radio.ws;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset of the app. */
class AssetMetadataTask extends ShoutcastTreeTask<AssetFileDescriptor, String[]> {

    private final Listener listener;

    AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only files[0] is read; any further descriptors passed in are ignored.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
        } catch (RuntimeException e) {
            // An unreadable asset yields four nulls instead of an error, so the listener is still
            // called.
            return new String[4];
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
