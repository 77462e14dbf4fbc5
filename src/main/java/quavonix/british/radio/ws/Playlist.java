/*
 * Holds an ordered track list with a current index and moves through it with next() and previous()
 * under the shuffle and repeat modes. PlaylistExpander gathers items and metadata and copies them
 * into a new instance in build(). PlaylistLoader writes the public fields and tracks to a private
 * JSON file and rebuilds an instance from that file. Both helpers keep their progress in a
 * volatile LoaderState, so another thread can poll or cancel them while the work runs. The static
 * readAll() serves both the network fetch and the file read.
 */
package quavonix.british.radio.ws;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current index and play modes. PlaylistExpander builds it from
 * a screen's four track arrays, expanding .pls and .m3u entries into their streams; PlaylistLoader
 * saves it as JSON in the app's files and reads it back.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** Why the playlist moves on: a user's request, or the end of the track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * One generator shared by all playlists; it draws shuffle orders and also picks random next
     * tracks.
     */
    private static final Random random = new Random();

    public String id;
    public String iconUri;
    public String title;
    public String description;
    public String author;
    public String category;
    public String subtitle;
    public String info;
    public String language;
    /** The station's stream servers, as its playlist names them. */
    public String primaryServer, secondaryServer, tertiaryServer, quaternaryServer;
    public String folder;
    public String ownerClassName;
    public String notes;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    final List<AudioItem> items = new ArrayList<>();
    /** The shuffle order that shuffle() draws; until then shuffle mode picks each next track at random. */
    public List<AudioItem> shuffledItems;
    /**
     * -1 means no current track. setCurrentIndex() stores any value unchecked, so readers go
     * through isValidIndex() or getItem(), which answer false or null for out-of-range values.
     */
    private int currentIndex = -1;

    static boolean isLoggingEnabled() {
        return false;
    }

    /** True when a track array holds a stream whose file is a .pls or .m3u playlist to expand. */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Walks only as far as the shorter array, so extra entries in either array are ignored.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (AudioItem.Type.fromName(types[i]).isLiveStream() && isPlaylistFile(files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistFile(String uri) {
        String path = uri.toLowerCase().replaceAll("[?#].*", "");
        return path.endsWith(".pls") || path.endsWith(".m3u");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 guard keeps "no current track" from matching a request for index -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with AudioItem.matches rather than identity; when duplicates exist, the
            // first match wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the one a screen names by its id, whatever tracks it holds now. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean isEqualTo(Playlist other) {
        // Sizes are compared first so that the loop below never runs past the end of other.items.
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new shuffle order of all the tracks. */
    public void shuffle() {
        // A copy of the current tracks, so later changes to items do not alter the drawn order.
        shuffledItems = new ArrayList<>(items);
        Collections.shuffle(shuffledItems, random);
    }

    /**
     * Moves to the next track: in shuffle mode the one after it in the shuffle order (wrapping),
     * or a random other one when no order of these tracks was drawn; else the following one. At the
     * end of the list it wraps around when repeating all tracks or when asked by the user;
     * repeating one track keeps a finished track current. Returns false when there is none.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // With ONE_TRACK, only a track that finished by itself is replayed; a user's skip still
        // moves on below.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            // A drawn order is used only while it holds as many tracks as the list; once the list
            // changes size, selection falls back to a random pick.
            if (shuffledItems != null && shuffledItems.size() == items.size()) {
                int order = shuffledItems.size() - 1;
                // Searches the order for the current track. When none matches, order ends at -1
                // and (-1 + 1) % n picks the first track of the order. With 4 tracks and the
                // current one at position 3, the next is position 0.
                while (order >= 0 && !shuffledItems.get(order).matches(getCurrentItem())) {
                    order--;
                }
                int index = indexOf(shuffledItems.get((order + 1) % shuffledItems.size()));
                // -1 here means the drawn track is no longer in the list, which also leads to the
                // random pick.
                if (index != -1) {
                    currentIndex = index;
                    return true;
                }
            }
            int index;
            // The loop ends because there are at least two tracks, so some index differs from
            // currentIndex; when currentIndex is -1, the first draw is accepted.
            do {
                index = random.nextInt(items.size());
            } while (index == currentIndex);
            currentIndex = index;
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // Example: with 3 tracks and current index 2, a user's next goes to 0. A finished track
        // goes to 0 only with ALL_TRACKS; otherwise false is returned and the index stays 2.
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves to the previous track, wrapping from the first to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // From -1 (none) or from 0 this jumps to the last track; with 3 tracks, index 0 becomes 2.
        currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        return true;
    }

    /**
     * Builds a playlist: from the four track arrays as they stand (fromResources), or, in a
     * PlaylistManager, by expanding each .pls or .m3u stream entry into the streams it lists.
     */
    public static class PlaylistExpander {
        public String name;
        public String iconUri;
        public String title;
        public String description;
        public String author;
        public String category;
        public String subtitle;
        public String info;
        public String language;
        public String primaryServer, secondaryServer, tertiaryServer, quaternaryServer;
        public String ownerClassName;
        public String notes;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The track that the built playlist starts on (-1: none). */
        public int currentIndex = -1;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() may be called from another thread while expand() runs and
         * checks it.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private Playlist result;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String iconUri) {
            this.name = id;
            this.iconUri = iconUri;
        }

        /**
         * Appends to the gathered items, so it adds to whatever earlier calls collected.
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            // Driven by the files array: titles, descriptions and types must hold at least as many
            // entries, or indexing them throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Type.fromName(types[i])));
            }
            return this;
        }

        /**
         * Runs on the caller's thread. Entries that are not stream playlists are kept as they are;
         * a playlist that cannot be fetched fails the whole expansion (getResult() is then null).
         */
        public PlaylistExpander expand(String[] urls, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                // Cancellation is checked only between entries; a playlist fetch already under way
                // runs to its end.
                for (int i = 0; i < urls.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.fromName(types[i]);
                    if (type.isLiveStream() && isPlaylistFile(urls[i])) {
                        // One .pls or .m3u entry may become several tracks, each keeping the
                        // entry's title, description and type; a playlist file that lists no
                        // streams adds none.
                        for (String stream : fetchStreams(urls[i])) {
                            items.add(new AudioItem(titles[i], descriptions[i], stream, type));
                        }
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], urls[i], type));
                    }
                }
            } catch (IOException e) {
                // The state becomes FAILED, and the items gathered before the failure stay in this
                // expander.
                state = PlaylistLoader.LoaderState.FAILED;
                return this;
            }
            // A cancel during the loop leaves result null and the state CANCELLED, because the
            // state is not overwritten here.
            if (!isCancelled()) {
                result = build();
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        public Playlist getResult() {
            return result;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = name;
            playlist.iconUri = iconUri;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.subtitle = subtitle;
            playlist.info = info;
            playlist.language = language;
            playlist.primaryServer = primaryServer;
            playlist.secondaryServer = secondaryServer;
            playlist.tertiaryServer = tertiaryServer;
            playlist.quaternaryServer = quaternaryServer;
            playlist.ownerClassName = ownerClassName;
            playlist.notes = notes;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.currentIndex = currentIndex;
            // The list is copied but the AudioItem objects are shared, so each build() call gives
            // a new Playlist with its own list over the same track objects.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** The stream addresses that a .pls (FileN=...) or .m3u (one per line) playlist lists. */
        static List<String> parseStreams(String text) {
            List<String> streams = new ArrayList<>();
            for (String line : text.split("\\r?\\n")) {
                line = line.trim();
                if (line.toLowerCase().matches("file\\d+=.*")) {
                    streams.add(line.substring(line.indexOf('=') + 1).trim());
                } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[") && !line.matches("\\w+=.*")) {
                    streams.add(line);
                }
            }
            return streams;
        }

        private static List<String> fetchStreams(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any status other than 200 becomes an IOException, which fails the whole
                // expand().
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                // The body is decoded as UTF-8, whatever charset the server names.
                return parseStreams(new String(readAll(connection.getInputStream()), "UTF-8"));
            } finally {
                connection.disconnect();
            }
        }
    }

    /** Saves a playlist as JSON in the app's files, with the time it was saved, and loads it back. */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so that load() sees a cancel made from another thread; load() checks it before
         * publishing the result.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Milliseconds since the epoch at the time the playlist was saved; load() fills it in.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Throws FileNotFoundException when nothing was saved under that name. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // Opened before the try, so a missing file's exception leaves load() directly instead
            // of setting FAILED.
            InputStream in = context.openFileInput(filename);
            try {
                JSONObject json = new JSONObject(new String(readAll(in), "UTF-8"));
                timestamp = json.getLong("timestamp");
                Playlist loaded = new Playlist();
                // Android's JSONObject.put drops a key whose value is null, so fields saved as
                // null are absent here, and optString with a null fallback restores them as null.
                loaded.id = json.optString("id", null);
                loaded.iconUri = json.optString("iconUri", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.subtitle = json.optString("subtitle", null);
                loaded.info = json.optString("info", null);
                loaded.language = json.optString("language", null);
                loaded.primaryServer = json.optString("primaryServer", null);
                loaded.secondaryServer = json.optString("secondaryServer", null);
                loaded.tertiaryServer = json.optString("tertiaryServer", null);
                loaded.quaternaryServer = json.optString("quaternaryServer", null);
                loaded.folder = json.optString("folder", null);
                loaded.ownerClassName = json.optString("owner", null);
                // A missing key or an unknown enum name throws here; the catch below turns that
                // into FAILED and keeps the previous playlist.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.currentIndex = json.getInt("currentIndex");
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.items.add(new AudioItem(track.optString("title"), track.optString("description"),
                            track.getString("uri"), AudioItem.Type.valueOf(track.getString("type"))));
                }
                // A cancel that came in during parsing discards the parsed playlist and leaves the
                // state CANCELLED.
                if (state != LoaderState.CANCELLED) {
                    playlist = loaded;
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
            } finally {
                in.close();
            }
        }

        /**
         * Needs the playlist passed to the constructor; with the no-argument constructor, playlist
         * is null and the first field read throws NullPointerException.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("iconUri", playlist.iconUri);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("subtitle", playlist.subtitle);
                json.put("info", playlist.info);
                json.put("language", playlist.language);
                json.put("primaryServer", playlist.primaryServer);
                json.put("secondaryServer", playlist.secondaryServer);
                json.put("tertiaryServer", playlist.tertiaryServer);
                json.put("quaternaryServer", playlist.quaternaryServer);
                json.put("folder", playlist.folder);
                json.put("owner", playlist.ownerClassName);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("type", item.type.name()));
                }
                json.put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of that name and keeps the file private
                // to this app.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Callers see a single exception type, and the state is already FAILED when it is
                // thrown.
                throw new IOException(e);
            }
        }
    }

    /**
     * Reads to the end of the stream but does not close it; the caller owns the stream.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
