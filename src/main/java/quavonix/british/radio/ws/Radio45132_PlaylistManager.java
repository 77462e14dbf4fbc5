/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: load reads a file
 * through PlaylistLoader and drops it if it is too old, expand builds a new playlist from four
 * string-array resources plus the stored playlist's metadata, and save writes the stored playlist
 * to a file. The result of load or expand is kept in the static loadedPlaylist, and callers are
 * told through local broadcasts. Each step also writes a status to shared preferences, which other
 * components read through readStatus and its helpers. A cancel intent is acted on in
 * onStartCommand on the main thread: it sets a flag and cancels whatever loader or expander the
 * worker is running, which is why those fields are volatile. Expand needs a stored playlist first,
 * from a load or setLoadedPlaylist, and otherwise fails with an error broadcast.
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

public class Radio45132_PlaylistManager extends IntentService {
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it, so they carry the status that was just set.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives a single intent and this service instance, and it is shared
	 * through getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Written on the worker thread and cancelled from onStartCommand and onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private LocalBroadcastManager localBroadcaster;
	/**
	 * Only ever set to true, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Shared-preferences file that holds the single "STATUS" key written by setStatus.
	 */
	private static final String PREFS_NAME = "quavonix.british.radio.ws.Radio45132.PlaylistManager";
	private static final String ACTION_LOAD = "quavonix.british.radio.ws.Radio45132.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "quavonix.british.radio.ws.Radio45132.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "quavonix.british.radio.ws.Radio45132.PlaylistManager.action.SAVE";
	private static final String EXTRA_FILENAME = "quavonix.british.radio.ws.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "quavonix.british.radio.ws.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_LOADED = "quavonix.british.radio.ws.Radio45132.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "quavonix.british.radio.ws.Radio45132.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "quavonix.british.radio.ws.Radio45132.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "quavonix.british.radio.ws.Radio45132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "quavonix.british.radio.ws.Radio45132.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_CANCEL = "quavonix.british.radio.ws.Radio45132.PlaylistManager.action.CANCEL";

public Radio45132_PlaylistManager() {
    super("Radio45132_PlaylistManager");
}

/**
 * Cuts "action.LOAD" off ACTION_LOAD, giving
 * "quavonix.british.radio.ws.Radio45132.PlaylistManager." with its trailing dot; the actions and
 * broadcasts share this prefix, but the EXTRA_ keys do not.
 */
public static String getActionPrefix() { return ACTION_LOAD.substring(0, ACTION_LOAD.length() - "action.LOAD".length()); }

/**
 * Sends a max age of 0, which turns off the staleness check in loadPlaylist; a load intent without
 * this extra falls back to 86400000 ms, that is 24 hours.
 */
static Intent createLoadIntent(Context context, String filename) {
	Intent intent = new Intent(ACTION_LOAD, null, context, Radio45132_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, filename);
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	return intent;
}

@Override public void onCreate() {
	super.onCreate();
	localBroadcaster = LocalBroadcastManager.getInstance(this);
}

/**
 * Runs on the worker thread, so a long load or expand holds back every later intent in the queue.
 */
@Override protected void onHandleIntent(Intent intent) {
	if (intent != null) {
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set first so that isLoadingOrExpanding reports true while the file is read.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			Playlist playlist = null;
			// A null or empty filename ends with ERROR_LOADING, and broadcastError adds the
			// filename extra only when it is not null.
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillis);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, (String) null);
				return;
			}
			// A cancel wins even if a playlist was returned, and is reported as an error broadcast
			// with CANCELLED_LOADING.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, (String) null);
				return;
			}
			// The not-loaded broadcast carries the status loadPlaylist left behind, such as STALE,
			// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
			if (playlist == null) {
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_STATUS, status.name());
				localIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcaster.sendBroadcast(localIntent);
			} else {
				if (playlist != null) {
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, which carries only the id, so receivers can
					// fetch the playlist through getLoadedPlaylist.
					loadedPlaylist = playlist;
					localIntent.putExtra(EXTRA_FILENAME, filename);
					localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcaster.sendBroadcast(localIntent);
				}
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// This local shadows the static field, which is why the new playlist is later stored
			// through the class name.
			Playlist loadedPlaylist = getLoadedPlaylist();
			if (loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, (String) null);
				return;
			}
			String loadedPlaylistId = loadedPlaylist.id;
			// All four resource ids are required; 0 is not a valid resource id, and
			// Resources.getStringArray throws NotFoundException for it.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, but savePlaylist then rejects it with
			// ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist newPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, loadedPlaylist.id);
			} else if (loadedPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// Kept in the field so that a cancel from onStartCommand or onDestroy can
					// reach the running expansion.
					playlistExpander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.iconUri);
					if (playlistExpander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] types = res.getStringArray(trackTypesResId);
						playlistExpander.title = loadedPlaylist.title;
						playlistExpander.description = loadedPlaylist.description;
						playlistExpander.author = loadedPlaylist.author;
						playlistExpander.category = loadedPlaylist.category;
						newPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
					}
				}
			}
			// Checked before the null result, so a cancelled expansion reports CANCELLED_EXPANDING
			// instead of ERROR_EXPANDING.
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, loadedPlaylistId);
				return;					
			} else if (newPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, loadedPlaylistId);
				return;					
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the newly expanded playlist.
				AudioService.onPlaylistExpanded(newPlaylist);
				if (newPlaylist != null) {
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Radio45132_PlaylistManager.loadedPlaylist = newPlaylist;
					localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					localBroadcaster.sendBroadcast(localIntent);
				}
				// The save reuses the EXTRA_FILENAME that came with the expand intent.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist loadedPlaylist = getLoadedPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null stored playlist or a null or empty filename ends as ERROR_SAVING inside
			// savePlaylist.
			savePlaylist(loadedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
}

