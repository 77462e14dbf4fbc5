/*
 * Runs a radio playlist screen: it gets a list of tracks from resource arrays, shows it in a
 * RecyclerView, and controls playback by binding AudioService and sending it intents. Results come
 * back as local broadcasts. The audio service reports player state, position and now-playing text.
 * The playlist manager service reports a loaded, expanded, saved or failed list, which replaces
 * the shared playlist field and is passed on to the service. Services are bound and receivers
 * registered in onStart and released in onStop, so broadcast-driven UI work happens only between
 * those two calls. Context menus add per-track ringtone, share, cache and track-info actions, and
 * a background task reconciles cache entries with files on storage and with the track now playing.
 */
package quavonix.british.radio.ws;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles its own transport buttons through onClick, and row taps and long-press menus from
 * PlaylistAdapter through onItemClick and onCreateContextMenu. All of these end in playTrack or in
 * intents sent to the audio service.
 */
public class Radio46268 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	/**
	 * Registered with the local broadcast manager in onStart and removed in onStop. Turns
	 * audio-service broadcasts into changes to the seek bar, the time label, the title and the
	 * play/pause buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts describe whatever the service is playing. When that is a different list,
			// each one is dropped so this screen never shows another list's state.
			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("quavonix.british.radio.ws.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("quavonix.british.radio.ws.extra.STATE");
				intent.getIntExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws NullPointerException for a missing extra and
				// IllegalArgumentException for a name the enum lacks, so the sender must always
				// include a valid state name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

				switch (state)
				{
					// A new track is preparing. The title comes from the service, the pause button
					// is shown already, any pause blink stops, and the seek bar and label reset to
					// 0:00.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						// Stopping the blinker alone could leave the label in its hidden phase, so
						// visibility is forced back on whenever blinking ends.
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;

					case Stopped:
						// onStop clears the seek bar reference, so it is looked up again here
						// before being reset.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// The title is cleared only when it is not already the no-track string, so
						// that placeholder survives a stop.
						if (statusText != null && !statusText.equals((getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
						break;

					// updatePlaybackUi also posts positionUpdater when the service reports that it
					// is playing, which starts the once-a-second position refresh.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// A paused track makes the time label blink through the Blinker until a
					// Preparing, Stopped or Playing state stops it.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null)
						{
							blinker.start();
						}
						break;

					default:
						break;
				}

				// All rows are rebound after any state change, so the adapter can redraw them
				// against the new player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				// The position extra defaults to 0 and goes to TimeFormatter for the label.
				// Without a seek bar only the label changes.
				if ("quavonix.british.radio.ws.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						int position = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);

						setTimeText(TimeFormatter.format(position));
					}
				}
				else
				{
					if ("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
					{
						String displayText = intent.getStringExtra("quavonix.british.radio.ws.extra.NOW_PLAYING_TEXT");

						// An absent or empty text falls back to the no-track string.
						if (displayText == null || displayText.length() == 0)
						{
							displayText = getString(R.string.no_track);
						}
						else
						{
							if (audioService != null)
							{
								// While the service is stopped, a non-empty text is blanked unless
								// the title already shows the no-track string. This matches what
								// the Stopped case does.
								if (audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
								{
									displayText = "";
								}
							}
						}

						setTrackTitle(displayText);
					}
					else
					{
						if ("quavonix.british.radio.ws.broadcast.TRACK_CHANGED".equals(action))
						{
						}
						else
						{
							// Only a non-null message replaces the title. A missing one leaves the
							// current title in place.
							if ("quavonix.british.radio.ws.broadcast.ERROR".equals(action))
							{
								String errorMessage = intent.getStringExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE");
								if (errorMessage != null)
								{
									setTrackTitle(errorMessage);
								}
							}
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies results from the playlist manager service. The list itself is read back through
	 * Radio46268_PlaylistManager.getCurrentPlaylist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("quavonix.british.radio.ws.Radio46268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// playing is computed before the field is replaced. It is true when the service
				// has no list yet, or holds the same list as the old field, and it decides whether
				// the service is switched to the loaded list.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes saved in the loaded file are kept; only a missing one defaults to
				// repeat OFF or to getShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio46268_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					// The loaded object replaces the field outright, so an index set on the old
					// object carries over only through applyPlaylist's sync with the service.
					playlist = loadedPlaylist;
					if (playlist.repeatMode == null)
					{
						playlist.repeatMode = repeatMode;
					}
					if (playlist.shuffleMode == null)
					{
						playlist.shuffleMode = shuffleMode;
					}
					// applyPlaylist runs first, so the adapter receives a list whose current index
					// already matches the service's track.
					applyPlaylist(playlist);

					refreshPlaylistView();
					// The loaded list is written back at once, carrying its repeat and shuffle
					// modes.
					savePlaylist();

					if (playing)
					{
						audioService.setPlaylist(playlist);
						// Player type 3 is the value every playback path in this class sets before
						// handing a list to the service.
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// If the service is already paused on the newly loaded list, the time label
					// starts blinking as a Paused broadcast would have made it.
					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getState() == AudioService.PlayerState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else
			{
				if ("quavonix.british.radio.ws.Radio46268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
					// No saved list was usable, so expandPlaylist asks the manager to rebuild it
					// from the resource arrays and starts the refresh spinner.
					expandPlaylist();
				}
				else
				{
					if ("quavonix.british.radio.ws.Radio46268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
					{
						// Unlike the loaded case, an expanded list always has both modes
						// overwritten: repeat becomes OFF and shuffle comes from getShuffleMode.
						// Both are read while the old list is still in the field.
						boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
						Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
						Playlist.ShuffleMode shuffleMode = getShuffleMode();
						Playlist loadedPlaylist = Radio46268_PlaylistManager.getCurrentPlaylist();

						if (loadedPlaylist != null)
						{
							playlist = loadedPlaylist;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;
							applyPlaylist(playlist);

							refreshPlaylistView();

							if (playing)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 3;
							}
						}

						// The spinner stops even when no expanded list came back.
						stopRefreshSpinner();
					}
					else
					{
						if ("quavonix.british.radio.ws.Radio46268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
						{
						}
						else
						{
							if ("quavonix.british.radio.ws.Radio46268.PlaylistManager.broadcast.ERROR".equals(action))
							{
								// A missing status extra is ignored. PlaylistStatus.valueOf throws
								// for a name the enum lacks.
								String statusString = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS");

								if (statusString != null)
								{
									PlaylistStatus status = PlaylistStatus.valueOf(statusString);

									switch (status)
									{
										case ERROR_SAVING:
										case ERROR_LOADING:
											break;

										// Only an expansion error needs the spinner stopped. Save
										// and load errors change nothing on screen.
										case ERROR_EXPANDING:
											stopRefreshSpinner();
											break;

										default:
											break;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's two actions; both are received but change
	 * nothing here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else
			{
				if ("quavonix.british.radio.ws.SetRingtoneService.ERROR".equals(action))
				{
				}
			}
		}
	}

	/**
	 * Walks the playlist off the main thread and checks each tracked cache entry against the files
	 * on storage and against the track the service is playing. It returns whether any entry
	 * changed, so onPostExecute redraws the list only when needed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio46268 radio;

		@SuppressWarnings("boxing")
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Set whenever a cache entry is written. Its boxed value decides whether rows are
			// redrawn.
			boolean changedAny = false;
			if (radio.playlist != null && radio.audioCacheService != null)
			{
				// Storage and network are sampled once per run, so a change during the loop is
				// seen only on the next run.
				boolean storageReady = NetworkState.canUseCache();
				boolean isOnline = NetworkState.canDownload();
				if (radio.audioService != null)
				{
					// musicPlaying compares list identity with the service's list. It says nothing
					// about whether the service is actually playing.
					boolean musicPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					// AudioItem.empty() stands for "nothing playing from this list", so matches
					// matches no track when another list is playing.
					AudioItem playingItem = musicPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = radio.playlist.size();
					// isCancelled is checked before each track, so a cancel from onStop ends the
					// walk between tracks.
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = radio.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean equalsPlayingItem = item.matches(playingItem);
							// The cache checks apply only to URIs the cache service tracks. The
							// play-status update further down runs for every non-null item.
							if (radio.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = radio.audioCacheService.getItem(uri);
								if (cacheItem.complete)
								{
									// A file counts as present only while the cache storage can be
									// used. Otherwise every complete item is marked incomplete.
									boolean fileExists = storageReady && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
															 (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
									if (!fileExists)
									{
										radio.audioCacheService.setComplete(uri, false);
										changedAny = true;
									}
								}
								else
								{
									CacheItem.CacheState cacheState = cacheItem.state;

									// A DOWNLOADED entry that is not yet complete becomes complete
									// if its file exists, and is reset to NONE otherwise. Both
									// outcomes count as a change. Example: storage unmounted makes
									// storageReady false, so the entry goes to NONE.
									if (cacheState == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists = storageReady && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
																 (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
										if (fileExists)
										{
											radio.audioCacheService.setComplete(uri, true);
										}
										else
										{
											radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										changedAny = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// QUEUED entries start downloading only while online, and only for
								// cacheable items that are not live streams.
								if (isOnline && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										radio.audioCacheService.download(item.uri);
									}
								}
								else
								{
									// A PLAYING or STREAMING mark left on a track that is no
									// longer the one playing from this list becomes STOPPED.
									if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									{
										if (!musicPlaying || !equalsPlayingItem)
										{
											radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
											changedAny = true;
										}
									}
								}
							}

							// The track now playing from this list is marked STREAMING or PLAYING
							// depending on how the service plays it, or PAUSED. A stopped service
							// leaves its status as it was.
							if (musicPlaying && equalsPlayingItem)
							{
								if (radio.audioService.isPlaying())
								{
									if (radio.audioService.isStreaming())
									{
										radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changedAny = true;
								}
								else
								{
									if (radio.audioService.isPaused())
									{
										radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										changedAny = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run. No queued download
					// starts and no play status is touched.
					int trackCount = radio.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = radio.playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;
							if (radio.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = radio.audioCacheService.getItem(uri);
								if (cacheItem.complete)
								{
									boolean fileExists = storageReady && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
															 (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
									if (!fileExists)
									{
										radio.audioCacheService.setComplete(uri, false);
										changedAny = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists = storageReady && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
																 (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
										if (fileExists)
										{
											radio.audioCacheService.setComplete(uri, true);
										}
										else
										{
											radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										changedAny = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if (radio.playlist != null)
				{
					AudioCacheService cs = radio.audioCacheService;
				}
			}

			// Boxed because the task uses raw AsyncTask types with Object results.
			return new Boolean(changedAny);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@SuppressWarnings("boxing")
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changedAny = (Boolean)result;

			// A cancelled task, or one that changed nothing, leaves the list as it is.
			if (!isCancelled() && changedAny && radio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * -1 until onCreate fills it from AppText.getDefaultResId. It is later passed to
	 * AppText.getText for the fallback share text.
	 */
	int accentColor;
	/**
	 * The trackInfo fields hold the contents of the track-info dialog. showTrackInfo and the
	 * metadata listeners write them, onPrepareDialog reads them, and onSaveInstanceState carries
	 * them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null means the progress dialog is up. It is saved
	 * as GettingTrackInfo, so a recreated activity knows a fetch was in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	ShoutcastTreeTask currentTask;
	/**
	 * isNewLink compares a stream URI against this value, and it is carried across recreation as
	 * LastBad7Html.
	 */
	volatile String lastBad7Html;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	boolean showingTrackInfo;
	private static boolean defaultEnabled = true;
	/**
	 * Static, so it is shared by all instances. isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Tint for the play, pause and stop icons and for the title and time text. The constructor's
	 * starting value is replaced when applyThemeColors gets a color or finds a toolbar theme.
	 */
	private int themeColor;
	private int themeColorAlt;
	/**
	 * Holds the text last passed to setTrackTitle, even when no view was found. The receivers
	 * compare it with the no-track string and it is saved as StatusText.
	 */
	private String statusText;
	/**
	 * True when the resource arrays describe a list that the manager service must expand. The list
	 * is then loaded, saved and refreshed through that service instead of being built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once the service is bound and a list is present. Each use
	 * clears it.
	 */
	private boolean autoPlayOnConnect;
	/**
	 * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared in
	 * onPause.
	 */
	private boolean configChanging;
	/**
	 * Null when the menu has no refresh action or has not been created yet. The spinner helpers
	 * then only keep the flag.
	 */
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	private SeekBar seekBar;
	private PlaylistLoader pendingRequest;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private ImageButton stopButton;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private int toolbarColor;
	private Toast toast;
	private boolean cacheServiceBound;
	/**
	 * Together with the next field, this carries a ringtone request through the permission dialogs
	 * and the write-settings screen. -1 in both means nothing is pending. pendingRingtoneType
	 * holds a track position, not a RingtoneManager type.
	 */
	private int pendingPermissionRequestCode;
	private int pendingRingtoneType;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamMode;
	/**
	 * True from the bindService call until onStop unbinds, so onStart does not bind a second time
	 * while a connection is pending.
	 */
	private boolean serviceBinding;

	/**
	 * Decides whether the options menu keeps the refresh action. It is saved as NeedRefreshAction.
	 */
	private boolean needRefresh;
	/**
	 * True when a spinner is wanted but the menu item did not exist yet, so onCreateOptionsMenu
	 * starts it later. It is saved as StartProgressWhenActionReady.
	 */
	private boolean refreshSpinning;

	private boolean serviceBound;
	/**
	 * These flags gate the context menu entries and their handlers. The constructor starts
	 * ringtone, notification and alarm at false and sharing at true.
	 */
	private boolean alarmSoundAllowed;
	private boolean ringtoneAllowed;
	private boolean notificationSoundAllowed;
	private boolean shareAllowed;
	private boolean shareMenuEnabled;
	/**
	 * The blink phase: the Blinker runnable shows the time label when this is true and hides it
	 * when false, then flips it.
	 */
	private boolean blinkState;
	private Blinker blinker;

	/**
	 * Used to post dialog work from metadata task callbacks.
	 */
	private final Handler mainHandler;
	/**
	 * Dialog ids for showDialog: one for the track-info dialog and one for the progress dialog
	 * shown while metadata loads.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int GET_TRACK_INFO = 3;
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * The storage request codes also serve as the switch keys in checkRingtonePermission and
	 * onRequestPermissionsResult. 1, 2 and 3 map to ringtone, notification and alarm.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SET_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SET_ALARM_SOUND = 3;
	/**
	 * Context menu entries use these values as group ids and the track position as item id, and
	 * onContextItemSelected switches on the group. onCreateContextMenu adds only groups 1, 2, 3, 4
	 * and 6.
	 */
	private static final int MENU_CONTEXT_SET_RINGTONE = 1;
	private static final int MENU_CONTEXT_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_CONTEXT_SET_ALARM_SOUND = 3;
	private static final int MENU_CONTEXT_SHARE_TRACK = 4;
	private static final int MENU_CONTEXT_SHOW_TRACK_INFO = 6;
	private static final int MENU_CONTEXT_PLAY_CACHED_TRACK = 11;
	private static final int MENU_CONTEXT_CACHE_TRACK = 12;
	private static final int MENU_CONTEXT_REMOVE_TRACK_FROM_CACHE = 13;
	private static final int MENU_CONTEXT_PLAY_TRACK = 14;
	private static final int MENU_CONTEXT_PLAY_TRACK_ALT = 15;
	private static final int MENU_CONTEXT_PAUSE_TRACK = 16;
	private static final int MENU_CONTEXT_STOP_TRACK = 17;
	private static final int MENU_CONTEXT_RESET_POSITION = 18;
	private static final int MENU_CONTEXT_DELETE_CACHED_TRACK = 19;
	/**
	 * Read from the default display in onCreate; -1 until then.
	 */
	private int displayRotation;
	/**
	 * The track to start, taken from the AutoPlayTrack extra on a fresh start. -1 means none, and
	 * it is reset once used.
	 */
	private int autoPlayTrackIndex;

	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheConnection;
	/**
	 * Posts itself again every second while the service plays, keeping the seek bar and the time
	 * label current.
	 */
	private Runnable positionUpdater;

	/**
	 * Sets the defaults and builds the two service connections, the blink runnable and the
	 * position updater. None of them run until onStart binds or a state change starts them.
	 */
	public Radio46268()
	{
		accentColor = -1;
		pendingPermissionRequestCode = -1;
		pendingRingtoneType = -1;
		streamMode = PlayerType.STREAM;
		toast = null;
		themeColor = -0x20000001;
		themeColorAlt = themeColor;
		serviceBound = false;
		serviceBinding = false;
		ringtoneAllowed = false;
		notificationSoundAllowed = false;
		alarmSoundAllowed = false;
		shareAllowed = true;
		shareMenuEnabled = true;
		blinkState = false;
		// new Handler() attaches to the looper of the constructing thread, and activities are
		// constructed on the main thread.
		mainHandler = new Handler();
		displayRotation = -1;
		autoPlayTrackIndex = -1;
		audioServiceConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service)
			{
				// serviceBound is set even if the reference yields null. updatePlaybackUi and the
				// blocks below all check audioService.
				ServiceBinder binder = (ServiceBinder)service;

				audioService = (AudioService)binder.serviceRef.get();
				serviceBound = true;

				updatePlaybackUi();

				if (audioService != null)
				{
					if (isPlayingPlaylist())
					{
						if (audioService.getState() == AudioService.PlayerState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}

				if (playlist != null && audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					// If the service holds this same non-empty list, the service's object is
					// adopted, so both share one current index. If it holds no list or an empty
					// one, this list is handed over. A different non-empty list is left in place.
					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						if (playlist.isSamePlaylist(servicePlaylist))
						{
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}

					// A pending AutoPlayTrack index wins over autoPlayOnConnect. Both are cleared
					// so the start happens only once per connection.
					if (autoPlayTrackIndex >= 0)
					{
						playTrack(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						autoPlayOnConnect = false;
					}
					else
					{
						if (autoPlayOnConnect)
						{
							playTrack(0);
							autoPlayOnConnect = false;
						}
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName arg0)
			{
				serviceBound = false;
			}
		};
		// On each connect it selects the shared cache file with switchCache, then merges this
		// screen's cache file with loadAndMerge, in that order.
		cacheConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service)
			{
				ServiceBinder b = (ServiceBinder)service;
				audioCacheService = (AudioCacheService)b.serviceRef.get();
				cacheServiceBound = true;
				audioCacheService.switchCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Radio46268_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName arg0)
			{
				// Disconnecting clears pendingRequest as well as the bound flag.
				cacheServiceBound = false;
				pendingRequest = null;
			}
		};
		// Each tick shows or hides the time label according to blinkState, then flips it. Blinker
		// sets the timing.
		blinker = new Blinker(new Runnable()
		{
			@Override
			public final void run()
			{
				if (timeCurrentView != null)
				{
					timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
					blinkState = !blinkState;
				}
			}
		});

		positionUpdater = new Runnable()
		{
			@Override
			public final void run()
			{
				// A position of -1 means there is no position: the bar still receives -1 but the
				// label shows 0:00. The runnable posts itself again after 1000 ms only while the
				// service is playing, so it stops by itself on pause or stop.
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int progress = audioService.getPosition();

						if (progress != -1)
						{
							seekBar.setProgress(progress);
							setTimeText(TimeFormatter.format(progress));
						}
						else
						{
							seekBar.setProgress(progress);
							setTimeText("0:00");
						}

						if (audioService.isPlaying())
						{
							seekBar.postDelayed(positionUpdater, 1000);
						}
					}
					else
					{
						int progress = audioService.getPosition();

						if (progress != -1)
						{
							setTimeText(TimeFormatter.format(progress));
						}
						else
						{
							setTimeText("0:00");
						}

						if (audioService.isPlaying())
						{
							timeCurrentView.postDelayed(positionUpdater, 1000);
						}
					}
				}
			}
		};
	}

	/**
	 * A siteMainColor of -1 means no color was given. The toolbar theme's text color is used if
	 * the theme attribute resolves; otherwise themeColor keeps its previous value. themeColorAlt
	 * is then derived from the same theme's secondary text color. The icons are tinted with SRC_IN
	 * and the title and time text recolored, all with themeColor.
	 */
	private void applyThemeColors(int siteMainColor)
	{
		if (siteMainColor == -1)
		{
			int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				siteMainColor = ThemeUtils.getTextColor(ThemeUtils.getToolbarColors(this, themeResId));
				themeColor = siteMainColor;
			}
		}
		else
		{
			themeColor = siteMainColor;
		}

		themeColorAlt = themeColor;

		int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			themeColorAlt = ThemeUtils.getSecondaryTextColor(ThemeUtils.getToolbarColors(this, themeResId), themeColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}

		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Hands a loaded playlist to the audio service, keeping the service's current track when it plays the same list.
	 */
	private void applyPlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.isLoggingEnabled();

				// The index sync runs only when the service's list differs from the current field.
				// If the service's list is a different playlist from newPlaylist, the method
				// returns early and the service keeps its own list.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The service's index is used only if it points at the item the service
					// reports as current. Otherwise that item is searched in the new list by
					// identity, then by URI. Example: the service plays URI U at index 4 of the
					// old list, and the new list has U at index 2, so the new list's index becomes
					// 2.
					int servicePosition = servicePlaylist.getCurrentIndex();

					if (servicePosition == -1 || !AudioItem.isSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();

						if (serviceItem != null)
						{
							servicePosition = newPlaylist.indexOf(serviceItem);

							if (servicePosition == -1)
							{
								servicePosition = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else
						{
							servicePosition = -1;
						}
					}

					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(servicePosition))
					{
						newPlaylist.setCurrentIndex(servicePosition);
					}
				}

				// The player state is copied whenever the service had a list, even when the index
				// sync was skipped.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Stores the request before asking, because the answer arrives later in
	 * onRequestPermissionsResult or in the rationale dialog, and both read these fields. If
	 * storage permission is already granted, the sound is set at once and the pending fields are
	 * reset.
	 */
	private void checkRingtonePermission(int requestCode, int index)
	{
		pendingPermissionRequestCode = requestCode;
		pendingRingtoneType = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android asks for a rationale, a dialog explains first and its OK button sends
			// the same permission request. The negative button, any other button, or a cancel
			// clears the pending fields.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Radio46268.this, new String[]
								{
									Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, pendingPermissionRequestCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingPermissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}

							default:
							{
								pendingPermissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);

				return;
			}

			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);

			return;
		}

		// requestCode 1, 2 or 3 selects TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. index is
		// the track position.
		switch (requestCode)
		{
			case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SET_RINGTONE:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SET_NOTIFICATION_SOUND:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SET_ALARM_SOUND:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingPermissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so the answer is true. From 23
	 * on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= 23)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	private void expandPlaylist()
	{
		// The expander's list is published through setCurrentPlaylist before the service starts,
		// so it is in place when the manager runs. The intent carries only the four resource array
		// ids and the file to save to afterwards. getShuffleMode reads the list still in the
		// field. The spinner started here stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		Intent intent = new Intent("quavonix.british.radio.ws.Radio46268.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio46268_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio46268/radio_playlist_306227_271569_46268";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Playlist currentPlaylist = expander.build();
		Radio46268_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio46268_track_files);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio46268_track_titles);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio46268_track_descriptions);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio46268_track_types);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio46268_playlist.json");
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	private void loadPlaylist(long clearAndExpandIfOlderThanMilliseconds)
	{
		// Asks the manager to load the saved JSON, passing the max age unchanged as an extra.
		// Callers pass 0 or 86,400,000 ms (one day). PlaylistManagerReceiver handles the reply.
		Intent intent = new Intent("quavonix.british.radio.ws.Radio46268.PlaylistManager.action.LOAD", null, this, Radio46268_PlaylistManager.class);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio46268_playlist.json");
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", clearAndExpandIfOlderThanMilliseconds);
		startService(intent);
	}

	private void savePlaylist()
	{
		// The list to save is published through setCurrentPlaylist before startService, and only
		// the filename travels in the intent.
		Intent intent = new Intent("quavonix.british.radio.ws.Radio46268.PlaylistManager.action.SAVE", null, this, Radio46268_PlaylistManager.class);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio46268_playlist.json");
		Radio46268_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener okButtonListener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by its which argument. A back
		// press or an outside tap goes to cancelListener instead.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, okButtonListener);
		builder.setNegativeButton(android.R.string.cancel, okButtonListener);
		builder.setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	private void showToast(String message)
	{
		// One Toast is reused, so each new message replaces the text on screen instead of queueing
		// another toast. Null or empty messages are dropped.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showTrackInfo(final AudioItem item, final DownloadResult trackInfo)
	{
		// Clearing the task fields first means a later cancel of the progress dialog does nothing
		// more. All dialog work is posted to mainHandler, whatever thread the callback runs on.
		currentTask = null;
		pendingTrackItem = null;

		if (mainHandler != null)
		{
			Runnable runnable = new Runnable()
			{
				@Override
				public final void run()
				{
					String description;

					removeDialog(GET_TRACK_INFO);

					// A null result or the shared empty result gives only the item title and no
					// stream section. Otherwise the song title follows after a blank line, and the
					// status, listener counts and bitrate fill trackInfoShoutcast. Example: title
					// "Radio X" with song "Tune" gives "Radio X", two line separators, then
					// "Tune".
					if (trackInfo != null && trackInfo != DownloadResult.empty())
					{
						String newLine = System.getProperty("line.separator");

						if (trackInfo.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						description = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)}) + newLine + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(trackInfo.peakListeners)}) + newLine + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(trackInfo.maxListeners)}) + newLine + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(trackInfo.bitrate)});
					}
					else
					{
						trackInfoTitle = item.title;
						description = "";
					}

					trackInfoShoutcast = description;
					// Artist, album and year are cleared here. For items that are not streams, a
					// listener fills them afterwards and shows the dialog again.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
					isNewLink(item.uri);
				}
			};
			mainHandler.post(runnable);
		}
	}

	private void updatePlaybackUi()
	{
		// Refreshes only when the service plays this list. The title is fetched from the service
		// only while trackTitleView is null, which playTrack and onStop arrange so a new track's
		// title gets written. Each call while playing posts the position runnable once.
		if (audioService != null && isPlayingPlaylist())
		{
			int pos = -1;

			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				pos = audioService.getPosition();
				setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						timeCurrentView.postDelayed(positionUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row, or 0 when none is fully visible. With a list, it
			// also stores the player state name and the current index. commit writes
			// synchronously, and refreshPlaylistView scrolls back to listIndex.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();

				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The playlist's mode is returned, else the service's, else SEQUENTIAL.
		Playlist.ShuffleMode mode = null;

		if (mode == null)
		{
			// The list's value is returned as it is, so a list without a shuffle mode yields null
			// instead of falling through to the service or SEQUENTIAL.
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}

			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}

			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private SharedPreferences getAudioPrefs()
	{
		// A private preferences file named after AudioActivity. It holds REPEAT_MODE and
		// PLAYLIST_MODE.
		return getSharedPreferences("quavonix.british.radio.ws.AudioActivity", MODE_PRIVATE);
	}

	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// The index is set on the list before the item is looked up through the adapter, so
			// the adapter must already hold this list. Nothing plays without an adapter item and a
			// bound service.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());

		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing trackTitleView makes updatePlaybackUi fetch the new track's title from
				// the service.
				trackTitleView = null;

				// After a dropped connection, the same play intent is used to bind again, and
				// onServiceConnected then refreshes the UI.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String userMessage)
	{
		// Applies the mode to the service and to the list, then stores its name under REPEAT_MODE.
		// A null or empty message shows no toast.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (userMessage != null && userMessage.length() > 0)
		{
			showToast(userMessage);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String userMessage)
	{
		// Unlike repeat, shuffle is written straight into the service's list object rather than
		// through a service call. It is stored under PLAYLIST_MODE.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAudioPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (userMessage != null && userMessage.length() > 0)
		{
			showToast(userMessage);
		}
	}

	private void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			// The adapter is created on first use with this activity as its three listeners. After
			// that it only receives the new list. The scroll position comes from listIndex saved
			// by savePlaybackState.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio46268));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (playlist != null && audioService != null)
			{
				if (autoPlayTrackIndex >= 0)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean playingList = playlist.isSamePlaylist(servicePlaylist);

					// Auto-play runs only when the service is stopped, or paused on another list.
					// && binds tighter than ||, so a pause on this same list is not restarted.
					// Example: a stopped service with index 3 plays track 3. A service paused on
					// this list plays nothing, and the index is still cleared.
					if (audioService.isStopped() || audioService.isPaused() && !playingList)
					{
						playTrack(autoPlayTrackIndex);
					}

					autoPlayTrackIndex = -1;
				}
				else
				{
					if (autoPlayOnConnect)
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean playingList = playlist.isSamePlaylist(servicePlaylist);

						if (audioService.isStopped() || audioService.isPaused() && !playingList)
						{
							playTrack(0);
						}
					}
					else
					{
						// With nothing to auto-play, the method returns before touching
						// autoPlayOnConnect.
						return;
					}
				}

				autoPlayOnConnect = false;
			}
		}
	}

	private void startRefreshSpinner()
	{
		// Without a menu item the flag stays true, so onCreateOptionsMenu can start the spinner
		// once the menu exists. With one, the action view expands and the flag is cleared.
		refreshSpinning = true;

		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshSpinning = false;
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when playing is true and the service plays this list; play and pause
		// always take opposite visibility. Both buttons are looked up on first use.
		boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	private boolean isPlayingPlaylist()
	{
		// The common test of whether the service's state belongs to this screen: the service and
		// the list exist, and isSamePlaylist holds.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private String getRingtoneName(int ringtoneType)
	{
		String ringtoneName = "";

		// Any type other than the three RingtoneManager constants throws IllegalArgumentException.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				ringtoneName = getString(R.string.alarm_sound);

				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				ringtoneName = getString(R.string.notification_sound);

				break;
			}

			case RingtoneManager.TYPE_RINGTONE:
			{
				ringtoneName = getString(R.string.ringtone);

				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return ringtoneName;
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when no view is found, so saved state and the no-track
		// comparisons stay in step with what was meant to show.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		// Only a TelephonyManager that exists and reports PHONE_TYPE_NONE counts as no phone. A
		// null manager is treated as having one.
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			return false;
		}

		return true;
	}

	private void setRingtone(int position, int ringtoneType)
	{
		// Checks run in order: mounted external storage, a list, a valid position, not a live
		// stream, and a phone radio for TYPE_RINGTONE. Each failure shows a long toast and stops.
		// Otherwise the item, folder and type go to SetRingtoneService.
		String s = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(s))
		{
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneName(ringtoneType)}), Toast.LENGTH_LONG);

			toast.show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneName(ringtoneType)}), Toast.LENGTH_LONG);

					toast.show();
					return;
				}

				if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);

					toast.show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);

				intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

				startService(intent);
			}
			else
			{
				Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);

				toast.show();
			}
		}
		else
		{
			Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);

			toast.show();
		}
	}

	private static String getEventName()
	{
		// Always returns "radio_event".
		return ("Radio").toLowerCase() + "_event";
	}

	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";

		// Builds "title (album, artist, genre)", skipping empty parts, then appends the URI when
		// it is shareable. A missing title falls back to the URI alone. Example: title T with
		// artist A and no album or genre gives "T (A)". The text, even when empty, is always
		// passed through the listening_to string.
		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String genre = item.genre;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasGenre = genre != null && genre.length() > 0;

				if (hasAlbum || hasArtist || hasGenre)
				{
					nowPlayingText = title + " (";

					if (hasAlbum)
					{
						nowPlayingText = nowPlayingText + album;

						if (hasArtist)
						{
							nowPlayingText = nowPlayingText + ", " + artist;
						}

						if (hasGenre)
						{
							nowPlayingText = nowPlayingText + ", " + genre;
						}
					}
					else
					{
						if (hasArtist)
						{
							nowPlayingText = nowPlayingText + artist;

							if (hasGenre)
							{
								nowPlayingText = nowPlayingText + ", " + genre;
							}
						}
						else
						{
							if (hasGenre)
							{
								nowPlayingText = nowPlayingText + genre;
							}
						}
					}

					nowPlayingText = nowPlayingText + ")";
				}
				else
				{
					nowPlayingText = title;
				}

				if (item.hasShareableUri())
				{
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText = nowPlayingText + " ";
					}

					nowPlayingText = nowPlayingText + item.uri;
				}
			}
			else
			{
				title = item.uri;

				if (title != null && title.length() > 0)
				{
					nowPlayingText = item.uri;
				}
			}
		}

		nowPlayingText = getString(R.string.listening_to, nowPlayingText);

		return nowPlayingText;
	}

	private boolean isNewLink(String uri)
	{
		// True for a non-null URI that differs from lastBad7Html. A null URI never counts as new.
		return (uri != null && !uri.equals(lastBad7Html));
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, which include RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio46268_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the write-settings screen. If the grant was given, the stored request
		// continues with the storage permission check; otherwise the pending request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
		{
			boolean canWrite = canWriteSettings();

			if (canWrite)
			{
				if (pendingPermissionRequestCode != -1 && pendingRingtoneType != -1)
				{
					checkRingtonePermission(pendingPermissionRequestCode, pendingRingtoneType);
				}
			}
			else
			{
				pendingPermissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View src)
	{
		if (src != null)
		{
			final int id = src.getId();

			if (id == R.id.play)
			{
				// Play hands this list to the service and starts at its current index, which is 0
				// with no list and may be -1 when the list has no current item.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;

					if (playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}

					intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();

					return;
				}
			}
			else
			{
				if (id == R.id.pause)
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

						startService(intent);
					}
				}
				else
				{
					if (id == R.id.stop)
					{
						if (audioService != null)
						{
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

							startService(intent);
						}
					}
					else
					{
						if (id == R.id.prev)
						{
							// Prev and next go through the service only while it plays this list.
							// Otherwise they just move the list's own index and redraw the rows.
							if (isPlayingPlaylist())
							{
								Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

								startService(intent);
							}
							else
							{
								if (playlist != null)
								{
									playlist.previous();

									RecyclerView.Adapter adapter = recyclerView.getAdapter();

									if (adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
								}
								else
								{
									Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);

									toast.show();
								}
							}
						}
						else
						{
							if (id == R.id.next)
							{
								if (isPlayingPlaylist())
								{
									Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

									startService(intent);
								}
								else
								{
									if (playlist != null)
									{
										playlist.next(Playlist.AdvanceReason.MANUAL);

										RecyclerView.Adapter adapter = recyclerView.getAdapter();

										if (adapter != null)
										{
											adapter.notifyDataSetChanged();
										}
									}
									else
									{
										Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);

										toast.show();
									}
								}
							}
							else
							{
								if (id == R.id.indicator_shuffle)
								{
									Playlist.ShuffleMode shuffleMode = getShuffleMode();

									// Any mode other than SEQUENTIAL, including null, switches to
									// SEQUENTIAL.
									if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
									{
										setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									}
									else
									{
										setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
								}
								else
								{
									if (id == R.id.indicator_repeat)
									{
										// Each tap moves the playlist's current repeat mode on to the next.
										Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

										// A missing list or mode counts as OFF, so the first tap
										// selects ONE_TRACK.
										switch (repeatMode)
										{
											case OFF:
												setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
												break;

											case ONE_TRACK:
												setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
												break;

											case ALL_TRACKS:
												setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
												break;

											default:
												break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses its action constant as the group and the position as the item id, so
		// onContextItemSelected gets both. The ringtone entry also needs a phone radio, and
		// nothing is added for an invalid position.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_CONTEXT_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasPhoneService())
			{
				menu.add(MENU_CONTEXT_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundAllowed)
			{
				menu.add(MENU_CONTEXT_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundAllowed)
			{
				menu.add(MENU_CONTEXT_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(MENU_CONTEXT_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@SuppressWarnings("boxing")
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		// An item id of -1 carries no track position, so the base class handles it.
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId)
		{
			// Each sound entry needs WRITE_SETTINGS first (a system screen from API 23 on), then
			// storage permission, then setRingtone. The chain resumes through onActivityResult and
			// onRequestPermissionsResult.
			case MENU_CONTEXT_SET_RINGTONE:
			{
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						checkRingtonePermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SET_RINGTONE, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SET_RINGTONE, position);
					}
				}

				break;
			}

			case MENU_CONTEXT_SET_NOTIFICATION_SOUND:
			{
				if (notificationSoundAllowed)
				{
					if (canWriteSettings())
					{
						checkRingtonePermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SET_NOTIFICATION_SOUND, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SET_NOTIFICATION_SOUND, position);
					}
				}

				break;
			}

			case MENU_CONTEXT_SET_ALARM_SOUND:
			{
				if (alarmSoundAllowed)
				{
					if (canWriteSettings())
					{
						checkRingtonePermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SET_ALARM_SOUND, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SET_ALARM_SOUND, position);
					}
				}

				break;
			}

			case MENU_CONTEXT_SHARE_TRACK:
			{
				// A long toast reports a missing list or item, and then no share is started. An
				// empty text falls back to the app text.
				if (shareAllowed)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							String nowPlayingText = buildNowPlayingText(audioItem);

							if (nowPlayingText.length() == 0)
							{
								nowPlayingText = getString(R.string.listening_to, AppText.getText(this, accentColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}

				break;
			}

			// The item is parked in pendingTrackItem and the progress dialog is shown.
			// onPrepareDialog for that dialog starts the fetch.
			case MENU_CONTEXT_SHOW_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						audioItem.type.isLiveStream();

						pendingTrackItem = audioItem;
						showDialog(GET_TRACK_INFO);
					}
				}

				break;
			}

			case MENU_CONTEXT_PLAY_TRACK:
			case MENU_CONTEXT_PLAY_TRACK_ALT:
			{
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();

				break;
			}

			case MENU_CONTEXT_PAUSE_TRACK:
			{
				// Pause and stop act only when the service plays this list and the position is its
				// current index.
				boolean curTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

				if (curTrack)
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(intent);
				}
				break;
			}

			case MENU_CONTEXT_STOP_TRACK:
			{
				boolean curTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

				if (curTrack)
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
				break;
			}

			case MENU_CONTEXT_RESET_POSITION:
			{
				// Resetting the current track also seeks the player to 0. For any other track only
				// the stored cache progress is zeroed, which needs a bound cache service.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					boolean curTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

					if (curTrack)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getUri(position), 0);
						}

						changed = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getUri(position), 0);

							changed = true;
						}
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			case MENU_CONTEXT_CACHE_TRACK:
			{
				// Live streams and items that cannot be cached are never downloaded. Without a
				// bound cache service, the download is requested by intent with AUTOPLAY false.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
							intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}

			case MENU_CONTEXT_DELETE_CACHED_TRACK:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCached(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			case MENU_CONTEXT_REMOVE_TRACK_FROM_CACHE:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			case MENU_CONTEXT_PLAY_CACHED_TRACK:
			{
				// The play intent is wrapped in a PendingIntent for the cache service to fire for
				// autoplay. A second PendingIntent, which reloads the saved list, rides inside it.
				// Each one gets its own request code from RequestCodes.next.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						Intent serviceIntent = null;
						String title = audioItem.title;

						serviceIntent = new Intent("quavonix.british.radio.ws.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", position);
						serviceIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);

						if  (currentPlaylist != null)
						{
							serviceIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						serviceIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio46268_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
						{
							serviceIntent.putExtra("quavonix.british.radio.ws.extra.TITLE", title);
						}

						Intent loadIntent = Radio46268_PlaylistManager.createLoadIntent(this, "Radio46268_playlist.json");

						serviceIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

						if (pendingIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", true);
								cacheIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);

							toast.show();
						}
					}
				}

				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean loadingActive;
		boolean showingActive;

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio46268_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			View stubView = stub.inflate();

			if (stubView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = AppText.getDefaultResId(this);
		}

		if (savedInstanceState != null)
		{
			showingActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingActive;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// loadingActive records that a metadata fetch was under way when the state was saved.
			loadingActive = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			loadingActive = showingActive = false;
		}

		Intent intent = getIntent();

		// The AutoPlayTrack extra is read only on a fresh start, so a rotation does not replay it.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnConnect = false;
		// When the manager is busy, no new request is sent and the receiver picks up its result.
		// needRefresh is recomputed only on a fresh start, because saved state restored it
		// otherwise.
		if (Radio46268_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio46268_track_types, R.array.Radio46268_track_files);
			}

			if (Radio46268_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio46268_track_types, R.array.Radio46268_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;
				// The max age is one day, 24×60×60×1000 = 86,400,000 ms, except 0 while a
				// track-info dialog or fetch is being restored.
				loadPlaylist(!showingTrackInfo && !loadingActive ? 24 * 60 * 60 * 1000 : 0);
			}
			else
			{
				// A list that is not expandable is built in place from the four resource arrays,
				// with no round trip through the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.name = "Radio46268/radio_playlist_306227_271569_46268";
				Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Radio46268_track_files, R.array.Radio46268_track_titles, R.array.Radio46268_track_descriptions, R.array.Radio46268_track_types);
				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();
				refreshPlaylistView();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Passing -1 makes applyThemeColors use the toolbar theme's text color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		// The track-info dialog keeps its inflated view in trackInfoView for onPrepareDialog to
		// fill, and OK or cancel clears showingTrackInfo. The progress dialog's cancel stops a
		// running metadata task and does nothing more when none runs.
		Dialog dialog = null;

		switch (dialogId)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);

				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface arg0)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case GET_TRACK_INFO:
			{
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface arg0)
					{
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(GET_TRACK_INFO);
						}
					}
				});
				dialog = progress;
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(dialogId);
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The refresh action stays only when needRefresh is set, and a spinner requested before
		// the menu existed starts now. The inflater and false go to the base class's
		// three-argument overload.
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{

				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinning)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels the metadata task and drops the service reference. Unbinding has already
		// happened in onStop.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		Playlist.RepeatMode repeatMode;
		boolean handled = false;

		switch (itemId)
		{
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			}


			// Prefers the service's now-playing text and shareable URI. Otherwise it builds the
			// text from the list's current item, and an empty result falls back to the app text.
			case R.id.share:
			{
				String nowPlayingText = "";

				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, title);
					}

					AudioItem item2 = audioService.getCurrentItem();

					if (item2 != null && item2.hasShareableUri())
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText = nowPlayingText + " ";
						}

						nowPlayingText = nowPlayingText + item2.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem item2 = playlist.getCurrentItem();

						nowPlayingText = buildNowPlayingText(item2);
					}
				}

				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to, AppText.getText(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// Scroll and player state are saved first, so the rebuilt list can be scrolled
				// back, and then the list is expanded again.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				return true;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
				handled = true;
				break;
			}
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Scroll position and player state are saved on every pause.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		// For track info, each optional section (artist, album, year, stream, description) shows
		// its heading, rule and text when its field is non-empty and hides them otherwise. The
		// title falls back to track_has_no_title.
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId)
		{
			case DIALOG_TRACK_INFO:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView contentText = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (contentText != null)
					{
						String titleString = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);

						contentText.setText(titleString);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}

						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}

						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}

						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// Posting delays scrollTo until after the new description text has
								// been laid out.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case GET_TRACK_INFO:
			{
				// Live streams fetch stream metadata only when isNewLink passes; otherwise the
				// dialog opens at once with the empty result. Other items read tags from an asset
				// file or from the remote URI. Their listener shows the dialog first, then posts
				// the tags with a second showDialog so onPrepareDialog fills it again.
				final AudioItem item = pendingTrackItem;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isNewLink(item.uri))
						{
							pendingTrackItem = item;

							ShoutcastMetadataTask task2 = new ShoutcastMetadataTask(new ShoutcastMetadataTask.Listener()
							{
								@Override
								public final void onMetadataLoaded(DownloadResult result)
								{
									currentTask = null;
									pendingTrackItem = null;
									showTrackInfo(item, result);
								}

								public final void onTaskFinished()
								{
								}

								public final void onTaskStarted()
								{
								}
							});

							currentTask = task2;
							task2.execute(new String[] { item.uri});
						}
						else
						{
							showTrackInfo(item, DownloadResult.empty());
						}
					}
					else
					{
						pendingTrackItem = item;

						ShoutcastTreeTask.Listener taskListener = new ShoutcastTreeTask.Listener()
						{
							@Override
							public final void onMetadataLoaded(final String title, final String album, final String artist, final String year)
							{
								currentTask = null;
								pendingTrackItem = null;
								showTrackInfo(item, null);
								mainHandler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										if (title != null && title.length() > 0)
										{
											trackInfoTitle = title;
										}
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}

							public final void onTaskFinished()
							{
							}

							public final void onTaskStarted()
							{
							}
						};

						if (item.isAsset())
						{
							AssetMetadataTask assetInfoTask = new AssetMetadataTask(taskListener);
							currentTask = assetInfoTask;

							try
							{
								String uri = item.uri;
								String audioFolder = playlist != null ? playlist.folder : null;

								// Example: folder "music" and uri "a.mp3" open "music/a.mp3". An
								// absent or empty folder uses the uri as it is.
								if (audioFolder != null && !"".equals(audioFolder))
								{
									uri = audioFolder + "/" + uri;
								}

								AssetFileDescriptor afd = getAssets().openFd(uri);

								assetInfoTask.execute(new AssetFileDescriptor[]{ afd });
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the dialog still appears with the
								// item's own title and description.
								e.printStackTrace();
								currentTask = null;
								pendingTrackItem = null;

								if (mainHandler != null)
								{
									mainHandler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											showTrackInfo(item, null);
										}
									});
								}
							}
						}
						else
						{
							RemoteMetadataTask streamInfoTask = new RemoteMetadataTask(taskListener);
							currentTask = streamInfoTask;
							streamInfoTask.execute(new String[] { item.uri});
						}
					}
				}
				else
				{
					if (mainHandler != null)
					{
						mainHandler.post(new Runnable()
						{
							@Override
							public final void run()
							{
							}
						});
					}
				}

				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// pendingRingtoneType carries the track position here, and a denied or empty result does
		// nothing. The pending fields are cleared after every result, including codes passed on to
		// the base class.
		switch (requestCode)
		{
			case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SET_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SET_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SET_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

				break;
			}
		}

		pendingPermissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Re-syncs with the manager's last status: EXPANDED leads to another expansion, and SAVED
		// to a load with a one-day maximum age.
		if (playlistExpandable)
		{
			AdManager.onActivityRestart();

			PlaylistStatus status = Radio46268_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			{
				if (status == PlaylistStatus.SAVED)
				{
					loadPlaylist(86400000);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBad7Html);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is written only while the dialog is showing. Otherwise no value is
		// stored and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);

			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Binds with action START and player type 3 unless already bound or binding, then
		// registers the three local receivers. The null checks stop a second registration, and
		// onStop undoes both.
		streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound)
		{
			if (!serviceBinding)
			{
				serviceBinding = true;

				Intent intent = new Intent("quavonix.british.radio.ws.audio.action.START", null, this, AudioService.class);

				intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);

				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("quavonix.british.radio.ws.broadcast.STATE_CHANGED");

			filter.addAction("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.british.radio.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.british.radio.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.british.radio.ws.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET");

			filter.addAction("quavonix.british.radio.ws.SetRingtoneService.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("quavonix.british.radio.ws.Radio46268.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("quavonix.british.radio.ws.Radio46268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.british.radio.ws.Radio46268.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.british.radio.ws.Radio46268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.british.radio.ws.Radio46268.PlaylistManager.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves an expandable list unless the manager is already saving or expanding. Then it
		// cancels the cache sync, unbinds, and unregisters the receivers. serviceBinding is
		// cleared along with serviceBound, so the next onStart binds again.
		if (playlistExpandable)
		{
			if (!Radio46268_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The title view and seek bar references are dropped. They are looked up again later, and
		// updatePlaybackUi then fetches the title anew.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int siteMainColor, int siteDarkColor)
	{
		// A real main color (not -1) becomes the control bar background. The dark color goes to
		// applyThemeColors, where -1 again means the theme's color.
		if (siteMainColor != -1)
		{
			toolbarColor = siteMainColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(siteDarkColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		// Records the request, then offers the system write-settings page for this package. The
		// result comes back to onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION, and any
		// other button or a cancel clears the pending fields.
		pendingPermissionRequestCode = requestCode;
		pendingRingtoneType = index;

		DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri = Uri.parse("package:quavonix.british.radio.ws");

						intent.setData(uri);
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);

						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingPermissionRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}

					default:
					{
						pendingPermissionRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), okButtonListener, cancelListener);
	}

}
