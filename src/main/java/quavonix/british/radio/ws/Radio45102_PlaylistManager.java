/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step also writes a PlaylistStatus to
 * SharedPreferences, so other components can poll progress through the static read helpers without
 * binding to the service. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which later expand and save requests work on, so a load (or setCurrentPlaylist) must come first.
 * Cancel requests are handled in onStartCommand on the main thread, which sets volatile flags that
 * the worker checks after each step.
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

// Loads, expands and saves playlists on a background thread and reports the results
// through local broadcasts. The current status is also kept in SharedPreferences.

public class Radio45102_PlaylistManager extends IntentService
{
    // Singleton variables
    private static Playlist currentPlaylist = null;

    // IntentService Actions and extras - prepended with "quavonix.british.radio.ws."
    private static final String PREFIX = "quavonix.british.radio.ws.";
    /**
     * Actions and broadcasts use this longer prefix, while extras use PREFIX plus
     * "PlaylistManager.extra.", so receivers must match on the constants rather than on a shared
     * pattern.
     */
    public static String getActionPrefix() { return PREFIX + "Radio45102.PlaylistManager."; }
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String EXTRA_FILENAME = PREFIX + "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = PREFIX + "PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcasts sent when a playlist is loaded or fails to load - prepended with "quavonix.british.radio.ws."
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// Default maximum age of a cached playlist when the load intent gives none.
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24 hours in milliseconds

	// Settings stored in SharedPreferences file
	public static final String SETTINGS_KEY = PREFIX + "Radio45102.PlaylistManager";
	/**
	 * The value under this key is always a PlaylistStatus name written by setStatus, so readStatus
	 * can turn it back with valueOf.
	 */
	private static final String STATUS_KEY = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread but read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Playlist loader
	private volatile Playlist.PlaylistLoader loader;

	// Playlist expander
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a cancel request in onStartCommand and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;

