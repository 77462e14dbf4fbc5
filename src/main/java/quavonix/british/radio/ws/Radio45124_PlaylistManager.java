/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Every outcome is recorded both as a PlaylistStatus persisted to SharedPreferences and as a local
 * broadcast. Cancel requests are caught in onStartCommand on the main thread, which sets a flag
 * and cancels the loader or expander held in fields, because the worker only reaches a queued
 * intent after the current one finishes. A successful load or expand replaces the static
 * currentPlaylist, and expand and save both act on that shared playlist, so a load or
 * setCurrentPlaylist must come first. Static readers let other components query the persisted
 * status without a service instance.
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

public class Radio45124_PlaylistManager extends IntentService {
	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared, so every later load or expand handled by the
	 * same service instance reports a cancellation.
	 */
	private volatile boolean cancelled;

	// Preferences
	private static final String PREFS_NAME = "quavonix.british.radio.ws.Radio45124.PlaylistManager";

	// Action names
	private static final String ACTION_PREFIX = "quavonix.british.radio.ws.Radio45124.PlaylistManager.";
	/**
	 * Matched in onStartCommand and onHandleIntent; only the load action has a builder,
	 * createLoadIntent.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcast names
	private static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	/**
	 * Carries the filename and the loaded playlist's id.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	/**
	 * Carries the filename and the status name, so a receiver can tell NOT_FOUND, STALE and
	 * ERROR_LOADING apart.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Carries only the expanded playlist's id.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Carries the filename that was written.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	// Extras
	private static final String EXTRA_PREFIX = "quavonix.british.radio.ws.PlaylistManager.";
	/**
	 * Extra keys use a different prefix from ACTION_PREFIX, so getActionPrefix does not match
	 * them.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	/**
	 * Zero or negative turns the staleness check off; when the extra is absent, onHandleIntent
	 * uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	/**
	 * The four resource-id extras name string arrays that the expander reads in parallel; each
	 * defaults to 0 when absent.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";

	// In-memory storage of data
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * The loader and expander live in fields so that onStartCommand and onDestroy, on the main
	 * thread, can cancel whichever is running; the loader field is also reused for saving.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private static Playlist currentPlaylist;

	// For sending local broadcasts
	private LocalBroadcastManager broadcastManager;

	/**
	 * Uses commit, which writes synchronously, so readStatus in another component sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences.Editor editor;
		final SharedPreferences prefs = this.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; the stored string comes from setStatus, and
	 * valueOf would throw IllegalArgumentException for any string that is not a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		if (prefs != null && prefs.contains("STATUS")) {
			s = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * The name passed to IntentService labels its worker thread.
	 */
	public Radio45124_PlaylistManager() {
		super("Radio45124_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so a saved playlist of any age
	 * is accepted; the intent names this service explicitly as its component.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent i = new Intent(ACTION_LOAD, null, context,
				Radio45124_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return i;
	}

	/**
	 * Every broadcast action shares this prefix, so receivers can filter on it.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null on cancel, failure, staleness or I/O error; all but the cancel record a status
	 * here, so a cancel leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
		this.playlistStore = new Playlist.PlaylistLoader();
		if (this.playlistStore != null) {
			try {
				// Taken before loading, so time spent reading does not count toward the age.
				final long now = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
					if (!this.playlistStore.isCancelled()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				final long ageMillisecs = now
						- this.playlistStore.timestamp;
				// Example: with maxAge 86,400,000 and a playlist timestamp 90,000,000 ms before
				// now, the age exceeds the limit and the playlist is STALE; a timestamp in the
				// future gives a negative age and is stale too.
				if (maxAgeMillisecs > 0
						&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				final Playlist playlist = this.playlistStore
						.getPlaylist(this);
				// FRESH is stored before AudioService is notified on this worker thread.
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (final FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * SAVING status set below also stops onDestroy from marking the loader cancelled mid-write.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}

		this.setStatus(PlaylistStatus.SAVING);
		this.playlistStore = new Playlist.PlaylistLoader(playlist);
		if (this.playlistStore == null) {
			return;
		}
		try {
			this.playlistStore.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			this.broadcastManager.sendBroadcast(intent);
			// Returns so that the error reporting below runs only after an IOException.
			return;
		} catch (final IOException e) {
			e.printStackTrace();
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so nothing may broadcast before onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as each intent arrives, before super queues it, so a cancel takes
	 * effect while a load or expand is still running on the worker thread.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (ACTION_CANCEL.equals(action)) {
					this.cancelled = true;
					if (this.playlistStore != null) {
						this.playlistStore
								.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if (this.playlistExpander != null) {
						this.playlistExpander.cancel();
					}
					// The cancel intent is still passed to super below and queued; onHandleIntent
					// does nothing with it.
					this.stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving so an in-progress write is not marked cancelled;
		// otherwise only a pending or running loader is changed.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistStore != null
					&& (this.playlistStore.isPending() || this.playlistStore
							.isRunning())) {
				this.playlistStore
						.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status.
		if (this.playlistExpander != null
				&& (this.playlistExpander.isRunning() || this.playlistExpander
						.isPending())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other classes choose the playlist that a later expand or save acts on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (ACTION_LOAD.equals(action)) {
					// Stored before the extras are read, so isLoadingOrExpanding reports true for
					// the whole load.
					this.setStatus(PlaylistStatus.LOADING);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The default is 24 * 3600 * 1000 = 86,400,000 ms, one day.
					final long maxAgeMillisecs = intent.getLongExtra(
							EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
					if (filename != null && !"".equals(filename)) {
						final Playlist playlist = this.loadPlaylist(filename,
								maxAgeMillisecs);
						// Checked even when a playlist came back, so a playlist loaded after a
						// cancel is discarded; an expander left cancelled by an earlier expand in
						// this instance also counts.
						if (this.cancelled
								|| (this.playlistStore != null && this.playlistStore
										.isCancelled())
								|| (this.playlistExpander != null && this.playlistExpander
										.isCancelled())) {
							this.setStatus(PlaylistStatus.CANCELLED_LOADING);
							this.broadcastError(filename, null);
						} else {
							if (playlist != null) {
								if (playlist != null) {
									Intent intent2 = new Intent();
									intent2.setAction(BROADCAST_PLAYLIST_LOADED);
									intent2.addCategory(Intent.CATEGORY_DEFAULT);
									// Stored before the broadcast so receivers calling
									// getCurrentPlaylist see the new playlist.
									currentPlaylist = playlist;
									intent2.putExtra(EXTRA_FILENAME, filename);
									intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									this.broadcastManager.sendBroadcast(intent2);
								}
							} else {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// At this point the status is NOT_FOUND, STALE or ERROR_LOADING,
								// as set by loadPlaylist; a cancelled load took the branch above.
								intent2.putExtra(EXTRA_STATUS, this.status.name());
								intent2.putExtra(EXTRA_FILENAME, filename);
								this.broadcastManager.sendBroadcast(intent2);
							}
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
						this.broadcastError(filename, null);
					}
				} else if (ACTION_EXPAND.equals(action)) {
					// Expands the static currentPlaylist, not anything in the intent; with no
					// playlist loaded it fails with ERROR_EXPANDING and no ids.
					this.setStatus(PlaylistStatus.EXPANDING);
					final Playlist playlist = currentPlaylist;
					final Playlist expandedPlaylist;
					if (playlist != null) {
						final String playlistId = playlist.id;
						// All four ids are needed, because getStringArray throws
						// Resources.NotFoundException for an id of 0.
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
						// A null filename passes this test, so with the flag set the save still
						// runs and ends in ERROR_SAVING.
						final boolean saveAfterExpanding = (!"".equals(filename) && intent
								.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
										false));
						// A cancel received before this intent skips the expansion.
						if (this.cancelled) {
							this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							this.broadcastError(null, playlist.id);
							expandedPlaylist = null;
						} else if (playlist != null) {
							final Resources resources = this.getResources();
							final String filePaths[], titles[], descriptions[], trackTypes[];
							if (resources != null) {
								// The expander gets the id and icon URI here and the title,
								// author, description and category below. It then expands the four
								// arrays on this worker thread, while the field lets a cancel
								// reach it.
								this.playlistExpander = new Playlist.PlaylistExpander(
										playlist.id, playlist.iconUri);
								if (this.playlistExpander != null) {
									filePaths = resources
											.getStringArray(filesResId);
									titles = resources
											.getStringArray(titlesResId);
									descriptions = resources
											.getStringArray(descriptionsResId);
									trackTypes = resources
											.getStringArray(trackTypesResId);
									this.playlistExpander.title = playlist.title;
									this.playlistExpander.author = playlist.author;
									this.playlistExpander.description = playlist.description;
									this.playlistExpander.category = playlist.category;
									expandedPlaylist = this.playlistExpander
											.expand(filePaths, titles,
													descriptions,
													trackTypes).getResult();
								} else {
									expandedPlaylist = null;
								}
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
						// A cancel during expansion wins over any result that expand returned.
						if (this.playlistExpander != null
								&& this.playlistExpander.isCancelled()) {
							this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							this.broadcastError(null, playlistId);
						} else if (expandedPlaylist != null) {
							// The order is status, AudioService, currentPlaylist, broadcast, then
							// the optional save, which moves the status on to SAVING and then to
							// SAVED or ERROR_SAVING.
							this.setStatus(PlaylistStatus.EXPANDED);
							AudioService
									.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								this.broadcastManager.sendBroadcast(intent2);
							}
							if (saveAfterExpanding) {
								this.savePlaylist(expandedPlaylist, filename);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, null);
					}
				} else if (ACTION_SAVE.equals(action)) {
					// Saves whatever currentPlaylist holds; a missing playlist or filename ends in
					// ERROR_SAVING.
					this.setStatus(PlaylistStatus.SAVING);
					this.savePlaylist(
							currentPlaylist,
							intent.getStringExtra(EXTRA_FILENAME));
				} else if (ACTION_CANCEL.equals(action)) {
					// Cancellation is handled in onStartCommand
				}
			}
		}
	}

	/**
	 * Includes the current status name, so every caller sets the status first; the filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
}
