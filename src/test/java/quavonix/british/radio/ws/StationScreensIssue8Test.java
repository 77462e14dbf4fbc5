package quavonix.british.radio.ws;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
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

/** Branches of the track-info job that only one screen of this issue has. */
@RunWith(RobolectricTestRunner.class)
public class StationScreensIssue8Test {

    private static Activity open(Class<? extends Activity> type) throws Exception {
        TestHost.setUp();
        Activity screen = TestHost.openFromStart(type).get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        TestHost.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return screen;
    }

    private static Dialog trackInfo(Activity screen) throws Exception {
        ShadowDialog.reset();
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = TestHost.contextMenu(list.getChildAt(0));
        MenuItem info = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                info = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(info);
        TestHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Radio45124 remembers a stream whose server gave no status and does not ask it again. */
    @Test
    public void radio45124DoesNotAskAgainAStreamThatGaveNoStatus() throws Exception {
        Activity screen = open(Radio45124.class);
        TestHost.server.stop();
        TestHost.server = null;
        Dialog first = trackInfo(screen);
        assertEquals(View.GONE, first.findViewById(R.id.shoutcast_text).getVisibility());

        TestHost.server = new StreamServer(TestHost.PORT);
        TestHost.server.start();
        TestHost.server.setSongTitle("Evening News");
        Dialog second = trackInfo(screen);
        assertEquals("Radio 45124", ((TextView) second.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, second.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Radio45131 says so with a toast when its "getting track info" dialog has no track to look up. */
    @Test
    public void radio45131ToastsWhenThereIsNoTrackToLookUp() throws Exception {
        Activity screen = open(Radio45131.class);
        screen.showDialog(3);
        TestHost.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
