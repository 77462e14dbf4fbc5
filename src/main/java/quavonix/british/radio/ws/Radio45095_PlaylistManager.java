/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread, and reports each outcome through LocalBroadcastManager. Every step records a
 * PlaylistStatus both in a field and in shared preferences, so the static getStatus, isLoading,
 * isSaving and isExpanding can answer without a service instance. The static loadedPlaylist links
 * the actions: a LOAD or EXPAND stores its result there, and a later EXPAND or SAVE reads it, so
 * an EXPAND needs an earlier successful load. A CANCEL is acted on in onStartCommand as it
 * arrives, by setting flags that the worker checks after loading or expanding.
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
 * This class loads and stores {@link Playlist} objects in a new thread.
 * It also expands playlists that it has loaded.
 * 
 *  Status changes
 *  (unknown) -> loading -> fresh if successful
 *  (unknown) -> loading -> stale if file is more than maxAge old
 *  (unknown) -> loading -> not_found if file file not found
 *  (unknown) -> loading -> error_loading if an exception is thrown while loading
 *  (unknown) -> loading -> cancelled_loading if loading is cancelled
 *  (unknown) -> expanding -> expanded when expanding is finished
 *  (unknown) -> expanding -> cancelled_expanding if expanding is cancelled
 *  (unknown) -> expanding -> error_expanding if expanding fails
 *  (unknown) -> expanding -> saving -> saved when saving is finished
 *  (unknown) -> expanding -> saving -> error_saving if saving fails
 *  (unknown) -> saving -> saved when saving is finished
 *  (unknown) -> saving -> error_saving if saving fails
 */
public class Radio45095_PlaylistManager extends IntentService {
	/**
	 * Besides prefixing the action names, this value minus its trailing dot names the shared
	 * preferences file that setStatus writes and getStatus reads.
	 */
	static final String ACTION_PREFIX = "quavonix.british.radio.ws.Radio45095.PlaylistManager.";
	static final String ACTION_LOAD = "quavonix.british.radio.ws.Radio45095.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "quavonix.british.radio.ws.Radio45095.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "quavonix.british.radio.ws.Radio45095.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "quavonix.british.radio.ws.Radio45095.PlaylistManager.action.CANCEL";
	static final String ACTION_BROADCAST_ERROR =
			"quavonix.british.radio.ws.Radio45095.PlaylistManager.broadcast.ERROR";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED =
			"quavonix.british.radio.ws.Radio45095.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_PLAYLIST_LOADED =
			"quavonix.british.radio.ws.Radio45095.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
			"quavonix.british.radio.ws.Radio45095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
			"quavonix.british.radio.ws.Radio45095.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String EXTRA_FILENAME = "quavonix.british.radio.ws.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "quavonix.british.radio.ws.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * 24 * 60 * 60 * 1000, one day; used only when a LOAD intent carries no max-age extra.
	 */
	static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	/**
	 * Volatile because onStartCommand and onDestroy cancel these objects on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Read by broadcastError and onDestroy; setStatus keeps it equal to the value persisted in
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so the playlist outlives each service instance; written after a successful load or
	 * expand, read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;
	
	public Radio45095_PlaylistManager() {
		super("Radio45095_PlaylistManager");
	}

	/*
	 * Helper methods
	 */
	
	static Intent buildLoadIntent(Context c, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so intents built here
		// never end as STALE.
		long maxAgeMillisecs = 0;
		Intent intent = new Intent(ACTION_LOAD, null, c, Radio45095_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Stores the new loader in the field so a cancel can reach it, loads the file, then checks
	 * age; every failure sets a status and returns null, but a cancelled load sets none and leaves
	 * onHandleIntent to detect it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader == null) {
			return null;
		}
		
		try {
			// The time is taken before loading, so the age is measured from when the load started.
			long currentTime = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				long ageMillisecs = currentTime - playlistLoader.timestamp;
				// Only a positive max age is checked. Example: max 86400000 and a timestamp 25
				// hours old give an age of 90000000, which is over the limit, so STALE; a
				// timestamp in the future gives a negative age and is also stale.
				if (maxAgeMillisecs > 0 &&
						(ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} else if (!playlistLoader.isCancelled()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Get the stored status of this class.
	 * 
	 * @param c ContextWrapper
	 * @return PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs =	c.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 0);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			String statusName = 
					sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	/**
	 * The current status goes in the extra so a receiver can tell which failure occurred; filename
	 * and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Radio45095_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING without touching any file;
	 * otherwise a loader wrapping the playlist writes it, and SAVED is broadcast with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Kept in the field while the status is SAVING, so onDestroy leaves this loader running.
		playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// Inform receiver that playlist was saved
			Intent i = new Intent();
			i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}
	
	/*
	 * Helper methods used in this thread
	 */

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		/*
		 * Store status as a Shared Preference
		 */
		SharedPreferences sharedPrefs = getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 0);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit();
			if (sharedPrefsEdit != null) {
				sharedPrefsEdit.putString("STATUS", status.name());
				sharedPrefsEdit.commit();
			}
		}
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/*
	 * CREATING THE SERVICE
	 */
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created before any intent is handled; every broadcast goes through it, so receivers must
		// register with LocalBroadcastManager in this process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/*
	 * DESTROYING THE SERVICE
	 */

	@Override
	public void onDestroy() {
		// Stop the playlist loader
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				playlistLoader.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// Stop the playlist expander
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		
		// Destroy the service
		super.onDestroy();
	}
	
	/*
	 * EXECUTING THE SERVICE
	 */
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String playlistId;
		
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Persisted first so isLoading reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
							MAX_PLAYLIST_AGE_MILLISECS);
			
