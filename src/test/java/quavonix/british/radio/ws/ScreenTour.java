/*
 * Renders each screen of the app to a PNG under target/screens. The start activity is saved first.
 * Then each row of its list is clicked and the activity that click started is built from its
 * intent. After waiting for its track list to fill, the screen is saved under the next number.
 */
package quavonix.british.radio.ws;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command of the README (mvn test -Dtest=ScreenTour): starts the app in Robolectric
 * and writes target/screens/NN-Name.png for the start and for each screen that it opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTour {

    @Test
    public void tour() throws Exception {
        TestHost.setUp();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        save(start, "00-StartActivity");
        ListView list = start.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The click only records the started intent; the screen is then built by hand from
            // that intent.
            list.performItemClick(null, i, i);
            Intent intent = shadowOf(start).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            RecyclerView tracks = screen.findViewById(R.id.recycler);
            // Screens without a recycler are saved at once; others wait until the adapter holds at
            // least one item so the capture shows the tracks.
            TestHost.await(() -> tracks == null || (tracks.getAdapter() != null && tracks.getAdapter().getItemCount() > 0));
            save(screen, String.format("%02d-%s", i + 1, screen.getClass().getSimpleName()));
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        // Runs pending main-thread work first so the views are up to date before drawing.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at a fixed 480x800, matching the bitmap,
        // so every capture has the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }
}
