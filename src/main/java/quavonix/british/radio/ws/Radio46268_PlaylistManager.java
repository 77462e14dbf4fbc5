/*
 * Loads, expands and saves playlists as a background intent service. It takes LOAD, EXPAND and
 * SAVE requests one at a time on its worker thread and answers each one with a local broadcast.
 * Every step records a PlaylistStatus both in a volatile field and in private shared preferences,
 * so other components can read progress through the static readStatus helpers. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which later EXPAND and SAVE requests
 * act on. CANCEL is caught in onStartCommand on the main thread, where it flags cancellation,
 * cancels any loader or expander and stops the service.
 */
package quavonix.british.radio.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio46268_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate, so it is not available before the service is created.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
	 * that the worker thread in onHandleIntent is using; savePlaylist also replaces it with a
	 * saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Holds the value last written by setStatus; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL request and never cleared, so any LOAD or EXPAND still handled by this
	 * instance afterwards reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so it outlives the service instance, which is destroyed once its queue empties; holds
	 * the last loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Sends the error broadcast with the current status name; a null filename or playlist id
	 * leaves that extra off, so receivers must allow for either one being missing.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sets a maximum age of 0, which turns off the staleness check in loadPlaylist; an intent
	 * without this extra gets one day by default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio46268_PlaylistManager.class);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	/**
	 * Returns null on cancellation, failure, a stale file, a missing file or an I/O error. Each
	 * case except cancel sets its own status first.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load. For example, with a maximum age of 86,400,000
				// ms and a file stamped 90,000,000 ms earlier, the age exceeds the limit and the
				// result is STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);			
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) 
					return null;
				long age = now - loader.timestamp;
				// A positive maximum age rejects saved playlists that are too old or dated in the future
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores the playlist as
				// currentPlaylist and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}				 

		}
		return playlist;
	} 

	/**
	 * These checks read the persisted status, so the answer can outlast the service instance that
	 * wrote it.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return "quavonix.british.radio.ws.Radio46268.PlaylistManager.";
	}    

	public Radio46268_PlaylistManager() {
		super("Radio46268_PlaylistManager");   
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {		
		// A save in progress is left to run; otherwise a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
		}	
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Dispatches on the action; a null intent or an unknown action does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails before any file access, and the error broadcast
				// carries no playlist id.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}	
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);;
				// Checked after the load returns, so cancellation replaces whatever status
				// loadPlaylist set, such as STALE or FRESH.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}	
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on success; a failed load keeps the
						// previous playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}	
				// Reached on failure; the STATUS extra tells receivers whether the file was
				// NOT_FOUND, STALE or ERROR_LOADING.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} 
			if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so this request works on one reference even if
				// setCurrentPlaylist changes the static field meanwhile.
				Playlist currPlaylist = currentPlaylist;
				String cPId = null;
				if (currPlaylist != null)
					cPId = currPlaylist.id;
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;	
				}
				// Each of the four ids must name a string array resource; getStringArray throws
				// Resources.NotFoundException otherwise, and nothing here catches it.
				int filesResID = intent.getIntExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResID = intent.getIntExtra("quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResID = intent.getIntExtra("quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResID = intent.getIntExtra("quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME");
				// Only an empty filename skips the flag; a null filename still reads it, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = false;
				if (!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra("quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, currPlaylist.id);
				} else if (currPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the current playlist's id and icon, then copies
						// its description, category and author.
						expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.iconUri); 
						if (expander != null) {
							String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypes = resources.getStringArray(trackTypesResID);
							expander.description = currPlaylist.description;
							expander.category = currPlaylist.category;       
							expander.author = currPlaylist.author;
							expander.iconUri = currPlaylist.iconUri;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
									.build();
						}	
					}	 
				}
				if (expander == null || !expander.isCancelled()) {		
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist is passed to AudioService here, before
						// currentPlaylist is swapped for the expanded one.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saves the expanded playlist under this request's filename, so SAVING and
						// then SAVED or ERROR_SAVING follow EXPANDED.
						if (saveAfterExpanding)
							this.savePlaylist(expandedPlaylist, filename);	 
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, cPId);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, cPId);	
				}
				return;
			} 
			if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Writes whatever currentPlaylist holds; a null playlist or a null or empty
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME");	
				this.savePlaylist(currentPlaylist, filename);
				return;
			}
			// The real work for CANCEL happens in onStartCommand; by the time this queued copy is
			// handled, nothing is left to do.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				return;
			}	
		} 
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL acts at once even while
		// the worker is busy; super still queues the intent.
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander !=  null)
					expander.cancel();		
				// Stopping leads to onDestroy, which runs its own cancellation checks on the
				// loader and expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);		
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The preference file name is the action prefix without its trailing dot; readStatus uses
		// the same name and the same STATUS key, so they must change together. commit writes
		// synchronously, so a reader sees the new value once this returns.
		SharedPreferences preferences = this.getSharedPreferences(Radio46268_PlaylistManager.getActionPrefix().replaceFirst("\\.$", ""), MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = cw.getSharedPreferences(Radio46268_PlaylistManager.getActionPrefix().replaceFirst("\\.$", ""), Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a current constant
			// name, for example after a constant is renamed.
			newStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return newStatus;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;  
	}	

	/**
	 * Lets other code provide the playlist that a later EXPAND or SAVE request acts on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;		
	}
}
