/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. The
 * intent's action picks the job, and its extras carry a file name, a maximum age, four resource
 * array ids and a save-after-expand flag. Each job records its progress through setStatus, which
 * keeps the status in a field and also in private SharedPreferences, so the static helpers can
 * read it from any ContextWrapper. Results are sent as local broadcasts, and AudioService is told
 * of each loaded or expanded playlist. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which is where EXPAND and SAVE take their input from. A CANCEL intent is acted
 * on from the main thread: it marks the running loader or expander cancelled and stops the
 * service.
 */
package quavonix.british.radio.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import quavonix.british.radio.ws.Playlist.PlaylistExpander;
import quavonix.british.radio.ws.Playlist.PlaylistLoader;
import quavonix.british.radio.ws.Playlist.PlaylistLoader.LoaderState;

public class Radio45092_PlaylistManager extends IntentService 
{
    /**
     * Action strings built from this prefix are matched in onHandleIntent and onStartCommand, and
     * getActionPrefix exposes the prefix to other classes.
     */
    private static final String ACTION_PREFIX = "quavonix.british.radio.ws.Radio45092.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Extra keys use a different prefix from the actions, so senders must use these constants
	 * rather than rebuilding the strings.
	 */
	private static final String EXTRA_PREFIX = "quavonix.british.radio.ws.PlaylistManager.extra.";

	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads and writes them on the worker thread; status mirrors the last value
     * passed to setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Name of the private SharedPreferences file that holds the persisted status under the STATUS
	 * key.
	 */
	private static final String PLAYLIST_MANAGER = "quavonix.british.radio.ws.Radio45092.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * These actions are sent through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them.
	 */
	private static final String ACTION_PREFIX2 = "quavonix.british.radio.ws.Radio45092.PlaylistManager.broadcast.";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX2 + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX2 + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX2 + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX2 + "PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX2 + "ERROR";

    /** used to construct worker thread */
    public Radio45092_PlaylistManager() 
    {
        super("Radio45092_PlaylistManager");
    }
    
	/**
	 * Static, so it outlives each service instance: LOAD and EXPAND replace it, setPlaylist lets
	 * other classes set it, and EXPAND and SAVE read from it.
	 */
	private static Playlist currentPlaylist;
	
	/** intent to load a playlist asynchronously */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit component makes this intent start this service; a max age of 0 turns off
		// the staleness check in loadPlaylist, so a playlist of any age is accepted.
		Intent launchIntent = new Intent(ACTION_LOAD,
				null, context, Radio45092_PlaylistManager.class);
		launchIntent.putExtra(EXTRA_FILENAME, filename);
		launchIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return launchIntent;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

    /**
     * Handle action LOAD in the provided background thread with the provided parameters
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge)
    {
    	Playlist playlist = null;
    	// Kept in a field so that onStartCommand and onDestroy can mark this load cancelled from
    	// the main thread.
    	playlistLoader = new PlaylistLoader();
    	if (playlistLoader != null)
    	{
	        try
	        {
				// The current time, taken before the load, is later compared with the loader's
				// timestamp to work out the playlist's age.
				long timeoutMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
	        	// A cancelled open returns null without setting a status, so the caller records
	        	// the result; a failed open records ERROR_LOADING.
	        	if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
	        	if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return playlist;
	        	else
	        	{
					// check for maximum age
					long playlistAge = timeoutMillisecs - playlistLoader.timestamp;
					if (maxPlaylistAge > 0 && (playlistAge < 0 || playlistAge> maxPlaylistAge))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					// On success the status becomes FRESH and AudioService is told of the playlist
					// before onHandleIntent broadcasts it.
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} 
	        catch (FileNotFoundException e) 
	        {
	        	setStatus(PlaylistStatus.NOT_FOUND);
			}
	        catch (IOException e) 
	        {
				e.printStackTrace();
 	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return playlist;
    }
    
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the value that setStatus persisted, so callers can query progress from any context
		// without a service instance; with no stored value the result is UNKNOWN.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS))
		{
			// setStatus stores name(), and valueOf maps that string back to the same constant.
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    private void broadcastError(String filename, String playlistID)
    {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the current status name, which tells them which step failed or was
		// cancelled.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(broadcastIntent);    	
    }
	
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty file name, skips the save and goes straight to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces playlistLoader with a loader wrapping the playlist; while the status
			// is SAVING, onDestroy leaves this loader unmarked.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try 
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Returning here skips the error path below; an IOException from save falls
					// through to it instead.
					return;
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
		// Every change is also written to shared preferences; commit writes synchronously, so
		// getStatus sees the new value once this method returns.
		SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			Editor editor = sharedPreferences.edit();
			if (editor != null) 
			{
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    /**
     * These three helpers read the persisted status rather than the field, so they need only a
     * ContextWrapper and no service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this); 
    }
    
    @Override
    public void onDestroy()
    {
    	// cancel load or expander
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null 
				&& (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			// Only a loader that is still pending or running is marked cancelled, and not while
			// the status is SAVING.
			playlistLoader.state = LoaderState.CANCELLED;
		}

		if (playlistExpander != null 
				&& (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
    	super.onDestroy();
    }

    /** manage playlist tasks */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // nothing to do without an intent
        if (intent == null) return;
        
