/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast carrying the filename, playlist id or status. Each
 * step writes its status both to a volatile field and to private shared preferences, so static
 * helpers such as getStatus and isLoadingOrExpanding can answer from any component without a
 * service instance. A loaded or expanded playlist is kept in the static currentPlaylist, which an
 * expand request reads as its input and a save request writes out, so a load must come before
 * expand or save. Cancel requests are acted on in onStartCommand on the main thread, where they
 * flag the running loader or expander while onHandleIntent is still busy.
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
 * Loads, expands and saves playlists on a worker thread, keeping its status in the
 * shared preferences and reporting results through local broadcasts.
 */
public class Radio45089_PlaylistManager extends IntentService {

    /**
     * Request actions handled in onHandleIntent; each of these, and each broadcast action below,
     * begins with the string getActionPrefix returns.
     */
    private static final String ACTION_LOAD = "quavonix.british.radio.ws.Radio45089.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "quavonix.british.radio.ws.Radio45089.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "quavonix.british.radio.ws.Radio45089.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "quavonix.british.radio.ws.Radio45089.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions, sent through LocalBroadcastManager so only receivers in this app's
     * process get them.
     */
    private static final String ACTION_PLAYLIST_ERROR = "quavonix.british.radio.ws.Radio45089.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_SAVED = "quavonix.british.radio.ws.Radio45089.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = "quavonix.british.radio.ws.Radio45089.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "quavonix.british.radio.ws.Radio45089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "quavonix.british.radio.ws.Radio45089.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys shared by requests and broadcasts; unlike the actions they lack the Radio45089
     * segment, so they do not start with getActionPrefix.
     */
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
     * Private preferences file whose STATUS key holds the name of the last PlaylistStatus set, so
     * the value outlives the service instance.
     */
    private static final String PREFERENCES_NAME = "quavonix.british.radio.ws.Radio45089.PlaylistManager";

    // One day by default
    private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;
    /**
     * Static so the cached playlist outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a cancel request and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * The worker doing expansion or file I/O; onStartCommand and onDestroy on the main thread
     * cancel through these references while the worker thread runs the work.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * In-memory copy of the status, which broadcastError reports; the static queries read the
     * persisted copy instead.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    public Radio45089_PlaylistManager() {
        super("Radio45089_PlaylistManager");
        // UNKNOWN is set in memory only; the preferences keep whatever an earlier instance last
        // wrote until the first setStatus.
        this.status = PlaylistStatus.UNKNOWN;
    }

    // A maximum age of 0 loads the playlist file however old it is
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio45089_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0L rather than leaving the extra out, since onHandleIntent falls back to
        // DEFAULT_MAX_AGE when it is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Lets receivers recognise this service's actions by prefix.
     */
    public static String getActionPrefix() {
        return "quavonix.british.radio.ws.Radio45089.PlaylistManager.";
    }

