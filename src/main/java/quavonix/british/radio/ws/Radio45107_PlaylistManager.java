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
import quavonix.british.radio.ws.Playlist.PlaylistLoader.LoaderState;

/**
 * An {@link IntentService} that can load, expand and save playlists in the background.
 * <p>
 * This service keeps the status of the loading/expanding/saving process in the shared preferences, and broadcasts
 * success or failure in the shape of intents.
 * <p>
 * Triggering the loading/expanding/saving tasks is accomplished by sending an intent to the service, where you specify
 * the desired action by setting its {@link Intent#setAction action}. This service also allows for canceling the ongoing
 * task.
 * <p>
 * Loading reads a playlist file, which is then handed to the {@link AudioService}. Expanding builds a new playlist
 * from the current one and the string array resources named in the intent, and can be cancelled. Saving writes the
 * current playlist to a file.
 * <p>
 * To listen to the loading/expanding/saving status, register a {@link android.content.BroadcastReceiver} with an
 * {@link android.content.IntentFilter IntentFilter}.
 * <p>
 * Note: This service needs to be declared in the application manifest.
 *
 * @see IntentService
 * @see LocalBroadcastManager
 * @see android.content.BroadcastReceiver
 * @see android.content.IntentFilter
 */
public class Radio45107_PlaylistManager extends IntentService {

    /**
     * Use this action to load a playlist given its file name and max. file age. Extras: {@link #EXTRA_FILENAME file
     * name}, {@link #EXTRA_MAX_AGE_MILLISECS max. file age}.
     *
     * @see #createLoadIntent(Context, String)
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Use this action to expand the current playlist, specifying some expand arguments.
     *
     * Extras: {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID},
     * {@link #EXTRA_TRACK_TYPES_RES_ID}, {@link #EXTRA_FILENAME}, {@link #EXTRA_SAVE_AFTER_EXPANDING}.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Use this action to save the currently loaded playlist. The playlist will be saved with the name specified by the
     * extra parameter {@link #EXTRA_FILENAME}.
     *
     * @see #getCurrentPlaylist()
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Use this action to cancel the loading/expanding/saving processes.
     *
     * @see #ACTION_LOAD
     * @see #ACTION_EXPAND
     * @see #ACTION_SAVE
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Broadcast action: sent when the playlist can be loaded successfully. Extras: the {@link #EXTRA_PLAYLIST_ID
     * playlist ID} and {@link #EXTRA_FILENAME file name}.
     *
     * @see #getCurrentPlaylist()
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action: sent when the playlist fails to load. Extras: {@link #EXTRA_STATUS}, {@link #EXTRA_FILENAME}.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action: sent when the playlist is successfully expanded. Extra: the {@link #EXTRA_PLAYLIST_ID playlist
     * ID}.
     *
     * @see #getCurrentPlaylist()
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action: sent when the playlist is successfully saved to a file with the name specified by {@link
     * #EXTRA_FILENAME}.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /** Broadcast action: sent when an error is encountered while loading / expanding or saving the playlist. */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Optional long extra for {@link #ACTION_LOAD load intents}, to specify the maximum age of the playlist file (in
     * milliseconds). A value of 0 means no limit.
     *
     * Default value: 24 hours (86 400 000 millis).
     *
     * @see #createLoadIntent(Context, String)
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * String extra for {@link #ACTION_LOAD load intents}, to specify the file / resource name of the playlist
     * file.
     */
    private static final String EXTRA_FILENAME = "quavonix.british.radio.ws.PlaylistManager.extra.FILENAME";

    /**
     * Read-only status extra for {@link Intent broadcasts} coming from the {@link Radio45107_PlaylistManager}. A string describing
     * the {@link PlaylistStatus status} of the playlist/expand task.
     */
    private static final String EXTRA_STATUS = "quavonix.british.radio.ws.PlaylistManager.extra.STATUS";

    /**
     * Read-only string playlist ID extra for broadcasts coming from the {@link Radio45107_PlaylistManager}.
     *
     * @see Playlist#id
     */
    private static final String EXTRA_PLAYLIST_ID = "quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID";

    /** Int extra for {@link #ACTION_EXPAND}: string array resource with the file names. */
    private static final String EXTRA_FILES_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID";

    /** Int extra for {@link #ACTION_EXPAND}: string array resource with the titles. */
    private static final String EXTRA_TITLES_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID";

    /** Int extra for {@link #ACTION_EXPAND}: string array resource with the descriptions. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Int extra for {@link #ACTION_EXPAND}: string array resource with the track types. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Boolean extra for {@link #ACTION_EXPAND}: save the expanded playlist to {@link #EXTRA_FILENAME}. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives each service instance and is shared with the static getters
     * and setters; a loaded or expanded result stays visible after the service stops.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both read and write these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile PlaylistLoader loadTask;

    private volatile PlaylistExpander expandTask;

    /**
     * Set only by a cancel intent and never reset, so once cancelled, every later load or expand
     * on this instance reports cancellation until the service is recreated.
     */
    private volatile boolean cancelled;

    public Radio45107_PlaylistManager()
    {
        super("Radio45107_PlaylistManager");
    }


	/*** Convenience API ***/

    /**
     * Helper method for creating an intent for loading a playlist, with no age limit.
     *
     * @param ctx the source context
     * @param filename the file / resource name of the playlist
     *
     * @return a ready-to-send intent for loading the playlist
     * @see Radio45107_PlaylistManager
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Radio45107_PlaylistManager.class);

        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the staleness check in loadPlaylist, so a file of any age is
        // accepted; without this extra the load would default to 24 hours.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    public static String getActionPrefix()
    {
        // The trailing dot is removed to give the shared preferences name, so the prefix must keep
        // ending in exactly one separator character.
        return "quavonix.british.radio.ws.Radio45107.PlaylistManager.";
    }


    /*** Current status API ***/

    /**
     * Checks if this service is currently expanding the playlist.
     *
     * @param ctx the context used for reading the preferences
     *
     * @return if {@link #getStatus(ContextWrapper)} gets {@link PlaylistStatus#EXPANDING}
     * @see #getStatus(ContextWrapper) getStatus(ContextWrapper)
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if this service is currently either loading or expanding the playlist.
     *
     * @param ctx the context used for reading the preferences
     *
     * @return true if {@link #getStatus(ContextWrapper)} gets {@link PlaylistStatus#EXPANDING} or
     *         {@link PlaylistStatus#LOADING}
     * @see #getStatus(ContextWrapper) getStatus(ContextWrapper)
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus st;


        st = getStatus(ctx);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if this service is currently either saving or expanding the playlist.
     *
     * @param ctx the context used for reading the preferences
     *
     * @return true if {@link #getStatus(ContextWrapper)} gets {@link PlaylistStatus#EXPANDING} or
     *         {@link PlaylistStatus#SAVING}
     * @see #getStatus(ContextWrapper) getStatus(ContextWrapper)
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus st;


        st = getStatus(ctx);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets the playlist currently in use by this service.
     *
     * @return the current playlist - or null
     * @see #ACTION_EXPAND
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist. To load an existing playlist, use {@link #ACTION_LOAD}, which sets it internally.
     *
     * @param playlist the new playlist
     * @see #ACTION_EXPAND
     * @see #ACTION_LOAD
     * @see #getCurrentPlaylist()
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio45107_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Gets the current playlist status, as stored in the shared preferences.
     *
     * @param ctx the context used for reading the preferences
     *
     * @return the stored status, or {@link PlaylistStatus#UNKNOWN} if none is stored
     */
    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        SharedPreferences prefs;
        PlaylistStatus st;


        st = PlaylistStatus.UNKNOWN;
        // Uses the same preferences file and "STATUS" key as setStatus; changing either on one
        // side only would make every read return UNKNOWN.
        if ((prefs = ctx.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE)) != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored name no longer matches a
                // PlaylistStatus constant, for example after an enum constant is renamed.
                st = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return st;
    }

