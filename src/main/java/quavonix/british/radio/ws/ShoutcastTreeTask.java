/*
 * Gives the track-info tasks a shared tag callback and a helper that reads four tags and then
 * releases the retriever.
 */
package quavonix.british.radio.ws;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info tasks that a screen runs, and may cancel, while its "getting track info"
 * dialog shows. Listener receives a file's tags; a tag that the file lacks comes as null.
 */
abstract class ShoutcastTreeTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    interface Listener {
        /**
         * The parameter order matches the order of the array from readTags.
         */
        void onMetadataLoaded(String title, String album, String artist, String year);
    }

    /** The title, album, artist and year tags that a retriever, whose source is set, reads. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The array order is title, album, artist, year; callers index it by position.
        try {
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } finally {
            try {
                // The retriever is released even if a read throws, so it can't be used after
                // readTags.
                retriever.release();
            } catch (Exception e) {
                // Already released.
            }
        }
    }
}
