package quavonix.british.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import streamserver.StreamServer;

/** The playlist managers whose screens the source lacks, driven as their host drives them; branches only Radio46269 has. */
@RunWith(RobolectricTestRunner.class)
public class StationScreensIssue10Test {

    private static final String PREFIX = "quavonix.british.radio.ws.Radio45130.PlaylistManager.";
    private static final String EXTRA = "quavonix.british.radio.ws.PlaylistManager.extra.";

    /** Radio45130 has no screen: its manager is driven by intents as a screen would drive it. */
    @Test
    public void orphanManagerLoadsExpandsAndSavesByIntent() throws Exception {
        TestHost.setUp();
        Application app = RuntimeEnvironment.getApplication();
        final List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring((PREFIX + "broadcast.").length()));
            }
        }, filter);

        app.startService(Radio45130_PlaylistManager.createLoadIntent(app, "Radio45130_playlist.json"));
        TestHost.runServices();
        assertEquals(PlaylistStatus.NOT_FOUND, Radio45130_PlaylistManager.getStoredStatus(app));

        // Not saved yet: the host hands over its playlist and has it expanded from the arrays.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.name = "Radio45130/playlist";
        Radio45130_PlaylistManager.setCurrentPlaylist(template.build());
        Intent expand = new Intent(PREFIX + "action.EXPAND", null, app, Radio45130_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio45081_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio45081_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio45081_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio45081_track_types);
        expand.putExtra(EXTRA + "FILENAME", "Radio45130_playlist.json");
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        app.startService(expand);
        TestHost.runServices();
        assertEquals(PlaylistStatus.SAVED, Radio45130_PlaylistManager.getStoredStatus(app));
        assertTrue(new File(app.getFilesDir(), "Radio45130_playlist.json").exists());

        Radio45130_PlaylistManager.setCurrentPlaylist(null);
        app.startService(Radio45130_PlaylistManager.createLoadIntent(app, "Radio45130_playlist.json"));
        TestHost.runServices();
        assertEquals(PlaylistStatus.FRESH, Radio45130_PlaylistManager.getStoredStatus(app));
        Playlist loaded = Radio45130_PlaylistManager.getCurrentPlaylist();
        assertEquals("Radio45130/playlist", loaded.id);
        assertEquals("http://localhost:" + TestHost.PORT + "/stream/Radio45081", loaded.getUri(0));

        Intent save = new Intent(PREFIX + "action.SAVE", null, app, Radio45130_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", "Radio45130_copy.json");
        app.startService(save);
        TestHost.runServices();
        assertTrue(new File(app.getFilesDir(), "Radio45130_copy.json").exists());
        assertEquals(java.util.Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
    }

    /** Radio46269 remembers a stream whose server gave no status and does not ask it again. */
    @Test
    public void radio46269DoesNotAskAgainAStreamThatGaveNoStatus() throws Exception {
        TestHost.setUp();
        Radio46269 screen = TestHost.openFromStart(Radio46269.class).get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        TestHost.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        TestHost.server.stop();
        TestHost.server = null;
        assertEquals(View.GONE, trackInfo(screen).findViewById(R.id.shoutcast_text).getVisibility());

        TestHost.server = new StreamServer(TestHost.PORT);
        TestHost.server.start();
        TestHost.server.setSongTitle("Evening News");
        trackInfo(screen);
        // Robolectric prepares a managed dialog only when it creates it, so the texts that the
        // shown dialog 2 would get are read from the screen.
        assertEquals("Radio 46269", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
    }

    /** Radio46269: the progress dialog with no track to fetch says it can't get the info. */
    @Test
    public void radio46269TrackInfoWithNoTrackSaysItCannotGetIt() throws Exception {
        TestHost.setUp();
        Activity screen = TestHost.openFromStart(Radio46269.class).get();
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private static Dialog trackInfo(Activity screen) throws Exception {
        ShadowDialog.reset();
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = TestHost.contextMenu(list.getChildAt(0));
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        TestHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Frees the stand-in's port for test classes that run in another sandbox. */
    @After
    public void stopServer() {
        if (TestHost.server != null) {
            TestHost.server.stop();
            TestHost.server = null;
        }
    }
}
