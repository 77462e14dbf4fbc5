/*
 * Runs playlist loading, expanding and saving as queued requests on one worker thread, and reports
 * each outcome twice: as a status stored in shared preferences and as an app-local broadcast. A
 * load request reads a named file through a loader, rejects it if it is older than the allowed
 * age, and hands the result to the audio service. An expand request builds a new playlist from the
 * current one plus four string-array resources, and can save it afterwards. The current playlist
 * sits in a static field that all requests share, so expanding or saving needs an earlier load or
 * setCurrentPlaylist. A cancel request acts at once in onStartCommand: it marks the loader and
 * expander and stops the service, without waiting for the queued work.
 */
package quavonix.british.radio.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles the requests one at a time, in the order they arrive. The static helpers
 * read the stored status, so any context can check progress without a running instance.
 */
public class Radio46205_PlaylistManager extends IntentService {
    /**
     * This one value is both the shared-preferences file name and the prefix of every action and
     * broadcast action. Changing it renames all of them and leaves any status stored under the old
     * name unread.
     */
    private static final String prefsName = "quavonix.british.radio.ws.Radio46205.PlaylistManager";

    /**
     * onHandleIntent compares these full action strings exactly. Only LOAD has a factory method in
     * this class.
     */
    private static final String ACTION_LOAD = prefsName + ".action.LOAD";
    private static final String ACTION_EXPAND = prefsName + ".action.EXPAND";
    private static final String ACTION_SAVE = prefsName + ".action.SAVE";
    private static final String ACTION_CANCEL = prefsName + ".action.CANCEL";

    // Extras use the shorter "PlaylistManager" prefix.
    private static final String EXTRA_FILENAME = "quavonix.british.radio.ws.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "quavonix.british.radio.ws.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Each suffix is appended to prefsName + ".broadcast." to give the full broadcast action, for
     * example prefsName + ".broadcast.ERROR".
     */
    private static final String BROADCAST_ERROR = "ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";

