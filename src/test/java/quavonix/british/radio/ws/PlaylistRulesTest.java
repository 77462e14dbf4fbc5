/*
 * Tests the playlist rules through Radio45081_PlaylistManager and the Playlist classes directly. A
 * @Before method registers a local receiver that keeps the short names of the manager's
 * broadcasts. The helper run sends one action with a full set of extras and runs the queued
 * services, so each test can follow status and broadcasts step by step. Other tests check the PLS
 * and M3U stream parser, the JSON round trip and its failure on a truncated file, the next and
 * previous rules, and the parse of a stream server's status page.
 */
package quavonix.british.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the playlist jobs rest on: the manager's paths, expansion, the saved JSON. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private static final String PREFIX = "quavonix.british.radio.ws.Radio45081.PlaylistManager.";
    private static final String EXTRA = "quavonix.british.radio.ws.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so this list starts empty in each.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() throws Exception {
        TestHost.setUp();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
            }
        }, filter);
    }

    /**
     * Every action gets the same filename and all expand extras, so LOAD, EXPAND and a later LOAD
     * all work on rules.json; only maxAge changes between calls.
     */
    private void run(String action, long maxAge) throws Exception {
        Intent intent = new Intent(PREFIX + "action." + action, null, context, Radio45081_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", "rules.json");
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio45081_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio45081_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio45081_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio45081_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        context.startService(intent);
        TestHost.runServices();
    }

    /**
     * A template with only a name set; expansion fills in the tracks, and the name becomes the
     * playlist id checked after loading.
     */
    private static Playlist template() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.name = "Radio45081/rules";
        return expander.build();
    }

    @Test
    public void managerLoadsOnlyAFreshSavedPlaylist() throws Exception {
        // No file exists yet, so even a one-day max age yields NOT_FOUND.
        run("LOAD", 86400000L);
        assertEquals(PlaylistStatus.NOT_FOUND, Radio45081_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        Radio45081_PlaylistManager.setCurrentPlaylist(template());
        run("EXPAND", 0);
        assertEquals(PlaylistStatus.SAVED, Radio45081_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        // The 5 ms pause makes the saved file older than the 1 ms max age used next, so that load
        // reports STALE and broadcasts PLAYLIST_NOT_LOADED.
        Thread.sleep(5);
        run("LOAD", 1);
        assertEquals(PlaylistStatus.STALE, Radio45081_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        Radio45081_PlaylistManager.setCurrentPlaylist(null);
        // The same file, now older than 1 ms, loads as FRESH with a max age of 0, so 0 puts no age
        // limit on it; the current playlist was cleared first so the id can only come from the
        // file.
        run("LOAD", 0);
        assertEquals(PlaylistStatus.FRESH, Radio45081_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        assertEquals("Radio45081/rules", Radio45081_PlaylistManager.getCurrentPlaylist().id);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED"), broadcasts);
    }

    @Test
    public void expandingFailsWithoutATemplateOrWhenThePlaylistCantBeFetched() throws Exception {
        // With no template set, expanding fails and broadcasts ERROR.
        Radio45081_PlaylistManager.setCurrentPlaylist(null);
        run("EXPAND", 0);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio45081_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        // With the server stopped the streams cannot be fetched, so the second expand also fails,
        // and rules.json is never written.
        TestHost.server.stop();
        TestHost.server = null;
        Radio45081_PlaylistManager.setCurrentPlaylist(template());
        run("EXPAND", 0);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio45081_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts);
        assertFalse(new File(context.getFilesDir(), "rules.json").exists());
    }

    @Test
    public void plsAndM3uListTheirStreams() {
        // In PLS only the FileN values count, with the space after "=" trimmed; Title,
        // NumberOfEntries and Version lines are skipped and CRLF endings are handled.
        assertEquals(Arrays.asList("http://a/1", "http://a/2"), Playlist.PlaylistExpander.parseStreams(
                "[playlist]\r\nNumberOfEntries=2\r\nFile1=http://a/1\r\nTitle1=One\r\nFile2= http://a/2\r\nVersion=2\r\n"));
        // In M3U the lines starting with # and blank lines are skipped, and a URL keeps its query
        // string.
        assertEquals(Arrays.asList("http://b/1", "http://b/2?sid=1&type=mp3"), Playlist.PlaylistExpander.parseStreams(
                "#EXTM3U\n#EXTINF:-1,One\nhttp://b/1\n\nhttp://b/2?sid=1&type=mp3\n"));
    }

    @Test
    public void aSavedPlaylistReadsBackTheSame() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context)
                .fromResources(context, R.array.Radio45081_track_files, R.array.Radio45081_track_titles,
                        R.array.Radio45081_track_descriptions, R.array.Radio45081_track_types);
        expander.name = "Radio45081/json";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Playlist saved = expander.build();
        // The current index is saved too, and is read back as 0.
        saved.setCurrentIndex(0);
        new Playlist.PlaylistLoader(saved).save(context, "round.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round.json");
        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loaded.isEqualTo(saved));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(0, loaded.getCurrentIndex());
        // The loader's timestamp is the save time in wall-clock milliseconds, so it must lie
        // within a minute of now.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
    }

    @Test
    public void aDamagedSavedPlaylistFailsToLoad() throws Exception {
        java.io.OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        // A JSON object cut off after its first key, so parsing fails.
        out.write("{\"timestamp\":".getBytes());
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "bad.json");
        assertTrue(loader.hasFailed());
        assertNull(loader.getPlaylist(context));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = new Playlist.PlaylistExpander(context).fromResources(context, R.array.Radio45081_track_files,
                R.array.Radio45081_track_titles, R.array.Radio45081_track_descriptions, R.array.Radio45081_track_types).build();
        playlist.setCurrentIndex(0);
        // From index 0 a completed track does not advance under the default repeat mode, while a
        // manual next does and lands back on index 0, wrapping round.
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK a completed track replays the same index; previous from 0 wraps to the
        // last index.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(playlist.size() - 1, playlist.getCurrentIndex());
    }

    @Test
    public void theStatusPageGivesTheServersFigures() {
        // The body holds comma-separated fields in the order current listeners, status, peak, max,
        // unique, bitrate, then the song title, which keeps its own commas such as the one in
        // "Song, live".
        DownloadResult result = DownloadResult.parse("<html><body>3,1,7,32,5,128,Artist - Song, live</body></html>");
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(7, result.peakListeners);
        assertEquals(32, result.maxListeners);
        assertEquals(5, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, live", result.getSongTitle());
        // A body without those fields gives null rather than a result.
        assertNull(DownloadResult.parse("<html><body>Not found</body></html>"));
    }
}