        // onHandleIntent runs on a single worker thread, so queued intents are handled one after
        // another in the order they arrived.
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
        	setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is missing, the max age falls back to 86400000 ms; createLoadIntent
            // always puts 0 instead.
            long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            
            // assume playlist not loaded so load it and broadcast action on completion
            if (filename != null && !"".equals(filename)) 
            {
                Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
                // Any cancellation, whether from the flag, the loader or the expander, takes
                // precedence over a loaded playlist and is reported as CANCELLED_LOADING.
                if (cancelled == true
                		|| (playlistLoader != null && playlistLoader.isCancelled())
                		|| (playlistExpander != null && playlistExpander.isCancelled()))
                {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);	
                }
                else if (playlist != null)
                {
            		if (playlist != null)
                    {
                    	// send broadcast that playlist has loaded
            			Intent broadcastIntent = new Intent();
            			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// Stored before sending, so a receiver that calls getCurrentPlaylist
            			// already sees the new playlist.
            			currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            			broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            	else
                {
                	// send broadcast that playlist not loaded
        			Intent broadcastIntent = new Intent();
        			broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			// Carries the status set in loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING).
        			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        			broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else
            {
            	// Reached when the filename extra is missing or empty.
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
        	setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist already held in currentPlaylist; with none, the job
            // ends at ERROR_EXPANDING with neither a file name nor an id in the broadcast.
            Playlist playlist = currentPlaylist;
            if (playlist != null)
            {
            	// Taken now so the error broadcasts further down can carry the id.
            	String playlistID = playlist.id;
                // All four resource ids default to 0 when absent, and each one is passed to
                // getStringArray, so a sender must supply all of them.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typeResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this empty-string test, so with the flag set,
                // savePlaylist is still called and reports ERROR_SAVING.
                boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
                
                Playlist playlistExpanded = null;
                // A CANCEL that arrives before this point skips the expansion entirely.
                if (cancelled == true)
                {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlist.id);
                }
                else if (playlist != null)
                {
                	Resources resources = getResources();
                	if (resources != null)
                	{
						playlistExpander = new PlaylistExpander(playlist.id, playlist.iconUri);

						if (playlistExpander != null)
		                {
		                	String [] files = resources.getStringArray(filesResID);
		                	String [] titles = resources.getStringArray(titlesResID);
		                	String [] descriptions = resources.getStringArray(descResID);
		                	String [] types = resources.getStringArray(typeResID);
		
		                	// The source playlist's title, subtitle, description and icon are
		                	// copied onto the expander before expand runs.
		                	playlistExpander.title = playlist.title;
		                	playlistExpander.subtitle = playlist.subtitle;
		                	playlistExpander.description = playlist.description;
		                	playlistExpander.iconUri = playlist.iconUri;
		
							playlistExpanded = playlistExpander.expand(files, titles, descriptions, types).getResult();
		                }
                	}
                }
                
                // This checks the expander held in the field, so a cancel during expansion gives
                // CANCELLED_EXPANDING even if a result came back.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistID);
                }
                else
                {
                	if (playlistExpanded != null)
	                {
                		setStatus(PlaylistStatus.EXPANDED);
                		// Passes the expanded playlist; currentPlaylist is replaced with the
                		// expanded one only afterwards.
                		AudioService.onPlaylistExpanded(playlistExpanded);
                		if (playlistExpanded != null)
                		{
	                       	// send broadcast that playlist has expanded
	            			Intent broadcastIntent = new Intent();
	            			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			currentPlaylist = playlistExpanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
	            			broadcastManager.sendBroadcast(broadcastIntent);
                		}
	                    	
                		// The save runs only after the expanded broadcast and uses the expanded
                		// playlist.
                		if (savePlaylist)
                    	{
                    		savePlaylist(playlistExpanded, filename);
                    	}
	                }
	                else
	                {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistID);
	                }
                }
            }
            else
            {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            }
        }
        // save playlist if already loaded otherwise broadcast action on completion
        else if (ACTION_SAVE.equals(action))
        {
        	// Saves whatever currentPlaylist holds; if none has been loaded, savePlaylist reports
        	// ERROR_SAVING.
        	setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);         	
        }
        else if (ACTION_CANCEL.equals(action))
        {
        	// cancelling is handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	if (intent == null) return super.onStartCommand(intent, flags, startId);
    	
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a load or expand already running on the worker thread instead of waiting behind it.
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null) playlistLoader.state = LoaderState.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
            // stopSelf leads to onDestroy, which also marks pending or running work cancelled; the
            // CANCEL intent is still passed to super and queued, and onHandleIntent does nothing
            // with it.
            stopSelf(); 
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
