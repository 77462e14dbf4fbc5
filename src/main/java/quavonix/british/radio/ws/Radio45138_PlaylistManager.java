/*
 * Runs playlist work on an IntentService worker thread: a load intent reads a saved playlist file
 * and accepts it only if it is young enough, an expand intent builds a fuller playlist from four
 * string-array resources plus the current playlist's metadata, and a save intent writes the
 * current playlist to a file. Each step records a PlaylistStatus both in the instance field and in
 * private shared preferences, so the static helpers such as isLoadingOrExpanding can check
 * progress from any ContextWrapper. Results reach listeners as local broadcasts, and a successful
 * load or expansion replaces the static currentPlaylist that getPlaylist returns. A cancel intent
 * is acted on in onStartCommand on the main thread, which flags the running loader or expander and
 * then stops the service.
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

/**
 * IntentService hands intents to onHandleIntent one at a time on a single worker thread, so load,
 * expand and save never overlap inside this service; only the cancel path in onStartCommand runs
 * alongside them.
 */
public class Radio45138_PlaylistManager extends IntentService {

    /**
     * Actions dispatched in onHandleIntent; CANCEL does its real work in onStartCommand instead.
     */
    private static final String ACTION_SAVE                 = "quavonix.british.radio.ws.Radio45138.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND               = "quavonix.british.radio.ws.Radio45138.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD                 = "quavonix.british.radio.ws.Radio45138.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL               = "quavonix.british.radio.ws.Radio45138.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions; ERROR and NOT_LOADED carry the status name under EXTRA_STATUS, so
     * receivers can tell why the step did not succeed.
     */
    private static final String BROADCAST_ACTION_EXPANDED   = "quavonix.british.radio.ws.Radio45138.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_LOADED     = "quavonix.british.radio.ws.Radio45138.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_NOT_LOADED = "quavonix.british.radio.ws.Radio45138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_SAVED      = "quavonix.british.radio.ws.Radio45138.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR      = "quavonix.british.radio.ws.Radio45138.PlaylistManager.broadcast.ERROR";

    /**
     * EXPAND reads the four resource-id extras with a default of 0, and LOAD reads MAX_AGE with a
     * default of 24 hours when the extra is absent.
     */
    private static final String EXTRA_FILENAME              = "quavonix.british.radio.ws.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID          = "quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID           = "quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLES_RES_ID         = "quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = "quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = "quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = "quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS     = "quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS                = "quavonix.british.radio.ws.PlaylistManager.extra.STATUS";

    /**
     * The status is stored under KEY_STATUS in this preferences file, so it outlives the service
     * instance and can be read without binding to the service.
     */
    private static final String SHARED_PREFS_FILE = "quavonix.british.radio.ws.Radio45138.PlaylistManager";
    private static final String KEY_STATUS        = "STATUS";

