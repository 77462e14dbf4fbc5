/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and keeps it
 * only if young enough, EXPAND builds a larger playlist from four string-array resources named in
 * the intent, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences under "STATUS", so the static is*
 * helpers can read progress from another component without binding. The loaded or expanded
 * playlist is held in a static field shared across service instances, and results go out as local
 * broadcasts whose action and extra names are built from the prefixes below. CANCEL is acted on in
 * onStartCommand, on the calling thread, so it can flag the running loader or expander while the
 * worker is busy.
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

public class Radio45114_PlaylistManager extends IntentService {
	/**
	 * Names the SharedPreferences file that holds the status, and is the base of the action
	 * prefix.
	 */
	private final static String PACKAGE_PLAYLISTMANAGER = "quavonix.british.radio.ws.Radio45114.PlaylistManager"; 
	private final static String PACKAGE_PREFIX = PACKAGE_PLAYLISTMANAGER + ".";
	/**
	 * Extras use their own prefix, distinct from PACKAGE_PREFIX, so senders and receivers must
	 * build extra keys from this constant and not from the action prefix.
	 */
	private final static String EXTRA_PREFIX = "quavonix.british.radio.ws.PlaylistManager.extra.";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced by each LOAD or SAVE step and read from onStartCommand and onDestroy on another
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so the playlist outlives the service instance, which stops when its queue empties;
	 * EXPAND and SAVE read this rather than an intent extra.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared within an instance.
	 */
	private volatile boolean cancelled;

	public Radio45114_PlaylistManager() {
		super("Radio45114_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent; the max age of 0 makes loadPlaylist accept the stored
	 * playlist whatever its timestamp, whereas a LOAD intent with no age extra gets one day in
	 * onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent response;

		response = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio45114_PlaylistManager.class);
		response.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		response.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", (long)(0));

		return response;
	}

	public static String getActionPrefix(){
		return PACKAGE_PREFIX;
	}

