/*
 * Checks that the start list shows one row per entry in R.array.start_screens, each titled by the
 * string resource named after that entry's simple class name plus "_activity_title".
 */
package quavonix.british.radio.ws;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void listsTheScreensInTheBuildByTitle() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ListView list = start.findViewById(android.R.id.list);
        String[] screens = start.getResources().getStringArray(R.array.start_screens);
        assertEquals(screens.length, list.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            // Entries are full class names; the text after the last dot is the simple name used to
            // find the title.
            String simpleName = screens[i].substring(screens[i].lastIndexOf('.') + 1);
            int title = start.getResources().getIdentifier(simpleName + "_activity_title", "string", start.getPackageName());
            assertEquals(start.getString(title), list.getAdapter().getItem(i));
        }
    }
}