	/*** Service API: handle intents ***/

    /**
     * Tries to load the playlist at the specified location, within the provided max age limit. The actual loading is
     * managed by a {@link PlaylistLoader}.
     *
     * @param maxAge max. file age, for the playlist cached on disk
     * @param fileName file / resource name of the playlist
     *
     * @return the loaded playlist, or null on failure / cancellation
     * @see #loadTask
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        Playlist p;
        long now, loadAge;
        boolean expired;


        p = null;
        loadTask = new PlaylistLoader();
        if (loadTask != null) {
            try {
                // The time is taken before loading, so a slow load cannot push the computed age
                // past the limit.
                now = System.currentTimeMillis();
                loadTask.load(this, fileName);
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    expired = false;
                    if (maxAge > 0L) {
                        // A negative age means the file timestamp lies in the future. It is
                        // treated as stale rather than fresh. Example: maxAge 86 400 000 and an
                        // age of 90 000 000 gives STALE.
                        if ((loadAge = now - loadTask.timestamp) < 0L || loadAge > maxAge) {
                            // A stale file is not read, so p stays null and the caller broadcasts
                            // PLAYLIST_NOT_LOADED with status STALE.
                            setStatus(PlaylistStatus.STALE);
                            expired = true;
                        }
                    }
                    if (!expired) {
                        p = loadTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist here, before onHandleIntent checks
                        // for cancellation, so a cancelled load can already have changed what the
                        // player holds.
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (!loadTask.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     *
     * @param playlist the playlist to save
     * @param fileName the file name to save to
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces loadTask, so a cancel intent that arrives while saving marks this saving
            // loader as cancelled.
            loadTask = new PlaylistLoader(playlist);
            if (loadTask == null) {
                return;
            }
            try {
                loadTask.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent in = new Intent();
                in.setAction(BROADCAST_PLAYLIST_SAVED);
                in.addCategory(Intent.CATEGORY_DEFAULT);
                in.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(in);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty file name, or an IOException; all of these
        // give ERROR_SAVING.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Broadcasts an error carrying the current status.
     *
     * @param fileName the file / resource name used for load / save
     * @param playlistID the playlist ID
     */
    private void broadcastError(String fileName, String playlistID)
    {
        Intent in;


        in = new Intent();
        in.setAction(BROADCAST_ERROR);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so callers must call setStatus before broadcastError
        // for receivers to see the right cause.
        in.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            in.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            in.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(in);
    }

