package quavonix.british.radio.ws;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
    static StreamServer server;
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static int startId;

    private TestHost() {
    }

    /** Call before a test's first screen: a fresh set of services, and the stand-in up. */
    static void setUp() throws Exception {
        services.clear();
        if (server == null) {
            server = new StreamServer(PORT);
            server.start();
        }
        server.setSongTitle("");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        bindable(AudioService.class, AudioService.ACTION_START);
        bindable(AudioCacheService.class, "quavonix.british.radio.ws.AudioCache.action.START");
    }

    private static void bindable(Class<? extends Service> type, String action) {
        Application app = RuntimeEnvironment.getApplication();
        Service service = service(type);
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            if (service instanceof IntentService) {
                // runServices does an IntentService's work itself, so its own worker stays idle.
                try {
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    ((Looper) looper.get(service)).quit();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Runs every service that was started, in order, until none is left. As the system does, each
     * start that is waiting reaches its service's onStartCommand first; an IntentService's work
     * (onHandleIntent) then runs in turn.
     */
    static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLooper.idleMainLooper();
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while (true) {
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                started.add(intent);
            }
            if (started.isEmpty()) {
                return;
            }
            for (Intent each : started) {
                service(Class.forName(each.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(each, 0, ++startId);
                ShadowLooper.idleMainLooper();
            }
            for (Intent each : started) {
                Class<?> type = Class.forName(each.getComponent().getClassName());
                Service service = service(type.asSubclass(Service.class));
                if (service instanceof IntentService) {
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
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runServices();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Opens a screen from the start by tapping its title, as a user does. */
    static <T extends Activity> ActivityController<T> openFromStart(Class<T> screen) throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ListView list = start.findViewById(android.R.id.list);
        String[] screens = start.getResources().getStringArray(R.array.start_screens);
        int position = java.util.Arrays.asList(screens).indexOf(screen.getName());
        list.performItemClick(list.getChildAt(position), position, position);
        Intent intent = shadowOf(start).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        runServices();
        return controller;
    }

    /** The status that a screen's PlaylistManager has stored. */
    static PlaylistStatus playlistStatus(Activity screen) throws Exception {
        Method read = Class.forName(screen.getClass().getName() + "_PlaylistManager").getDeclaredMethod("readStatus", ContextWrapper.class);
        read.setAccessible(true);
        return (PlaylistStatus) read.invoke(null, screen);
    }

    /** Long-presses a row: the context menu that the screen builds for it. */
    static ContextMenuBuilder contextMenu(View row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        row.createContextMenu(menu);
        return menu;
    }
}