    public Radio45102_PlaylistManager()
    {
		super("Radio45102_PlaylistManager");
	}

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a stored playlist loads
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio45102_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Carries the current status name, so receivers tell cancellation, missing files and I/O
	 * failures apart by EXTRA_STATUS.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(fileName!=null) { broadcastIntent.putExtra(EXTRA_FILENAME, fileName); }
		if(playlistId!=null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or hits an I/O error,
	 * and each of these except cancellation also sets a status; only a fresh playlist is returned
	 * and passed to AudioService.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		long currentTimeMillis = 0L;
		long sinceTimeMillis = 0L;

		loader = new Playlist.PlaylistLoader();
		if(loader!=null)
		{
			try
			{
				// The time is taken before the load, so the age is measured from when the request
				// started.
				currentTimeMillis = System.currentTimeMillis();
				loader.load(this,fileName);
				if(loader.isCancelled()||loader.hasFailed())
				{
					// A failed load sets ERROR_LOADING; for a cancelled loader the caller reports
					// CANCELLED_LOADING.
					if(!loader.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist; // Cancelled or stopped
				}
				// Age of the stored playlist
				sinceTimeMillis = currentTimeMillis-loader.timestamp;
				// With the 24-hour default and a stored timestamp 25 hours old, sinceTimeMillis is
				// 90000000, which is above 86400000, so the result is STALE; a timestamp in the
				// future gives a negative age and is also treated as stale.
				if(maxAgeMillis>0L&&(sinceTimeMillis<0L||sinceTimeMillis>maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch(FileNotFoundException e)
			{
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
	 * commit writes synchronously on the calling thread, so a readStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences(SETTINGS_KEY,MODE_PRIVATE);
		if(settings!=null)
		{
			SharedPreferences.Editor settingsEditor = settings.edit();
			if(settingsEditor!=null)
			{
				settingsEditor.putString(STATUS_KEY,status.name());
				settingsEditor.commit();
			}
		}
	}

	/**
	 * Status moves to SAVING before the write and then to SAVED or ERROR_SAVING; a null playlist
	 * or a null or empty file name skips the write and reports ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		Intent broadcastIntent;

		if(playlist==null||fileName==null||"".equals(fileName))
		{
			// Can't save file with null filename or empty playlist
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName,null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader==null)
			{
				return;
			}
			try
			{
				loader.save(this,fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastIntent = new Intent(); // Broadcast that the playlist has been saved
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME,fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName,null);
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return (Radio45102_PlaylistManager.currentPlaylist);
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(SETTINGS_KEY,MODE_PRIVATE);
		if(settings!=null&&settings.contains(STATUS_KEY))
		{
			return(PlaylistStatus.valueOf(settings.getString(STATUS_KEY,PlaylistStatus.UNKNOWN.name())));
		}
		return(status);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return(readStatus(context)==PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return(status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return(status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING);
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
    	// Unless a save is in progress, cancel a loader that is still working.
    	if(status!=PlaylistStatus.SAVING&&loader!=null&&(loader.isPending()||loader.isRunning()))
    	{
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}

    	// Cancel an expander that is still working.
    	if(expander!=null&&(expander.isRunning()||expander.isPending()))
    	{
    		expander.cancel();
    	}

		super.onDestroy();
    }

    /**
     * Runs on the single worker thread, so intents are handled one after another in the order they
     * were started.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
    	Intent broadcastIntent;
    	Playlist playlist;

        if(intent!=null)
        {
        	String action = intent.getAction();

        	// Perform any actions an Activity or Fragment has requested
            if(ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the 24-hour default, while an explicit 0 turns the
                // age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DEFAULT_MAX_AGE_MILLISECS);
                if(fileName!=null&&!"".equals(fileName))
                {
            		playlist = loadPlaylist(fileName,maxAgeMillis);
                	// Cancellation is checked before the result, so a cancelled load reports
                	// CANCELLED_LOADING even when loadPlaylist returned a playlist.
                	if(!cancelled&&(loader==null||!loader.isCancelled())&&(expander==null||!expander.isCancelled()))
                	{
                		if(playlist!=null)
                		{
                    		if(playlist!=null)
                    		{
                    			// Broadcast that the loader has completed successfully
	                    		broadcastIntent = new Intent();
	                    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    		// currentPlaylist is replaced only on a successful load; failed
	                    		// loads keep the previous one.
	                    		currentPlaylist = playlist;
	                    		broadcastIntent.putExtra(EXTRA_FILENAME,fileName);
	                    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
	                    		broadcastManager.sendBroadcast(broadcastIntent);
                    		}
                		}
                		else
                		{
                			// Broadcast that the playlist could not be loaded
                			broadcastIntent = new Intent();
                			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			// Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set inside
                			// loadPlaylist.
                			broadcastIntent.putExtra(EXTRA_STATUS,status.name());
                			broadcastIntent.putExtra(EXTRA_FILENAME,fileName);
                			broadcastManager.sendBroadcast(broadcastIntent);
                		}
                	}
                	else
                	{
                		// Loading was cancelled
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(fileName,null);
                	}
                }
                else
                {
                	// Can't load without a filename
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName,null);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expanding works on whatever playlist was last loaded, expanded or set; with none
            	// it ends in ERROR_EXPANDING.
            	playlist = currentPlaylist;
            	if(playlist!=null)
            	{
            		String playlistId = playlist.id;
		        	// The intent must carry the ids of all four string arrays; a missing one
		        	// defaults to 0.
		        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
		        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
		        	int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
		        	int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
		        	String fileName = intent.getStringExtra(EXTRA_FILENAME);
		        	// A null file name passes this test, so saving is attempted and then ends in
		        	// ERROR_SAVING inside savePlaylist.
		        	boolean saveAfterExpanding = ("".equals(fileName)==false&&intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));
		        	if(cancelled)
			    	{
			    		// Expanding was cancelled
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null,playlist.id);
	                	playlist = null;
	                }
		        	else if(playlist!=null)
		        	{
			    		// Read the track arrays from resources
			    		Resources res = getResources();
			        	if(res!=null)
			        	{
				        	// Instantiate Expander
				            expander = new Playlist.PlaylistExpander(playlist.id,playlist.title);
					    	if(expander!=null)
					    	{
					    		String[] files = res.getStringArray(filesResId);
					    		String[] titles = res.getStringArray(titlesResId);
					    		String[] descriptions = res.getStringArray(descriptionResId);
					    		String[] types = res.getStringArray(typesResId);
					    		expander.author = playlist.author;
					    		expander.info = playlist.info;
					    		expander.category = playlist.category;
					    		expander.iconUri = playlist.iconUri;
					    		playlist = expander.expand(files,titles,descriptions,types).getResult(); // The expanded playlist
			        		}
					    	else
					    	{
					    		playlist = null;
					    	}
		        		}
			        	else
			        	{
			        		playlist = null;
			        	}
		        	}
	        		// A cancelled expander wins over any result, so a playlist produced just
	        		// before the cancel is dropped and currentPlaylist keeps the old one.
	        		if(expander!=null && expander.isCancelled())
                	{
                		// Expanding was cancelled
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null,playlistId);
                	}
                	else if(playlist!=null)
                	{
                		setStatus(PlaylistStatus.EXPANDED);
        				// AudioService is told before the broadcast is sent and before any save
        				// starts.
        				AudioService.onPlaylistExpanded(playlist);
        				if(playlist!=null)
        				{
        					// Broadcast that the expander has succeeded
		            		broadcastIntent = new Intent();
		            		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		currentPlaylist = playlist;
		            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
		            		broadcastManager.sendBroadcast(broadcastIntent);
        				}

        				// If instructed to save the playlist after expanding it
	            		if(saveAfterExpanding)
	            		{
	            			// The save runs after the EXPANDED broadcast, so the stored status
	            			// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
	            			savePlaylist(playlist,fileName);
	            		}
                	}
                	else
                	{
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null,playlistId);
                	}
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null,null);
            	}
            }
            else if(ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves the last loaded or expanded playlist; none leads to ERROR_SAVING.
            	playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist,fileName);
            }
            else if(ACTION_CANCEL.equals(action))
            {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued for the worker, so a cancel takes effect
     * while an earlier intent is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// Stop any processing of the current task when a cancel is requested
    	if(intent!=null && ACTION_CANCEL.equals(intent.getAction()))
        {
    		cancelled = true;
    		if(loader!=null)
        	{
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if(expander!=null)
        	{
        		expander.cancel();
        	}
        	// Stopping the service leads to onDestroy, which cancels any loader or expander still
        	// pending or running.
        	stopSelf(); // Cancelling a task is the trigger to exit the service
        }
    	// The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
    	return(super.onStartCommand(intent,flags,startId));
    }
}
