/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and handles CANCEL early in onStartCommand on the main thread. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static query methods can
 * read the state from any other component. Results go out as local broadcasts. A loaded or
 * expanded playlist is kept in the static sharedPlaylist, which EXPAND and SAVE read as their
 * input, so a LOAD, or setSharedPlaylist, has to come before them.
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

public class Radio45115_PlaylistManager extends IntentService
{
    /**
     * Action strings are built as this prefix plus "action." plus a name, for example the prefix
     * followed by "action.LOAD"; getActionPrefix exposes only the prefix.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX =
            "quavonix.british.radio.ws.Radio45115.PlaylistManager.";
    private static final String PLAYLIST_MANAGER_ACTION_NAME_LOAD = "LOAD";
    private static final String PLAYLIST_MANAGER_ACTION_NAME_EXPAND = "EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_NAME_CANCEL = "CANCEL";
    private static final String PLAYLIST_MANAGER_ACTION_NAME_SAVE = "SAVE";

    private static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX +
            "action." + PLAYLIST_MANAGER_ACTION_NAME_LOAD;
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX +
            "action." + PLAYLIST_MANAGER_ACTION_NAME_EXPAND;
    private static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX +
            "action." + PLAYLIST_MANAGER_ACTION_NAME_CANCEL;
    private static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX +
            "action." + PLAYLIST_MANAGER_ACTION_NAME_SAVE;

    /**
     * Broadcast actions are this prefix plus a name, with no "action." segment.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX =
            "quavonix.british.radio.ws.Radio45115.PlaylistManager.broadcast.";
    private static final String PLAYLIST_MANAGER_BROADCAST_NAME_PLAYLIST_LOADED = "PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED =
            PLAYLIST_MANAGER_BROADCAST_PREFIX + PLAYLIST_MANAGER_BROADCAST_NAME_PLAYLIST_LOADED;
    private static final String PLAYLIST_MANAGER_BROADCAST_NAME_PLAYLIST_NOT_LOADED =
        "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED =
            PLAYLIST_MANAGER_BROADCAST_PREFIX + PLAYLIST_MANAGER_BROADCAST_NAME_PLAYLIST_NOT_LOADED;
    private static final String PLAYLIST_MANAGER_BROADCAST_NAME_PLAYLIST_EXPANDED =
            "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED =
            PLAYLIST_MANAGER_BROADCAST_PREFIX + PLAYLIST_MANAGER_BROADCAST_NAME_PLAYLIST_EXPANDED;
    private static final String PLAYLIST_MANAGER_BROADCAST_NAME_PLAYLIST_SAVED = "PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED =
            PLAYLIST_MANAGER_BROADCAST_PREFIX + PLAYLIST_MANAGER_BROADCAST_NAME_PLAYLIST_SAVED;
    private static final String PLAYLIST_MANAGER_BROADCAST_NAME_ERROR = "ERROR";
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR =
            PLAYLIST_MANAGER_BROADCAST_PREFIX + PLAYLIST_MANAGER_BROADCAST_NAME_ERROR;

    /**
     * Extras use their own prefix, which lacks the "Radio45115." segment found in the action and
     * broadcast prefixes.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX =
        "quavonix.british.radio.ws.PlaylistManager.extra.";
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX +
            "STATUS";
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX +
            "FILENAME";
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = 
            PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = 
            PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = 
            PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = 
            PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = 
            PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * setStatus writes the status under this preferences file and key, and getStatus reads it
     * back.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS_NAME = "quavonix.british.radio.ws.Radio45115.PlaylistManager";
    private static final String PLAYLIST_MANAGER_SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives each intent and each service instance within the process; a
     * successful LOAD, a successful EXPAND and setSharedPlaylist replace it.
     */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because the worker thread writes it and onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and polled on the worker thread between steps.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;
    /**
     * Replaced for each load or save and each expand; onStartCommand and onDestroy reach the
     * running one through these fields to cancel it.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    public Radio45115_PlaylistManager()
    {
        super("Radio45115_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
     * when the age limit is above 0.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context,
            Radio45115_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix()
    {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    /**
     * Returns the playlist, or null when loading was cancelled, failed, found stale data or found
     * no file. Every null path except cancellation sets a status that explains it, and a cancelled
     * load leaves the status at LOADING for onHandleIntent to change.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new PlaylistLoader();

        if(loader != null)
        {
            try
            {
                // Taken before the load, so the age is measured from the start of this request.
                long nowMillisecs = System.currentTimeMillis();

                loader.load(this, filename);

                if(loader.isCancelled() || loader.hasFailed())
                {
                    // loading was cancelled or stopped
                    if(!loader.isCancelled())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Example: with a limit of 86400000 and a timestamp 90000000 ms before now, the
                // age exceeds the limit and the result is STALE. A negative age, meaning a
                // timestamp in the future, also counts as stale.
                long loadedAgeMillisecs = nowMillisecs - loader.timestamp;

                if((maxAgeMillisecs > 0) &&
                        ((loadedAgeMillisecs < 0) || (loadedAgeMillisecs > maxAgeMillisecs)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the playlist before the LOADED broadcast that
                // onHandleIntent sends.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch(FileNotFoundException e)
            {
                // This catch has to stay ahead of the IOException catch because
                // FileNotFoundException is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than any instance field, so it also works while no service
     * instance exists. Returns UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
            PLAYLIST_MANAGER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if((sharedPreferences != null) && sharedPreferences.contains(PLAYLIST_MANAGER_SHARED_PREFS_KEY_STATUS))
        {
            // setStatus stores enum names, so valueOf maps the stored string back to the same
            // constant.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(
                PLAYLIST_MANAGER_SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The current status goes into the broadcast as the reason for the error. The filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());

        if(filename != null)
        {
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }

        if(playlistId != null)
        {
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and reports ERROR_SAVING.
     * Otherwise the status is SAVING while the file is written, followed by either a SAVED
     * broadcast or an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean savedSuccessfully = true;

        if((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Assigning the saving loader to the field puts it within reach of onStartCommand's
            // cancel; onDestroy leaves it alone while the status is SAVING.
            loader = new PlaylistLoader(playlist);

            if(loader == null)
            {
                return;
            }
            else
            {
                try
                {
                    loader.save(this, filename);
                    savedSuccessfully = true;
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    savedSuccessfully = false;
                }
            }
        }
        else
        {
            savedSuccessfully = false;
        }

        if(savedSuccessfully)
        {
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);

            broadcaster.sendBroadcast(intent);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the stored copy are updated together, and commit writes synchronously, so
     * getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME,
            Context.MODE_PRIVATE);

        if(sharedPreferences != null)
        {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

            if(prefsEditor != null)
            {
                prefsEditor.putString(PLAYLIST_MANAGER_SHARED_PREFS_KEY_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    /**
     * Each of these helpers reads the persisted status through getStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set in onCreate, which runs before any intent is handled, so every broadcast call has
        // it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is not marked cancelled, so teardown cannot interrupt a save
        // that has started. An expander that is pending or running is cancelled in every case.
        if(status != PlaylistStatus.SAVING)
        {
            if(loader != null)
            {
                if(loader.isPending() || loader.isRunning())
                {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if(expander != null)
        {
            if(expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            // Each branch sets a starting status first, so the static queries report the work
            // while it is in progress.
            final String action = intent.getAction();

            if(PLAYLIST_MANAGER_ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                Playlist playlist = null;

                // A missing or empty filename produces an ERROR broadcast instead of
                // PLAYLIST_NOT_LOADED.
                if((filename != null) && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after the load returns. The cancelled flag set by onStartCommand, or a
                // cancelled loader, turns the result into CANCELLED_LOADING even if a playlist was
                // read. An expander left cancelled by an earlier request also triggers this.
                if(cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if(playlist != null)
                {
                    if(playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // sharedPlaylist is set before the broadcast goes out, so receivers that
                        // call getSharedPlaylist get the new playlist.
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
                            playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason for the failure: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if(PLAYLIST_MANAGER_ACTION_EXPAND.equals(action))
            {
                // The input is the current sharedPlaylist, and the resource IDs of the four string
                // arrays are passed as extras that default to 0.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                Playlist playlist = sharedPlaylist;

                if(playlist != null)
                {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID,
                        0);
                    int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID,
                        0);
                    String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so the flag alone decides;
                    // savePlaylist then rejects the null filename with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false));

                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if(playlist != null)
                    {
                        Resources resources = getResources();

                        if(resources != null)
                        {
                            // The expander starts from the source playlist's id and icon, and the
                            // four server fields are copied from it, so the expanded playlist
                            // keeps the same id.
                            expander = new PlaylistExpander(playlist.id,
                                playlist.iconUri);

                            if(expander != null)
                            {
                                // The four arrays are handed to expand together, in the order
                                // files, titles, descriptions and track types.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.primaryServer = playlist.primaryServer;
                                expander.tertiaryServer = playlist.tertiaryServer;
                                expander.secondaryServer = playlist.secondaryServer;
                                expander.quaternaryServer = playlist.quaternaryServer;

                                expandedPlaylist = expander.
                                    expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during expand is detected here and is reported as
                    // CANCELLED_EXPANDING, whatever expand returned.
                    if((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if(expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The playlist passed here is the expanded one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if(expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source in sharedPlaylist before
                            // the broadcast, so a later SAVE writes the expanded version.
                            sharedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs only after the EXPANDED broadcast, and it moves the status
                        // on to SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // There is no playlist to expand, so the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(PLAYLIST_MANAGER_ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // The source is sharedPlaylist, so a SAVE issued before any load or
                // setSharedPlaylist ends in ERROR_SAVING.
                savePlaylist(sharedPlaylist,
                    intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
            }
            else if(PLAYLIST_MANAGER_ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();

            if(PLAYLIST_MANAGER_ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if(loader != null)
                {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if(expander != null)
                {
                    expander.cancel();
                }

                // The CANCEL intent still goes to super and is queued, but its branch in
                // onHandleIntent does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }   
}
