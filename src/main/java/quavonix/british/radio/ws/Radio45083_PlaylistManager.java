/*
 * Loads, expands and saves the shared playlist on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step writes its PlaylistStatus to
 * private shared preferences under "STATUS", so other components can query progress through
 * readStatus and the isX helpers without holding the service. The static currentPlaylist links the
 * actions: a successful load or setCurrentPlaylist sets it, EXPAND reads it and replaces it with
 * the expanded result, and SAVE writes it to a file. A CANCEL intent is handled in onStartCommand
 * on the main thread, where it flags the service and cancels the running loader or expander.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Radio45083_PlaylistManager extends IntentService {

	public Radio45083_PlaylistManager() {
		super(Radio45083_PlaylistManager.class.getSimpleName());
	}

	/**
	 * All action names share the prefix from getActionPrefix, for example
	 * "quavonix.british.radio.ws.Radio45083.PlaylistManager.action.LOAD"; calling a static method
	 * here works during class initialization.
	 */
	private static final String ACTION = getActionPrefix() + "action.";

	public static final String ACTION_LOAD = ACTION + "LOAD";

	public static final String ACTION_EXPAND = ACTION + "EXPAND";

	public static final String ACTION_SAVE = ACTION + "SAVE";

	public static final String ACTION_CANCEL = ACTION + "CANCEL";

	public static final String BROADCAST = getActionPrefix() + "broadcast.";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST
			+ "PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = BROADCAST + "ERROR";

	public static final String EXTRA = "quavonix.british.radio.ws.PlaylistManager.extra.";

	public static final String EXTRA_STATUS = EXTRA + "STATUS";

	public static final String EXTRA_FILENAME = EXTRA + "FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA
			+ "MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA
			+ "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA
			+ "TRACK_TYPES_RES_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST
			+ "PLAYLIST_LOADED";

	public static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, so a load intent without a max-age extra rejects saved
	 * playlists older than one day.
	 */
	private static final long MILLISECONDS_PER_DAY = 24L * 60L * 60L * 1000L;

	private static final long DEFAULT_MAX_AGE_MILLISECS = MILLISECONDS_PER_DAY;

	private static final String PREFERENCES_NAME = "quavonix.british.radio.ws.Radio45083.PlaylistManager";

	/**
	 * Static so the playlist outlives a single service instance; it is written on a successful
	 * load or expand and by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST
			+ "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST
			+ "PLAYLIST_NOT_LOADED";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA
			+ "SAVE_AFTER_EXPANDING";

	/**
	 * In-memory copy of the last persisted status, sent as EXTRA_STATUS in error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent replaces it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent; it is checked after a load returns and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist (it requires maxAgeMilliseconds
	 * > 0), so a saved file of any age is accepted.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext,
				Radio45083_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "quavonix.british.radio.ws.Radio45083.PlaylistManager.";
	}

	/**
	 * Returns null on cancel, failure, staleness or I/O error; status is set to STALE, NOT_FOUND
	 * or ERROR_LOADING for the last three, so the caller can put it into the not-loaded broadcast.
	 * Failure sets ERROR_LOADING too; cancel leaves status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// The age is measured from the start of the request: with the default one-day limit, a
			// file saved two days earlier gives age 172,800,000 > 86,400,000 and is STALE, and a
			// timestamp in the future gives a negative age and is also STALE.
			long start = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled()) {
				return playlist;
			}

			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			// Check if saved playlist is not stale.
			long age = start - loader.timestamp;
			if (maxAgeMilliseconds > 0
					&& (age < 0 || age > maxAgeMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			// AudioService is told only about a fresh load; every early return above skips it.
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// Notify audio service.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever written; setStatus stores enum names, so valueOf
	 * maps the stored string back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				PREFERENCES_NAME,
				MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private LocalBroadcastManager broadcaster;

	/**
	 * The current status goes into the broadcast so receivers can tell which step failed; the
	 * filename and playlist id extras are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio45083_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and falls through to
	 * ERROR_SAVING plus an error broadcast, as does an IOException from save. The loader field is
	 * replaced by a saving loader, which onDestroy leaves alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				saved = true;

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new status
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_NAME,
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the instance field, so they work from any
	 * component that has a ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster must exist before any intent is handled; onCreate runs before
		// onHandleIntent, so every send below can use it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unfinished loads and expansions are cancelled when the service dies, but a loader in use
		// while the status is SAVING is left to finish its write.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so isLoadingOrExpanding reports true during the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// The cancel checks run after loadPlaylist returns and override whatever
					// status it set, so a cancelled load always ends as CANCELLED_LOADING with an
					// error broadcast.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent intentBroadcastPlaylistLoaded = new Intent();
								intentBroadcastPlaylistLoaded
										.setAction(BROADCAST_PLAYLIST_LOADED);
								intentBroadcastPlaylistLoaded
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast, so a receiver
								// that calls getCurrentPlaylist gets the new one.
								currentPlaylist = playlist;
								intentBroadcastPlaylistLoaded.putExtra(
										EXTRA_FILENAME, filename);
								intentBroadcastPlaylistLoaded.putExtra(
										EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcaster
										.sendBroadcast(intentBroadcastPlaylistLoaded);
							}
						} else {
							// Here the status is the one loadPlaylist left behind (STALE,
							// NOT_FOUND or ERROR_LOADING), which tells the receiver why nothing
							// was loaded.
							Intent intentBroadcastPlaylistNotLoaded = new Intent();
							intentBroadcastPlaylistNotLoaded
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentBroadcastPlaylistNotLoaded
									.addCategory(Intent.CATEGORY_DEFAULT);
							intentBroadcastPlaylistNotLoaded
									.putExtra(EXTRA_STATUS, status.name());
							intentBroadcastPlaylistNotLoaded.putExtra(
									EXTRA_FILENAME, filename);
							broadcaster
									.sendBroadcast(intentBroadcastPlaylistNotLoaded);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from an earlier load or setCurrentPlaylist; if
				// there is none, it ends as ERROR_EXPANDING with no filename or id.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {

					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// The save is skipped only for an empty filename or a false flag; a null
					// filename passes this test and then makes savePlaylist report ERROR_SAVING.
					final boolean saveAfterExpanding = !""
							.equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes id and title in its constructor and the remaining
							// metadata through fields; the four resource arrays are passed to
							// expand and the playlist comes from getResult.
							expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);

								if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.info = playlist.info;
								expander.author = playlist.author;
								expander.iconUri = playlist.iconUri;

								expandedPlaylist = expander.expand(
								files, titles,
								descriptions, trackTypes).getResult();
							} else {
								expandedPlaylist = null;
							}
						}
					}
					// Cancellation is checked first, so a cancelled expander reports
					// CANCELLED_EXPANDING even if it produced a result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before listeners are told, and
						// currentPlaylist is replaced before the broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent intentPlaylistExpanded = new Intent();
							intentPlaylistExpanded
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentPlaylistExpanded
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							intentPlaylistExpanded.putExtra(
									EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcaster.sendBroadcast(intentPlaylistExpanded);
						}

						// The save runs after the EXPANDED broadcast, so the persisted status
						// moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * This runs on the main thread when the intent arrives, so a cancel reaches the job already
	 * running instead of waiting in the worker queue. The intent is still passed to super and
	 * queued, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
