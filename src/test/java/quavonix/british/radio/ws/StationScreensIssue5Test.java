package quavonix.british.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Branches that only some screens of issue 5 have: the "getting track info" dialog shown again by
 * the host (as after a rotation) when no track is being fetched any more.
 */
@RunWith(RobolectricTestRunner.class)
public class StationScreensIssue5Test {

    private Activity open(Class<? extends Activity> type) throws Exception {
        TestHost.setUp();
        Activity screen = TestHost.openFromStart(type).get();
        ShadowDialog.reset();
        return screen;
    }

    @Test
    public void radio45082SaysTheTrackWasNotFoundWhenNoTrackIsBeingFetched() throws Exception {
        Activity screen = open(Radio45082.class);
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.audio_not_found_exception_dialog_title),
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void radio45083SaysItCannotGetTheTrackInfoWhenNoTrackIsBeingFetched() throws Exception {
        Activity screen = open(Radio45083.class);
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
