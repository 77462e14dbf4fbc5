/*
 * Opens Audio535697 through the start screen and drives its real list, buttons, menus and context
 * menus. It then checks the resulting state of AudioService, AudioCacheService, dialogs, toasts,
 * files and preferences. Tracks 1 and 2 come from a local HTTP server on TestHost.PORT, and track
 * 0 is an asset. After any action that goes through a service, a test calls TestHost.runServices
 * before it asserts.
 */
package quavonix.british.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the audio-player screen Audio535697 and its cache, driven from the start. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * These are rows 1 and 2 of the screen's playlist; row 0 is the asset audio535697.wav.
     */
    private static final String FILE_1 = "http://localhost:" + TestHost.PORT + "/files/Audio535697_1.wav";
    private static final String FILE_2 = "http://localhost:" + TestHost.PORT + "/files/Audio535697_2.wav";

    /**
     * Kept so a test can take the screen through pause and stop.
     */
    private ActivityController<Audio535697> controller;
    private Audio535697 screen;
    private RecyclerView list;

    @Before
    public void openScreen() throws Exception {
        // A new process: no cache maps registered yet.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio535697_cache.dat", null);
        TestHost.setUp();
        controller = TestHost.openFromStart(Audio535697.class);
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        // The adapter can appear or fill after onCreate, so the test waits until it has rows.
        TestHost.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // RecyclerView creates child views only during layout, and list.getChildAt depends on
        // them.
        layOut();
    }

    private void layOut() {
        View root = screen.getWindow().getDecorView();
        // A fixed 480 by 800 size gives enough room to lay out rows 0 to 2, which the tests reach
        // by index.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private AudioService service() {
        return TestHost.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return TestHost.service(AudioCacheService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Opens the context menu of an on-screen row and selects the item whose title matches the
     * string. A missing item fails the test with the row and title named.
     */
    private void contextItem(int row, int titleResId) {
        ContextMenuBuilder menu = TestHost.contextMenu(list.getChildAt(row));
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(titleResId))) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(titleResId) + " on row " + row);
    }

    private Dialog awaitTrackInfo() throws Exception {
        // Waits for a showing dialog that has title_text, so another dialog showing first does not
        // count.
        TestHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The rows must follow the order of R.array.Audio535697_track_titles, and no track shows
     * before playback starts.
     */
    @Test
    public void opensFromTheStartWithItsTracks() {
        String[] titles = screen.getResources().getStringArray(R.array.Audio535697_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void playPauseStopPrevNextAndSeek() throws Exception {
        screen.findViewById(R.id.play).performClick();
        TestHost.runServices();
        assertEquals(AudioService.PlayerState.Playing, service().getState());
        assertTrue(service().getCurrentItem().isAsset());
        // The total of 10:00 matches the seek bar maximum of 600000 ms below.
        assertEquals("10:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        TestHost.runServices();
        assertEquals(AudioService.PlayerState.Paused, service().getState());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(600000, seekBar.getMax());
        // 90000 ms is 90 seconds, so the current time should read 1:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
        TestHost.runServices();
        assertEquals(90000, service().getPosition());
        assertEquals("1:30", text(R.id.time_current));

        // Next from the asset at row 0 moves to FILE_1 at row 1, and prev returns to the asset.
        screen.findViewById(R.id.next).performClick();
        TestHost.runServices();
        assertEquals(FILE_1, service().getCurrentItem().uri);
        screen.findViewById(R.id.prev).performClick();
        TestHost.runServices();
        assertTrue(service().getCurrentItem().isAsset());


        // Stop is an options-menu item, not a button, and it resets the track title to no_track.
        shadowOf(screen).clickMenuItem(R.id.stop);
        TestHost.runServices();
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicators() throws Exception {
        screen.findViewById(R.id.play).performClick();
        TestHost.runServices();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        Playlist playlist = service().getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Next follows the shuffle order that was drawn.
        AudioItem expected = playlist.shuffledItems.get((playlist.shuffledItems.indexOf(service().getCurrentItem()) + 1) % 3);
        screen.findViewById(R.id.next).performClick();
        TestHost.runServices();
        assertEquals(expected, service().getCurrentItem());

        // Each tap moves the repeat mode one step: first ONE_TRACK, then ALL_TRACKS.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // Both modes are stored by constant name in the preferences file named after
        // AudioActivity.
        android.content.SharedPreferences prefs = screen.getSharedPreferences("quavonix.british.radio.ws.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoShowsAFilesTags() throws Exception {
        // The tags must be registered before the menu action, because the task reads them as soon
        // as it starts. Row 1 is FILE_1, and its title tag stays unset.
        DataSource source = DataSource.toDataSource(FILE_1, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        contextItem(1, R.string.audio_context_menu_track_info);
        Dialog dialog = awaitTrackInfo();
        assertEquals("The Band", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("First Album", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void trackInfoOfAFileWithoutReadableTagsShowsTheTrackOnly() throws Exception {
        // The exception makes setDataSource throw a RuntimeException, so RemoteMetadataTask
        // returns four null tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FILE_2, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        contextItem(2, R.string.audio_context_menu_track_info);
        Dialog dialog = awaitTrackInfo();
        // With no tags, the dialog falls back to the adapter's title, hides the artist and keeps
        // the description.
        assertEquals(((PlaylistAdapter) list.getAdapter()).getItem(2).title,
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.description_text).getVisibility());
    }

    @Test
    public void setsTracksAsRingtoneNotificationAndAlarmSound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // External storage must be mounted and writable for SetRingtoneService to copy into the
        // public folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaStoreStandIn mediaStore = new MediaStoreStandIn();
        // MediaStoreStandIn is registered under the media store authority, so inserts get a URI
        // and the test can read back each row's file path.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.MediaStore.AUTHORITY, mediaStore);
        contextItem(0, R.string.audio_context_menu_ringtone);
        contextItem(1, R.string.audio_context_menu_notification_sound);
        contextItem(2, R.string.audio_context_menu_alarm_sound);
        // All three requests are queued before the services run once.
        TestHost.runServices();
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] names = {"audio535697.wav", "Audio535697_1.wav", "Audio535697_2.wav"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), names[i]);
            // 44 bytes is the size of a plain WAV header, so anything longer means audio data was
            // copied.
            assertTrue(file.getPath(), file.length() > 44);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertNotNull(sound);
            // The default sound's URI must be the row whose path is the copied file.
            assertEquals(file.getAbsolutePath(), mediaStore.files.get(sound));
        }
    }

    /** The host's media store: it takes the sounds' rows and says their files are audio. */
    static final class MediaStoreStandIn extends android.content.ContentProvider {
        /**
         * Maps each inserted row URI to the file path that was inserted with it.
         */
        final java.util.Map<Uri, String> files = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            // Numbers rows by count, so the first insert appends 1 and the second 2.
            Uri row = Uri.withAppendedPath(uri, String.valueOf(files.size() + 1));
            files.put(row, values.getAsString(android.provider.MediaStore.MediaColumns.DATA));
            return row;
        }

        @Override
        public String getType(Uri uri) {
            // Gives a type only for rows this provider inserted.
            return files.containsKey(uri) ? "audio/wav" : null;
        }
    }

    @Test
    public void shareOffersTheTrackWithItsAddress() throws Exception {
        // The share text joins the title and the URI with a space inside the listening_to string.
        contextItem(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(1);
        assertEquals(screen.getString(R.string.listening_to, item.title + " " + item.uri), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cachesAFilePlaysItFromTheCacheAndDeletesIt() throws Exception {
        contextItem(1, R.string.audio_context_menu_cache);
        // The download shows a foreground notification titled status_downloading until it
        // finishes.
        assertEquals(screen.getString(R.string.status_downloading),
                shadowOf(shadowOf(cache()).getLastForegroundNotification()).getContentTitle());
        TestHost.runServices();
        assertTrue(cache().isInCache(FILE_1));
        File cached = new File(cache().getFilePath(FILE_1));
        // Cached files live in the cache folder under the app's files directory.
        assertEquals(new File(screen.getFilesDir(), "cache"), cached.getParentFile());
        assertTrue(cached.length() > 44);

        list.getChildAt(1).performClick();
        TestHost.runServices();
        assertEquals(AudioService.PlayerState.Playing, service().getState());
        ShadowMediaPlayer player = shadowOf(currentPlayer());
        // Playing a cached track must use the local file path, not its URL.
        assertEquals(DataSource.toDataSource(cached.getPath()), player.getDataSource());

        // Asked again for a file that is cached, the service says so and drops its notification.
        assertTrue(cache().queueDownload(FILE_1, false, false, null));
        assertTrue(shadowOf(cache()).isForegroundStopped());

        contextItem(1, R.string.audio_context_menu_delete_cached);
        // Deletion is waited on instead of run with runServices.
        TestHost.await(() -> !cache().isInCache(FILE_1));
        assertFalse(cached.exists());
    }

    @Test
    public void aFailedDownloadIsNotCached() throws Exception {
        // With the server stopped, the download of FILE_2 cannot connect.
        TestHost.server.stop();
        TestHost.server = null;
        contextItem(2, R.string.audio_context_menu_cache);
        TestHost.runServices();
        assertEquals(CacheItem.CacheState.ERROR, cache().getItem(FILE_2).state);
        assertFalse(cache().isInCache(FILE_2));
    }

    @Test
    public void aCancelledDownloadIsNotCached() throws Exception {
        contextItem(2, R.string.audio_context_menu_cache);
        // The cancel comes before the services run, so the download never finishes and leaves no
        // file.
        contextItem(2, R.string.audio_context_menu_cancel_download);
        TestHost.runServices();
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(FILE_2).state);
        assertFalse(cache().isInCache(FILE_2));
        assertFalse(new File(cache().getFilePath(FILE_2)).exists());
    }

    @Test
    public void theSavedCacheIsReadBackByTheNextCacheService() throws Exception {
        contextItem(1, R.string.audio_context_menu_cache);
        TestHost.runServices();
        // The screen goes away and with it the cache service, which saves its cache.
        controller.pause().stop();
        // onDestroy is called directly, and this is what saves the cache.
        cache().onDestroy();
        TestHost.runServices();
        // Clearing the registered map forces the next service to read the saved cache file instead
        // of reusing memory.
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.switchCache("audio_cache.dat");
        TestHost.runServices();
        assertTrue(next.isInCache(FILE_1));
        // FILE_2 was never cached, so the saved cache must not contain it.
        assertFalse(next.isInCache(FILE_2));
    }

    private android.media.MediaPlayer currentPlayer() throws Exception {
        // Reads AudioService's private player field by name; renaming that field breaks this
        // helper.
        java.lang.reflect.Field field = AudioService.class.getDeclaredField("player");
        field.setAccessible(true);
        return (android.media.MediaPlayer) field.get(service());
    }
}
