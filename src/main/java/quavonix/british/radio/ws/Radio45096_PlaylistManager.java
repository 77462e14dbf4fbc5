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
 * A startable (by {@link Context#startService(Intent)}) service which loads,
 * expands and saves playlists in the background. Results are reported as
 * local broadcasts and the status of the latest action is kept in the
 * shared preferences.
 */
public class Radio45096_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by the static accessors; it is replaced only after a successful
	 * load or expand, so a failed action leaves the previous playlist in place.
	 */
	private static Playlist currentPlaylist;
	
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
     * and expander that the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL start request and never reset, so once set it stays true for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Constructs an instance of Radio45096_PlaylistManager.
	 */
	public Radio45096_PlaylistManager() {
		// IntentService handles queued intents one at a time on a single worker thread, so LOAD,
		// EXPAND and SAVE never run at the same time within one instance.
		super("Radio45096_PlaylistManager");
	}
	
	/**
	 * Creates an {@link Intent} to run this service to load a playlist
	 * given a full path to the file resource, without a maximum age.
	 * @param context the source of the Intent to load a playlist
	 * @param filename full path to the playlist file resource
	 * @return an intent suitable for passing in a request to
	 * {@link #startService(Intent)} to this service
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("quavonix.british.radio.ws.Radio45096.PlaylistManager.action.LOAD", null, context,
				Radio45096_PlaylistManager.class);
		i.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", filename);
		// Zero turns off the age check in loadPlaylist. Without this extra, onHandleIntent would
		// fall back to a one-day maximum age.
		i.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return i;
	}
	
	/**
	 * Gets the action name prefix used for the actions of the
	 * Radio45096_PlaylistManager.
	 * @return the prefix string
	 */
	public static String getActionPrefix() {
		return "quavonix.british.radio.ws.Radio45096.PlaylistManager.";
	}
	
	/*
	 * Loads the playlist file. A positive maxAgeMillis rejects playlists older
	 * than that as stale. Returns null if the playlist was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Assigned to the field before loading so that a CANCEL arriving during load() can mark
		// this loader as cancelled.
		loader = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader pl = loader;
		if (pl == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			long t = System.currentTimeMillis();
            loader.load(this, filename);
			// A cancelled load sets no status here, since onHandleIntent works out the cancelled
			// state itself. A failed load is stored as ERROR_LOADING.
			if (loader.isCancelled()) {
				return playlist; // exit fast if cancelled
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}

			// A negative age means the file's timestamp is later than the current clock. When an
			// age limit is set, that case is treated as stale as well.
			long ageMillis = t - loader.timestamp;
			// Example: with maxAgeMillis of 86400000 (one day) and a playlist saved 90000000 ms
			// ago, the playlist is rejected as STALE.
			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// The service is notified before the caller gets the result, and only for a FRESH
			// playlist.
			AudioService.onPlaylistLoaded(playlist); // send to service
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Reads the stored status.
	 * @param ctx Context base containing the stored status
	 * @return The status of the <b>latest</b> action, (LOAD,EXPAND,SAVE)
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("quavonix.british.radio.ws.Radio45096.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String psn = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				ps = PlaylistStatus.valueOf(psn);
			}
		}
		return ps;
	}

	/**
	 * Checks status of latest action.
	 * @param ctx Context to get status from
	 * @return true if action <b>EXPAND</b> is in progress
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks status of latest action.
	 * @param ctx Context to get status from
	 * @return true if action <b>LOAD</b> or <b>EXPAND</b> is in progress
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus ps = readStatus(ctx);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks status of last action.
	 * @param ctx Context to get status from
	 * @return true if action <b>SAVE</b> or <b>EXPAND</b> is in progress
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus ps = readStatus(ctx);
		return ps == PlaylistStatus.SAVING
				|| ps == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Updates the in-memory status and stores it. commit() writes synchronously, so readStatus
	 * called from another component right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus ps) {
		status = ps;
		SharedPreferences prefs = getSharedPreferences("quavonix.british.radio.ws.Radio45096.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", ps.name());
				edit.commit();
			}
		}		
	}
	
	/**
	 * Gets the current playlist which was the most recently loaded, modified
	 * and or saved.
	 * @return the current playlist or {@code null}
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Directly sets the current playlist.
	 * @param playlist The playlist to set as current
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While saving, the loader is left alone so that a save in progress is not cut short when
    	// the service is destroyed.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null) {
    			if (loader.isPending() || loader.isRunning()) {
    	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    		}
    	}
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }

    /*
     * Gets called from background thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("quavonix.british.radio.ws.Radio45096.PlaylistManager.action.LOAD".equals(action)) {
    			// Every branch stores a status first, so readStatus and the isLoading/isExpanding
    			// checks reflect the action that is now running.
    			status = PlaylistStatus.LOADING;
            	setStatus(status);
            	String filename = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME");   
    			// default maximum age is one day
    			long maxAgeMillis = intent.getLongExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
    					86400000L);
    			// An empty or missing filename fails at once with ERROR_LOADING, and no load is
    			// attempted.
    			if (filename == null || filename.equals("")) {
        			status = PlaylistStatus.ERROR_LOADING;
                	setStatus(status);
                	broadcastError(filename, null);
        			return;
        		}
    			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
    			// Cancellation is checked before the null check, so a cancelled load is reported
    			// as CANCELLED_LOADING and not as PLAYLIST_NOT_LOADED.
    			if (cancelled || (loader != null && loader.isCancelled())
    					|| (expander != null && expander.isCancelled())) {
    				status = PlaylistStatus.CANCELLED_LOADING;
                	setStatus(status);
                	broadcastError(filename, null);
    				return;   				
    			}
    			if (playlist == null) {
    				// failed to load playlist
    				Intent broadcast = new Intent();
    				broadcast.setAction("quavonix.british.radio.ws.Radio45096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    				// The extra holds the status set in loadPlaylist, such as STALE or NOT_FOUND,
    				// so receivers can tell why the load failed.
    				broadcast.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS", status.name());
    				broadcast.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", filename);
    				broadcaster.sendBroadcast(broadcast);
    			} else if (playlist != null) {
    		    	Intent broadcast = new Intent();
    		    	broadcast.setAction("quavonix.british.radio.ws.Radio45096.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	        	currentPlaylist = playlist;
    		    	broadcast.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", filename);
    		    	broadcast.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    		    	broadcaster.sendBroadcast(broadcast);	
    			}
            } else if ("quavonix.british.radio.ws.Radio45096.PlaylistManager.action.EXPAND".equals(action)) {
    			status = PlaylistStatus.EXPANDING;
            	setStatus(status);           	
            	// Expansion works on a snapshot of the current playlist taken at this point, so a
            	// setCurrentPlaylist call made later does not change the source.
            	Playlist sourcePlaylist = currentPlaylist;
            	if (sourcePlaylist == null) {
            		status = PlaylistStatus.ERROR_EXPANDING;
            		setStatus(status);
            		broadcastError(null, null);
            		return;
            	}
            	String playlistId = sourcePlaylist.id;
    			// The resource ids default to 0. getStringArray throws Resources.NotFoundException
    			// for an id that does not exist.
    			int filesResId = intent.getIntExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
    			int titlesResId = intent.getIntExtra("quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
    			int descsResId = intent.getIntExtra("quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    			int tracktypesResId = intent.getIntExtra("quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    			String filename = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME");
    			// Saving happens only when it was requested and the filename is not empty. A null
    			// filename still passes this test, and savePlaylist then rejects it with
    			// ERROR_SAVING.
    			boolean saveAfterExpanding = !"".equals(filename) &&
    					intent.getBooleanExtra("quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);    			
    			Playlist outputPlaylist = null;
    			if (cancelled) {
    				status = PlaylistStatus.CANCELLED_EXPANDING;
                	setStatus(status);
                	broadcastError(null, sourcePlaylist.id);
    				outputPlaylist = null;
    			} else if (sourcePlaylist == null) {
    				outputPlaylist = null;
    			} else {
    				Resources res = getResources();
    				if (res == null) {
    					outputPlaylist = null;
    				} else {
    		    		expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.iconUri);
    		    		if (expander == null) {
    		    			outputPlaylist = null;
    		    		} else {
    		    			String[] files = res.getStringArray(filesResId);
    		    			String[] titles = res.getStringArray(titlesResId);
    		    			String[] descs = res.getStringArray(descsResId);
    		    			String[] types = res.getStringArray(tracktypesResId);
    		    			expander.title = sourcePlaylist.title;
    		    			expander.subtitle = sourcePlaylist.subtitle;
    		    			expander.description = sourcePlaylist.description;
    		    			expander.info = sourcePlaylist.info;
    		    			outputPlaylist = expander.expand(files, titles, descs, types)
    		    					.build();			    			
    		    		}
    				}
    			}
    			// Checked after expand() because a CANCEL can arrive while expansion is running.
    			// The cancelled result is thrown away and does not become the current playlist.
    			if (expander != null && expander.isCancelled()) {
    				status = PlaylistStatus.CANCELLED_EXPANDING;
                	setStatus(status);
                	broadcastError(null, playlistId);
    				return;
    			}
    			if (outputPlaylist == null) {
    				status = PlaylistStatus.ERROR_EXPANDING;
                	setStatus(status);
                	broadcastError(null, playlistId);
    			} else {
    				status = PlaylistStatus.EXPANDED;
                	setStatus(status);
        	    	// The expanded output is passed here, not the source playlist.
        	    	AudioService.onPlaylistExpanded(outputPlaylist);
            		// success
            		if (outputPlaylist != null) {
            			Intent broadcast = new Intent();
            			broadcast.setAction("quavonix.british.radio.ws.Radio45096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    	// The expanded playlist replaces the current one before the broadcast is
                    	// sent, so receivers that call getCurrentPlaylist see the new list.
                    	currentPlaylist = outputPlaylist;
                    	broadcast.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);
            			broadcaster.sendBroadcast(broadcast);
            		}
            		if (saveAfterExpanding) {
            			savePlaylist(outputPlaylist, filename);
            		}
    			}
            } else if ("quavonix.british.radio.ws.Radio45096.PlaylistManager.action.SAVE".equals(action)) {
    			status = PlaylistStatus.SAVING;
            	setStatus(status);
    			String filename = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME");  
            	// Saves whatever playlist is current when this request is handled; a null current
            	// playlist results in ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            } else if ("quavonix.british.radio.ws.Radio45096.PlaylistManager.action.CANCEL".equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
    
    private void savePlaylist(Playlist outputPlaylist, String filename) {
		if (outputPlaylist == null || filename == null || "".equals(filename)) {
			status = PlaylistStatus.ERROR_SAVING;
        	setStatus(status);
        	broadcastError(filename, null);
		} else {
        	setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onDestroy can tell a save is in progress.
			loader = new Playlist.PlaylistLoader(outputPlaylist);
			if (loader == null) {
				return;
			}
    		try {
    			loader.save(this, filename);
				status = PlaylistStatus.SAVED;
	        	setStatus(status);
	        	
	        	// send status broadcast
    			Intent broadcast = new Intent();
    			broadcast.setAction("quavonix.british.radio.ws.Radio45096.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        	// send saved filename
    			broadcast.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", filename);
    			broadcaster.sendBroadcast(broadcast);
    		} catch (IOException ioe) {
    			ioe.printStackTrace();
    			status = PlaylistStatus.ERROR_SAVING;
	        	setStatus(status);
    			broadcastError(filename, null);
    		}
		}
	}
    
    /**
     * The STATUS extra is read from the field, so callers must set status before calling this. The
     * filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("quavonix.british.radio.ws.Radio45096.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS", status.name());
    	// send filename
    	if (filename != null) {
    		broadcast.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", filename);
    	}
    	// send playlist id
    	if (playlistId != null) {
    		broadcast.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
		broadcaster.sendBroadcast(broadcast);
	}
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here on the main thread, because onHandleIntent would only see it
			// after the running action has finished. The intent is still passed to super, so it is
			// queued and later ignored.
			if ("quavonix.british.radio.ws.Radio45096.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
		            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop, and onDestroy then cancels whatever is still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
