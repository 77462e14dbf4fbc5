/*
 * Gives Robolectric tests of the app's screens a host that behaves like a device: setUp resets
 * shared state and registers bindings, runServices plays the system's part for started services,
 * and await repeats that until a test's condition holds. Services live in one static map filled
 * lazily by service(), so a start and a bind always reach the same instance within a test. The
 * screen helpers open a screen by way of StartActivity, lay it out and drive its context menu and
 * info dialog. The playlist helpers reach by reflection into the class named after the screen with
 * "_PlaylistManager" appended, taking the first member whose types match.
 */
package quavonix.british.radio.ws;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import streamserver.StreamServer;

/**
 * Plays the host's part that Robolectric leaves out: it runs the services that the app starts and
 * binds (one instance each, as the system keeps them), runs the stream-server stand-in on the
 * port that the station arrays name, and lets MediaPlayer's shadow accept every source.
 */
final class TestHost {

    static final int PORT = 8000;
    /**
     * Shared by every test in the JVM: started on the first setUp and never stopped here, so its
     * listener counts carry over from one test to the next.
     */
    static StreamServer server;
    /**
     * One instance per service class; emptied by setUp and filled lazily by service().
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Not reset by setUp, so start ids keep rising across tests; the first start ever gets 1.
     */
    private static int startId;

    private TestHost() {
    }

    /** Call before a test's first screen: a fresh set of services, and the stand-in up. */
    static void setUp() throws Exception {
        // Must come before bindable, which otherwise would bind the previous test's instances.
        services.clear();
        // LocalBroadcastManager is a static singleton: screens of earlier tests must not hear this one.
        java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the singleton gone, the next getInstance builds a new manager with no receivers
        // registered.
        instance.set(null, null);
        if (server == null) {
            server = new StreamServer(PORT);
            server.start();
        }
        server.setSongTitle("");
        // Every source reports a duration of 600000 ms (ten minutes) and a preparation delay of 0
        // ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // onBind is called once per service here, so every bind in a test gets that one binder
        // object, from the same instance that runServices starts.
        bindable(AudioService.class, AudioService.ACTION_START);
        bindable(AudioCacheService.class, "quavonix.british.radio.ws.AudioCache.action.START");
    }

    private static void bindable(Class<? extends Service> type, String action) {
        Application app = RuntimeEnvironment.getApplication();
        Service service = service(type);
        Intent intent = new Intent(action, null, app, type);
        // Only a bind whose intent matches this action and component gets the binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate; an IntentService starts its worker thread there.
            service = Robolectric.buildService(type).create().get();
            if (service instanceof IntentService) {
                // runServices does an IntentService's work itself, so its own worker stays idle.
                try {
                    // With the worker's looper stopped, the work posted by its onStartCommand is
                    // never handled on that thread, so onHandleIntent runs only once, from
                    // runServices, on the test thread.
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    ((Looper) looper.get(service)).quit();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            services.put(type, service);
        }
        // The map only holds an instance under its own class, so the cast matches the type asked
        // for.
        return (T) service;
    }

    /**
     * Runs every service that was started, in order, until none is left. As the system does, each
     * start that is waiting reaches its service's onStartCommand first; an IntentService's work
     * (onHandleIntent) then runs in turn.
     */
    static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Work already posted to the main looper runs first, so services it starts are caught by
        // this pass.
        ShadowLooper.idleMainLooper();
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while (true) {
            // Each call removes one pending start from the shadow's queue, so this empties it.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                started.add(intent);
            }
            // Starts issued by onStartCommand or onHandleIntent show up in the next pass, so a
            // chain of starts runs to its end before this returns.
            if (started.isEmpty()) {
                return;
            }
            for (Intent each : started) {
                // An unbuilt service is created here on its first start; with starts A then B of
                // the same class, A gets id n+1 and B n+2.
                service(Class.forName(each.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(each, 0, ++startId);
                ShadowLooper.idleMainLooper();
            }
            // Every start of a batch reaches onStartCommand before any onHandleIntent runs: A and
            // B give onStartCommand(A), onStartCommand(B), onHandleIntent(A), onHandleIntent(B).
            for (Intent each : started) {
                Class<?> type = Class.forName(each.getComponent().getClassName());
                Service service = service(type.asSubclass(Service.class));
                if (service instanceof IntentService) {
                    // getDeclaredMethod looks only at the class itself, so the service must
                    // declare onHandleIntent rather than inherit it.
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, each);
                    ShadowLooper.idleMainLooper();
                }
            }
            started.clear();
        }
    }

