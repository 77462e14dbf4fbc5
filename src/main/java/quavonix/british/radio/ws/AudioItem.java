/*
 * Describes one playable track with public, mutable fields and carries it through Parcels. matches
 * compares type, uri and title only, so artist, album, year and genre never affect whether two
 * items count as the same. hasShareableUri and isCacheable decide whether a track may be shared or
 * downloaded, and assets are never cacheable.
 */
package quavonix.british.radio.ws;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a live stream, a remote file or an asset of the app. Parcelable, so a
 * screen can keep the item whose info it is fetching across rotation and hand it to services.
 */
public class AudioItem implements Parcelable {

    /** The kind of track, as the playlist's track_types array names it (in lower case). */
    public enum Type {
        STREAM, FILE, ASSET;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type fromName(String name) {
            // Null or empty gives FILE; anything else is trimmed and upper-cased, so " stream "
            // gives STREAM, and an unknown name makes valueOf throw IllegalArgumentException.
            return name == null || name.isEmpty() ? FILE : valueOf(name.trim().toUpperCase());
        }
    }

    /**
     * empty() returns this same instance on every call.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String description;
    public String uri;
    public Type type;
    public String artist;
    public String album;
    public String year;
    public String genre;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: two nulls are the same, a null and an item are not. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // The a == b test covers two nulls; otherwise a must be non-null, and matches rejects a
        // null b.
        return a == b || (a != null && a.matches(b));
    }

    public boolean matches(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote http(s) address: it can be shared as a link and downloaded to the cache. */
    public boolean hasShareableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isCacheable() {
        return !isAsset() && hasShareableUri();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel exactly; the four tag strings may be null,
        // which writeString accepts.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        // Written by name and read back with valueOf, so renaming a Type constant breaks reading
        // of parcels written before the rename.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
