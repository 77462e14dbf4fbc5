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
 * PlaylistManager
 * This class provides an interface to the potentially lengthy operation of loading and expanding a playlist.
 * It operates in a background thread and only broadcasts its results once completed.
 * Its status is stored in SharedPreferences and can be polled (even by separate instances)
 * by calling its static methods.
 * It will create and hold the current Playlist, and broadcast it once loaded.
*/


public class Radio45082_PlaylistManager extends IntentService {

    /** Prefix for all Intent actions and broadcast actions */
    private static String PREFIX ="quavonix.british.radio.ws.Radio45082.PlaylistManager.";

    public static String getPrefix() {
        return PREFIX;
    }

    // Actions this service can be asked to carry out
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // LoadPlaylist Intent keys
    private static final String EXTRA_FILENAME = "quavonix.british.radio.ws.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // ExpandPlaylist Intent keys
    private static final String EXTRA_FILES_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // PlaylistManager broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";

    // PlaylistManager broadcast extra keys
    public static final String EXTRA_PLAYLIST_ID = "quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_STATUS = "quavonix.british.radio.ws.PlaylistManager.extra.STATUS";

    // PlaylistManager shared preferences file and keys
    private static final String PREFS_NAME = "quavonix.british.radio.ws.Radio45082.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Status mirrored here for this instance; setStatus also persists it so other instances read
     * it through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance; set by broadcastLoaded,
     * broadcastExpanded and setCurrentPlaylist, and null until one of them runs.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private LocalBroadcastManager broadcaster;

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /** Return a reference to the currently loaded or expanded Playlist
     * @return Playlist object or null if none currently.
     **/
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio45082_PlaylistManager() {
        super("Radio45082_PlaylistManager");
    }

