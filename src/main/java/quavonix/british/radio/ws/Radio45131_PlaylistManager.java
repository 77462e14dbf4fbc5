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
 * IntentService runs one request at a time on a worker thread, but onStartCommand and onDestroy
 * run on the main thread, so cancellation state is shared through volatile fields.
 */
public class Radio45131_PlaylistManager extends IntentService {

	// Playlist preferences file and keys.
	private static final String PREF_FILE = 
		"quavonix.british.radio.ws.Radio45131.PlaylistManager";			
	private static final String STATUS_KEY = "STATUS";

	// Constants for IntentService actions this radio receives. 
	static final String ACTION_EXPAND = "quavonix.british.radio.ws.Radio45131.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD = "quavonix.british.radio.ws.Radio45131.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "quavonix.british.radio.ws.Radio45131.PlaylistManager.action.SAVE";		
	static final String ACTION_CANCEL = "quavonix.british.radio.ws.Radio45131.PlaylistManager.action.CANCEL";

	// Constants for IntentService action results this radio broadcasts.
	static final String ACTION_ERROR = "quavonix.british.radio.ws.Radio45131.PlaylistManager.broadcast.ERROR";
	static final String ACTION_PLAYLIST_EXPANDED = "quavonix.british.radio.ws.Radio45131.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_LOADED = "quavonix.british.radio.ws.Radio45131.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "quavonix.british.radio.ws.Radio45131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED = "quavonix.british.radio.ws.Radio45131.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Get the prefix shared by this service's action constants.
	public static String getActionPrefix() {
		return "quavonix.british.radio.ws.Radio45131.PlaylistManager."; 
	}

	// Extras sent with result broadcasts.
	static final String EXTRA_STATUS 				= "quavonix.british.radio.ws.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID			= "quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID";
	
	// Extras for load, expand and save requests.
	static final String EXTRA_FILENAME					= "quavonix.british.radio.ws.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID 				= "quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID			 	= "quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID 		= "quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID 		= "quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING		= "quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Max age of playlist before it expires.
	private static final long MAX_AGE_MILLISECS_DEFAULT = 24 * 60 * 60 * 1000;  // 24 hours
	static final String EXTRA_MAX_AGE_MILLISECS = "quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Manager for local broadcasts. 
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the status last written to shared preferences; error broadcasts report this value,
	 * so set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never cleared here, so every later request this instance handles
	 * sees it as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// The currently loaded playlist, if any.
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Constructor.
	public Radio45131_PlaylistManager() {
		super("Radio45131_PlaylistManager");
	}

	// Create an intent to load a playlist file regardless of its age.
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent theIntent = new Intent(
				Radio45131_PlaylistManager.ACTION_LOAD,
				null,
				ctx,
				Radio45131_PlaylistManager.class
		);	
		theIntent.putExtra(Radio45131_PlaylistManager.EXTRA_FILENAME
				, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any saved file loads
		// however old.
		theIntent.putExtra(Radio45131_PlaylistManager.EXTRA_MAX_AGE_MILLISECS
				, 0L);			
		return theIntent;
	}
	
	// Read the status saved to file.
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = ctx.getSharedPreferences(PREF_FILE
				, Context.MODE_PRIVATE);
		
