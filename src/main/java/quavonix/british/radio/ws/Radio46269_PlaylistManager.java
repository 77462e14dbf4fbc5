/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while a CANCEL request is caught in onStartCommand on the main thread and raises flags that the
 * worker reads. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can query progress through the static read helpers. A
 * loaded or expanded playlist is kept in a static field, and each result is announced by a local
 * broadcast whose action and extra keys are built from the package name. EXPAND and SAVE work on
 * whatever playlist an earlier LOAD or EXPAND left in that field, so they depend on that order.
 */
package quavonix.british.radio.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import quavonix.british.radio.ws.Playlist.PlaylistExpander;
import quavonix.british.radio.ws.Playlist.PlaylistLoader;

public class Radio46269_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value written by setStatus; volatile because onDestroy reads it on the main
     * thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance and stays visible to the next request
     * and to other classes.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set only by a CANCEL request and never reset within an instance; the worker checks it after
     * loading and before expanding.
     */
    private volatile boolean cancelled = false;
    /**
     * The same field holds the loader for both loading and saving, so CANCEL and onDestroy can
     * reach whichever one is active.
     */
    private volatile PlaylistLoader loader = null;
    private volatile PlaylistExpander expander = null;
    /**
     * Assigned in onCreate; every broadcast below depends on onCreate having run first.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which only applies when
     * maxAgeMillis > 0, so the file loads however old it is; without this extra, onHandleIntent
     * would use its one-day default.
     */
    static Intent createLoadIntent(android.content.Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio46269_PlaylistManager.class);
        intent.putExtra(getPackageBase() + ".PlaylistManager.extra.FILENAME", filename);
        intent.putExtra(getPackageBase() + ".PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Carries the current status name, so receivers can tell which failure happened; filename and
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getPackageBase() + ".PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra(getPackageBase() + ".PlaylistManager.extra.FILENAME", filename);
        if (playlist_id != null)
            intent.putExtra(getPackageBase() + ".PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getPackageBase() + ".Radio46269.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String status_name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status_name);
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Goes by the persisted status, so the answer reflects the last setStatus call made by any
     * instance of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Every action and extra key derives from this package. For example, LOAD is
     * "quavonix.british.radio.ws" + ".Radio46269.PlaylistManager." + "action.LOAD".
     */
    private static String getPackageBase() {
        return Radio46269_PlaylistManager.class.getPackage().getName();
    }

    /**
     * Shared prefix for the request actions (action.LOAD, EXPAND, SAVE, CANCEL) and the broadcast
     * actions (broadcast.ERROR, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
     * PLAYLIST_SAVED).
     */
    public static String getActionPrefix() {
        return getPackageBase() + ".Radio46269.PlaylistManager.";
    }

    public Radio46269_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio46269_PlaylistManager");
    }

    /**
     * Returns null when the open is cancelled or fails, when the file is stale, or on an I/O
     * error. In all cases but the cancel the status records which one.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before loading starts, so a CANCEL or onDestroy on the main thread
        // can mark this loader cancelled partway through.
        loader = new PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The time is taken before the load, so the age is measured from when the request
            // began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // With the one-day default of 86,400,000 ms, a file stamped 25 hours earlier is
            // 90,000,000 ms old and is STALE; a timestamp in the future gives a negative age and
            // is STALE too.
            long playlistAge = now - loader.timestamp;
            if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.getPlaylist(this);
            // FRESH is stored before AudioService is told, so status queries made during that
            // callback already see it.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null playlist or an empty filename ends in ERROR_SAVING plus an error broadcast; otherwise
     * the playlist is wrapped in a new loader and written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // onDestroy checks for SAVING and leaves the loader running, so a write in progress is not
        // marked cancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(getPackageBase() + ".PlaylistManager.extra.FILENAME", filename);
            localBroadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, unlike apply, so a readStatus call made after this returns sees
     * the new value before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(getPackageBase() + ".Radio46269.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this manager reach only receivers registered in this app's
        // process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a load in progress is marked CANCELLED here; the status check excludes a loader
        // that is saving.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents whose action matches none of the three branches, CANCEL included, are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(getPackageBase() + ".PlaylistManager.extra.FILENAME");
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; it applies only when the extra is
                // absent, since createLoadIntent always sets 0.
                long maxAgeMillis = intent.getLongExtra(getPackageBase() + ".PlaylistManager.extra.MAX_AGE_MILLISECS", (1000 * 60 * 60 * 24));
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel overrides the status loadPlaylist left; an expander left over from an
                // earlier EXPAND in this instance also counts if it was cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status sent is the one loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(getPackageBase() + ".PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra(getPackageBase() + ".PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced only on success, so a failed load keeps the
                    // previous one.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(getPackageBase() + ".PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra(getPackageBase() + ".PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Expands the current playlist with four string-array resources whose ids arrive
                // as extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
                int fileTableRes = 0;
                int titlesTableRes = 0;
                int descriptionsTableRes = 0;
                int trackTypesTableRes = 0;
                boolean save = false;
                String filename = null;

                // The id is captured so that the error broadcasts after expansion can still name
                // it.
                final String category_id = playlist.id;
                fileTableRes = intent.getIntExtra(getPackageBase() + ".PlaylistManager.extra.FILES_RES_ID", 0);
                titlesTableRes = intent.getIntExtra(getPackageBase() + ".PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsTableRes = intent.getIntExtra(getPackageBase() + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesTableRes = intent.getIntExtra(getPackageBase() + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra(getPackageBase() + ".PlaylistManager.extra.FILENAME");
                // A missing FILENAME extra leaves filename null, which passes this test;
                // savePlaylist then ends with ERROR_SAVING.
                if (!"".equals(filename))
                    save = intent.getBooleanExtra(getPackageBase() + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // A cancel received before this point skips the expansion, so expandedPlaylist
                // stays null.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlist.id);
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new PlaylistExpander(playlist.id, playlist.iconUri);
                        if (expander != null) {
                            // Each id must name a string-array resource; the extras default to 0
                            // when absent.
                            String[] fileUrls = resources.getStringArray(fileTableRes);
                            String[] titles = resources.getStringArray(titlesTableRes);
                            String[] descriptions = resources.getStringArray(descriptionsTableRes);
                            String[] trackTypes = resources.getStringArray(trackTypesTableRes);
                            // Metadata is copied from the source playlist so the built playlist
                            // keeps it.
                            expander.description = playlist.description;
                            expander.iconUri = playlist.iconUri;
                            expander.author = playlist.author;
                            expander.language = playlist.language;
                            expandedPlaylist = expander.expand(fileUrls, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is tested first, so a cancel during expansion reports
                // CANCELLED_EXPANDING even when build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, category_id);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService hears of the new playlist before the broadcast goes out and
                    // before the static field changes.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a later SAVE request
                        // writes the expanded version.
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(getPackageBase() + ".PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving comes after the broadcast; savePlaylist then moves the status on to
                    // SAVING and SAVED or ERROR_SAVING, so EXPANDED does not stay persisted.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, category_id);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // With no current playlist, savePlaylist ends this request with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(getPackageBase() + ".PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent reaches the worker queue, so CANCEL takes
        // effect while a long load or expansion is still running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