    /** Runs services and the main loop until the condition holds (background tasks included). */
    static void await(BooleanSupplier condition) throws Exception {
        // A ten-second wall-clock budget, for work on threads outside the main looper.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runServices();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so one that becomes true on the last
            // pass still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Opens a screen from the start by tapping its title, as a user does. */
    static <T extends Activity> ActivityController<T> openFromStart(Class<T> screen) throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ListView list = start.findViewById(android.R.id.list);
        String[] screens = start.getResources().getStringArray(R.array.start_screens);
        // The array lists screens by fully qualified class name; that index is the row tapped.
        int position = Arrays.asList(screens).indexOf(screen.getName());
        list.performItemClick(list.getChildAt(position), position, position);
        // The intent StartActivity actually fired builds the screen, so it gets the same extras as
        // on a device.
        Intent intent = shadowOf(start).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Services that the screen started while being set up have run before the controller
        // returns.
        runServices();
        return controller;
    }

    /** The status that a screen's PlaylistManager has stored (the managers name their reader differently). */
    static PlaylistStatus playlistStatus(Activity screen) throws Exception {
        // The reader must be static, since it is invoked with no target; the first match wins.
        for (Method read : Class.forName(screen.getClass().getName() + "_PlaylistManager").getDeclaredMethods()) {
            if (read.getReturnType() == PlaylistStatus.class && Arrays.equals(read.getParameterTypes(), new Class<?>[]{ContextWrapper.class})) {
                read.setAccessible(true);
                return (PlaylistStatus) read.invoke(null, screen);
            }
        }
        throw new NoSuchMethodException("status reader");
    }

    /** The playlist that a screen's PlaylistManager holds as current (the managers name its getter differently). */
    static Playlist currentPlaylist(Activity screen) throws Exception {
        for (Method get : Class.forName(screen.getClass().getName() + "_PlaylistManager").getDeclaredMethods()) {
            if (get.getReturnType() == Playlist.class && get.getParameterTypes().length == 0) {
                get.setAccessible(true);
                // Invoked with no target, so the getter must be static.
                return (Playlist) get.invoke(null);
            }
        }
        throw new NoSuchMethodException("current playlist getter");
    }

    /** Clears what a screen's PlaylistManager holds in memory, as a new process starts without it. */
    static void forgetCurrentPlaylist(Activity screen) throws Exception {
        for (Field field : Class.forName(screen.getClass().getName() + "_PlaylistManager").getDeclaredFields()) {
            // Only static Playlist fields are nulled; other state of the manager stays.
            if (field.getType() == Playlist.class && Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    /** Opens a screen from the start and waits until it lists its playlist, laid out on a 480x800 display. */
    static <T extends Activity> ActivityController<T> openWithPlaylist(Class<T> screen) throws Exception {
        ActivityController<T> controller = openFromStart(screen);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Laying out after the rows exist makes the RecyclerView attach row views, which
        // contextItem reaches by child index.
        layOut(controller.get());
        return controller;
    }

    static void layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** The item of a row's context menu with that title, or null. */
    static MenuItem contextItem(Activity screen, int row, String title) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The row index counts views attached to the RecyclerView, not adapter positions.
        ContextMenuBuilder menu = contextMenu(list.getChildAt(row));
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Asks for the first row's track info from its context menu and waits for the info dialog. */
    static Dialog trackInfo(Activity screen) throws Exception {
        // Without this, getLatestDialog could return a dialog left by an earlier call.
        ShadowDialog.reset();
        // Android prepares dialog 2 on every show; Robolectric only when it creates it.
        screen.removeDialog(2);
        screen.onContextItemSelected(contextItem(screen, 0, screen.getString(R.string.audio_context_menu_track_info)));
        // Title_text being found means the dialog's content has been set, not only its window
        // shown.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Long-presses a row: the context menu that the screen builds for it. */
    static ContextMenuBuilder contextMenu(View row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        // Calls the row's own and registered context-menu listeners, so the menu holds what the
        // screen adds.
        row.createContextMenu(menu);
        return menu;
    }
}