			/*
			 * Load playlist
			 */
	        Playlist loadedPlaylist = null;
	        
	        if (filename != null && !"".equals(filename)) {
	        	loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// Covers a CANCEL that arrived during the load, and also the flag or an expander
				// cancelled earlier in this instance.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
	        }
	        else {
	        	// A null or empty filename fails at once with ERROR_LOADING.
	        	setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
	        }

			/*
		     * If the playlist was loaded successfully,
		     * send a broadcast to say that it was loaded.
		     * Otherwise, send a message saying that the playlist was not loaded.
		     */
		    if (loadedPlaylist != null) {
		    	// Set loaded playlist to loaded playlist
        		if (loadedPlaylist != null) {
        			Intent i = new Intent();
		    		i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
		    		i.addCategory(Intent.CATEGORY_DEFAULT);
        			setLoadedPlaylist(loadedPlaylist);
			    	i.putExtra(EXTRA_FILENAME, filename);
			    	i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			    	broadcastManager.sendBroadcast(i);
        		}
            } else {
            	Intent i = new Intent();
	    		i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
	    		i.addCategory(Intent.CATEGORY_DEFAULT);
	    		i.putExtra(EXTRA_STATUS, status.name());
	    		i.putExtra(EXTRA_FILENAME, filename);
	    		broadcastManager.sendBroadcast(i);
            }
		}

		/*
		 * Expand the most recently-loaded playlist
		 */
		
		else if (ACTION_EXPAND.equals(action)) {
			// Expansion works on the playlist from the last load or expand, using four
			// string-array resource ids from the extras, each 0 when missing.
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist loadedPlaylist = getLoadedPlaylist();
			if (loadedPlaylist != null) {
				playlistId = loadedPlaylist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename turns saving off here; a null filename still passes, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding =
					(!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			/*
			 * Expand the playlist
			 */
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			}
			
			Resources res = null;
			Playlist expandedPlaylist = null;
			
			// Make sure the loaded playlist isn't null
	        if (loadedPlaylist != null) {
	        	String[] files, titles, descriptions, trackTypeStrings;
	        	
	        	res = getResources();
				if (res != null) {
					// Built from the loaded playlist's id and icon URI, then given its title,
					// description, author and category; expand(...).getResult() yields the
					// expanded playlist or null.
					playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.iconUri);
					if (playlistExpander != null) {
						files = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);
						descriptions = res.getStringArray(descriptionsResId);
						trackTypeStrings = res.getStringArray(trackTypesResId);
						
						// Copy the playlist's details to the expander
				        playlistExpander.title = loadedPlaylist.title;
				        playlistExpander.description = loadedPlaylist.description;
				        playlistExpander.author = loadedPlaylist.author;
				        playlistExpander.category = loadedPlaylist.category;
				        
				        // Expand the playlist
						expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypeStrings)
								.getResult();
					}
				}
	        }
	        // Check if we should stop
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
	        if (expandedPlaylist == null) {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
	        }
			
		    /*
		     * The playlist was expanded successfully,
		     * so send a broadcast to say that it was expanded.
		     */
		    setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            
            // Set loaded playlist to expanded playlist
    		if (expandedPlaylist != null) {
    			Intent i = new Intent();
	    		i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
	    		i.addCategory(Intent.CATEGORY_DEFAULT);
    			setLoadedPlaylist(expandedPlaylist);
		    	i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    	broadcastManager.sendBroadcast(i);
    		}
           
            // Save the playlist if requested
            if (saveAfterExpanding) {
            	// savePlaylist moves the status on from EXPANDED to SAVING, then SAVED or
            	// ERROR_SAVING.
            	savePlaylist(expandedPlaylist, filename);
            }
		}
		
		/*
		 * Save the current playlist
		 */
		
		else if (ACTION_SAVE.equals(action)) {
			// Saves whatever getLoadedPlaylist holds; if nothing has been loaded, savePlaylist
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(getLoadedPlaylist(), filename);
		}

		/*
		 * Cancelling is handled in onStartCommand
		 */
		
		else if (ACTION_CANCEL.equals(action)) {
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
	 * work already running on the worker thread; super then queues the intent anyway, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state =
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	
}