    /**
     * Reads the playlist file and returns it, or returns null after setting STALE, NOT_FOUND or
     * ERROR_LOADING; a cancelled read returns null without changing the status, leaving
     * onHandleIntent to record the cancellation.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {

        final Playlist playlist;
        fileLoader = new Playlist.PlaylistLoader(); // Could be cancelled later by onDestroy() or onStartCommand().
        if (fileLoader == null) {
            return null;
        }

        playlist = null;
        try {

            // Taken before the read so the time spent loading does not count toward the file's
            // age.
            final long currentTime = System.currentTimeMillis();
            // First attempt to load the file
            fileLoader.load(this, filename);
            if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                if (!fileLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            final long fileTime = fileLoader.timestamp;
            final long actualAge = (currentTime - fileTime);
            // A maxAge of 0 or less skips the check. Example: with the one-day default of
            // 86,400,000 ms and a file stamped 25 hours ago, actualAge is 90,000,000, so the
            // result is STALE; a timestamp in the future gives a negative age and is also STALE.
            if (maxAge > 0) {
                if (actualAge < 0 || actualAge > maxAge) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            final Playlist playlist2 = fileLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent caches the result and broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist2);
            return playlist2;

        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status so any component can query it; setStatus stores it with name(),
     * which valueOf turns back into the constant, and an absent key yields UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return (sp != null && sp.contains("STATUS") ? PlaylistStatus.valueOf(sp.getString("STATUS", defaultStatus.name())) : defaultStatus);
    }

    /**
     * Sends PLAYLIST_ERROR carrying the in-memory status name, so callers set the status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Replaces the cached playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(final Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Writes pl to filename and broadcasts PLAYLIST_SAVED, or sets ERROR_SAVING and broadcasts an
     * error when the playlist or name is missing or the write throws.
     */
    private void savePlaylist(final Playlist pl, final String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before writing so that onDestroy leaves this loader running rather
            // than cancelling it mid-write.
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(pl);
            if (fileLoader == null) {
                return;
            }

            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set first so broadcastError reports the new status even if the preferences
     * write is skipped; commit writes synchronously, so the stored value is in place before any
     * broadcast that follows.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp == null) {
            return;
        }
        final SharedPreferences.Editor editor = sp.edit();
        if (editor == null) {
            return;
        }
        editor.putString("STATUS", newStatus.name());
        editor.commit();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These read the persisted status, not the field, so they work from any context without a
     * reference to the service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status2 = getStatus(context);
        return (status2 == PlaylistStatus.LOADING || status2 == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status2 = getStatus(context);
        return (status2 == PlaylistStatus.SAVING) || (status2 == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here because every broadcast below goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // Cancel any file work in progress but not saving,
            // since we don't want to leave a file half-written unless we
            // really have to.
            if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            // Action = load playlist
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is written before the filename is checked, so isLoadingOrExpanding
                // reports true as soon as the request starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the one-day default; createLoadIntent sends 0, which
                // disables the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                // Load the playlist file from disk and cache it
                Playlist pl = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    pl = loadPlaylist(filename, maxAge);

                    // A cancel from onStartCommand may land during loadPlaylist, so the service
                    // flag, the loader and the expander are all checked; a cancelled load is
                    // reported as CANCELLED_LOADING instead of loaded or not loaded.
                    if (!cancelled && (fileLoader == null || !fileLoader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (pl != null) {
                            if (pl != null) {
                                // Action = playlist loaded
                                final Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Cached before the broadcast so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = pl;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // Action = playlist not loaded
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status loadPlaylist left, such as STALE or NOT_FOUND, tells
                            // receivers why nothing was loaded.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } // Expand URLs to streams
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the cached playlist, so a load or setCurrentPlaylist must
                // come first; with none cached the request ends in ERROR_EXPANDING.
                final Playlist pl = currentPlaylist;
                Playlist newPlaylist = null;
                String filename = null;
                String plId = null;
                if (pl != null) {
                    plId = pl.id;
                    // Each ID must name a string array resource; a missing extra reads as 0, which
                    // names no resource.
                    final int fileId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than empty; a null filename
                    // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                    final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        newPlaylist = null;
                    } else if (pl != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expand runs so a cancel on the main
                            // thread can reach it mid-expansion.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (expander != null) {
                                final String[] fileUrls = res.getStringArray(fileId);
                                final String[] titles = res.getStringArray(titleId);
                                final String[] descriptions = res.getStringArray(descriptionId);
                                final String[] trackTypes = res.getStringArray(trackTypeId);
                                expander.author = pl.author;
                                expander.info = pl.info;
                                expander.description = pl.description;
                                expander.iconUri = pl.iconUri;
                                newPlaylist = expander.expand(fileUrls, titles, descriptions, trackTypes).getResult();
                            }
                        }
                    }

                    // Cancellation is tested before the result, so an expander cancelled after
                    // producing a playlist still ends in CANCELLED_EXPANDING and nothing is cached
                    // or saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Passes the expanded playlist, and does so before the cache is
                        // replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            // Action = playlist expanded
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Runs after the cache swap, writing the expanded playlist to the filename
                        // given in the request.
                        if (saveAfter) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is cached; savePlaylist turns a null playlist or
                // filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist pl = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so a cancel takes effect while
            // onHandleIntent is still busy with earlier work.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf asks the system to end the service, which leads to onDestroy; the
                // intent is still passed to super below.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
