/*
 * Reads a remote file's tags off the main thread and hands them to the listener on the main
 * thread.
 */
package quavonix.british.radio.ws;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file. */
class RemoteMetadataTask extends ShoutcastTreeTask<String, String[]> {

    private final Listener listener;

    RemoteMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // A source that can't be opened gives four nulls, so the listener still gets a call,
            // with every tag missing.
            return new String[4];
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
