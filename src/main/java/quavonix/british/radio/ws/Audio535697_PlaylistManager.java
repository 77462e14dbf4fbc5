/*
 * IntentService that loads, expands and saves a Playlist on its worker thread, one queued intent
 * at a time, chosen by the intent action. Each step records a PlaylistStatus both in the status
 * field and in SharedPreferences, so other components can query it through the static readStatus,
 * isLoading, isExpanding and isSaving helpers. Results and failures go out as local broadcasts
 * carrying the filename, playlist id or status. A successful load or expand replaces the static
 * currentPlaylist that SAVE and EXPAND work on. CANCEL is handled in onStartCommand on the main
 * thread, which flags and stops any loader or expander in progress.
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

public class Audio535697_PlaylistManager extends IntentService
{
    private LocalBroadcastManager broadcaster;
    /**
     * loader, expander and cancelled are written by onHandleIntent on the worker thread and read
     * or cancelled from onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so every LOAD or EXPAND handled later by this
     * same instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Last status given to setStatus, kept in step with the persisted copy; broadcastError sends
     * its name, so it must be set before that call.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so it is shared across service instances and with callers through getCurrentPlaylist
     * and setCurrentPlaylist. It is replaced after a successful load or expand and read by the
     * EXPAND and SAVE actions.
     */
    private static Playlist currentPlaylist;
    
    public Audio535697_PlaylistManager() {
        super("Audio535697_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so any file that loads is
     * accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("quavonix.british.radio.ws.Audio535697.PlaylistManager.action.LOAD", null, context, Audio535697_PlaylistManager.class);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    public static String getActionPrefix() {
        return "quavonix.british.radio.ws.Audio535697.PlaylistManager.";
    }
    
    /**
     * Returns the playlist, or null when the file is missing, stale, fails to load or the load is
     * cancelled. The status set on each path tells these apart, except that a cancelled load
     * leaves the status for onHandleIntent to resolve. On success AudioService.onPlaylistLoaded is
     * called before the caller stores the playlist as current.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // load.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long ageMillis = currentTimeMillis - this.loader.timestamp;
                    // A timestamp in the future (negative age) also counts as stale. Example:
                    // maxAgeMillis 86400000 and an age of 90000000 give STALE and a null result.
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }
    
    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none has been stored yet.
     * valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
     * constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("quavonix.british.radio.ws.Audio535697.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Attaches the filename and playlist id only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("quavonix.british.radio.ws.Audio535697.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio535697_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist, a null filename or an empty filename gives ERROR_SAVING plus an ERROR
     * broadcast. Otherwise the playlist is written through a new loader and PLAYLIST_SAVED is
     * broadcast, or ERROR_SAVING is set on an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean invalid = true;
        if (playlist != null && filename != null) {
            invalid = ("".equals(filename));
        }
        if (invalid) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            // This replaces any loader left from an earlier load; while the status is SAVING,
            // onDestroy leaves it running.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("quavonix.british.radio.ws.Audio535697.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(intent);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }
    
    /**
     * commit() writes synchronously, so a readStatus from another component sees the new value
     * once this returns; the prefs file name must match the one in readStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("quavonix.british.radio.ws.Audio535697.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio535697_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as saving here, just as it counts as loading in isLoading.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Stops background work if the service is destroyed mid-task: a running loader is marked
     * CANCELLED unless a save is in progress, and a running or pending expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.loader != null && this.loader.isRunning()) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the IntentService worker thread, handling each queued intent fully before the next.
     * CANCEL does its work in onStartCommand and has no effect here.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("quavonix.british.radio.ws.Audio535697.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age defaults to 86400000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist loaded = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns and overrides any result: the
                    // CANCEL flag, a cancelled loader or an expander still cancelled from an
                    // earlier EXPAND all give CANCELLED_LOADING.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (loaded != null) {
                        final Playlist currentPlaylist2 = loaded;
                        if (currentPlaylist2 != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("quavonix.british.radio.ws.Audio535697.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new one.
                            Audio535697_PlaylistManager.currentPlaylist = currentPlaylist2;
                            broadcastIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist2.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // The status set in loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, goes with this broadcast so receivers can tell why
                        // nothing was loaded.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("quavonix.british.radio.ws.Audio535697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        broadcastIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", filename);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("quavonix.british.radio.ws.Audio535697.PlaylistManager.action.EXPAND".equals(action)) {
                // Builds a new playlist from the current one's id, icon, description, category,
                // author and notes plus four parallel string arrays from resources. Without a
                // current playlist it fails with ERROR_EXPANDING and no playlist id.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio535697_PlaylistManager.currentPlaylist;
                Playlist expanded = null;
                String playlistId = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // All four array resource ids must be supplied; the default 0 names no
                    // resource, so getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME");
                    // A save follows only when the flag is set and the filename is not empty. A
                    // missing filename is null, not empty, so it passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // The cancel flag is checked only before expanding; after expand() only the
                    // expander's own cancelled state is checked.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.iconUri);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = currentPlaylist.description;
                                this.expander.category = currentPlaylist.category;
                                this.expander.author = currentPlaylist.author;
                                this.expander.notes = currentPlaylist.notes;
                                expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that reached the expander during expand() overrides a built result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // The service is given the expanded playlist, the one the broadcast
                        // carries.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("quavonix.british.radio.ws.Audio535697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            Audio535697_PlaylistManager.currentPlaylist = expanded;
                            broadcastIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then to SAVED or ERROR_SAVING, and sends its own broadcast.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else if ("quavonix.british.radio.ws.Audio535697.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current; savePlaylist sets SAVING again, or
                // ERROR_SAVING when there is no current playlist or no filename.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio535697_PlaylistManager.currentPlaylist, intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME"));
            }
            else {
                "quavonix.british.radio.ws.Audio535697.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives and before it is queued. This lets CANCEL
     * take effect while a LOAD or EXPAND is still running on the worker thread: it sets the flag,
     * marks the loader CANCELLED, cancels the expander and calls stopSelf().
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "quavonix.british.radio.ws.Audio535697.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // Every intent, CANCEL included, is still passed on so IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
