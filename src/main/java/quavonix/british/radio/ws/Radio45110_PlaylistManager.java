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

/*
 * PlaylistManager
 * ---------------
 * Background service used for loading, expanding and saving playlists.
 */
public class Radio45110_PlaylistManager
	extends IntentService
{
	/** Constructor. */
	public Radio45110_PlaylistManager() {
		// IntentService handles one intent at a time on a single worker thread, so LOAD, EXPAND
		// and SAVE never run concurrently within one instance.
		super("Radio45110_PlaylistManager");
	}

	/** Get status. */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		// Status is read from shared preferences rather than the field, so static callers can
		// query it without a running service instance.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Get the persisted status
		SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/** Free resources. */
	@Override
	public void onDestroy() {
		// A save in progress is never interrupted on destroy; only loading or saving started
		// outside the SAVING status is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/** Applies to all actions (e.g. from intents). */
	public static String getActionPrefix() {
		// Actions below are spelled out in full rather than built from this prefix, so the two
		// must be kept in step by hand.
		return "quavonix.british.radio.ws.Radio45110.PlaylistManager.";
	}

	/** Handle requests. */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Load playlist from file

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (1000*60*60*24 = 86,400,000 ms); a value of 0 or less
				// disables the age check in loadPlaylist.
				final long   maxAge   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				// Filename is mandatory
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load playlist (may be old or new)
				final Playlist playlist = loadPlaylist(filename, maxAge);

				// Cancelled?
				if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					// Cancellation is checked after loading so a load that finished while cancel
					// arrived still reports as cancelled, not loaded.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					// Playlist was loaded successfully
					broadcastPlaylistLoaded(playlist, filename);
				} else {
					// Playlist was not loaded
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the current playlist from resource arrays

				setStatus(PlaylistStatus.EXPANDING);

				Resources res          = null;
				Playlist playlist      = null;
				
				Playlist expanded;
				final boolean saveAfterExpanding;

				// Construct from a playlist we've already loaded once
				playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = playlist.id;

				// A missing resource id defaults to 0, which getStringArray rejects with
				// Resources.NotFoundException, so all four ids must be supplied.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filepath = intent.getStringExtra(EXTRA_FILENAME);
				// A null filepath passes this check; savePlaylist then rejects it and broadcasts
				// ERROR_SAVING.
				saveAfterExpanding = !"".equals(filepath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				expanded = null;

				// Is the thread cancelled?
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (playlist != null) {
					// Expand playlist (this may take a long time)
					res = getResources();

					if (res != null) {
						expander = new PlaylistExpander(playlist.id, playlist.iconUri);

						if (expander != null) {
							String[] files  = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] desc   = res.getStringArray(descId);
							String[] types  = res.getStringArray(typeId);

							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.title = playlist.title;
							expander.category = playlist.category;

							expanded = expander.expand(files, titles, desc, types).build();
						}
					}
				}

				// Is the thread cancelled?
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Playlist was expanded and is ready for playing
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// The audio service, the broadcast and currentPlaylist all get the expanded
					// playlist.
					AudioService.onPlaylistExpanded(expanded);

					// The broadcast sets currentPlaylist to the expanded result before any save,
					// so a save failure does not undo it.
					broadcastPlaylistExpanded(expanded);

					if (saveAfterExpanding) {
						savePlaylist(expanded, filepath);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save current playlist

				setStatus(PlaylistStatus.SAVING);

				// SAVE writes whatever playlist is current when the intent is handled, not one
				// passed in the intent.
				final Playlist playlist = currentPlaylist;
				final String filename   = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand()
			}
		}
	}

	/** Called after startService(). Cancel long-running operations in this service. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread, so this flag and the loader/expander
				// state reach the worker thread through the volatile fields.
				cancelled = true;

				if (loader != null) {
					// Setting the state directly rather than calling a cancel method; the loader
					// is expected to poll its state.
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Cancelled loading
				stopSelf();
			}
		}

		// Must still call super so IntentService queues the intent; the CANCEL branch in
		// onHandleIntent then does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any intent is handled, since onCreate runs before onStartCommand and the
		// broadcast helpers use it unconditionally.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Get currently loaded playlist. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Set currently loaded playlist. */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Is the service currently expanding a playlist? */
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/** Is the service loading or expanding a playlist? */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/** Is the service saving or expanding a playlist? */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/** Load a playlist (this is long-running). */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		// Load the playlist
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long t = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					// Returns null; a loader error sets ERROR_LOADING, while a cancel is left for
					// the caller to report.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Reject a playlist older than maxAge (if a maximum age is given)
				long age = t - loader.timestamp;
				if (maxAge > 0) {
					// A negative age means the file is dated in the future and is treated as stale
					// too; e.g. maxAge 86,400,000 rejects a file 25 hours old.
					if (age < 0 || age > maxAge) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
						return playlist;
					}
				}

				// Read the playlist
				playlist = loader.getPlaylist(this);

				// Playlist fresh and ready for use by other objects
				setStatus(PlaylistStatus.FRESH);

				// Hand the playlist to the audio service
				AudioService.onPlaylistLoaded(playlist);
			}

			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		
		return playlist;
	}

	/** Save a playlist. */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Playlist and filename are mandatory
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Repeats SAVING because savePlaylist is also reached from EXPAND, where status is
		// EXPANDED at this point.
		setStatus(PlaylistStatus.SAVING);

		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/** Set status. */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so getStatus from another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	/** Send broadcast message. */
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Set current playlist
			currentPlaylist = playlist;

			// Set message properties
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			// Send
			broadcastManager.sendBroadcast(intent);
		}
	}

	/** Send broadcast message. */
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Set current playlist
			currentPlaylist = playlist;

			// Set message properties
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			// Send
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/** Send broadcast message. */
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Set message properties
		intent.putExtra(EXTRA_FILENAME, filename);

		// Send
		broadcastManager.sendBroadcast(intent);
	}
	
	/** Send broadcast message: could not load. */
	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Set message properties
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		// Send
		broadcastManager.sendBroadcast(intent);
	}

	/** Send broadcast error message. */
	private void broadcastError(final String filename, final String id) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Set message properties
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		// Send
		broadcastManager.sendBroadcast(intent);
	}

	/** Create an intent (message) for loading a playlist. */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio45110_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 disables the staleness check, so playlists loaded through this intent are
		// accepted regardless of age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}

	/** Shared preferences file and key for the persisted status. */
	static final String PREFS_NAME = "quavonix.british.radio.ws.Radio45110.PlaylistManager";
	static final String PREF_STATUS = "STATUS";

	/** Actions. */
	static final String ACTION_LOAD = "quavonix.british.radio.ws.Radio45110.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "quavonix.british.radio.ws.Radio45110.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "quavonix.british.radio.ws.Radio45110.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "quavonix.british.radio.ws.Radio45110.PlaylistManager.action.CANCEL";

	/** Broadcasts. */
	static final String ACTION_BROADCAST_LOADED = "quavonix.british.radio.ws.Radio45110.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_NOT_LOADED = "quavonix.british.radio.ws.Radio45110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_EXPANDED = "quavonix.british.radio.ws.Radio45110.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_SAVED = "quavonix.british.radio.ws.Radio45110.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_ERROR = "quavonix.british.radio.ws.Radio45110.PlaylistManager.broadcast.ERROR";

	/** Extras. */
	static final String EXTRA_FILENAME = "quavonix.british.radio.ws.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "quavonix.british.radio.ws.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Cancellation flag. */
	private volatile boolean cancelled;
	
	/** Currently loaded playlist. */
	private static Playlist currentPlaylist;

	/** Loader for loading from and saving to file. */
	private volatile PlaylistLoader loader;

	/** Expander for expanding the playlist. */
	private volatile PlaylistExpander expander;

	/** Current status (loading etc.). */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set in onCreate; null until then.
	 */
	private LocalBroadcastManager broadcastManager;
}
