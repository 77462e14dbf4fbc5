package quavonix.british.radio.ws;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Branches that only the screens of issue 7 have. */
@RunWith(RobolectricTestRunner.class)
public class StationScreensIssue7Test {

    /** Radio45114: the progress dialog with no track to fetch says it can't get the info. */
    @Test
    public void radio45114TrackInfoWithNoTrackSaysItCannotGetIt() throws Exception {
        TestHost.setUp();
        Activity screen = TestHost.openFromStart(Radio45114.class).get();
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
