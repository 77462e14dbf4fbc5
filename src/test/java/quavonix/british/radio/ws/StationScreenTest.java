/*
 * Runs the same user-level checks against every station screen listed in screens(), opening each
 * one by its simple class name through TestHost with a playlist in place. Each test calls
 * TestHost.setUp and opens the screen first, then drives it by clicks, menu items and lifecycle
 * steps. A test that starts service work calls TestHost.runServices before it reads player or
 * playlist state, because the state is only checked after that call returns. The screen's name
 * also builds the stream URL on the local test server, the saved playlist file name, the title
 * resource and the broadcast action.
 */
package quavonix.british.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;


import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of each station screen, driven from the start as a user does. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest {

    /**
     * Each row holds one simple class name, and "{0}" labels the run with it. Every name must be
     * an Activity subclass in this package, or openScreen fails with ClassNotFoundException or
     * ClassCastException before any test body runs.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Radio45081"},
                {"Radio45082"},
                {"Radio45083"},
                {"Radio45089"},
                {"Radio45092"},
                {"Radio45095"},
                {"Radio45099"},
                {"Radio45102"},
                {"Radio45107"},
                {"Radio45110"},
                {"Radio45111"},
                {"Radio45114"},
                {"Radio45116"},
                {"Radio45124"},
                {"Radio45131"},
                {"Radio45132"},
                {"Radio45138"},
                {"Radio45139"},
                {"Radio46204"},
                {"Radio46205"},
                {"Radio46265"},
                {"Radio46268"},
                {"Radio46269"},
        });
    }

    /**
     * The screen's simple class name, such as "Radio45081", from which the class, the playlist
     * file, the title resource and the broadcast action are derived.
     */
    private final String name;
    /**
     * Kept so tests can pause, stop, destroy or recreate the screen that openScreen opened.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Tests that reopen or recreate the screen reassign this, so list may then point at a view of
     * the old screen.
     */
    private Activity screen;
    private RecyclerView list;

    public StationScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void openScreen() throws Exception {
        TestHost.setUp();
        // The package prefix turns a name like "Radio45081" into
        // "quavonix.british.radio.ws.Radio45081"; asSubclass rejects a class that is not an
        // Activity.
        controller = TestHost.openWithPlaylist(Class.forName("quavonix.british.radio.ws." + name).asSubclass(Activity.class));
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
    }

    /**
     * Fails with a ClassCastException if the id is not a TextView, or a NullPointerException if
     * the screen has no such view.
     */
    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private AudioService service() {
        return TestHost.service(AudioService.class);
    }

    private String stream() {
        return "http://localhost:" + TestHost.PORT + "/stream/" + name;
    }

    private MenuItem contextItem(int row, String title) {
        return TestHost.contextItem(screen, row, title);
    }

    /**
     * The title resource is found by name at runtime, so Radio45081 needs a string
     * "Radio45081_activity_title". If it is missing, getIdentifier returns 0 and getString throws.
     */
    @Test
    public void opensFromTheStartWithItsExpandedPlaylist() throws Exception {
        View row = list.getChildAt(0);
        assertEquals(screen.getString(screen.getResources().getIdentifier(name + "_activity_title", "string",
                screen.getPackageName())), ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(stream(), ((PlaylistAdapter) list.getAdapter()).getItem(0).uri);
        assertTrue(new File(screen.getFilesDir(), name + "_playlist.json").exists());
    }

    /**
     * The refresh item's action view is expanded while the refresh runs and collapsed once
     * runServices lets it finish, with the list holding one item and the playlist status SAVED.
     */
    @Test
    public void refreshExpandsThePlaylistAgainAndStopsTheSpinner() throws Exception {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        TestHost.runServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, TestHost.playlistStatus(screen));
    }

    /**
     * The refresh is started and the screen paused and stopped before the service work runs, so
     * the result arrives while the screen is in the background.
     */
    @Test
    public void aRefreshThatEndsWhileTheScreenIsAwayReachesThePlayer() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.refresh);
        controller.pause().stop();
        TestHost.runServices();
        // The stopped player takes the expanded playlist, not the one it replaces.
        assertSame(TestHost.currentPlaylist(screen), service().getPlaylist());
    }

    /**
     * Each click is followed by runServices, so the service has handled the command before its
     * state and the visible buttons are checked.
     */
    @Test
    public void playPauseAndStopFollowTheService() throws Exception {
        screen.findViewById(R.id.play).performClick();
        TestHost.runServices();
        assertEquals(AudioService.PlayerState.Playing, service().getState());
        assertEquals(stream(), service().getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(((PlaylistAdapter) list.getAdapter()).getItem(0).title, text(R.id.track_title));

        screen.findViewById(R.id.pause).performClick();
        TestHost.runServices();
        assertEquals(AudioService.PlayerState.Paused, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.stop).performClick();
        TestHost.runServices();
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        list.getChildAt(0).performClick();
        TestHost.runServices();
        assertEquals(AudioService.PlayerState.Playing, service().getState());
        // The rows are laid out again so the playing indicator reflects the service state before
        // it is read.
        TestHost.layOut(screen);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.playing_indicator).getVisibility());
    }

    @Test
    public void shuffleAndRepeatModesFromTheMenuReachThePlaylistAndAreKept() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        Playlist playlist = service().getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // Both modes are stored as enum names in the preferences file named after AudioActivity,
        // which every station screen shares.
        android.content.SharedPreferences prefs = screen.getSharedPreferences("quavonix.british.radio.ws.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void theModesChosenAreKeptWhenTheScreenLoadsItsSavedPlaylist() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // The old screen is destroyed and its service work run before the in-memory playlist is
        // forgotten, so the new screen must load the saved file to get the modes.
        controller.pause().stop().destroy();
        TestHost.runServices();
        TestHost.forgetCurrentPlaylist(screen);
        screen = TestHost.openWithPlaylist(screen.getClass()).get();
        Playlist loaded = TestHost.currentPlaylist(screen);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void aDamagedSavedPlaylistIsReportedAsALoadErrorAndExpandedAgain() throws Exception {
        List<String> reasons = new ArrayList<>();
        // The action carries the screen's own name, so each screen's failure is heard on its own
        // channel.
        IntentFilter filter = new IntentFilter("quavonix.british.radio.ws." + name + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        // An intent filter must hold every category an intent carries, so adding the default
        // category lets a broadcast that carries it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reasons.add(intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        controller.pause().stop().destroy();
        TestHost.runServices();
        // The file is overwritten only after the old screen has been destroyed and its service
        // work run, so nothing rewrites it before the reopen. The truncated JSON then cannot be
        // parsed.
        OutputStream out = screen.openFileOutput(name + "_playlist.json", Context.MODE_PRIVATE);
        out.write("{\"timestamp\":".getBytes());
        out.close();
        TestHost.forgetCurrentPlaylist(screen);
        screen = TestHost.openWithPlaylist(screen.getClass()).get();
        // Exactly one ERROR_LOADING status is expected, after which the playlist is expanded again
        // and its first item again points at the stream.
        assertEquals(Arrays.asList(PlaylistStatus.ERROR_LOADING.name()), reasons);
        assertEquals(stream(), ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0).uri);
    }

    /**
     * A freshly opened screen has nothing playing, so the menu item answers with a toast instead
     * of scrolling.
     */
    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheStreamServersStatus() throws Exception {
        // The test server reports this song title and a bitrate of 128, which the dialog formats
        // into its title and status lines.
        TestHost.server.setSongTitle("Evening News");
        Dialog dialog = TestHost.trackInfo(screen);
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        assertTrue(title, title.endsWith("Evening News"));
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void trackInfoWithTheServerDownShowsTheTrackWithoutStatus() throws Exception {
        // With the server stopped and the field cleared, the dialog falls back to the playlist
        // item's title and hides the status line.
        TestHost.server.stop();
        TestHost.server = null;
        Dialog dialog = TestHost.trackInfo(screen);
        assertEquals(((PlaylistAdapter) list.getAdapter()).getItem(0).title,
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /**
     * contextItem returns null when the menu has no item with that title, so a live stream must
     * offer neither ringtone nor alarm entries.
     */
    @Test
    public void aLiveStreamIsNotOfferedAsARingtoneButCanBeShared() throws Exception {
        assertNull(contextItem(0, screen.getString(R.string.audio_context_menu_ringtone)));
        assertNull(contextItem(0, screen.getString(R.string.audio_context_menu_alarm_sound)));
        screen.onContextItemSelected(contextItem(0, screen.getString(R.string.audio_context_menu_share)));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(0);
        // Here the title and URI are joined inside the formatted string, for example listening_to
        // applied to "title uri".
        assertEquals(screen.getString(R.string.listening_to, item.title + " " + item.uri), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Before anything plays, the shared text names the app. Once playing, the URI is appended
     * after the formatted string, unlike the context-menu share.
     */
    @Test
    public void shareFromTheMenuSharesWhatIsPlaying() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.findViewById(R.id.play).performClick();
        TestHost.runServices();
        shadowOf(screen).clickMenuItem(R.id.share);
        AudioItem item = service().getCurrentItem();
        assertEquals(screen.getString(R.string.listening_to, item.title) + " " + item.uri,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Up must start StartActivity and finish this screen.
     */
    @Test
    public void upGoesBackToTheStart() throws Exception {
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /**
     * The track info dialog is opened, its title recorded, and the screen recreated to check that
     * the reshown dialog holds the same title.
     */
    @Test
    public void theTrackInfoOnShowKeepsAcrossRotation() throws Exception {
        String title = ((TextView) TestHost.trackInfo(screen).findViewById(R.id.title_text)).getText().toString();
        // The dialog list is cleared so getLatestDialog returns the dialog shown after recreation,
        // not the one opened before it.
        ShadowDialog.reset();
        screen = controller.recreate().get();
        TestHost.runServices();
        // The host shows the managed dialog again; Robolectric leaves that to the test.
        screen.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }
}