	/**
	 * Reads filename through a new PlaylistLoader kept in the field so CANCEL can reach it, and
	 * returns the playlist only when it loaded, was not cancelled and is fresh enough; otherwise
	 * it returns null and leaves the reason in status as STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		Playlist response = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null){
			try{
				// The clock is read before loading, so time spent loading does not count toward
				// the age.
				long currentTimeMillis = System.currentTimeMillis();
				long ageMillis;

				playlistLoader.load(this, filename);

				if(!(playlistLoader.isCancelled() || playlistLoader.hasFailed())){
					// Example: with maxAgeMillis of one day (86400000), a playlist stamped
					// 90000000 ms ago is STALE; a negative age from a future timestamp is also
					// rejected unless maxAgeMillis is 0 or less.
					ageMillis = currentTimeMillis - playlistLoader.timestamp;

					if(maxAgeMillis <= 0 || 
						(ageMillis >= 0 && ageMillis <= maxAgeMillis)
					){
						response = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before the cancel check in onHandleIntent
						// that decides whether currentPlaylist is replaced.
						AudioService.onPlaylistLoaded(response);
					}
					else{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fnfEx){
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioEx){
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return response;
	}

	/**
	 * Reads the last status written by setStatus, so it works from any context without a running
	 * service; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus loadStatus(ContextWrapper contextWrapper){
		PlaylistStatus response = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PACKAGE_PLAYLISTMANAGER, Context.MODE_PRIVATE);

		if(
			sharedPreferences != null &&
			sharedPreferences.contains("STATUS")
		){
			response = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return response;
	}

	/**
	 * Sends the current status name in a local broadcast; filename and playlist id are added only
	 * when non-null, so receivers must allow either extra to be absent.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(PACKAGE_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if(filename != null){
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if(playlistId != null){
			broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast; only a save that returns normally gives SAVED and a PLAYLIST_SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		boolean error = true;

		if(playlist != null){
			if(filename != null && (
				!"".equals(filename)
				)
			){
				setStatus(PlaylistStatus.SAVING);
				// Kept in the field so onDestroy sees it, and onDestroy leaves the loader alone
				// while status is SAVING.
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if(playlistLoader != null){
					try{
						playlistLoader.save(this, filename);
						error = false;
					}
					catch(IOException ioEx){
						ioEx.printStackTrace();
					}
				}
			}
		}

		if(error){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);
		}
		else{
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();

			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Updates the in-memory status and persists it with commit, which writes synchronously, so a
	 * loadStatus call right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences(PACKAGE_PLAYLISTMANAGER, Context.MODE_PRIVATE);

		if(sharedPreferences != null){
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if(editor != null){
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper){
		return (loadStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the persisted status, so they report the last status written even after
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = loadStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = loadStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate(){
		super.onCreate();
		// Must exist before onHandleIntent runs, since every result path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){
		// A save in progress is not cut short when the service is destroyed, while a busy expander
		// is cancelled in every case.
		if(
			status != PlaylistStatus.SAVING && //dont stop if saving
			playlistLoader != null &&
			(playlistLoader.isPending() || playlistLoader.isRunning()) //cancel the loader while it is still busy
		){
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(
			playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning()) //cancel the expander while it is still busy
		){
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent){
		// Runs on the worker thread, one intent at a time; each action sets a starting status
		// first so the is* helpers report the work while it runs.
		if(intent != null){
			final String action = intent.getAction();

			if((PACKAGE_PREFIX + "action.LOAD").equals(action)){
				setStatus(PlaylistStatus.LOADING);
				final String inputFilename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Callers that omit this extra get one day; createLoadIntent passes 0, which turns
				// off the age check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				final Playlist playlist;

				if(inputFilename != null && !"".equals(inputFilename)){
					playlist = loadPlaylist(inputFilename, maxAgeMillis);
					// A CANCEL received during loading drops the result even if loading finished,
					// and is reported as CANCELLED_LOADING with an error broadcast in place of a
					// loaded or not-loaded one.
					if(!(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))){
						if(playlist != null){
							if(playlist != null){
								Intent broadcastIntent = new Intent();

								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced only by a successful,
								// uncancelled load.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", inputFilename);
								broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else{
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// status holds the reason set by loadPlaylist, such as STALE or
							// NOT_FOUND.
							broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
							broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", inputFilename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(inputFilename, (String) null);
					}
				}
				else{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(inputFilename, (String) null);
				}
			} 
			else if((PACKAGE_PREFIX + "action.EXPAND").equals(action)){
				// Expands the static current playlist rather than one named in the intent; with
				// none loaded it ends with ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);

					Playlist expandedPlaylist = null;
					String playlistId = null;
					Playlist playlist = currentPlaylist;

					if(playlist != null){
						int filenamesResource;
						int titlesResource;
						int descriptionsResource;
						int trackTypesResource;
						String filename;
						boolean saveAfterExpanding;
						playlistId = playlist.id;

						// Each resource id defaults to 0 when its extra is absent; all four are
						// passed to getStringArray below.
						filenamesResource = 					intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID"                    , 0);
						titlesResource = 						intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID"                   , 0);
						descriptionsResource = 					intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"             , 0);
						trackTypesResource = 					intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID"              , 0);
						filename = 								intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
						// Needs the flag set and a filename that is not the empty string; a null
						// filename passes this test and is then rejected inside savePlaylist as
						// ERROR_SAVING.
						saveAfterExpanding = 					(!"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));
						if(cancelled){
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError((String) null, playlist.id);
						}
						else{
							if(playlist != null){
								Resources _resources = getResources();

								if(_resources != null){
									playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

									if(playlistExpander != null){
										String[] files;
										String[] titles;
										String[] descriptions;
										String[] trackTypes;

										files = _resources.getStringArray(filenamesResource);
										titles = _resources.getStringArray(titlesResource);
										descriptions = _resources.getStringArray(descriptionsResource);
										trackTypes = _resources.getStringArray(trackTypesResource);
										
										// manually copy attributes from old playlist to new
										playlistExpander.description = playlist.description;
										playlistExpander.category = playlist.category;
										playlistExpander.author = playlist.author;
										playlistExpander.title = playlist.title;

										// The four arrays are passed in matching order: files,
										// titles, descriptions, track types.
										expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
									}
								}
							}
						}

						// A cancel that reached the expander while expand ran wins over any
						// playlist it returned.
						if(playlistExpander != null && playlistExpander.isCancelled()){
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError((String) null, playlistId);
						}
						else{

							if(expandedPlaylist != null){
								setStatus(PlaylistStatus.EXPANDED);
								
								// AudioService receives the expanded playlist, which also
								// replaces currentPlaylist just below.
								AudioService.onPlaylistExpanded(expandedPlaylist);
								if(expandedPlaylist != null){
									Intent broadcastIntent = new Intent();

									broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist = expandedPlaylist;
									broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
									broadcastManager.sendBroadcast(broadcastIntent);
								}
								// Saving runs after the expanded broadcast, so receivers see
								// PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error, and
								// status ends as SAVED or ERROR_SAVING rather than EXPANDED.
								if(saveAfterExpanding){
									savePlaylist(expandedPlaylist, filename);
								}
							}
							else{
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError((String) null, playlistId);
							}
						}
					}
					else{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, (String) null);
					}
			} 
			else if((PACKAGE_PREFIX + "action.SAVE").equals(action)){
				final String filename;

				// Writes the static playlist; savePlaylist sets SAVING again and reports a null
				// playlist or filename as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				savePlaylist(currentPlaylist, filename);
			} 
			else if((PACKAGE_PREFIX + "action.CANCEL").equals(action)){
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if(intent != null){
			final String action;

			action = intent.getAction();
			if((PACKAGE_PREFIX + "action.CANCEL").equals(action)){
				cancelled = true;
				if(playlistLoader != null){
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null){
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		// The CANCEL intent is still queued by the superclass, where onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
