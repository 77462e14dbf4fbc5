/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * intent action. Load reads a file through Playlist.PlaylistLoader, expand builds a new playlist
 * from four string-array resources through Playlist.PlaylistExpander, and save writes the static
 * current playlist to a file. Every status change goes through setStatus, which keeps the status
 * in a field and in private shared preferences, so static helpers such as isLoading can read it
 * without a service instance. Cancel requests arrive through onStartCommand on the main thread,
 * which flags the service and the active loader or expander, so the worker checks those flags
 * after its long steps.
 */
package quavonix.british.radio.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio45130_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives this service instance; load, expand and setCurrentPlaylist write it,
	 * and expand and save read it as their input.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
	 * worker may be using it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;

	private volatile Playlist.PlaylistExpander playlistExpander = null;

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Set only by a cancel request and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Create an intent to load a playlist from the file with the given name.
	 * @param context A context.
	 * @param filename The base name of the file that contains the playlist
	 * representation.
	 * @return The intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"quavonix.british.radio.ws.Radio45130.PlaylistManager.action.LOAD",
				null
						,context,
				Radio45130_PlaylistManager.class);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent
		// without this extra gets the one-day default of 86400000 ms.
		intent.putExtra(
				"quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "quavonix.british.radio.ws.Radio45130.PlaylistManager.";
	}

	/**
	 * Returns a playlist only when the file loads and is young enough; otherwise it returns null
	 * with status STALE, NOT_FOUND or ERROR_LOADING, or with status still LOADING if the loader
	 * was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		try {
			playlistLoader = new Playlist.PlaylistLoader();
			if (playlistLoader != null) {
				// Taken before the read, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load returns null without changing status and a failed one sets
				// ERROR_LOADING, so the caller's cancel check or its not-loaded broadcast decides
				// the outcome.
				if (playlistLoader.isCancelled()
						|| playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long age = now - playlistLoader.timestamp;
				// For example, with maxAge 86400000 and a timestamp 90000000 ms before now, age
				// exceeds maxAge and the result is STALE and null; a timestamp in the future gives
				// a negative age and is also stale.
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores currentPlaylist and sends
					// the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		}
		catch (FileNotFoundException fnfex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
	 * the stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"quavonix.british.radio.ws.Radio45130.PlaylistManager"
						,
				Context.MODE_PRIVATE);
		if ((prefs != null)
				&& prefs.contains("STATUS")) {
			String status = prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}

	/**
	 * The broadcast carries the status current at send time, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(
				"quavonix.british.radio.ws.Radio45130.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"quavonix.british.radio.ws.PlaylistManager.extra.STATUS",
				this.status.name());
		if (filename != null) {
			intent.putExtra(
					"quavonix.british.radio.ws.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, such as a save before anything was loaded, or a missing file name ends
		// as ERROR_SAVING with an error broadcast.
		if ((playlist == null) || (filename == null) || filename.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			if (false) {
				throw (IOException) null;
			}
			playlistLoader.save(this, filename);

			// Only a completed save reaches SAVED and sends PLAYLIST_SAVED with the file name.
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(
					"quavonix.british.radio.ws.Radio45130.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(
					"quavonix.british.radio.ws.PlaylistManager.extra.FILENAME",
					filename);
			localBroadcastManager.sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"quavonix.british.radio.ws.Radio45130.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						"STATUS",
						status.name());
				// commit writes synchronously, so a static reader sees the new status as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	public Radio45130_PlaylistManager() {
		super("Radio45130_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStoredStatus(contextWrapper)
		== PlaylistStatus.EXPANDING);
	}

	/**
	 * Counts an expand as loading too, and judges by the persisted status rather than any running
	 * instance.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts stay inside this app's process.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel unfinished loader work unless a save is in progress.
		if ((status
				!= PlaylistStatus.SAVING)
				&& (playlistLoader != null)) {
			if (playlistLoader.isPending()
					|| playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Unlike the loader, the expander is cancelled whatever the status.
		if (playlistExpander != null) {
			if (playlistExpander.isPending()
					|| playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("quavonix.british.radio.ws.Radio45130.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is stored before the file name is checked, so readers see the request as
			// started at once.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME");
			long maxAge
					= intent.getLongExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if ((filename == null) || filename.equals("")) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// A cancel seen after the load wins over the result, so a playlist loaded just before
			// cancelling is discarded.
			if (cancelled
					|| ((playlistLoader != null)
					&& playlistLoader.isCancelled())
					|| ((playlistExpander != null)
					&& playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"quavonix.british.radio.ws.Radio45130.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra(
							"quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// Carries the status loadPlaylist left, telling receivers whether the file was
				// stale, missing or unreadable.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
						"quavonix.british.radio.ws.Radio45130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if ("quavonix.british.radio.ws.Radio45130.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist basePlaylist = currentPlaylist;
			if (basePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist playlist = null;
			String currentPlaylistId = basePlaylist.id;
			// Each ID defaults to 0, which is never a valid resource, so getStringArray below
			// would throw unless all four extras are supplied.
			int filesResId = intent.getIntExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId
					= intent.getIntExtra("quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypeResId
					= intent.getIntExtra("quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			String filename
					= intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME");
			boolean save = false;
			// A null file name passes this test, so a save is requested and savePlaylist then
			// fails it with ERROR_SAVING.
			if (!"".equals(filename)) {
				save = intent.getBooleanExtra(
						"quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}
			// A cancel before expansion sends CANCELLED_EXPANDING but does not return; playlist
			// stays null for the steps below.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
			} else if (basePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					this.playlistExpander = new Playlist.PlaylistExpander(
							basePlaylist.id, basePlaylist.iconUri);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions
								= resources.getStringArray(descriptionsResId);
						String[] trackTypes
								= resources.getStringArray(trackTypeResId);

						// The expanded playlist keeps the base playlist's header fields; its id
						// and icon go to the constructor.
						playlistExpander.title = basePlaylist.title;
						playlistExpander.description = basePlaylist.description;
						playlistExpander.author = basePlaylist.author;
						playlistExpander.iconUri = basePlaylist.iconUri;

						playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Catches a cancel from onStartCommand that arrived while expand was running.
			if ((playlistExpander != null)
					&& playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,currentPlaylistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the expanded playlist, as do the broadcast and currentPlaylist.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"quavonix.british.radio.ws.Radio45130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				// Saving comes after the expanded broadcast, so listeners get PLAYLIST_EXPANDED
				// first and then PLAYLIST_SAVED or an error.
				if (save) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,currentPlaylistId);
			}
		} else if ("quavonix.british.radio.ws.Radio45130.PlaylistManager.action.SAVE".equals(action)) {
			// Writes whatever currentPlaylist holds; if no load, expand or setCurrentPlaylist has
			// set it, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename
					= intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME");
			Playlist playlist = currentPlaylist;
			savePlaylist(playlist, filename);
		} else if ("quavonix.british.radio.ws.Radio45130.PlaylistManager.action.CANCEL".equals(action)) {
			;	//	Handled in		onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier intent.
		if (intent != null) {
			String action = intent.getAction();
			if ("quavonix.british.radio.ws.Radio45130.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service also leads to onDestroy, which cancels any pending or
				// running loader or expander again.
				stopSelf();
			}
		}
		// The superclass queues every intent, including CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

}
