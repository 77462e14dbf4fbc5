/*
 * Background service that loads, expands and saves a playlist one request at a time on its worker
 * thread, and reports each outcome as a local broadcast. A LOAD stores its result in the shared
 * static currentPlaylist. A later EXPAND builds a full track list from string-array resources and
 * can save it, and SAVE writes currentPlaylist to a file. Every step records a PlaylistStatus both
 * in a field and in SharedPreferences, so the static helpers can query progress from other
 * components. A CANCEL is acted on as soon as it arrives, by flagging the running loader or
 * expander.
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
import quavonix.british.radio.ws.Playlist.PlaylistLoader.LoaderState;

public class Radio45081_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built on this prefix. It ends in a dot, which
	 * SHAREDPREFS_NAME strips.
	 */
	static final String ACTION_PREFIX	= "quavonix.british.radio.ws.Radio45081.PlaylistManager.";
	
	public static final String ACTION_LOAD		= ACTION_PREFIX+"action.LOAD";
	public static final String ACTION_EXPAND	= ACTION_PREFIX+"action.EXPAND";
	public static final String ACTION_SAVE		= ACTION_PREFIX+"action.SAVE";
	public static final String ACTION_CANCEL	= ACTION_PREFIX+"action.CANCEL";
	
	public static final String EXTRA_FILENAME						= "quavonix.british.radio.ws.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID					= "quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS							= "quavonix.british.radio.ws.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_FILES_RES_ID					= "quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID					= "quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID			= "quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID				= "quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING			= "quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	public static final String EXTRA_MAX_AGE_MILLISECS				= "quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String BROADCAST_PLAYLIST_LOADED			= ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED				= ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED			= ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED		= ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR						= ACTION_PREFIX+"broadcast.ERROR";
	
	/**
	 * The prefix without its trailing dot, giving
	 * "quavonix.british.radio.ws.Radio45081.PlaylistManager" as the preferences file name that
	 * setStatus and readStatus share.
	 */
	public static final String SHAREDPREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	public static final String SHAREDPREFS_STATUS = "STATUS";
	
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent reads and writes the same fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader fileTask;
	private volatile PlaylistExpander expander;
	
	/**
	 * Once a CANCEL sets this, it stays true for the life of this service instance, so any LOAD or
	 * EXPAND still handled by it ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives a single request and service instance. LOAD and EXPAND
	 * replace it on success, SAVE reads it, and other classes reach it through the getter and
	 * setter.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public Radio45081_PlaylistManager() {
		super("Radio45081_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip its staleness test, so any cached copy is accepted.
	 */
	static Intent createLoadIntent(Context cont, String filename) {
		Intent intent = new Intent(Radio45081_PlaylistManager.ACTION_LOAD, null, cont, Radio45081_PlaylistManager.class);
		intent.putExtra(Radio45081_PlaylistManager.EXTRA_FILENAME, filename);
		// Ignore cache date:
		intent.putExtra(Radio45081_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Get a reference to the v4 support library's LocalBroadcastManager, which will be used to send events
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A pending or running loader is flagged as cancelled unless the status is SAVING, so a
		// save in progress is not flagged.
		if(status != PlaylistStatus.SAVING && (fileTask != null && (fileTask.isPending() || fileTask.isRunning()))) {
			// Signal cancellation
			fileTask.state = LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Called when the intent is first started, to pass it to onHandleIntent, which will run the actual background tasks on another thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL reaches the
		// running worker at once instead of waiting behind it. The intent is still passed to super
		// and later ignores it in onHandleIntent.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			
			if(fileTask != null) {
				fileTask.state = LoaderState.CANCELLED;
			}
			
			if(expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null)	{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a cached copy may be at most one day old: 24*60*60*1000 =
				// 86,400,000 ms.
				long millisecsAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A null result covers failed, cancelled, stale and missing files. The status set
				// inside loadPlaylist tells them apart in the NOT_LOADED broadcast.
				Playlist playlist = loadPlaylist(filename, millisecsAge);
				
				// This is checked after the load returns because a CANCEL can arrive on the main
				// thread while the load runs. A cancelled load is reported as an error even if a
				// playlist came back.
				if(cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if(playlist != null) {
					
					
					// Broadcast success, including the playlist id for those listeners that are interested:
					if(playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before broadcasting, so receivers that call
						// getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
				} else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				return;
			}
			
			if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works on whatever LOAD or setCurrentPlaylist left here, and fails at once
				// if there is none.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				playlistId = playlist.id;
				
				String[] urls = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] contentTypes = null;
				
				// All four ids are required, since the default 0 is not a valid resource id.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
				} else if(playlist != null) {
					Resources res = getResources();
					if(res != null) {
						expander = new PlaylistExpander(playlist.id, playlist.iconUri);
						if(expander != null) {
							urls = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							contentTypes = res.getStringArray(trackTypesResId);
							
							expander.title = playlist.title;
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							// A CANCEL arriving during this call reaches the expander through
							// onStartCommand and is detected by the isCancelled check below.
							playlist = expander.expand(urls, titles, descriptions, contentTypes).getResult();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}
				
				if(expander != null && expander.isCancelled()) {
					//	Cancelled:
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// The service is told about the expanded result.
					AudioService.onPlaylistExpanded(playlist);
					if(playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// savePlaylist replaces the EXPANDED status with SAVING, then with SAVED or
					// ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
				return;
			}
			
			
			if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			
			// Cancellation was already handled in onStartCommand, so nothing is left to do on the
			// worker.
			if(ACTION_CANCEL.equals(action)) {
				
				return;
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename and an IOException all fall through to the
		// ERROR_SAVING report at the end. Only a completed save returns early.
		if(playlist != null && !(filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			
			// The loader is kept in fileTask so a CANCEL can mark it cancelled.
			fileTask = new PlaylistLoader(playlist);
			
			if (fileTask == null) {
				return;
			}
			
			try {
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns the playlist, or null when the load is cancelled, fails, is stale or finds no file.
	 * Status ends as FRESH, ERROR_LOADING, STALE or NOT_FOUND, while a cancelled load leaves it at
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// Create the worker object:
		fileTask = new PlaylistLoader();
		if (fileTask == null) {
			return playlist;
		}
		
		try {
			// The time is taken before loading, so the time spent reading does not count towards
			// the file's age.
			long loadRequestTime = System.currentTimeMillis();
			
			fileTask.load(this, filename);
			// Give up if the load was cancelled or failed:
			if(fileTask.isCancelled() || fileTask.hasFailed()) {
				if(fileTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			
			long ageMillisecs = loadRequestTime - fileTask.timestamp;
			// With a max age of 86,400,000, a timestamp 90,000,000 ms before the request gives an
			// age of 90,000,000, which is stale. A timestamp later than the request gives a
			// negative age, which is also stale. A max age of 0 or less skips this test.
			if(maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				// Stale copy
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = fileTask.getPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);	
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}	
		
		return playlist;
	}
	
	/**
	 * Reads the status that setStatus persisted, returning UNKNOWN when nothing is stored. valueOf
	 * throws if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contWrap) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sPrefs = contWrap.getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
		if(sPrefs != null && sPrefs.contains(SHAREDPREFS_STATUS)) {
			result = PlaylistStatus.valueOf(sPrefs.getString(SHAREDPREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * commit writes synchronously, so readStatus sees the new status before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sPrefs = getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
		if(sPrefs != null) {
			SharedPreferences.Editor editor = sPrefs.edit();
			if(editor != null) {
				editor.putString(SHAREDPREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status field goes into the broadcast, so callers set it first. Filename and playlist id
	 * are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contWrap) {
		PlaylistStatus status = readStatus(contWrap);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contWrap) {
		PlaylistStatus status = readStatus(contWrap);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contWrap) {
		return readStatus(contWrap) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