    /**
     * Static, so it outlives a destroyed service instance and is shared through the static
     * accessors. Only a successful load or expand, or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing in this class clears it, so once a cancel arrives it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status. setStatus updates both this and the preferences, and
     * broadcasts report this copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, so every broadcast below stays inside the app and relies on onCreate
     * having run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio46205_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Radio46205_PlaylistManager");
    }

    /**
     * Builds an explicit intent that targets this service. The caller passes it to startService to
     * queue a load.
     */
    static Intent createLoadIntent(
            Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Radio46205_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // No age limit: a previously saved playlist is never treated as stale.
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    /**
     * Gives receivers the "prefsName." prefix so they can rebuild the broadcast actions, for
     * example getPrefix() + "broadcast.PLAYLIST_LOADED".
     */
    public static String getPrefix() {
        return prefsName + ".";
    }

    /**
     * Returns null whenever the playlist is stale, missing, unreadable, failed or cancelled; the
     * reason is left in status. A cancelled loader sets no status here, so LOADING stays until the
     * caller decides; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs) {
        // Each request gets a new loader. Publishing it in the volatile field lets a cancel on the
        // main thread mark it while load() runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                //----------------------------------------
                // Load playlist.
                //----------------------------------------
                long time = System.currentTimeMillis();
                loader.load(this,
                        filename);
                if (!loader.isCancelled() &&
                        !loader.hasFailed()) {
                    //----------------------------------------
                    // Decide whether to proceed, depending on age of loaded playlist.
                    //----------------------------------------
                    long age = (time - loader.timestamp);
                    if ((maxAgeMillisecs > 0) &&
                            ((age < 0) ||
                                    (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist here, before onHandleIntent
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it returns whatever setStatus
     * last committed, from this or any earlier service instance.
     */
    static PlaylistStatus readStatus(
            ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                prefsName,
                0);
        if ((prefs != null) &&
                prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The status extra tells receivers which failure or cancellation happened. The filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(
            String filename,
            String playlistId) {
        String action =
                prefsName +
                        ".broadcast." +
                        BROADCAST_ERROR;
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                EXTRA_STATUS,
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra(
                    EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sets the playlist that a later expand or save request will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only when the playlist is non-null and the filename is non-empty. Success sets SAVED
     * and broadcasts PLAYLIST_SAVED with the filename. Any other input, or an IOException, ends in
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(
            Playlist playlist,
            String filename) {
        boolean success = false;
        if ((playlist != null) &&
                (filename != null) &&
                !"".equals(filename)) {
            //----------------------------------------
            // Save playlist.
            //----------------------------------------
            setStatus(PlaylistStatus.SAVING);
            // This loader wraps the playlist only so it can be saved. It also replaces the loader
            // field, and onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this,
                            filename);
                    // The flag is set only after save() returns, so an exception leaves it false
                    // and the error branch below runs.
                    success = true;
                    setStatus(PlaylistStatus.SAVED);

                    //----------------------------------------
                    // Broadcast the "PLAYLIST_SAVED" message.
                    //----------------------------------------
                    String action =
                            prefsName +
                                    ".broadcast." +
                                    BROADCAST_PLAYLIST_SAVED;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(action);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(
                            EXTRA_FILENAME,
                            filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(
                    filename,
                    null);
        }
    }

    /**
     * The field is set first, so any broadcast built after this call reports the new status.
     * commit() writes synchronously, so the stored value is in place before this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                prefsName,
                0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "STATUS",
                        status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored value rather than the field, so any Context can call them
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) ==
                PlaylistStatus.EXPANDING);
    }

    /**
     * True while a load or an expand request is being handled.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * True while a save or an expand request is being handled.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the manager is ready for every request.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not marked cancelled, so the save is not
        // interrupted. A load still running is marked.
        if (status != PlaylistStatus.SAVING) {
            //----------------------------------------
            // Loading so stop.
            //----------------------------------------
            if ((loader != null) &&
                    (loader.isPending() ||
                            loader.isRunning())) {
                // Setting the state directly marks the loader cancelled. loadPlaylist and
                // onHandleIntent then see isCancelled() and report a cancellation.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if ((expander != null) &&
                (expander.isPending() ||
                        expander.isRunning())) {
            //----------------------------------------
            // Expanding so stop.
            //----------------------------------------
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) &&
                ACTION_CANCEL.equals(intent.getAction())) {
            //----------------------------------------
            // Request to stop async operations.
            //----------------------------------------
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            //
            // Stop the service so that onDestroy() is called.
            //
            stopSelf();
        }
        // The cancel intent still goes to super, so it is also queued and reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent,
                flags,
                startId);
    }

    /* This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * When all requests have been handled, the IntentService stops itself.
     *@param intent The value passed to {@link Context#startService(Intent)}.
     */

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets an in-progress status before doing any work, so the
        // isLoadingOrExpanding and isSavingOrExpanding helpers report it while the request runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                //----------------------------------------
                // Loading of named file has been requested.
                //----------------------------------------
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing. createLoadIntent
                // always puts 0, which turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L); // one day
                if ((filename != null) &&
                        !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename,
                            maxAgeMillisecs);
                    // Any cancel signal, whether the flag, the loader field or the expander field,
                    // gives CANCELLED_LOADING even if a playlist came back. currentPlaylist is
                    // then left unchanged.
                    if (cancelled ||
                            ((loader != null) &&
                                    loader.isCancelled()) ||
                            ((expander != null) &&
                                    expander.isCancelled())) {
                        //----------------------------------------
                        // Async operation cancelled, so broadcast an error instead.
                        //----------------------------------------
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(
                                filename,
                                null);
                    } else {
                        if (playlist != null) {
                            //----------------------------------------
                            // Broadcast the "PLAYLIST_LOADED" message.
                            //----------------------------------------
                            if (playlist != null) {
                                String action2 =
                                        prefsName +
                                                ".broadcast." +
                                                BROADCAST_PLAYLIST_LOADED;
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(action2);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The current playlist is replaced only here on a successful load,
                                // so a later expand or save works on this one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        EXTRA_FILENAME,
                                        filename);
                                broadcastIntent.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            //----------------------------------------
                            // Altho' load has completed, the operation has failed
                            //----------------------------------------
                            // Broadcast the "PLAYLIST_NOT_LOADED" message.
                            //----------------------------------------
                            String action2 =
                                    prefsName +
                                            ".broadcast." +
                                            BROADCAST_PLAYLIST_NOT_LOADED;
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(action2);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status holds the reason loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(
                                    EXTRA_STATUS,
                                    status.name());
                            broadcastIntent.putExtra(
                                    EXTRA_FILENAME,
                                    filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // Reached when the filename is null or empty, before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(
                            filename,
                            null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                //----------------------------------------
                // Expanding of currently loaded playlist has been requested.
                //----------------------------------------
                Playlist playlist = null;
                // A snapshot of the static field, so the rest of this request uses one source even
                // if setCurrentPlaylist is called meanwhile.
                Playlist srcPlaylist = currentPlaylist;
                String srcPlaylistId = null;
                if (srcPlaylist != null) {
                    srcPlaylistId = srcPlaylist.id;
                    // These four ids name string-array resources that are read below. Each
                    // defaults to 0 when the caller leaves it out.
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID,
                            0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes the first test, and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    //----------------------------------------
                    // Was the request cancelled before we even started?
                    //----------------------------------------
                    if (cancelled) {
                        // Reports a cancel that arrived before expansion started. The code below
                        // then falls through to the checks after expansion.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(
                                null,
                                srcPlaylist.id);
                    } else {
                        if (srcPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                String pid = srcPlaylist.id;
                                String parPid = srcPlaylist.iconUri;
                                //----------------------------------------
                                // Expand playlist.
                                //----------------------------------------
                                expander = new Playlist.PlaylistExpander(
                                        pid,
                                        parPid);
                                if (expander != null) {
                                    String[] audioFilenames =
                                            res.getStringArray(filesResId);
                                    String[] audioTitleKeys =
                                            res.getStringArray(titlesResId);
                                    String[] audioDescriptionKeys =
                                            res.getStringArray(descriptionsResId);
                                    String[] trackTypes =
                                            res.getStringArray(trackTypesResId);

                                    // The expanded playlist takes its name from the source id, and
                                    // its description, title and category from the source
                                    // playlist.
                                    expander.name = srcPlaylist.id;
                                    expander.description = srcPlaylist.description;
                                    expander.title = srcPlaylist.title;
                                    expander.category = srcPlaylist.category;
                                    // The arrays are passed in the order files, title keys,
                                    // description keys, track types. The result is read here on
                                    // the worker thread.
                                    playlist = expander.expand(
                                            audioFilenames,
                                            audioTitleKeys,
                                            audioDescriptionKeys,
                                            trackTypes).getResult();
                                }
                            }
                        }
                    }
                    // A cancel during expansion takes priority over any result that came back.
                    if ((expander != null) &&
                            expander.isCancelled()) {
                        //----------------------------------------
                        // Async operation cancelled, so broadcast an error instead.
                        //----------------------------------------
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(
                                null,
                                srcPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // The audio service is given the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);

                            //----------------------------------------
                            // Broadcast the "PLAYLIST_EXPANDED" message.
                            //----------------------------------------
                            if (playlist != null) {
                                String action2 =
                                        prefsName +
                                                ".broadcast." +
                                                BROADCAST_PLAYLIST_EXPANDED;
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(action2);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replacing the current playlist means later expand or save
                                // requests use the expanded one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs after the EXPANDED broadcast, so the status goes from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (save) {
                                //----------------------------------------
                                // Save playlist.
                                // (The PLAYLIST_SAVED message is broadcast if filename is non-blank.)
                                //----------------------------------------
                                savePlaylist(
                                        playlist,
                                        filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(
                                    null,
                                    srcPlaylistId);
                        }
                    }
                } else {
                    // Reached when no current playlist is set.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(
                            null,
                            null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                //----------------------------------------
                // Saving of named file has been requested.
                //----------------------------------------
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current. If none has been set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //----------------------------------------
                // Request to stop async operations received
                // (already handled in onStartCommand).
                //----------------------------------------
            }
        }
    }
}
