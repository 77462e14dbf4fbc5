package quavonix.british.radio.ws;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import streamserver.StreamServer;

/** The track-info branches that only Radio46204 or Radio46205 has. */
@RunWith(RobolectricTestRunner.class)
public class StationScreensIssue9Test {

    private static <T extends AndromoActivity> T open(Class<T> type) throws Exception {
        TestHost.setUp();
        T screen = TestHost.openFromStart(type).get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        TestHost.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return screen;
    }

    private static void askTrackInfo(AndromoActivity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = TestHost.contextMenu(list.getChildAt(0));
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                screen.onContextItemSelected(item);
            }
        }
    }

    private static Dialog awaitTrackInfo() throws Exception {
        TestHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void radio46204TrackInfoWithNoTrackPendingSaysItCannotGetTheInfo() throws Exception {
        Radio46204 screen = open(Radio46204.class);
        screen.showDialog(3);
        TestHost.runServices();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void radio46205TrackInfoWithNoTrackPendingSaysItCouldNotGetTheTrack() throws Exception {
        Radio46205 screen = open(Radio46205.class);
        screen.showDialog(3);
        TestHost.runServices();
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void radio46205DoesNotAskAgainAStreamWhoseServerGaveNoStatus() throws Exception {
        Radio46205 screen = open(Radio46205.class);
        TestHost.server.stop();
        TestHost.server = null;
        askTrackInfo(screen);
        awaitTrackInfo().dismiss();
        ShadowDialog.reset();

        TestHost.server = new StreamServer(TestHost.PORT);
        TestHost.server.start();
        TestHost.server.setSongTitle("Evening News");
        askTrackInfo(screen);
        Dialog dialog = awaitTrackInfo();
        Thread.sleep(500);
        TestHost.runServices();
        assertEquals(screen.getString(R.string.Radio46205_activity_title),
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
