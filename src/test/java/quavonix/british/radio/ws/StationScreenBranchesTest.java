/*
 * Exercises track-info paths that differ between station screens. Each screen is opened through
 * TestHost with a fresh host and cleared toasts. Dialog 3 is then shown directly to check the
 * message each screen gives when it has no track to fetch. In the second test the track-info
 * dialog is requested twice around a server restart, to check that a failed status request is not
 * repeated.
 */
package quavonix.british.radio.ws;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import streamserver.StreamServer;

/** Track-info branches that only some station screens have, each screen through its own code. */
@RunWith(RobolectricTestRunner.class)
public class StationScreenBranchesTest {

    private static Activity open(Class<? extends Activity> type) throws Exception {
        TestHost.setUp();
        // Resetting the toasts keeps the previous screen's toast from being read as this one's.
        ShadowToast.reset();
        return TestHost.openWithPlaylist(type).get();
    }

    /** The "getting track info" dialog shown again by the host (as after a rotation) with no track to fetch. */
    @Test
    public void theTrackInfoWithNoTrackToFetchSaysSo() throws Exception {
        // Pairs each screen class with the string it toasts; the two that differ show that each
        // screen takes its own path.
        Object[][] toasts = {
                {Radio45083.class, R.string.unable_to_get_track_info},
                {Radio45095.class, R.string.error_status_get_info_failed},
                {Radio45114.class, R.string.unable_to_get_track_info},
                {Radio45131.class, R.string.unable_to_get_track_info},
                {Radio46204.class, R.string.unable_to_get_track_info},
                {Radio46205.class, R.string.error_could_not_get_selected_item},
                {Radio46269.class, R.string.unable_to_get_track_info},
        };
        for (Object[] expected : toasts) {
            Activity screen = open((Class<? extends Activity>) expected[0]);
            screen.showDialog(3);
            // The toast may come from asynchronous work, so the test waits for it rather than
            // reading at once.
            TestHost.await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(screen.getClass().getSimpleName(), screen.getString((Integer) expected[1]), ShadowToast.getTextOfLatestToast());
        }
        // Radio45082 answers with an error dialog instead of a toast, so its title is read from
        // the latest dialog.
        Activity screen = open(Radio45082.class);
        ShadowDialog.reset();
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.audio_not_found_exception_dialog_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    /** A stream whose server gave no status is remembered and its server not asked again. */
    @Test
    public void aStreamWhoseServerGaveNoStatusIsNotAskedAgain() throws Exception {
        for (Class<? extends Activity> type : java.util.Arrays.asList(Radio45083.class, Radio45107.class, Radio45114.class, Radio45116.class,
                Radio45124.class, Radio45131.class, Radio46204.class, Radio46205.class, Radio46269.class)) {
            Activity screen = open(type);
            // The first request is made with the server down, so no status comes back; that dialog
            // is dismissed before the server is restarted with a song title.
            TestHost.server.stop();
            TestHost.server = null;
            TestHost.trackInfo(screen).dismiss();
            TestHost.server = new StreamServer(TestHost.PORT);
            TestHost.server.start();
            TestHost.server.setSongTitle("Evening News");
            Dialog second = TestHost.trackInfo(screen);
            // The pause and service run give any new status request time to finish, so a title
            // still equal to the playlist item's and a hidden status view show the server was not
            // asked again.
            Thread.sleep(300);
            TestHost.runServices();
            assertEquals(type.getSimpleName(), ((PlaylistAdapter) ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler))
                    .getAdapter()).getItem(0).title, ((TextView) second.findViewById(R.id.title_text)).getText().toString());
            assertEquals(type.getSimpleName(), View.GONE, second.findViewById(R.id.shoutcast_text).getVisibility());
        }
    }
}
