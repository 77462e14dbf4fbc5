package quavonix.british.radio.ws;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import streamserver.StreamServer;

/** Branches of the track info that only one of the screens of issue 6 has. */
@RunWith(RobolectricTestRunner.class)
public class StationScreensIssue6Test {

    private Activity screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
    }

    private void open(Class<? extends Activity> type) throws Exception {
        screen = TestHost.openFromStart(type).get();
        list = screen.findViewById(R.id.recycler);
        TestHost.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private Dialog trackInfo() throws Exception {
        ContextMenuBuilder menu = TestHost.contextMenu(list.getChildAt(0));
        MenuItem info = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                info = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(info);
        TestHost.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Radio45095 says so when its getting-info dialog opens with no track to fetch. */
    @Test
    public void radio45095ToastsWhenTheTrackInfoHasNoTrack() throws Exception {
        open(Radio45095.class);
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.error_status_get_info_failed), ShadowToast.getTextOfLatestToast());
    }

    /** Radio45107 marks a stream whose server gave no status, and does not ask that server again. */
    @Test
    public void radio45107DoesNotAskAServerThatGaveNoStatusAgain() throws Exception {
        open(Radio45107.class);
        TestHost.server.stop();
        TestHost.server = null;
        Dialog first = trackInfo();
        assertEquals(View.GONE, first.findViewById(R.id.shoutcast_text).getVisibility());
        first.dismiss();
        ShadowDialog.reset();
        TestHost.server = new StreamServer(TestHost.PORT);
        TestHost.server.start();
        TestHost.server.setSongTitle("Evening News");
        Dialog second = trackInfo();
        assertEquals(((PlaylistAdapter) list.getAdapter()).getItem(0).title,
                ((TextView) second.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, second.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