		// Read the status from the shared prefs. 
		if(sharedPref != null && sharedPref.contains(STATUS_KEY)) {			
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			result = 
				PlaylistStatus.valueOf(sharedPref.getString(STATUS_KEY
						, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}  

	// Convenience method.
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// Expanding counts as loading, and also as saving in isSaving, because an expand may end
		// in a save.
		return status == PlaylistStatus.LOADING 
			|| status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING 
			|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
        // Get the local broadcast manager instance.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish so the file is not cut short; loads and expands are
		// cancelled.
		if(status != PlaylistStatus.SAVING) {
			// Cancel loading, if possible.
			if(this.loader != null) {
				if(this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(this.expander != null) { 
			// Cancel expanding, if possible.
			if(this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();	
	}

	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
								
				// Update status.
				setStatus(PlaylistStatus.LOADING);		
				
				// Load the existing playlist.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);		
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
				// A null or empty filename fails at once with ERROR_LOADING and never reaches the
				// loader.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist theInputPlaylist = 
						loadPlaylist(filename, maxAgeMillisecs);
					
					// Check if loading was cancelled.
					if(cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(theInputPlaylist != null) {			
						if(theInputPlaylist != null) {		
							// Playlist loaded, broadcast it.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on success; failed or cancelled
							// loads keep the previous one.
							currentPlaylist = theInputPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID
									, currentPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Playlist didn't load, broadcast the status.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}	
				}
			} 
			else if(ACTION_EXPAND.equals(action)) {

				// Update expanding status in shared prefs.
				setStatus(PlaylistStatus.EXPANDING);
								
				// Get the current playlist, if any.
				final Playlist theInputPlaylist = currentPlaylist;
				// Expanding needs a playlist already loaded; with none, the request ends with
				// ERROR_EXPANDING.
				if(theInputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);	
					broadcastError(null, null);
					return;
				}
				final String playlistID = theInputPlaylist.id;
				
				// Get playlist entries to use to create the output playlist.
				int entriesResIDs[] = { 
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0), 
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0)
				};	
				
				// Get filename to save to.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save the playlist file after expanding it?
				final boolean saveAfterExpanding = 
					"".equals(filename) ? false : 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// The expanded playlist, if expanding succeeds.
				Playlist theOutputPlaylist = null;
				
				// Check if expanding was cancelled.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, theInputPlaylist.id);				
				}
				else {		
					// Get localized resources for extracing fields of entries.
					Resources resources = getResources();
					if(resources != null) {
						expander = new Playlist.PlaylistExpander(
								theInputPlaylist.id, theInputPlaylist.iconUri);
						if(expander != null) {
							String fieldStrings[][] = { 
								resources.getStringArray(entriesResIDs[0]),
								resources.getStringArray(entriesResIDs[1]),
								resources.getStringArray(entriesResIDs[2]),
								resources.getStringArray(entriesResIDs[3])
							};

							// Copy the input playlist's properties to the expander.
							expander.author = 			theInputPlaylist.author;
							expander.description 			= theInputPlaylist.description;
							expander.title 		= theInputPlaylist.title;
							expander.category 	= theInputPlaylist.category;
							theOutputPlaylist = expander.expand(fieldStrings[0]
							, fieldStrings[1], fieldStrings[2], fieldStrings[3])
							.build();
						}
					}
				}
				// Checked after build because a cancel from onStartCommand can land while the
				// expander is running.
				if(expander != null && expander.isCancelled()) {
					// Cancelled ... do nothing else.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				}
				else if(theOutputPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Tell the audio service about the expanded playlist.
					AudioService.onPlaylistExpanded(theOutputPlaylist);
					
					// Assign the expanded playlist to the shared variable, and
					// tell the UI the expand succeeded.
					if(theOutputPlaylist != null) {		
						// Playlist expanded, tell UI thread about it.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one before the broadcast, so
						// receivers calling getCurrentPlaylist see the new one.
						currentPlaylist = theOutputPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID
								, currentPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} 	

					// If we're saving the playlist and it expanded ok, save it.
					if(saveAfterExpanding) {	
						savePlaylist(theOutputPlaylist, filename);
					}
				}
				else {
					// Expanding failed.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} 	
			else if(ACTION_SAVE.equals(action)) {		
				
				// Update saving status in shared prefs.
				setStatus(PlaylistStatus.SAVING);
									
				savePlaylist(
					currentPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME)
				);
			} 		
			else if(ACTION_CANCEL.equals(action)) {		
				// Cancelling is handled in onStartCommand.
			} 		
		}	
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here rather than in onHandleIntent, which would run the cancel only after the
		// request in progress ends.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(this.expander != null) {
				this.expander.cancel();
			}
			// Stop the service once cancelled.
			stopSelf();
		}
		// Every intent, cancel included, is still queued so the IntentService keeps its start-ID
		// bookkeeping.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist thePlaylist, String filename) {

		// Save only if the playlist and its filename are OK.
		if(thePlaylist != null && filename != null 
			&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Keeping the saving loader in the field lets onStartCommand reach it, though
			// onDestroy skips it while saving.
			this.loader = new Playlist.PlaylistLoader(thePlaylist); 
			if(this.loader == null) { 
				return;
			}
			try {
				this.loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);

				// Notify the UI that the playlist was saved.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
						
				// Saved this one.
				return;
			}
			catch(IOException ex) {
				ex.printStackTrace();
			}	
		}	
		
		// Reached on a null playlist, a null or empty filename, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistID) { 
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}	
		if(playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		
		// Create the file loader, return null on error.
		loader = new Playlist.PlaylistLoader(); 
		if(loader != null) {
			try {
				// Taken just before the read, so age counts from the start of this load.
				long lastModified = System.currentTimeMillis();
				this.loader.load(this, filename);
								
				if(this.loader.isCancelled() || this.loader.hasFailed()) {
					// Cancelled or failed; a failure is recorded as a loading error.
					if(!this.loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					long age = lastModified - loader.timestamp;
					// A negative age means the saved time is later than now; it counts as stale
					// like an overage file.
					if(maxAgeMillisecs > 0 
							&& (age < 0 || age > maxAgeMillisecs)) {
						// Stale ... do nothing else.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Get the playlist from the last loaded file.
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result); 	
					}
				}
			}
			catch(FileNotFoundException ex) {
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException ex) {			
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void setStatus(PlaylistStatus status) {
		
		// Update the instance state.
		this.status = status;
		
		// Update status in shared prefs.
		SharedPreferences sharedPref = 
			getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if(sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();	
			if(editor != null) {
				editor.putString(STATUS_KEY, this.status.name());
				// commit writes synchronously, so another component calling readStatus sees the
				// new status at once.
				editor.commit();
			}
		}	
	}
}
