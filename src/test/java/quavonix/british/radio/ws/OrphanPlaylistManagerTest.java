/*
 * Drives Radio45130_PlaylistManager purely through service intents, with TestHost.runServices
 * running each queued job, and records the short names of the manager's local broadcasts to check
 * their order. The steps must run in sequence: a load before any file exists, an expand of a
 * host-supplied template that also saves, a load of that saved file with the current playlist
 * cleared, and a save under a second name. The stored status read after each step and the final
 * broadcast list together show what each action did.
 */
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

/** The playlist managers whose screens the source lacks, driven as their host drives them */
@RunWith(RobolectricTestRunner.class)
public class OrphanPlaylistManagerTest {

    /**
     * Actions and broadcasts are named under this per-station prefix, while the extra keys below
     * share one prefix across all managers.
     */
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
        // An IntentFilter only matches an intent whose every category it lists, so the default
        // category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix and "broadcast." so only names such as PLAYLIST_SAVED are
                // kept.
                broadcasts.add(intent.getAction().substring((PREFIX + "broadcast.").length()));
            }
        }, filter);

        app.startService(Radio45130_PlaylistManager.createLoadIntent(app, "Radio45130_playlist.json"));
        TestHost.runServices();
        assertEquals(PlaylistStatus.NOT_FOUND, Radio45130_PlaylistManager.getStoredStatus(app));

        // Not saved yet: the host hands over its playlist and has it expanded from the arrays.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.name = "Radio45130/playlist";
        // Expansion starts from the playlist set here; the track arrays are Radio45081's, which is
        // why the loaded stream URI below ends in Radio45081.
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

        // Clearing the current playlist makes the next load's result come from the saved file
        // alone.
        Radio45130_PlaylistManager.setCurrentPlaylist(null);
        app.startService(Radio45130_PlaylistManager.createLoadIntent(app, "Radio45130_playlist.json"));
        TestHost.runServices();
        assertEquals(PlaylistStatus.FRESH, Radio45130_PlaylistManager.getStoredStatus(app));
        Playlist loaded = Radio45130_PlaylistManager.getCurrentPlaylist();
        assertEquals("Radio45130/playlist", loaded.id);
        // The expanded URI points at the local test server on TestHost.PORT.
        assertEquals("http://localhost:" + TestHost.PORT + "/stream/Radio45081", loaded.getUri(0));

        Intent save = new Intent(PREFIX + "action.SAVE", null, app, Radio45130_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", "Radio45130_copy.json");
        app.startService(save);
        TestHost.runServices();
        assertTrue(new File(app.getFilesDir(), "Radio45130_copy.json").exists());
        // One broadcast per step, except that the expand produces both EXPANDED and SAVED because
        // SAVE_AFTER_EXPANDING was set.
        assertEquals(java.util.Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
    }
}
