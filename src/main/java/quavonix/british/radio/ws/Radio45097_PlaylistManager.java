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
 * Saves, loads and expands playlists
 */
public class Radio45097_PlaylistManager extends IntentService {

	/** Prefix for broadcast actions */
	static final String BROADCAST_PREFIX = Radio45097_PlaylistManager.getActionPrefix() + "broadcast.";
	/** Broadcast when a playlist is saved */
	static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/** Action to load a playlist */
	static final String ACTION_LOAD = Radio45097_PlaylistManager.getActionPrefix() + "action.LOAD";
	/** Action to expand the playlist resources */
	static final String ACTION_EXPAND = Radio45097_PlaylistManager.getActionPrefix() + "action.EXPAND";
	/** Action to save a playlist */
	static final String ACTION_SAVE = Radio45097_PlaylistManager.getActionPrefix() + "action.SAVE";
	/** Action to cancel any current operation */
	static final String ACTION_CANCEL = Radio45097_PlaylistManager.getActionPrefix() + "action.CANCEL";
	/** Tag to identify the filename */
	static final String EXTRA_FILENAME = "quavonix.british.radio.ws.PlaylistManager.extra.FILENAME";
	/** Tag to identify the maximum age in milliseconds */
	static final String EXTRA_MAX_AGE_MILLISECS = "quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Tag to identify the resources file ID */
	static final String EXTRA_FILES_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID";
	/** Tag to identify the resources title ID */
	static final String EXTRA_TITLES_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID";
	/** Tag to identify the resources description ID */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Tag to identify the resources track type ID */
	static final String EXTRA_TRACK_TYPES_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Tag to identify the current operation status */
	static final String EXTRA_STATUS = "quavonix.british.radio.ws.PlaylistManager.extra.STATUS";
	/** Tag to identify a playlist */
	static final String EXTRA_PLAYLIST_ID = "quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID";

	/** Tag to identify whether to save after expanding */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Shared Preferences to use for playlist manager status */
	protected static final String PLAYLIST_MANAGER_PREFERENCES = "quavonix.british.radio.ws.Radio45097.PlaylistManager";

	/** The currently loaded playlist */
	private static Playlist currentPlaylist;
	/** Current operation status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Local broadcast manager */
	private LocalBroadcastManager broadcastManager;
	/** Playlist loader and saver */
	private volatile Playlist.PlaylistLoader storage;
	/** Playlist expansion helper */
	private volatile Playlist.PlaylistExpander expander;
	/** Whether the current operation has been cancelled */
	private volatile boolean cancelled;

	public Radio45097_PlaylistManager() {
		super("Radio45097_PlaylistManager");
	}

	/**
	 * Generate an Intent with {@link quavonix.british.radio.ws.Radio45097_PlaylistManager#ACTION_LOAD} and the specified file name
	 * @param context Context to use for Intent generation
	 * @param filename File name
	 * @return new Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio45097_PlaylistManager.ACTION_LOAD, null, context, Radio45097_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero maximum age makes loadPlaylist accept a saved playlist of any age, unlike the 24
		// hour default used when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Prefix for playlist manager actions and broadcasts
	 * @return Prefix
	 */
	public static String getActionPrefix() {
		// Every action and broadcast constant is built from this prefix, so changing it changes
		// the action strings senders must match.
		return "quavonix.british.radio.ws.Radio45097." + "PlaylistManager" + ".";
	}

	/**
	 * Attempt to load the playlist from storage
	 * @param filename Filename to load
	 * @param maxAgeMS Maximum age in milliseconds, or 0 or less for any age
	 * @return The loaded playlist or null if unable to load
	 */
	@SuppressWarnings("boxing")
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist result = null;

		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// A negative difference means the saved time is ahead of the clock, which is
					// treated as stale rather than fresh.
					long diff = now - storage.timestamp;
					// Example: with maxAgeMS 86400000 and a header saved 90000000 ms ago, the
					// playlist is reported STALE and null is returned.
					if (maxAgeMS <= 0 || (diff >= 0 && diff <= maxAgeMS)) {
						// Status becomes FRESH and the audio service is told even if readPlaylist
						// returned null.
						result = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!storage.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Retrieve the current playlist status
	 * @param context Context to use for preferences
	 * @return the current playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws if the stored name no longer matches a PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Shortcut method to send an error broadcast
	 * @param filename Filename being processed, or null 
	 * @param playlistId Playlist id being processed, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PREFIX + "ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever was set last, so callers set the error status before calling
		// this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Set the current playlist
	 * @param playlist Playlist or null
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio45097_PlaylistManager.currentPlaylist = playlist;
	}


	/**
	 * Save the current playlist
	 * @param playlist Playlist to save
	 * @param filename Filename to save it as
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			// Storage is replaced here, so a later cancel targets this writer rather than an
			// earlier loader.
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					ok = true;
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Covers a null playlist, an empty filename and a failed write alike with ERROR_SAVING.
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set the current playlist processing status
	 * @param status The new status
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is kept both in memory and in preferences; commit writes synchronously so
		// getStatus in another component sees it at once.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Retrieve the currently loaded playlist
	 * @return The currently loaded playlist, or null if no playlist is loaded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Determine whether the playlist is currently expanding
	 * @return true if expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine whether the playlist is currently loading or expanding
	 * @return true if loading or expanding, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	/**
	 * Determine whether the playlist is currently saving or expanding
	 * @return true if saving or expanding, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed; only reads and other
		// writes are cancelled.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@SuppressWarnings("boxing")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default allows a saved playlist up to 24 hours old.
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 24 hours
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMS);
					// Cancellation is checked after loading returns, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current only on a successful, uncancelled load.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries FRESH, STALE, NOT_FOUND or ERROR_LOADING so receivers know why
						// nothing was loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist already loaded or set; with none, an error is
				// broadcast with no id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// A missing resource id extra stays 0, and getStringArray throws for resource
					// id 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpand = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.iconUri);
							if (expander != null) {
								String[] allFiles = resources.getStringArray(filesResId);
								String[] allTitles = resources.getStringArray(titlesResId);
								String[] allDescriptions = resources.getStringArray(descriptionsResId);
								String[] allTrackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.iconUri = playlist.iconUri;
								expander.category = playlist.category;
								expander.language = playlist.language;
								Playlist.PlaylistExpander expanded = expander.expand(allFiles, allTitles, allDescriptions, allTrackTypes);
								playlist = expanded.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// The expander can be cancelled from onStartCommand while expand runs, so its
					// flag is checked after building.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service receives the newly expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) { }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here, on the calling thread, because onHandleIntent runs queued
			// intents one at a time and would reach it only after the current work ends.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancelled flag is never reset, so later intents handled by this instance are
				// treated as cancelled.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
