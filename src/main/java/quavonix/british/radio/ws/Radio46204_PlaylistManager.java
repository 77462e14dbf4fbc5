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

/**
 * This class manages a background service that loads a playlist for use in
 * AudioService.
 * 
 */
public class Radio46204_PlaylistManager extends IntentService {
	/**
	 * Prefix for every action and broadcast name; getPrefix exposes it so other classes can build
	 * matching names.
	 */
	private static final String PREFIX = "quavonix.british.radio.ws.Radio46204.PlaylistManager.";
	/**
	 * Key under which setStatus stores the status name in the shared preferences file that
	 * readStatus reads.
	 */
	private static final String PREF_PLAYLIST_MANAGER_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these for
	 * cancellation while the worker thread uses them.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL and never cleared, so once set it also cancels every later load or
	 * expand handled by this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the loaded or expanded playlist outlives the service, which stops itself once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The main activity sends this to load the playlist named by the String in
	 * EXTRA_FILENAME.
	 */
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";

	/**
	 * Expands the current playlist with the string-array resources given in
	 * the *_RES_ID extras.
	 */
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	public static final String ACTION_SAVE = PREFIX + "action.SAVE";

	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = "quavonix.british.radio.ws.PlaylistManager.extra.FILENAME";

	/**
	 * The maximum age in milliseconds of a stored playlist; a stored playlist
	 * that is older is reported as stale. A value of 0 or less accepts any
	 * age.
	 */
	public static final String EXTRA_MAX_AGE = "quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = "quavonix.british.radio.ws.PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID = "quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID";

	public Radio46204_PlaylistManager() {
		super("Radio46204_PlaylistManager");

	}

	/**
	 * Builds a load request with a max age of 0, so the stored playlist is accepted however old it
	 * is.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) {
		final Intent result = new Intent(Radio46204_PlaylistManager.ACTION_LOAD, null,
				ctx, Radio46204_PlaylistManager.class);
		result.putExtra(Radio46204_PlaylistManager.EXTRA_FILENAME, filename);
		result.putExtra(Radio46204_PlaylistManager.EXTRA_MAX_AGE, (long) 0);

		return result;
	}



	/**
	 * Returns the playlist only when loading succeeded and its age is within maxAge; otherwise it
	 * returns null and the recorded status says why (STALE, NOT_FOUND or ERROR_LOADING).
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;

		loader = new PlaylistLoader();

		if (loader != null)
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A negative age (timestamp in the future) is rejected unless maxAge is 0 or
					// less. Example: maxAge 86400000 and age 90000000 gives STALE.
					final long age = now - loader.timestamp;

					// a maxAge of 0 or less accepts a playlist of any age
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the PLAYLIST_LOADED broadcast goes out in
						// onHandleIntent.
						AudioService.onPlaylistLoaded(result);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (!loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (final FileNotFoundException filenotfound) {
				// Must be caught before IOException, its superclass, so a missing file is reported
				// as NOT_FOUND and not as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException io) {
				io.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		return result;
	}

	/**
	 * Reads the status from preferences, so other components can query it without a running
	 * service. With no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = ctx.getSharedPreferences(
				"quavonix.british.radio.ws.Radio46204.PlaylistManager", 0);
		if ((prefs != null)
				&& prefs.contains(PREF_PLAYLIST_MANAGER_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(
					PREF_PLAYLIST_MANAGER_STATUS, status.name()));

		return status;
	}

	/**
	 * The current status name always goes into the error broadcast, so setStatus must be called
	 * before this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
	 * storage.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistLoader(playlist);
			if (loader != null)
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent savedIntent = new Intent();
					savedIntent.setAction(ACTION_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (final IOException io) {
					io.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Both the field and the preferences are updated. commit writes synchronously, so readStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(
				"quavonix.british.radio.ws.Radio46204.PlaylistManager", 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MANAGER_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading, and also as saving below, because an expand may end by saving.
	 */
	static boolean isLoading(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save in progress is left to finish when the service is destroyed. Reads, writes and
		// expansions are cancelled.
		if (status != PlaylistStatus.SAVING)
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = LoaderState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the same
	 * IntentService, but it will not hold up anything else. When all requests
	 * have been handled, the IntentService stops itself, so you should not call
	 * stopSelf().
	 * 
	 * @param intent
	 *            The value passed to {@link
	 *            android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the default max age is one day (24 * 60 * 60 * 1000 =
				// 86400000 ms).
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
						(long) 24 * 60 * 60 * 1000); // one day

				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled load broadcasts an
					// error even if a playlist came back.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist recorded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding works on the last playlist loaded or expanded. Without one it fails
				// with ERROR_EXPANDING.
				final Playlist initialPlaylist = currentPlaylist;
				if (initialPlaylist != null) {
					Playlist expandedPlaylist = null;
					final String playlistId = initialPlaylist.id;

					// A missing id defaults to 0, and getStringArray throws for an id that is not
					// a valid string-array resource.
					final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int detailsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					final int track_typeRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylist.id);
					} else if (initialPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(initialPlaylist.id,
									initialPlaylist.iconUri);
							if (expander != null) {
								final String[] files = res.getStringArray(filesRes);
								final String[] titles = res.getStringArray(titlesRes);
								final String[] details = res
										.getStringArray(detailsRes);
								final String[] track_type = res
										.getStringArray(track_typeRes);
								expander.description = initialPlaylist.description;
								expander.author = initialPlaylist.author;
								expandedPlaylist = expander.expand(files, titles,
	                                    details, track_type)
										.getResult();
							}
						}
					}

					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent
									.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers that read it get the new version.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here as well as in savePlaylist, so the status changes before the
				// playlist and filename are checked.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlistToSave = currentPlaylist;
				final String filenameToSave = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filenameToSave);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * When a client sends ACTION_CANCEL, set a flag that lets PlaylistManager
	 * know it needs to stop whatever it's doing and remove itself from memory.
	 * If the PlaylistManager is loading or expanding the playlist, that will be
	 * cancelled with the next opportunity.
	 * 
	 * @param intent
	 *            the intent sent to start PlaylistManager
	 * @param flags
	 *            passed to super.onStartCommand
	 * @param startId
	 *            passed to super.onStartCommand
	 * 
	 * @return value of super.onStartCommand
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Cancellation is handled here because onStartCommand runs on the main thread right away.
		// onHandleIntent would only see the request after the current job ends.
		if (intent != null)
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if (loader != null)
					loader.state = LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();

				// stopSelf makes the service stop once the current job returns.
				stopSelf();
			}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sent by the PlaylistManager when a playlist is successfully loaded.
	 * Clients should check the extra
	 * "quavonix.british.radio.ws.PlaylistManager.extra.FILENAME" to see if the
	 * loaded playlist is of interest.
	 */
	public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Sent by the PlaylistManager when a playlist could not be loaded (either
	 * it was stale and needs reloading, or a problem occurred, such as the file
	 * could not be found). The most recent status is included as an
	 * extra.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Sent by the PlaylistManager when a playlist is successfully saved. The
	 * filename is included as an extra.
	 */
	public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Sent by the PlaylistManager when a playlist has been expanded. The
	 * playlist id is included as an extra.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Sent with EXTRA_STATUS and, when known, the filename or playlist id.
	 */
	public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

	public static String getPrefix() {
		return PREFIX;
	}
}