    /** Create an Intent to load a Playlist from the given file
     * @return Intent to be used as param to startService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio45082_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist. Without this extra, onHandleIntent falls
        // back to 86400000 ms, which is one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);// no age limit
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /** Cancel any unfinished tasks when the service is destroyed. */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only loads and saves started outside the SAVING
        // status are marked cancelled.
        if(status != PlaylistStatus.SAVING) {
            if (fileTask != null &&
                    (fileTask.isPending() || fileTask.isRunning()))
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expandTask != null &&
                (expandTask.isRunning() ||
                        expandTask.isPending())) expandTask.cancel();
        super.onDestroy();
    }

    /**
     * This is the method that is executed in the separate worker thread and does all the work.
     * @param intent An Intent that identifies which action to perform
     * and provides additional data where required.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single IntentService worker thread, so intents are handled one at a time in
        // arrival order.
        String action;
        String filename;
        long maxAge = 0L;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {// action is to load the playlist

                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Nothing to load without a filename!
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAge);

                    // Checked after loading returns, so a cancel that arrives mid-load is reported
                    // as CANCELLED_LOADING even if a playlist was read.
                    if (cancelled
                            || fileTask != null && fileTask.isCancelled()
                            || expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (result != null) {// successfully loaded
                            // Broadcast completion of this task
                            broadcastLoaded(filename, result);
                        } else {// failed to load ok, could be we have the playlist but it's too old, or is just stuffed
                            // The broadcast carries the status set by loadPlaylist, one of STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {// action is to expand the playlist
                // first check on the current playlist
                setStatus(PlaylistStatus.EXPANDING);
                // We need a current Playlist object to work with
                Playlist current = getCurrentPlaylist();
                if(current != null ) {
                    // Id kept here because later error broadcasts need it even when no expanded
                    // playlist is built.
                    String currentId = current.id;
                    Playlist expanded = null;
                    boolean saveAfterExpanding = false;
                    int filesResId = 0;// id of the resource from which to read the filenames being expanded
                    int titlesResId = 0;// id of the resource from which to read extra track info
                    int descrsResId = 0;// id of the resource from which to read extra track info

                    // Input is a partial playlist of files, we also need the category of resource items
                    // to load to see what extra data we can use to describe each track..
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int typesResId = 0;// id of the resource from which to read track type info
                    typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // file to save the expanded list to
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist rejects null and reports
                    // ERROR_SAVING.
                    if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, current.id);
                    } else {
                        Resources res = getResources();
                        if (res != null) {// got access to the resource table
                            // Create the Expander object, pass it current list and unloaded res ids
                            expandTask = new Playlist.PlaylistExpander(current.id, current.iconUri);
                            if (expandTask != null) {
                                // First load the various sets of String res arrays we need
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descrsResId);
                                String[] types = res.getStringArray(typesResId);
                                // Pass the unloaded String[]s to expand() to merge with current Playlist
                                expandTask.author = current.author;
                                expandTask.description = current.description;
                                expandTask.title = current.title;
                                expandTask.category = current.category;
                                expanded = expandTask.expand(files, titles, descriptions, types).getResult();
                            }
                        }
                    }
                    // Cancellation from onStartCommand or onDestroy takes priority over a result
                    // that was built anyway.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, currentId);
                    } else if(expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist, the same one the
                        // broadcast below sends.
                        AudioService.onPlaylistExpanded(expanded);
                        broadcastExpanded(expanded);
                        // The save runs only after the EXPANDED broadcast, so listeners get that
                        // broadcast before the SAVED or error broadcast.
                        if(saveAfterExpanding ){
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {// problem with expanding
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, currentId);
                    }
                } else {// no current Playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                }
            } else if (ACTION_SAVE.equals(action)) {// action is to save the (expanded) playlist
                setStatus(PlaylistStatus.SAVING);
                // We need a current Playlist object to work with
                Playlist current = getCurrentPlaylist();
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(current, file);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a task the
        // worker thread is already running. The CANCEL intent is still queued afterwards and does
        // nothing in onHandleIntent.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(fileTask != null) fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expandTask != null) expandTask.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /** Load the Playlist from a file in local storage
     * @param file String name of a file in local storage to load
     * @param maxAge long, max allowed time in milliseconds since the file was saved
     * @return Playlist
     */
    private Playlist loadPlaylist(String file, long maxAge) {
        fileTask = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loader = fileTask;
        Playlist result = null;
        if (loader != null) {// created a loader
            try {// load from existing file
                // The time is taken before prepare, so the age is measured from when the load
                // began.
                long now = System.currentTimeMillis();
                // populate the loader with the details read from local storage
                fileTask.load(this, file);
                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {// file OK and playlist is OK
                    long fileAge = now - fileTask.timestamp;
                    // better check on how old this file is
                    if (maxAge > 0L && (fileAge < 0 || fileAge > maxAge)) {
                        // too old!
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // no maxAge, or maxAge not exceeded, ok to carry on
                    result = fileTask.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Notify the service that a new playlist is available
                    AudioService.onPlaylistLoaded(result);
                    return result;
                }
                // Reached when prepare left the loader cancelled or in error; a failed load is
                // stored as ERROR_LOADING, a cancelled one keeps LOADING, and null is returned.
                if (!fileTask.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            } catch (FileNotFoundException noFile) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /** Write the playlist to local storage
     * @param file String name of a file in local storage to save
     */
    private void savePlaylist(Playlist playlist, String file) {
        boolean success = false;
        // Null or empty inputs skip straight to ERROR_SAVING below.
        if(playlist != null && file != null && !"".equals(file)) {
            // SAVING is persisted so onDestroy leaves this save running.
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask != null) {
                try {// to save the loaded, merged and updated Playlist object
                    fileTask.save(this, file);
                    setStatus(PlaylistStatus.SAVED);
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_FILENAME, file);
                    broadcaster.sendBroadcast(resultIntent);
                    success = true;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else return;
        }
        if(!success){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file,null);
        }
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio45082_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * commit() writes synchronously, so the new status can be read as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Make it easy for other processes to read this in
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edits = prefs.edit();
            if (edits != null) {
                edits.putString(PREFS_KEY_STATUS, newStatus.name());
                edits.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static current playlist is replaced before listeners are notified, so receivers that
        // call getCurrentPlaylist see the new one.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);

    }

    private void broadcastExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Status is read at send time, so setStatus must run before every broadcastError.
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if(filename!= null) intent.putExtra(EXTRA_FILENAME, filename);
        if(id != null) intent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcaster.sendBroadcast(intent);
    }
}
