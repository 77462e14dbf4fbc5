/*
 * Gives every screen the same start-up order. onCreate first asks the subclass to set its content
 * view. When the layout has a toolbar and the screen enables it, onCreate then installs the
 * toolbar as the action bar, showing Up only when isParentReachable() says so. onPostCreate later
 * passes the theme's colorPrimary to onToolbarSwatchReady. Pressing Up tries
 * getParentClassNamesArray() in order, opens the first class that loads with CLEAR_TOP, and
 * finishes this screen. If no class loads, the press goes on to AppCompat.
 */
package quavonix.british.radio.ws;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The AppCompat base of every screen: it lets the screen set its content view, sets up the
 * toolbar (themed by the toolbar_theme attribute of the layout) with the screen's title, tells
 * the screen the toolbar's colours, and takes Up back to the screen's parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds, once per style, whether a screen's parent (the first class of
     * getParentClassNamesArray() that the app holds) can be reached with Up.
     */
    public static class ParentChecker {
        /**
         * Keyed by style, not by screen: the first screen asked about a style decides the answer
         * for every later screen with that style.
         */
        private final Map<String, Boolean> reachable = new HashMap<>();

        public boolean isReachable(AndromoActivity activity, String style) {
            Boolean result = reachable.get(style);
            // Only a missing key means not yet computed; a stored false is kept too, so an
            // unreachable parent is never looked up again.
            if (result == null) {
                result = activity.findParentClass() != null;
                reachable.put(style, result);
            }
            return result;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** The toolbar's colour and text colour (-1: take it from toolbar_theme). */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Where a screen shows its ads once the page has settled; the ad stand-in shows none. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, since the toolbar exists only once the subclass has
        // inflated its layout.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // Up is shown from the subclass's own answer, not from findParentClass, so the two
                // can disagree; onOptionsItemSelected checks again that a parent class loads.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /** The screen has built its views by now: it gets the toolbar's colours. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Uses the same toolbar test as onCreate, so screens without a toolbar never get the
        // colour callback.
        if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Inflating is the screen's; the base adds no items of its own (extraItems is never asked). */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extraItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass();
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                // This screen is finished after the parent starts, so Up leaves this screen rather
                // than stacking the parent on top of it.
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private Class<?> findParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                // The first name that loads wins and later names are only fallbacks: with the
                // first name absent and the second present, the second class is returned.
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // Not in this app: try the next one.
            }
        }
        return null;
    }
}
