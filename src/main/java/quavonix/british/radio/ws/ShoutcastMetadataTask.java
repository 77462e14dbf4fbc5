/*
 * Fetches and parses a server status page for a live stream on a worker thread.
 */
package quavonix.british.radio.ws;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's server status from the Shoutcast status page (/7.html) of the stream's
 * server. A server that can't be reached, or a page that is not a status page, gives
 * DownloadResult.empty(), and the listener's onFailure is told the stream's address with -1.
 */
class ShoutcastMetadataTask extends ShoutcastTreeTask<String, DownloadResult> {

    interface Listener {
        void onMetadataLoaded(DownloadResult result);

        /**
         * Has an empty default, so listeners that only want results need not implement it.
         */
        default void onFailure(String streamUri, int code) {
        }
    }

    private final Listener listener;

    ShoutcastMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... streamUris) {
        Uri stream = Uri.parse(streamUris[0]);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://"
                    + stream.getEncodedAuthority() + "/7.html").openConnection();
            // Shoutcast servers answer only browser-like clients with the status page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Allows ten seconds to connect and ten to read, so an unresponsive server ends as a
            // failure instead of hanging the task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                DownloadResult result = DownloadResult.parse(new String(Playlist.readAll(connection.getInputStream()), "UTF-8"));
                // A page the parser rejects goes through the same failure path as a network error.
                if (result == null) throw new IOException("not a status page");
                return result;
            } finally {
                // Disconnects whether parsing succeeded or threw.
                connection.disconnect();
            }
        } catch (IOException e) {
            // There is no HTTP status to report, so the code is -1. After this, onPostExecute
            // still calls onMetadataLoaded with the empty result, so a failure reaches the
            // listener twice.
            listener.onFailure(streamUris[0], -1);
            return DownloadResult.empty();
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        listener.onMetadataLoaded(result);
    }
}
