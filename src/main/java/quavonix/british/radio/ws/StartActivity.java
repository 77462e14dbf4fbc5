/*
 * Builds its own list of screens from resources and starts the chosen screen's class by name.
 */
package quavonix.british.radio.ws;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: the parent that R.array.activity_000_classes names for every screen. It lists the
 * screens of R.array.start_screens by their <Screen>_activity_title and opens the one tapped.
 */
public class StartActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Fully qualified class names, kept so that a tap can start the matching class.
     */
    private String[] screens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screens = getResources().getStringArray(R.array.start_screens);
        String[] titles = new String[screens.length];
        for (int i = 0; i < screens.length; i++) {
            // Takes the text after the last dot, e.g. x.y.Audio535697 gives Audio535697. A name
            // with no dot is used whole, since lastIndexOf returns -1.
            String simpleName = screens[i].substring(screens[i].lastIndexOf('.') + 1);
            // A missing <name>_activity_title string gives identifier 0, and getString then
            // throws, so every listed screen needs a title.
            titles[i] = getString(getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName()));
        }
        ListView list = new ListView(this);
        // A view needs an id for the platform to save its state, such as the scroll position,
        // across recreation.
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            startActivity(new Intent(this, Class.forName(screens[position])));
        } catch (ClassNotFoundException e) {
            // A name that matches no class fails loudly on tap rather than doing nothing.
            throw new IllegalStateException(e);
        }
    }
}
