/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND builds a new playlist from string-array resources using the current playlist's
 * details, and SAVE writes the current playlist to a file. Results go out as local broadcasts
 * whose extras carry the filename, playlist id or status name. Each step records a PlaylistStatus
 * both on the instance and in a SharedPreferences file, so the static isLoading, isExpanding and
 * isSaving queries can read it from any ContextWrapper without a service instance. A CANCEL intent
 * is acted on in onStartCommand by flagging and cancelling the live loader and expander.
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

public class Radio45139_PlaylistManager extends IntentService {
	/**
	 * Written by onHandleIntent on the worker thread and cancelled from onStartCommand or
	 * onDestroy on the main thread, hence volatile; each load or save replaces it with a new
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Set by the EXPAND branch and cancelled from the main thread in the same way as the loader.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL intent in onStartCommand; the LOAD branch checks it after loading and
	 * the EXPAND branch before expanding.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * In-memory copy of the status that setStatus also persists; the error and not-loaded
	 * broadcasts send its name.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * Static, so every instance shares it and it outlives a destroyed service while the process
	 * lives; set by successful loads and expansions and by setCurrentPlaylist, and read by SAVE.
	 */
	private static Playlist currentPlaylist;
	
	public Radio45139_PlaylistManager() {
		super("Radio45139_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Sets a max age of 0, which loadPlaylist treats as no age limit, so any file that loads
	 * without failure is accepted.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		Intent intent = new Intent("quavonix.british.radio.ws.Radio45139.PlaylistManager.action.LOAD", null, context, Radio45139_PlaylistManager.class);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Every action and broadcast string in this class begins with this prefix, so receivers can
	 * build matching filters from it.
	 */
	public static String getActionPrefix() {
		return "quavonix.british.radio.ws.Radio45139.PlaylistManager.";
	}
	
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long loadStartTimestamp = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled loader sets no status here, leaving LOADING for onHandleIntent to
				// replace with CANCELLED_LOADING.
				if (!this.loader.isCancelled()) {
					if (!this.loader.hasFailed()) {
						// Age is the load start time minus the loader's timestamp. Example: with a
						// max age of 86,400,000, an age of 3,600,000 passes, while an age of
						// 90,000,000 or any negative age sets STALE and returns null. A max age of
						// 0 or less skips the check.
						long loadElapsedTimestamp = loadStartTimestamp
								- this.loader.timestamp;
						// Returns null when the loader was cancelled, failed, hit an I/O error or
						// found a stale file. The failed, not-found, I/O and stale cases set a
						// status of their own here.
						if (maxAgeMillisecs <= 0L
								|| (loadElapsedTimestamp >= 0L && loadElapsedTimestamp <= maxAgeMillisecs)) {
							playlist = this.loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told before onHandleIntent stores the playlist in
							// currentPlaylist and broadcasts PLAYLIST_LOADED.
							AudioService
							.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// before the general one for NOT_FOUND to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
		}
		}
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Falls back to UNKNOWN when nothing is stored; a stored string that is not an enum
		// constant name makes valueOf throw IllegalArgumentException.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("quavonix.british.radio.ws.Radio45139.PlaylistManager", 0);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				playlistStatus = PlaylistStatus
						.valueOf(sharedPreferences
								.getString("STATUS",
										PlaylistStatus.UNKNOWN
										.name()));
			}
		}
		return playlistStatus;
	}
	
	/**
	 * Sends the status field as it stands, so callers set the failure status first; the filename
	 * and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("quavonix.british.radio.ws.Radio45139.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. On success it
	 * broadcasts PLAYLIST_SAVED with the filename; an IOException from save gives ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("quavonix.british.radio.ws.Radio45139.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", filename);
					this.broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The preference file name and key must match those in readStatus, or the static
		// status queries will not see updates.
		SharedPreferences sharedPreferences = getSharedPreferences("quavonix.british.radio.ws.Radio45139.PlaylistManager", 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor prefsEdit = sharedPreferences.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new status as soon as
				// setStatus returns.
				prefsEdit.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		// EXPANDING also returns true here, as it does in isLoading.
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this local, in-process manager, so it must be
		// set before any intent is handled.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a write in progress is not marked cancelled;
		// the expander is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intentParam) {
		if (intentParam != null) {
			String action = intentParam.getAction();
			if ("quavonix.british.radio.ws.Radio45139.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intentParam
						.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAgeMillisecs = intentParam
						.getLongExtra(
								"quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				// A null or empty filename ends the load with ERROR_LOADING and an error
				// broadcast, without touching the loader.
				if (filename != null) {
					if (!"".equals(filename)) {
						Playlist playlist = this.loadPlaylist(filename,
								maxAgeMillisecs);
						// Checked after loading, so a CANCEL that arrived during the load
						// overrides any result, giving CANCELLED_LOADING and an error broadcast.
						if (!this.cancelled && (this.loader == null
								|| !this.loader.isCancelled()) && (this.expander == null
								|| !this.expander.isCancelled())) {
							if (playlist != null) {
								Intent broadcastIntent;
								if (playlist != null) {
									broadcastIntent = new Intent();
									broadcastIntent.setAction("quavonix.british.radio.ws.Radio45139.PlaylistManager.broadcast.PLAYLIST_LOADED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist = playlist;
									broadcastIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", filename);
									broadcastIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
									this.broadcaster.sendBroadcast(broadcastIntent);
								}
								return;
							}
							// For a null playlist, the status set by loadPlaylist, such as STALE
							// or NOT_FOUND, is sent as the reason.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("quavonix.british.radio.ws.Radio45139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS", this.status.name());
							broadcastIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", filename);
							this.broadcaster.sendBroadcast(broadcastIntent);
							return;
						}
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("quavonix.british.radio.ws.Radio45139.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.id;
					
					// Each id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException for an unknown id, including the default 0.
					int filesResId = intentParam.getIntExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intentParam.getIntExtra("quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intentParam.getIntExtra("quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intentParam.getIntExtra("quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intentParam.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME");
					// Example: an empty filename turns the save off, but a null filename with the
					// flag set still saves, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intentParam.getBooleanExtra("quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// A cancel that arrived before this point skips the expansion entirely.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The expander takes the id and icon from the old playlist, and the
							// copied description, category, author and language carry those
							// details into the expanded playlist.
							this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.iconUri);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								this.expander.description = oldPlaylist.description;
								this.expander.category = oldPlaylist.category;
								this.expander.author = oldPlaylist.author;
								this.expander.language = oldPlaylist.language;
								
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).getResult();
							}
						}
					}
					
					// A cancel during the expansion overrides any result it produced.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService is told about the expanded playlist object, before
							// currentPlaylist is replaced below.
							AudioService.onPlaylistExpanded(playlist);
							
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("quavonix.british.radio.ws.Radio45139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								this.broadcaster.sendBroadcast(broadcastIntent);
							}
							
							// The save runs only after PLAYLIST_EXPANDED has been sent, so
							// receivers learn of the expansion before the status moves to SAVING.
							if (saveAfterExpanding) {
								this.savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					return;
				}
				// Reached only when there is no current playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if ("quavonix.british.radio.ws.Radio45139.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the last load, expansion or setCurrentPlaylist left in
				// the static field.
				this.savePlaylist(currentPlaylist,
						intentParam
						.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME"));
			} else if ("quavonix.british.radio.ws.Radio45139.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent,
			final int flags,
			final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("quavonix.british.radio.ws.Radio45139.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so this
				// takes effect while onHandleIntent may still be busy with earlier work. The
				// intent is still passed to super and later reaches onHandleIntent, which does
				// nothing with it.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
