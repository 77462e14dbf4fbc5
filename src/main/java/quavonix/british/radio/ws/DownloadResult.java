/*
 * Parses a comma-separated status line into listener counts, bitrate and title. parse() answers
 * null for anything malformed, and empty() answers one shared instance.
 */
package quavonix.british.radio.ws;

/**
 * A stream server's status as its Shoutcast status page (/7.html) gives it:
 * "current,status,peak,max,unique,bitrate,song title". empty() stands for "no status".
 */
public class DownloadResult {

    /**
     * Every empty() call returns this same object, so a change to its fields shows through all of
     * them.
     */
    private static final DownloadResult EMPTY = new DownloadResult();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    public static DownloadResult empty() {
        return EMPTY;
    }

    /** Reads the page's body; null when it does not hold the seven fields. */
    static DownloadResult parse(String html) {
        // When the page has a body element, the whole text is replaced by that element's content;
        // without one, the text passes through unchanged and is parsed as it is.
        String body = html.replaceAll("(?is).*<body>(.*)</body>.*", "$1").trim();
        // The limit of 7 keeps commas inside the song title: "12,1,40,100,9,128,Artist - Song,
        // Live" gives the title "Artist - Song, Live".
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        DownloadResult result = new DownloadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // One non-numeric count rejects the whole status rather than giving a partly filled
            // result.
            return null;
        }
        result.songTitle = fields[6].trim();
        return result;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
