/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action is the broadcast prefix plus a result
 * name. A load reads a file through PlaylistLoader, checks its age and stores the result in the
 * static loadedPlaylist. An expand needs that stored playlist: it feeds four string-array
 * resources to a PlaylistExpander, replaces the stored playlist with the result, and can then save
 * it. Progress is kept as a PlaylistStatus in a volatile field and in shared preferences, which
 * the static getStatus helpers read. Cancel intents are acted on in onStartCommand, before they
 * are queued.
 */
package quavonix.british.radio.ws;

import android.annotation.SuppressLint;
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Radio45111_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "quavonix.british.radio.ws.Radio45111.PlaylistManager.";
    /**
     * Outgoing broadcasts join this with a result name below, e.g.
     * "quavonix.british.radio.ws.Radio45111.PlaylistManager.broadcast.PLAYLIST_LOADED", so
     * receivers must filter on the full string.
     */
    private static final String BROADCAST_ACTION_PREFIX = "quavonix.british.radio.ws.Radio45111.PlaylistManager.broadcast" + ".";

    /**
     * Preference file holding the last status under KEY_STATUS; getStatus reads it from any
     * ContextWrapper of the app, even when no service instance is running.
     */
    private static final String SHARED_PREFS_NAME = "quavonix.british.radio.ws.Radio45111.PlaylistManager";

    /**
     * Extra keys for both request intents and result broadcasts; the filename key is read from
     * requests and also echoed back in broadcasts.
     */
    private static final String KEY_EXTRA_FILENAME = "quavonix.british.radio.ws.PlaylistManager.extra.FILENAME";
    private static final String KEY_EXTRA_FILES_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID";
    private static final String KEY_EXTRA_TITLES_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID";
    private static final String KEY_EXTRA_DESCRIPTIONS_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String KEY_EXTRA_TRACK_TYPES_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String KEY_EXTRA_SAVE_AFTER_EXPANDING = "quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String KEY_EXTRA_PLAYLIST_ID = "quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist; createLoadIntent always sends
     * 0.
     */
    private static final String KEY_EXTRA_MAX_AGE_MILLISECS = "quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String KEY_EXTRA_STATUS = "quavonix.british.radio.ws.PlaylistManager.extra.STATUS";

    private static final String KEY_STATUS = "STATUS";

    /**
     * 86,400,000 ms is 24 hours, the limit used when a load intent carries no max-age extra.
     */
    private static final long MAX_AGE_DEFAULT = 86400000L;

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_PLAYLIST_LOADED = "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "ERROR";

    /**
     * Static so it outlives each service instance; an expand request reads the playlist that an
     * earlier load left here.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Only ever set to true, by a cancel intent, so later requests handled by the same instance
     * end as cancelled.
     */
    private volatile boolean cancelled;

    public Radio45111_PlaylistManager() {
        super("Radio45111_PlaylistManager");
    }

    /**
     * Builds a load request with max age 0, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio45111_PlaylistManager.class);
        intent.putExtra(KEY_EXTRA_FILENAME, filename);
        intent.putExtra(KEY_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so callers need no reference to the
     * service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio45111_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get an instance of the LocalBroadcastManager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so destroying the service does not flag a save in
        // progress as cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            if (this.loader.isRunning() || this.loader.isPending()) {
                this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Intent newIntent;
        // A null intent can arrive when the system restarts the service; there is nothing to
        // handle then.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Carga la lista
            setStatus(PlaylistStatus.LOADING);

            final String loadFilename = intent.getStringExtra(KEY_EXTRA_FILENAME);
            // Falls back to the 24-hour limit when the extra is absent.
            final long maxAge = intent.getLongExtra(KEY_EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT);
            if (loadFilename == null || "".equals(loadFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(loadFilename, null);
                return;
            }

            final Playlist newPlaylist = loadPlaylist(loadFilename, maxAge);
            // The expander check covers one left over from an earlier expand on this instance,
            // which also marks this load as cancelled.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(loadFilename, null);
            } else if (newPlaylist == null) {
                newIntent = new Intent();
                newIntent.setAction(BROADCAST_ACTION_PREFIX + ACTION_PLAYLIST_NOT_LOADED);
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Add data to the intent, the receiving app will decide
                // what to do with it.
                newIntent.putExtra(KEY_EXTRA_STATUS, this.status.name());
                newIntent.putExtra(KEY_EXTRA_FILENAME, loadFilename);

                this.broadcastManager.sendBroadcast(newIntent);
            } else { // Playlist loaded
                // loadedPlaylist is replaced before sendBroadcast, so a receiver calling
                // getLoadedPlaylist sees the new playlist; the status stays FRESH as set by
                // loadPlaylist.
                newIntent = new Intent();
                newIntent.setAction(BROADCAST_ACTION_PREFIX + ACTION_PLAYLIST_LOADED);
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Add data to the intent, the receiving app will decide
                // what to do with it.
                loadedPlaylist = newPlaylist;
                newIntent.putExtra(KEY_EXTRA_FILENAME, loadFilename);
                newIntent.putExtra(KEY_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                this.broadcastManager.sendBroadcast(newIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expand loaded playlist
            setStatus(PlaylistStatus.EXPANDING);

            // A load must have succeeded first, or setLoadedPlaylist must have been called;
            // otherwise the request ends with ERROR_EXPANDING.
            final Playlist playlist = loadedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;

            // Getting the list of source files to expand
            final int sourceFilesResId = intent.getIntExtra(KEY_EXTRA_FILES_RES_ID, 0);
            // The four resource ids default to 0, which names no resource, so callers must supply
            // each one for getStringArray to find its array.
            final int titlesResId = intent.getIntExtra(KEY_EXTRA_TITLES_RES_ID, 0);
            final int descriptionResId = intent.getIntExtra(KEY_EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypeResId = intent.getIntExtra(KEY_EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(KEY_EXTRA_FILENAME);
            // Saving needs the flag plus a non-empty name; a null filename passes this test, and
            // savePlaylist then reports ERROR_SAVING. For example, flag true and no filename extra
            // gives save true, then an error broadcast after EXPANDED.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(KEY_EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist newPlaylist = null;
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            } else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before use so onStartCommand and onDestroy can cancel it
                    // while expand runs.
                    this.expander = new PlaylistExpander(playlist.id, playlist.iconUri);
                    if (this.expander != null) {
                        final String[] sourceFiles = resources.getStringArray(sourceFilesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionResId);
                        final String[] trackTypes = resources.getStringArray(trackTypeResId);

                        // The expander gets the title, description, author and category from the loaded
                        // playlist, so the expanded result uses the same sources.
                        this.expander.title = playlist.title;
                        this.expander.description = playlist.description;
                        this.expander.author = playlist.author;
                        this.expander.category = playlist.category;

                        // The expansion runs synchronously on the worker thread; the result is
                        // read from the returned expander.
                        final PlaylistExpander mPlaylistExpander = this.expander.expand(sourceFiles, titles, descriptions, trackTypes);
                        newPlaylist = mPlaylistExpander.getResult();
                    }
                }
            }
            // Cancellation is checked first, so a cancelled expansion is never published even if
            // it produced a playlist.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (newPlaylist != null) { // Playlist expanded
                // AudioService receives the new playlist before receivers are told and before
                // loadedPlaylist is replaced.
                setStatus(PlaylistStatus.EXPANDED);

                // Receives the newly expanded playlist.
                AudioService.onPlaylistExpanded(newPlaylist);

                newIntent = new Intent();
                newIntent.setAction(BROADCAST_ACTION_PREFIX + ACTION_PLAYLIST_EXPANDED);
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Add data to the intent, the receiving app will decide
                // what to do with it.
                loadedPlaylist = newPlaylist;

                newIntent.putExtra(KEY_EXTRA_PLAYLIST_ID, newPlaylist.id);
                this.broadcastManager.sendBroadcast(newIntent);

                // The save comes after the EXPANDED broadcast, so receivers see that first and
                // then PLAYLIST_SAVED or an error.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saving the playlist
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever loadedPlaylist holds at this moment; a null playlist or filename
            // gives ERROR_SAVING.
            final String filename = intent.getStringExtra(KEY_EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Do nothing. Action CANCEL actually handled at
            // onStartCommand().
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a cancel reaches the loader
        // and expander while the worker is still busy with an earlier request.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                // Cancel loader
                if (this.loader != null) {
                    this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel expander
                if (this.expander != null) {
                    expander.cancel();
                }
                // Aquí son cancelados la carga y la expansión de la lista de
                // reproducción.
                stopSelf();
            }
        }
        // The cancel intent is still queued, so it later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends the current status name, plus filename and playlist id only when they are non-null, so
     * receivers must allow for either being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ACTION_PREFIX + ACTION_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add data to the intent, the receiving app will decide
        // what to do with it.
        newIntent.putExtra(KEY_EXTRA_STATUS, this.status.name());
        if (filename != null) {
            newIntent.putExtra(KEY_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            newIntent.putExtra(KEY_EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename the playlist file
     * @param maxAgeMillis maximum age of the file; 0 or less accepts any age
     * @return the playlist, or null if it was not loaded or is stale
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {

        // Kept in the field so a cancel or onDestroy can flag it while load runs.
        this.loader = new PlaylistLoader();
        if (this.loader == null) {
            return null;
        }

        boolean error = false;
        Playlist newPlaylist = null;
        PlaylistStatus errorStatus = null;
        try {
            // Current time, to check the file's age
            final long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A cancelled load sets no status here; onHandleIntent then records CANCELLED_LOADING.
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                // Read playlist
                // Checks if the file is fresh
                final long fileDate = this.loader.timestamp;
                // For example, now 1,000,000 and timestamp 900,000 give age 100,000, well under
                // the 86,400,000 default, so the playlist counts as fresh; a timestamp later than
                // now gives a negative age, which counts as stale whenever maxAgeMillis is above
                // 0.
                final long age = (now - fileDate);
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Process playlist; the result is a new Playlist object
                    newPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told on the worker thread, before onHandleIntent stores the
                    // playlist and broadcasts.
                    AudioService.onPlaylistLoaded(newPlaylist);

                }
            } else if (!this.loader.isCancelled()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND; this catch must stay before the IOException
            // one, since FileNotFoundException is its subclass.
            error = true;
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            error = true;
            errorStatus = PlaylistStatus.ERROR_LOADING;
            e.printStackTrace();
        }
        // The status is set after the try so each catch only chooses which error to record.
        if (error) {
            setStatus(errorStatus);
        }
        return newPlaylist;
    }

    /**
     * Saves the given playlist to the filename supplied.
     *
     * @param playlist the playlist to be saved
     * @param filename the name of the file to which the playlist should be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Saving
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again here because the expand path reaches this method with status EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any load-time loader; while the status is SAVING, onDestroy leaves it alone.
        this.loader = new PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent newIntent = new Intent();
            newIntent.setAction(BROADCAST_ACTION_PREFIX + ACTION_PLAYLIST_SAVED);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Add data to the intent, the receiving app will decide
            // what to do with it.
            newIntent.putExtra(KEY_EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(newIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values come only from setStatus as
     * enum names, so valueOf can map them back.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @SuppressLint("CommitPrefEdits")
    private void setStatus(PlaylistStatus status) {
        // Updates the field used in broadcasts and the preference used by getStatus, so both
        // agree.
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(KEY_STATUS, status.name());
        // commit writes synchronously, so getStatus in another component sees the new value once
        // this returns; every caller here runs on the worker thread, so the blocking write stays
        // off the main thread.
        editor.commit();
    }
}