/**
 * Runs on the main thread as soon as the intent arrives, so a cancel takes effect while
 * onHandleIntent is busy; the super call still queues the cancel intent, and onHandleIntent then
 * ignores it.
 */
@Override public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
		String action = intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (playlistLoader != null) {
				// The loader is cancelled by setting its state directly, while the expander has a
				// cancel method.
				playlistLoader.state = LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
	}
	return super.onStartCommand(intent, flags, startId);
}

@Override public void onDestroy() {
	// A loader that is saving is left alone so that a write in progress is not cut off; the
	// expander is cancelled whenever it is pending or running.
	if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
		if (playlistLoader.isPending() || playlistLoader.isRunning()) {
			playlistLoader.state = LoaderState.CANCELLED;
		}
	}
	if (playlistExpander != null) {
		if (playlistExpander.isPending() || playlistExpander.isRunning()) {
			playlistExpander.cancel();
		}
	}
	super.onDestroy();
}

/**
 * Returns null on cancel, failure, a stale file, a missing file or an IOException, and sets a
 * status for each case except cancel, which onHandleIntent detects through isCancelled.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	playlistLoader = new PlaylistLoader();
	Playlist playlist = null;
	if (playlistLoader != null) {
		try {
			// Taken before the load, so the age is measured from when the request started.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			long loadedAgeAgeMillis = now - playlistLoader.timestamp;
			// Example: with a max age of 86400000 and a file timestamp 172800000 ms before now,
			// the age is above the limit, so the file is STALE; a negative age, from a timestamp
			// in the future, is also stale, and a max age of 0 or less skips this check.
			if (maxAgeMillis > 0 && (loadedAgeAgeMillis < 0 || loadedAgeAgeMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// Caught before IOException because it is a subclass of it, so a missing file gets
			// NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	}
	return playlist;
}

private void savePlaylist(Playlist playlist, String filename) {
	if (playlist == null || null == filename || "".equals(filename)) {
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String) null);
		return;
	}
	setStatus(PlaylistStatus.SAVING);
	// Replaces any load loader, so a later cancel or onDestroy acts on this saver; onDestroy
	// leaves it running while the status is SAVING.
	playlistLoader = new PlaylistLoader(playlist);
	if (playlistLoader != null) {
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra(EXTRA_FILENAME, filename);
			localBroadcaster.sendBroadcast(localIntent);
		} catch (IOException e1) {
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);
		}
	}
}

/**
 * Updates the field and the preferences together; commit writes synchronously, so readStatus
 * elsewhere sees the new value once this returns.
 */
private void setStatus(PlaylistStatus value) {
	status = value;
	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
	if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString("STATUS", value.name());
			editor.commit();
		}
	}
}

/**
 * Gives UNKNOWN when the key is missing; valueOf throws IllegalArgumentException for a name that
 * is not a PlaylistStatus, and setStatus only ever stores name() values.
 */
static PlaylistStatus readStatus(ContextWrapper context) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
	if (prefs != null && prefs.contains("STATUS")) {
		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}
	return status;	
}

/**
 * This and the two helpers below test only the last persisted status, not whether the service is
 * running.
 */
static boolean isExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return status == PlaylistStatus.EXPANDING;	
}


static boolean isLoadingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);	
}


static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);	
}


static void setLoadedPlaylist(Playlist playlist) {
	loadedPlaylist = playlist;
}

static Playlist getLoadedPlaylist() {
	return loadedPlaylist;
}

/**
 * The status extra is always set from the field; the filename and playlist id extras are added
 * only when they are not null.
 */
private void broadcastError(String filename, String playlistId) {
	Intent localIntent = new Intent();
	localIntent.setAction(BROADCAST_ERROR);
	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	localIntent.putExtra(EXTRA_STATUS, status.name());
	if (filename != null) {
		localIntent.putExtra(EXTRA_FILENAME, filename);
	}
	if (playlistId != null) {
		localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}
	localBroadcaster.sendBroadcast(localIntent);
}
}