    /**
     * Sets this service's playlist status and stores it in the shared preferences.
     *
     * @param st the new status
     */
    private void setStatus(PlaylistStatus st)
    {
        this.status = st;
        SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", st.name());
                // commit is synchronous, so the status is on disk before any broadcast that
                // follows; other processes or readers calling getStatus then see it.
                editor.commit();
            }
        }
    }


	/*** Overrides and callbacks to intent processing ***/

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left running during teardown, so a save in progress is not
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loadTask != null) {
            if (loadTask.isPending() || loadTask.isRunning()) {
                loadTask.state = LoaderState.CANCELLED;
            }
        }
        if (expandTask != null) {
            if (expandTask.isRunning() || expandTask.isPending()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action, playlistFileName, haPlaylistID, fileNames[], titles[], descriptions[], trackTypes[];
        Playlist p, current;
        Resources res;
        long maxAge;
        int filesResID, titlesResID, descriptionsResID, trackTypesResID;
        boolean savePlaylist;
        Intent in;


        if (intent == null) {
            return;
        }
        action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            // Load playlist file

            setStatus(PlaylistStatus.LOADING);
            playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Default when the extra is absent: 24 * 60 * 60 * 1000 = 86 400 000 ms, which is one
            // day.
            maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
            // Load playlist based on provided info
            if (playlistFileName == null || "".equals(playlistFileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }
            p = loadPlaylist(playlistFileName, maxAge);
            // Checked after loading, because a cancel from onStartCommand can arrive on the main
            // thread while loadPlaylist runs.
            if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }
            // Get result: loaded playlist or null
            if (p != null) {
                if (p != null) {
                    in = new Intent();
                    in.setAction(BROADCAST_PLAYLIST_LOADED);
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static current playlist is replaced only on a successful load; when
                    // loading fails, the previous one is kept.
                    currentPlaylist = p;
                    in.putExtra(EXTRA_FILENAME, playlistFileName);
                    in.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(in);
                }
            } else {
                in = new Intent();
                in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                in.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status that loadPlaylist left behind, which is STALE, NOT_FOUND or
                // ERROR_LOADING.
                in.putExtra(EXTRA_STATUS, status.name());
                in.putExtra(EXTRA_FILENAME, playlistFileName);
                broadcastManager.sendBroadcast(in);
            }
            return;
        } else if (ACTION_EXPAND.equals(action)) {

            // Run playlist expanding process

            setStatus(PlaylistStatus.EXPANDING);
            // Expanding always starts from the static playlist, so a load or setCurrentPlaylist
            // must come first.
            if ((current = currentPlaylist) == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The ID is kept in a local so the error broadcasts still carry it even after
            // currentPlaylist has been replaced.
            haPlaylistID = current.id;
            // A missing extra gives resource ID 0, and getStringArray then throws
            // Resources.NotFoundException, which the service does not catch.
            filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saving happens only when the flag is set and the name is not empty. A null name can
            // still pass this check, but savePlaylist then rejects it.
            savePlaylist = "".equals(playlistFileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            p = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
            } else if ((res = getResources()) != null) {
                if ((expandTask = new PlaylistExpander(current.id, current.iconUri)) != null) {
                    fileNames = res.getStringArray(filesResID);
                    titles = res.getStringArray(titlesResID);
                    descriptions = res.getStringArray(descriptionsResID);
                    trackTypes = res.getStringArray(trackTypesResID);
                    expandTask.title = current.title;
                    expandTask.author = current.author;
                    expandTask.description = current.description;
                    expandTask.language = current.language;
                    p = expandTask.expand(fileNames, titles, descriptions, trackTypes).build();
                }
            }
            // Checked after the expander returns, because a cancel on the main thread can stop it
            // partway through.
            if (expandTask != null && expandTask.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, haPlaylistID);
                return;
            }
            if (p != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The player is updated with the newly expanded playlist
                AudioService.onPlaylistExpanded(p);
                if (p != null) {
                    // Notify any interested parties of the transformation
                    in = new Intent();
                    in.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = p;
                    in.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(in);
                }
                if (savePlaylist) {
                    // Runs after the EXPANDED broadcast, so a save failure sends a second,
                    // separate error broadcast.
                    savePlaylist(p, playlistFileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, haPlaylistID);
            }
        } else if (ACTION_SAVE.equals(action)) {

            // Just save the current playlist

            setStatus(PlaylistStatus.SAVING);
            p = getCurrentPlaylist();
            playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(p, playlistFileName);
        } else if (ACTION_CANCEL.equals(action)) {

            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Cancelling happens here on the main thread, because onHandleIntent runs queued
                // intents one at a time and would only see the cancel after the running task had
                // finished.
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // stopSelf also causes onDestroy, which cancels any loader or expander that is
                // still running.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
