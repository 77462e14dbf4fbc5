package quavonix.british.radio.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import quavonix.british.radio.ws.Playlist.PlaylistExpander;
import quavonix.british.radio.ws.Playlist.PlaylistLoader;
import quavonix.british.radio.ws.Playlist.PlaylistLoader.LoaderState;

/**
 * Service that loads, expands and saves playlists (playlist = list of audio files). Broadcasts messages on the result
 * of the desired action (load, save, expand). See {@link PlaylistStatus} for the possible values available for the
 * status result.
 * @see PlaylistStatus
 */
public class Radio45116_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; both touch the loader and expander.
	 */
	private volatile PlaylistLoader loader;

	private volatile PlaylistExpander expander;

	/**
	 * Mirrors the value persisted by setStatus; broadcastError reports this field, so it must be
	 * set before any error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL intent and never reset, so once cancelled, later LOAD and EXPAND intents
	 * handled by this instance also report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives this service instance; IntentService stops itself after each
	 * queue drains.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Create an intent that will load the specified playlist when sent to this service. Simply call startService() with
	 * this intent to load the playlist.
	 * 
	 * @return the intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent i = new Intent(Radio45116_PlaylistManager.ACTION_LOAD, null, context,
				Radio45116_PlaylistManager.class);
		i.putExtra(Radio45116_PlaylistManager.EXTRA_FILENAME, filename);
		// Zero disables the age check, so this intent loads a saved playlist of any age; without
		// the extra, the LOAD handler defaults to one day.
		i.putExtra(Radio45116_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * @return the prefix of the actions handled by this service
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	// Constants that are shared by the rest of the package use this prefix in their definition.
	private static final String PACKAGE_PREFIX = "quavonix.british.radio.ws.";

	// Prefix for constants used by this class.
	private static final String PREFIX = PACKAGE_PREFIX + "Radio45116.PlaylistManager.";

	// Prefix for the extra keys of intents sent to and from this service.
	private static final String EXTRA_PREFIX = PACKAGE_PREFIX + "PlaylistManager.extra.";

	/**
	 * Actions handled by this service.
	 */
	static final String ACTION_LOAD = PREFIX + "action.LOAD";

	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	static final String ACTION_SAVE = PREFIX + "action.SAVE";

	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * Extra key for the name of the playlist file.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/**
	 * Extra keys for the resource ids of the string arrays used to expand a playlist.
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Save the expanded playlist to a file.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Extra key for the maximum age of a saved playlist in milliseconds. If zero or less, the saved playlist is loaded
	 * regardless of its age.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Preferences file holding the status of this service.
	 */
	private static final String PREFS_NAME = PACKAGE_PREFIX + "Radio45116.PlaylistManager";

	/**
	 * Preference key holding the current status.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Reads the status persisted by setStatus, so callers can query it without a running service.
	 * A stored name that is not a PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(Radio45116_PlaylistManager.PREF_STATUS)) {
				result = PlaylistStatus.valueOf(settings.getString(Radio45116_PlaylistManager.PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Prefix of the broadcast actions sent by this service.
	 */
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

	/**
	 * Broadcast action sent when the service fails or is cancelled while loading, expanding or saving a playlist.
	 */
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Broadcast action sent when the service has loaded a playlist.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	/**
	 * Broadcast action sent when the service was not able to load a playlist (e.g. the saved playlist was stale or
	 * missing).
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action sent when the service has expanded a playlist.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * Broadcast action sent when the service has saved a playlist.
	 */
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Extra data that is sent with broadcast actions.
	 */
	private static final String BROADCAST_EXTRA_PREFIX = EXTRA_PREFIX;

	/**
	 * Status of a save, load or expand action. Appears in extra data of some error and status broadcasts.
	 * 
	 * @see PlaylistStatus
	 */
	static final String BROADCAST_EXTRA_STATUS = BROADCAST_EXTRA_PREFIX + "STATUS";

	/**
	 * Name of the file to use when loading a playlist or expanding a playlist. Appears in extra data of some errors and
	 * status broadcasts.
	 */
	static final String BROADCAST_EXTRA_FILENAME = BROADCAST_EXTRA_PREFIX + "FILENAME";

	/**
	 * Id of the playlist concerned. Appears in extra data of some errors and status broadcasts.
	 */
	static final String BROADCAST_EXTRA_PLAYLIST_ID = BROADCAST_EXTRA_PREFIX + "PLAYLIST_ID";

	private Intent createBroadcastIntent(final String broadcastAction) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcastAction);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		return broadcastIntent;
	}

	/**
	 * A null filename just omits the extra; receivers must handle its absence.
	 */
	private void broadcastMessage(final String broadcastAction, final String filename) {
		Intent broadcastIntent = createBroadcastIntent(broadcastAction);
		if (filename != null) {
			broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = createBroadcastIntent(Radio45116_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.putExtra(Radio45116_PlaylistManager.BROADCAST_EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Radio45116_PlaylistManager.BROADCAST_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Radio45116_PlaylistManager.BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public Radio45116_PlaylistManager() {
		super("Radio45116_PlaylistManager");
	}

	/**
	 * Persists synchronously with commit so readStatus from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(Radio45116_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(Radio45116_PlaylistManager.PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Get the playlist that was loaded or expanded by this service.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return (Radio45116_PlaylistManager.currentPlaylist);
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Radio45116_PlaylistManager.currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist newPlaylist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so the age reflects the time the load began. A saved time
				// in the future gives a negative age, which counts as stale unless the check is
				// disabled.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// skip the playlist if loading was cancelled or failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// check that the saved playlist is not older than the maximum age
					long ageMilliSecs = now - loader.timestamp;
					// With a max age of 86400000 ms (one day), a playlist saved 90000000 ms ago is
					// stale; a max age of 0 or less accepts any age.
					if ((maxAgeMilliSecs <= 0) || ((ageMilliSecs >= 0) && (ageMilliSecs <= maxAgeMilliSecs))) {
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null when the load was cancelled, failed, stale or missing; status then says which.
		return (newPlaylist);
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING with an
		// error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastMessage(Radio45116_PlaylistManager.BROADCAST_PLAYLIST_SAVED, filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// Leaves status at SAVING without a broadcast.
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onDestroy() {
		// Stop loading or expanding playlists if service destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio45116_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Radio45116_PlaylistManager.EXTRA_FILENAME);
				// Default max age is one day: 1000 * 60 * 60 * 24 = 86400000 ms.
				final long maxAgeMilliSecs = intent.getLongExtra(Radio45116_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						1000 * 60 * 60 * 24);
				if ((filename != null) && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// broadcast an error if loading was cancelled
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastIntent = createBroadcastIntent(
										Radio45116_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								setCurrentPlaylist(loadedPlaylist);
								broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
								// Receivers can fetch the playlist itself through
								// getCurrentPlaylist, which is set just before this broadcast.
								broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = createBroadcastIntent(
									Radio45116_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							// Carries FRESH, STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// No file name was given
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Radio45116_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				String newPlaylistId;
				Playlist expandedPlaylist = null;

				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					String currentPlaylistId = currentPlaylist.id;

					// Zero is not a valid resource id, so a missing extra makes getStringArray
					// throw.
					int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with an error
					// broadcast.
					boolean saveAfterExpanding = (!"".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Play order, repeat mode and current track are copied below so the
							// expanded playlist resumes where the current one was.
							expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.iconUri);
							if (expander != null) {
								final String[] filesArray = resources.getStringArray(filesArrayId);
								final String[] titlesArray = resources.getStringArray(titlesArrayId);
								final String[] descriptionsArray = resources.getStringArray(descriptionsArrayId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesArrayId);

								expander.shuffleMode = currentPlaylist.shuffleMode;
								expander.repeatMode = currentPlaylist.repeatMode;
								expander.currentIndex = currentPlaylist.getCurrentIndex();

								expandedPlaylist = expander
										.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
										.getResult();
							}
						}
					}

					// broadcast if playlist expand cancelled
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = createBroadcastIntent(
									Radio45116_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							// Replaced only after a successful expand, so failure leaves the
							// previous playlist current.
							setCurrentPlaylist(expandedPlaylist);
							newPlaylistId = expandedPlaylist.id;
							broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, newPlaylistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Radio45116_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (Radio45116_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, which lets a cancel reach a load or
		// expand already running.
		if ((intent != null)) {
			// cancel any running load or expansion
			final String action = intent.getAction();
			if (Radio45116_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Also returns the cancel intent to the queue via super, where onHandleIntent
				// ignores it.
				stopSelf();
			}
		}
		return (super.onStartCommand(intent, flags, startId));
	}

	/**
	 * Reads persisted status, so a stale value remains if the process died mid-action.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

}