    /**
     * Static so the playlist survives between intents and service instances; only replaced when a
     * load or expand succeeds, or through setPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate; every result and error broadcast goes through it and stays inside the app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio45138_PlaylistManager() {
        super("Radio45138_PlaylistManager");
    }

    /**
     * Sends a max age of 0, which loadPlaylist treats as no age limit, so any readable saved file
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio45138_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ACTION_ constant, but not the EXTRA_ keys,
     * which use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "quavonix.british.radio.ws.Radio45138.PlaylistManager.";
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file's
     * timestamp is within maxAge. Otherwise it returns null and leaves the reason in status
     * (ERROR_LOADING, STALE or NOT_FOUND). A cancelled load leaves status unchanged so that
     * onHandleIntent can set CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist localPlaylist = null;
        long now = 0;
        long age = 0;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before the load, so time spent reading the file does not count
                // toward the playlist's age.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // A cancelled load returns null with no status of its own; the caller sees the
                    // loader's cancelled flag and records CANCELLED_LOADING.
                    return localPlaylist;
                }

                // If EXTRA_MAX_AGE_MILLISECS was supplied then use it.
                // If it was zero or negative treat as unlimited age.
                age = now - loader.timestamp;
                // Example: with maxAge 86400000 and a file saved 3600000 ms ago, age is 3600000
                // and the playlist is accepted as FRESH. A timestamp in the future makes age
                // negative, so the playlist is STALE unless maxAge is 0 or less.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    localPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent stores the playlist in
                    // currentPlaylist and broadcasts LOADED.
                    AudioService.onPlaylistLoaded(localPlaylist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return localPlaylist;
    }

    /**
     * Reads the status last written by setStatus in any instance and returns UNKNOWN when none has
     * been stored. valueOf throws IllegalArgumentException if the stored string is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result      = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs    = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String save = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(save);
        }
        return result;
    }

    /**
     * Adds the filename and the playlist id only when they are non-null, so receivers must be
     * prepared for either extra to be absent.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets other code install a playlist without a load or expand; the next SAVE intent writes
     * this one.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING before any file is
     * touched. Otherwise it wraps the playlist in a new loader, which also becomes the loader that
     * onDestroy and cancel act on, and then broadcasts SAVED or ERROR.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {

        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING set here lets onDestroy skip cancelling the loader while the write is in
        // progress.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and commits the value synchronously, so readStatus in another component
     * sees it as soon as this method returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs              = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor  = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null until a load, an expand or setPlaylist has stored a playlist.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so a status left behind by a service that stopped
     * partway through a step still counts.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = Radio45138_PlaylistManager.readStatus(context);
        return readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = Radio45138_PlaylistManager.readStatus(context);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = Radio45138_PlaylistManager.readStatus(context);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish so the file write completes; a load or an
        // expansion that is still pending or running is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action    = intent.getAction();
            String playlistId      = null;
            String filename        = null;
            boolean saveAfter;

            if (ACTION_LOAD.equals(action)) {

                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding is
                // true for the whole attempt, including one that fails at once.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means 24 hours; createLoadIntent always sends 0, which means no
                // limit.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours

                Playlist loadedPlaylist = null;

                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Any of the three cancellation flags turns the result into CANCELLED_LOADING,
                    // even when loadPlaylist returned a playlist.
                    if (cancelled
                      || (loader != null && loader.isCancelled())
                      || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, playlistId);
                    return;
                }

                // A null result here means STALE, NOT_FOUND or ERROR_LOADING; the status name in
                // the broadcast tells which one.
                if (loadedPlaylist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting so receivers that call getPlaylist
                        // see the new playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist            = null;
                Resources resources                  = null;
                // Expansion starts from the current playlist's id, icon and text fields, so
                // without a current playlist it stops with ERROR_EXPANDING.
                Playlist playlistToExpand            = currentPlaylist;

                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(filename, playlistId);
                    return;
                }

                int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename              = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expanding needs both the flag and a filename that is not empty; a
                // null filename passes this check and is then rejected in savePlaylist.
                saveAfter             = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancelled expansion still falls through to the checks below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                } else if (playlistToExpand != null) {
                    resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.iconUri);
                        if (expander != null) {
                            final String[] files        = resources.getStringArray(filesResId);
                            final String[] titles       = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes   = resources.getStringArray(trackTypesResId);
                            expander.description = playlistToExpand.description;
                            expander.category = playlistToExpand.category;
                            expander.author = playlistToExpand.author;
                            expander.title = playlistToExpand.title;
                            // expand uses the four arrays and the copied metadata, and build
                            // produces the playlist that, on success, replaces currentPlaylist.
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives while expand is running is caught here and takes
                // precedence over a playlist that was already built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // On success AudioService hears first, then currentPlaylist is replaced before the
                // EXPANDED broadcast, and then the optional save runs and sends its own SAVED or
                // ERROR broadcast.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist overwrites this with ERROR_SAVING if there is no current playlist
                // or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches the loader and expander while
        // onHandleIntent is still busy with an earlier intent, instead of waiting in the queue
        // behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }
        // The cancel intent is still passed on, so it is also queued and later reaches the empty
        // CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
