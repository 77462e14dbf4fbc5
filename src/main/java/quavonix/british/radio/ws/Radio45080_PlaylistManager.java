/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the current playlist from string-array resources, and saving it. onHandleIntent
 * dispatches on the intent's action and records progress through setStatus. setStatus also writes
 * the status into shared preferences, so static helpers such as isLoading can read it from any
 * context. Each outcome is reported as a local broadcast. The loaded or expanded playlist is kept
 * in a static field that outlives each service instance, and a cancel intent is caught in
 * onStartCommand before it is queued, so it can flag the job already running.
 */
package quavonix.british.radio.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio45080_PlaylistManager extends IntentService {
	// Optional second prefix for events broadcast during processing
	//
    public static final String BROADCAST_EVENT_PREFIX = "broadcast.";

    // Prefix for the client actions and broadcast notification messages
    // specific to this service
    //
    private static final String ACTION_PREFIX = getActionPrefix();

	// Explicitly start loading the current Playlist
	//
    public static final String ACTION_LOAD_CURRENT = ACTION_PREFIX + "action.LOAD";
	
	// Explicitly start expanding the current Playlist
	//
    public static final String ACTION_EXPAND_CURRENT = ACTION_PREFIX + "action.EXPAND";
	
	// Explicitly start saving the current Playlist
	//
    public static final String ACTION_SAVE_CURRENT = ACTION_PREFIX + "action.SAVE";
	
	// Cancel loading, saving or expanding the current Playlist
	//
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    // Broadcast when an error occurs
    //
    public static final String BROADCAST_ERROR = ACTION_PREFIX + BROADCAST_EVENT_PREFIX + "ERROR";
   
    // Broadcast when a Playlist is loaded
    //
    public static final String BROADCAST_LOADED_CURRENT = ACTION_PREFIX + BROADCAST_EVENT_PREFIX + "PLAYLIST_LOADED";
    
    // Broadcast when a Playlist is not loaded
    //
    public static final String BROADCAST_NOT_LOADED_CURRENT = ACTION_PREFIX + BROADCAST_EVENT_PREFIX + "PLAYLIST_NOT_LOADED";

    // Broadcast when a Playlist is expanded
    //
    public static final String BROADCAST_EXPANDED_CURRENT = ACTION_PREFIX + BROADCAST_EVENT_PREFIX + "PLAYLIST_EXPANDED"; 
    
    // Broadcast when a Playlist is saved
    //
    public static final String BROADCAST_SAVED_CURRENT = ACTION_PREFIX + BROADCAST_EVENT_PREFIX + "PLAYLIST_SAVED";    

    
    /**
     * Extras use this fixed prefix of their own, separate from ACTION_PREFIX.
     */
    public static final String EXTRA_PREFIX = "quavonix.british.radio.ws.PlaylistManager.extra.";

    // Fully qualified name of the file to be saved or loaded
    //
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    
	// If the Playlist data from permanent storage was saved more than this many milliseconds ago,  
	// it is considered stale.
	//
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * Carries the playlist id in loaded and expanded broadcasts, and in error broadcasts when an
	 * id is known.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Holds the name of a PlaylistStatus constant and is sent with error and not-loaded
	 * broadcasts.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Read by the expand action; when true and the filename extra is not empty, the expanded
	 * playlist is also saved to that file.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * This and the next three integer extras name string-array resources read by the expand
	 * action; each defaults to 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile; the
	 * static helpers read the copy persisted in shared preferences instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Replaced by successful load and expand requests; expand and save requests read it, as can
	 * other classes in the package through the static accessors.
	 */
	private static Playlist currentPlaylist;
	
	// Set once a cancel request has been received
	//
	private volatile boolean cancelled;
	
	// File loader
	//
	private volatile Playlist.PlaylistLoader loader;
	
	// Radio station expander
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Creates the service with the name of its worker thread.
	 *
	 */
	public Radio45080_PlaylistManager() {
		super("Radio45080_PlaylistManager");
	}
	
    /**
     * Called during static initialisation to build ACTION_PREFIX, so every action and broadcast
     * name begins with this string and a dot.
     */
    public static String getActionPrefix()
    {
    	return "quavonix.british.radio.ws.Radio45080.PlaylistManager" + '.';
    }
    
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted; an intent without the extra would fall back to the 24-hour default instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD_CURRENT, null, context, Radio45080_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
	}
	
	/**
	 * Returns the playlist read from filename, or null when the file is missing, fails, is
	 * cancelled or is stale; the status set on each null path tells onHandleIntent what to
	 * broadcast. The loader is kept in the field so a cancel request can reach it while load runs.
	 */
	private Playlist loadPlaylist(final String filename, final long ageMillisecondsMax) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before loading, so the age is measured from when the request started.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a limit of 86400000 and a file stamped 90000000 ms before now,
					// the age exceeds the limit and the result is STALE; a negative age, from a
					// future timestamp, is rejected too, and a limit of 0 or less skips the check.
					final long ageMillisecondsFile = currentTime - loader.timestamp;
					if(ageMillisecondsMax > 0 && (ageMillisecondsFile < 0 || ageMillisecondsFile > ageMillisecondsMax)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException fnfe) {
				// Caught ahead of IOException, of which it is a subclass, so a missing file is
				// reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// Something went wrong while trying to load the Playlist.
	    		e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}	
		return playlist;
	}

	
	/**
	 * Reads what setStatus last committed to the same preferences file, returning UNKNOWN when
	 * nothing is stored.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
    	SharedPreferences prefs = context.getSharedPreferences("quavonix.british.radio.ws.Radio45080.PlaylistManager", MODE_PRIVATE);
    	if(prefs != null) {
    		if(prefs.contains("STATUS"))
    		{
    			final String sValue = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    			status = PlaylistStatus.valueOf(sValue);
    		}
    	}
    	
    	return status;
	}

	/**
	 * Sends the current status name, so callers set the error status first; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Make a Playlist the current one.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Wraps the playlist in a PlaylistLoader and writes it to filename, then broadcasts
	 * BROADCAST_SAVED_CURRENT. A null playlist, a null or empty filename, or an IOException ends
	 * in ERROR_SAVING and an error broadcast. onDestroy leaves this loader alone while the status
	 * is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
		    	broadcastIntent.setAction(BROADCAST_SAVED_CURRENT);
		    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    	broadcastManager.sendBroadcast(broadcastIntent);
		    	// Returning here skips the error handling after the catch block.
		    	return;
			}
			catch(IOException ioex) {
	    		// Something went wrong while trying to save the Playlist.
	    		ioex.printStackTrace();
			}
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
		}
	}
	
	/**
	 * Commits synchronously, so the new status is stored before the caller goes on to broadcast.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		
    	SharedPreferences prefs = getSharedPreferences("quavonix.british.radio.ws.Radio45080.PlaylistManager", MODE_PRIVATE);
    	if(prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if(editor != null) {
        		editor.putString("STATUS", status.name());
        		editor.commit();
        	}
    	}
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	static boolean isExpanding(android.content.ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Counts expanding as loading, so this is true for LOADING or EXPANDING.
	 */
	static boolean isLoading(android.content.ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * True while saving or expanding; a plain load does not count.
	 */
	static boolean isBusy(android.content.ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a pending or running load is marked
		// CANCELLED, and a pending or running expansion is cancelled in any case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_CURRENT.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 24 hours
				// A missing or empty filename fails at once without creating a loader.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Checked before the null result, since a cancelled load also returns null and
					// would otherwise be reported as not loaded.
					if (cancelled 
							|| (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_LOADED_CURRENT);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static current playlist changes only on a successful load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else{
						// Without cancellation, a null result leaves a status such as STALE,
						// NOT_FOUND or ERROR_LOADING, which goes out in EXTRA_STATUS so receivers
						// can tell why.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_NOT_LOADED_CURRENT);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND_CURRENT.equals(action)) {
				// Expansion works on the static current playlist, so a load or setCurrentPlaylist
				// must come first; without one the error broadcast carries neither filename nor
				// id.
				setStatus(PlaylistStatus.EXPANDING);	
				final Playlist playlist = getCurrentPlaylist();
				String originalPlaylisId = null;
				Playlist updatedPlaylist = null;
				String filename = null;				
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(filename, originalPlaylisId);
				}
				else {
					originalPlaylisId = playlist.id;
					
					final int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typeRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);	
					boolean saveAfterLoading = false;
					// A null filename also passes the empty-string test here and is then rejected
					// by savePlaylist.
					if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterLoading = true;
					}
					
					// A cancel that arrived before this point skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if(playlist != null) {
						final Resources resources = getResources();
						if(resources != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while expand runs; the metadata copied next carries over into the
							// expanded playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.iconUri);
							if(expander != null) {
								String[] streamUrls, titles, descriptions, streamTypes = null;
								streamUrls = resources.getStringArray(fileRes);
								titles = resources.getStringArray(titleRes);
								descriptions = resources.getStringArray(descriptionRes);
								streamTypes = resources.getStringArray(typeRes);
								expander.description = playlist.description; 
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.language = playlist.language;
								updatedPlaylist = 
									expander.expand(streamUrls, titles, descriptions, streamTypes).build();
							}					
						}
					}
					// Cancellation is checked before the result, as on the load path.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylisId);					
					}
					else if(updatedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
				        // AudioService is passed the expanded playlist, which currentPlaylist also
				        // becomes.
				        AudioService.onPlaylistExpanded(updatedPlaylist);
						if(updatedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED_CURRENT);
					    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only after AudioService has been given the expanded
							// playlist.
							currentPlaylist = updatedPlaylist;
					    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
					    	broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving follows the expanded broadcast, so receivers get EXPANDED before
						// the save outcome, and savePlaylist then overwrites the EXPANDED status.
						if(saveAfterLoading) {
							savePlaylist(updatedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylisId);											
					}
				}
			} 
			else if (ACTION_SAVE_CURRENT.equals(action)) {
				// SAVING is set here and again inside savePlaylist; the save uses whatever
				// playlist is current when the request is handled.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for each incoming intent before it is queued, so a cancel
		// reaches a job already running on the worker thread by raising the flag and cancelling
		// the loader and expander.
		if(intent != null) {
			if(ACTION_CANCEL.equals(intent.getAction())) {	
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// Asks the system to stop the service; onDestroy then cancels whatever is still
				// pending or running.
				stopSelf();
				
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
