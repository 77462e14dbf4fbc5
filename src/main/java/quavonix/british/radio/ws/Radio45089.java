/*
 * Shows a radio playlist in a list, binds to the playback service and mirrors its state in play,
 * pause and stop controls, a seek bar, an elapsed-time label and a track title. The playlist is
 * built directly from resource arrays, or requested from the playlist manager service, which loads
 * a saved JSON file or expands the resource lists and answers with local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver turns player broadcasts into UI updates, but only
 * while the service is playing this activity's playlist. onStart binds to the service and
 * registers the receivers; onStop saves the playlist, unbinds and unregisters them. Context-menu
 * actions set ringtones after permission checks, share, control caching, or fetch track metadata
 * through background tasks shown in two dialogs.
 */
package quavonix.british.radio.ws;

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
import android.support.v4.view.MenuItemCompat;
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

public class Radio45089 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Background pass that reconciles the cache service's record for each playlist item with the
	 * files on disk and with the player's state, returning Boolean.TRUE if any record changed;
	 * owner must be set before execute(), and onStop cancels the running instance.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio45089 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			// The Boolean comes from doInBackground; a cancelled task skips the redraw even if
			// records changed.
			Boolean changed = (Boolean)o;
			if (!isCancelled() && changed.booleanValue()) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean changed = false;
			// Both a playlist and a bound cache service are needed; without either the task does
			// no work and reports false.
			if (owner.playlist == null || owner.cacheService == null) {
				if (owner.playlist != null) {
					AudioCacheService cacheService = owner.cacheService;
				}
			} else {
				// Storage availability is read once per run, so a mount change during the loop
				// only takes effect on the next run.
				boolean storageReadable = NetworkState.canUseCache();
				boolean storageWritable = NetworkState.canDownload();
				if (owner.audioService != null) {
					boolean isPlaylistPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in as the
					// current one, and isPlaylistPlaying gates every play-state update below.
					AudioItem currentAudioItem = isPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = owner.playlist.size();
					// Cancellation ends the loop early; changes already made are still reported
					// through the returned flag.
					for (int index = 0; index < itemCount && !isCancelled(); index++) {
						AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrentItem = item.matches(currentAudioItem);
							if (owner.cacheService.isTracked(fromUri)) {
								CacheItem cacheItem = owner.cacheService.getItem(fromUri);
								// A record marked complete whose file is gone, or that cannot be
								// checked because storage is unreadable, is marked incomplete so
								// the row stops offering offline playback.
								if (cacheItem.complete) {
									boolean fileFound = storageReadable && owner.isCachedFileAvailable(cacheItem.fileName);
									if (!fileFound) {
										owner.cacheService.setComplete(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileFound = storageReadable && owner.isCachedFileAvailable(cacheItem.fileName);
									if (fileFound) {
										owner.cacheService.setComplete(fromUri, true);
									} else {
										owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when storage is writable,
								// the item is cacheable and it is not a live stream.
								if (storageWritable && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable()) {
										if (!item.type.isLiveStream()) {
											owner.cacheService.download(item.uri);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING record that no longer belongs to the
									// service's current item is set to STOPPED, so only one row
									// shows an active indicator.
									if (!isPlaylistPlaying || !isCurrentItem) {
										owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED to
							// match the player; a stopped player leaves the record unchanged here.
							if (isPlaylistPlaying && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only file presence is reconciled: no downloads are
					// started and no play states are touched.
					int itemCount = owner.playlist.size();
					for (int index = 0; index < itemCount && !isCancelled(); index++) {
						AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							String fromUri = item.uri;
							if (owner.cacheService.isTracked(fromUri)) {
								CacheItem cacheItem = owner.cacheService.getItem(fromUri);
								if (!cacheItem.complete) {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileFound = storageReadable && owner.isCachedFileAvailable(cacheItem.fileName);
										if (fileFound) {
											owner.cacheService.setComplete(fromUri, true);
										} else {
											owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								} else {
									boolean fileFound = storageReadable && owner.isCachedFileAvailable(cacheItem.fileName);
									if (!fileFound) {
										owner.cacheService.setComplete(fromUri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}
	}

	/**
	 * Receives the audio service's local broadcasts; every action is ignored unless the service is
	 * bound and playing the same playlist as this activity.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("quavonix.british.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("quavonix.british.radio.ws.extra.STATE");
				intent.getIntExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the extra is missing or names no PlayerState, so the
				// service must always send a valid state name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						// Stopping the blinker alone could leave the time label hidden mid-blink,
						// so it is made visible again.
						if ((blinker != null) && (timeCurrentView != null)) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						// The seek bar reference is dropped in onStop, so it is looked up again
						// before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(quavonix.british.radio.ws.R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinker != null) && (timeCurrentView != null)) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// The title is blanked unless it already shows the no-track string, which
						// is kept as is.
						if (statusText != null && !statusText.equals(getString(quavonix.british.radio.ws.R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// refreshPlaybackUi reads the current position and schedules
						// progressRunnable, which keeps the label ticking while playing.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if ((blinker != null) && (timeCurrentView != null)) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// While paused the blinker toggles the elapsed-time label so the pause is
						// visible.
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws the list so per-row play indicators follow the
				// player; recyclerView is set in onCreate before the receiver is registered in
				// onStart.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// The seek position extra drives both the seek bar, when present, and the time label,
			// formatted by TimeFormatter.
			if ("quavonix.british.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String timeString = TimeFormatter.format(seekPosition);
					setTimeText(timeString);
				} else {
					int seekPosition = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
					String timeString = TimeFormatter.format(seekPosition);
					setTimeText(timeString);
				}
				return;
			}
			if ("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("quavonix.british.radio.ws.extra.NOW_PLAYING_TEXT");
				// Missing or empty text shows the no-track string; non-empty text that arrives
				// while the player is stopped blanks the title instead, unless the title already
				// shows the no-track string.
				if (text == null || text.length() == 0) {
					text = getString(quavonix.british.radio.ws.R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
							statusText != null && !statusText.equals(getString(quavonix.british.radio.ws.R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
				return;
			}

			// Track changes are consumed without a UI update; the following state broadcasts carry
			// the new title and position.
			if ("quavonix.british.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			if ("quavonix.british.radio.ws.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE");
				// Player errors replace the track title, so the message stays visible until the
				// next title update.
				if (error != null) {
					setTrackTitle(error);
				}
				return;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded playlist replaces the
	 * activity's playlist and is handed to the audio service; a failed load falls back to
	 * expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist restoredPlaylist = null;
			boolean resumePlayback = false;
			String action = intent.getAction();
			boolean bLoaded = "quavonix.british.radio.ws.Radio45089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			if (bLoaded) {
				// Computed before the playlist field is replaced, so it compares the service's
				// playlist with the one shown until now; true when the service has no playlist or
				// already plays this one.
				resumePlayback = ((audioService != null) && (
						(audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
				// Modes missing from the restored playlist fall back to OFF and getPlaylistMode.
				Playlist.RepeatMode restoredRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode restoredShuffle = getPlaylistMode();
				restoredPlaylist = Radio45089_PlaylistManager.getCurrentPlaylist();
				if (restoredPlaylist != null) {
					// Modes only fill in values the saved file lacks; modes stored with the
					// playlist win.
					playlist = restoredPlaylist;
					if (playlist.repeatMode == null) {
						playlist.repeatMode = restoredRepeat;
					}
					if (playlist.shuffleMode == null) {
						playlist.shuffleMode = restoredShuffle;
					}
					// Order matters: the service gets the new playlist with its current track
					// carried over, the adapter is rebuilt, and the result is saved back through
					// the manager.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					savePlaylist();
					// When the service was idle or on this playlist, it is pointed at the new
					// instance and marked with player type 3.
					if (resumePlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();
					// A paused player restarts the blinker, since no state broadcast arrives for a
					// playlist swap.
					if ((audioService != null) && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
				return;
			}

			if ("quavonix.british.radio.ws.Radio45089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist exists, so the playlist is rebuilt from resources; the
				// result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
				return;
			}

			// Unlike a load, an expansion always resets repeat to OFF and takes the current
			// shuffle mode, and it is not saved here because the expand request already asks the
			// manager to save.
			if ("quavonix.british.radio.ws.Radio45089.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				resumePlayback = ((audioService != null) && (
						(audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode restoredRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode restoredShuffle = getPlaylistMode();
				restoredPlaylist = Radio45089_PlaylistManager.getCurrentPlaylist();
				if (restoredPlaylist != null) {
					playlist = restoredPlaylist;
					playlist.repeatMode = restoredRepeat;
					playlist.shuffleMode = restoredShuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (resumePlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh spinner stops whether or not the manager produced a playlist.
				stopRefreshAnimation();
			} else if ("quavonix.british.radio.ws.Radio45089.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("quavonix.british.radio.ws.Radio45089.PlaylistManager.broadcast.ERROR".equals(action)) {
				String sStatus = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS");
				if (sStatus != null) {
					// The status extra must name a PlaylistStatus value; only a failed expansion
					// has visible state to undo, the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("quavonix.british.radio.ws.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog;
	 * GETTING_TRACK_INFO shows a spinner while metadata loads, TRACK_INFO shows the result.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();


	/**
	 * Resource id of the app name, filled in onCreate and used as the fallback text when sharing.
	 */
	int appNameId = -1;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	private PlaylistLoader cacheListener;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Ringtone request waiting on a permission prompt: the request code (1 ringtone, 2
	 * notification, 3 alarm) and the playlist index; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarColor;
	private AudioService audioService;
	/**
	 * Set while the cache service connection is live; cleared in onServiceDisconnected.
	 */
	private boolean cacheBound;
	private Radio45089.CacheSyncTask syncTask;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private ImageButton stopButton;
	/**
	 * Tint for control icons and text; applyToolbarColors overwrites both values from a swatch
	 * color or the toolbar theme.
	 */
	private int iconColor = -536870913;
	private int darkIconColor = -536870913;
	/**
	 * serviceBound is true once the player service is connected; serviceBinding marks a bind
	 * already requested, so onStart and playTrack do not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionVisible = true;
	/**
	 * True while the track info dialog should be visible; saved across recreation and cleared by
	 * the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	private boolean blinkVisible = false;

	/**
	 * Contents of the track info dialog, kept in fields so onPrepareDialog can fill the view and
	 * onSaveInstanceState can restore them after rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched and the task doing it; the item is saved as
	 * "GettingTrackInfo" so a recreated activity can restart the fetch.
	 */
	AudioItem pendingItem;
	ShoutcastTreeTask pendingTask;
	/**
	 * URL for which live-stream metadata is not fetched; it is compared in hasNewHtml and may be
	 * written from a background thread, so it is volatile.
	 */
	volatile String lastBadHtml;

	/**
	 * Last text written to the title view, saved in instance state and compared against the
	 * no-track string when playback stops.
	 */
	private String statusText;
	/**
	 * playlistExpandable says the resource list needs the manager service; retainingConfig is set
	 * during a configuration change and cleared in onPause.
	 */
	private boolean playlistExpandable;
	private boolean playFirstPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshNeeded keeps the refresh menu item; progressActive records a spinner requested before
	 * that item existed, so onCreateOptionsMenu can start it.
	 */
	private boolean progressActive;
	private boolean refreshNeeded;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private View trackInfoView;
	/**
	 * Track index from the launching intent, played once the service and list are ready; -1 means
	 * none.
	 */
	private int autoPlayTrack = -1;
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate; -1 until read.
	 */
	private int rotation = -1;

	private Playlist playlist;

	// Toggles the elapsed time on and off while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				// Flipping the flag on each tick alternates the label between visible and
				// invisible.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Stores the request, then checks the storage permission; if missing, it shows a rationale
	 * dialog or requests it directly, and onRequestPermissionsResult finishes the job. With
	 * permission already granted, request codes 1, 2 and 3 map to ringtone types 1, 2 and 4 and
	 * the pending request is cleared.
	 */
	private void startRingtoneSave(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(quavonix.british.radio.ws.R.string.file_save_permission_request),
								  new DialogInterface.OnClickListener() {
									  @Override
									  public void onClick(DialogInterface dialog, int whichButton) {
										  switch (whichButton) {
											  // -1 is DialogInterface.BUTTON_POSITIVE; the
											  // negative button clears the pending request, just
											  // like cancelling the dialog.
											  case -1:
												  // The stored request code is reused as the
												  // permission request code, so
												  // onRequestPermissionsResult can tell which ringtone
												  // type to set.
												  ActivityCompat.requestPermissions(Radio45089.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
												  break;
											  default:
												  pendingRequestCode = -1;
												  pendingItemIndex = -1;
												  break;
										  }
									  }
								  },
								  new DialogInterface.OnCancelListener() {
									  @Override
									  public void onCancel(DialogInterface dialog) {
										  pendingRequestCode = -1;
										  pendingItemIndex = -1;
									  }
								  });
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		switch (requestCode) {
			case 1:
				setRingtone(itemIndex, 1);
				break;
			case 2:
				setRingtone(itemIndex, 2);
				break;
			case 3:
				setRingtone(itemIndex, 4);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as the
	 * maximum-age extra; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("quavonix.british.radio.ws.Radio45089.PlaylistManager.action.LOAD", null, this, Radio45089_PlaylistManager.class);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45089_playlist.json");
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * One listener serves both buttons; it tells them apart by the button value it receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
					 .setPositiveButton(android.R.string.ok, listener)
					 .setNegativeButton(android.R.string.cancel, listener)
					 .setOnCancelListener(cancelListener)
					 .create()
					 .show();
	}

	/**
	 * May be called from a metadata task's callback, so the dialog work is posted to the
	 * main-thread handler; the pending fields are cleared first so a cancel no longer targets a
	 * finished task.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if (result != null && result != DownloadResult.empty()) {
						String sep = System.getProperty("line.separator");
						String sTitle;
						// For example item title "Radio One" and song title "Song" give "Radio
						// One", two line separators, then "Song"; an empty song title leaves the
						// item title alone.
						if (result.getSongTitle().length() > 0) {
							sTitle = item.title + sep + sep + result.getSongTitle();
						} else {
							sTitle = item.title;
						}
						trackInfoTitle = sTitle;
						// A non-zero status picks the online string; the listener, peak, maximum
						// and bitrate lines are joined with line separators into one block.
						String sOfflineOnline = getString(result.status != 0 ?
														  quavonix.british.radio.ws.R.string.metadata_status_online : quavonix.british.radio.ws.R.string.metadata_status_offline);
						String sListeners = getString(quavonix.british.radio.ws.R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						String sPeakListeners = getString(quavonix.british.radio.ws.R.string.metadata_peak_listeners, result.peakListeners);
						String sMaxListeners = getString(quavonix.british.radio.ws.R.string.metadata_max_listeners, result.maxListeners);
						String sBitrate = getString(quavonix.british.radio.ws.R.string.metadata_bitrate, result.bitrate);
						trackInfoShoutcast = sOfflineOnline + sep + sListeners + sep + sPeakListeners + sep + sMaxListeners + sep + sBitrate;
					} else {
						// A null or empty result leaves only the item title and hides the stream
						// section, because onPrepareDialog hides empty strings.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * On connect it takes the service from the binder, refreshes the controls, and reconciles
	 * playlists: an empty service gets this playlist; a service already on the same playlist lends
	 * its instance, so the list shows the service's current index and state.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder b = (ServiceBinder)service;
			// The service comes from a reference held by the binder and is null-checked below
			// before use.
			audioService = (AudioService)b.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if ((audioService != null) && isPlayingPlaylist()) {
				AudioService.PlayerState state = audioService.getState();
				if (state == AudioService.PlayerState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist lastPlaylist = audioService.getPlaylist();
				if ((lastPlaylist == null) || (lastPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(lastPlaylist)) {
						// Adopting the service's instance keeps the activity and the service
						// sharing one playlist object, so index changes show up on both sides.
						playlist = lastPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							((PlaylistAdapter)adapter).setPlaylist(lastPlaylist);
						}
					}
				}
				// A track from the launching intent takes precedence over playing the first track;
				// both flags are cleared so this happens once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect it switches the cache service to the shared cache file, then merges this
	 * activity's own cache file into it; the merge must follow the switch.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder b = (ServiceBinder)service;
			cacheService = (AudioCacheService)b.serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.loadAndMerge("Radio45089_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Builds share text for an item. Example: title "Jazz", album "Live", no artist, year "1999"
	 * gives "Jazz (Live, 1999)", followed by the URI when it is shareable. An empty title uses the
	 * URI, and a null item passes an empty string into the listening_to format.
	 */
	private String describeNowPlaying(AudioItem nowPlaying) {
		String mediaTitle = "";
		if (nowPlaying != null) {
			String itemTitle = nowPlaying.title;
			if (itemTitle == null || itemTitle.length() <= 0) {
				String itemUrl = nowPlaying.uri;
				if ((itemUrl != null) && (itemUrl.length() > 0)) {
					mediaTitle = nowPlaying.uri;
				}
			} else {
				String trackAlbum = nowPlaying.album;
				String trackArtist = nowPlaying.artist;
				String trackDate = nowPlaying.year;
				boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
				boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
				boolean hasDate = (trackDate != null) && (trackDate.length() > 0);
				String details = "";
				if (hasAlbum || hasArtist || hasDate) {
					details = itemTitle + " (";
					if (hasAlbum) {
						details += trackAlbum;
						if (hasArtist) {
							details = details + ", " + trackArtist;
						}
						if (hasDate) {
							details = details + ", " + trackDate;
						}
					} else if (hasArtist) {
						details = details + trackArtist;
						if (hasDate) {
							details = details + ", " + trackDate;
						}
					} else if (hasDate) {
						details = details + trackDate;
					}
					details = details + ")";
				} else {
					details = itemTitle;
				}
				if (nowPlaying.hasShareableUri()) {
					if (details.length() > 0) {
						details += " ";
					}
					details += nowPlaying.uri;
				}
					mediaTitle = details;
			}
		}

		return getString(quavonix.british.radio.ws.R.string.listening_to, mediaTitle);
	}

	/**
	 * Applies the repeat mode to the service and the playlist, then stores its name under
	 * REPEAT_MODE in the app preferences; a non-empty message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on both the activity's playlist and the service's playlist, which may be the
	 * same object, then stores it under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button appears only while playing this activity's playlist; in every other
		// case the play button shows.
		boolean showPauseButton = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(quavonix.british.radio.ws.R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(quavonix.british.radio.ws.R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Opens the system write-settings screen with request code 50 after confirmation;
	 * onActivityResult resumes the saved ringtone request if the permission was granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(quavonix.british.radio.ws.R.string.write_settings_permission_request),
						  new DialogInterface.OnClickListener() {
							  @Override
							  public void onClick(DialogInterface dialog, int whichButton) {
								  switch (whichButton) {
									  case -1:
										  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
										  intent.setData(Uri.parse("package:quavonix.british.radio.ws"));
										  startActivityForResult(intent, 50);
										  return;
									  default:
										  pendingRequestCode = -1;
										  pendingItemIndex = -1;
										  return;
								  }
							  }
						  },
						  new DialogInterface.OnCancelListener() {
							  @Override
							  public void onCancel(DialogInterface dialog) {
								  pendingRequestCode = -1;
								  pendingItemIndex = -1;
							  }
						  });
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml.
	 */
	private boolean hasNewHtml(String tooBigForTwitterUrl) {
		boolean newHtml;
		if ((tooBigForTwitterUrl == null) || (tooBigForTwitterUrl.equals(lastBadHtml))) {
			newHtml = false;
		} else {
				newHtml = true;
		}
		return newHtml;
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file exists under
	 * the cache service's path.
	 */
	private boolean isCachedFileAvailable(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getFilePath(filename)).exists();
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service has no playlist, the new one is handed over directly. Otherwise the
		// activity's playlist field, which both callers have already set to newPlaylist, is
		// compared with the service's playlist; a different playlist with another identity is left
		// alone.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if it still points at the item the
					// service is playing; otherwise the item is looked up in the new list by item,
					// then by URI. Example: the service plays "B" at index 4 and the new list has
					// "B" at 6, so index 6 is selected.
					int currentId = servicePlaylist.getCurrentIndex();
					if ((currentId == -1) ||
							(!AudioItem.isSame(servicePlaylist.getItem(currentId), audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentId = newPlaylist.indexOf(currentItem);
							if (currentId == -1) {
								currentId = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentId = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentId)) {
						newPlaylist.setCurrentIndex(currentId);
					}
				}
				// The new playlist takes the service's player state, so list rows show the correct
				// play status.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reuses one Toast and updates its text, so a new message replaces the one on screen instead
	 * of queueing behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Looks up the time view lazily because onStop drops cached view references.
	 */
	private void setTimeText(String positionString) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(quavonix.british.radio.ws.R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(positionString);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int defaultColor, int darkColor) {
		// -1 means no swatch color, so the controls bar keeps its layout background.
		if (defaultColor != -1) {
			toolbarColor = defaultColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(quavonix.british.radio.ws.R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(darkColor);
	}

	private void applyToolbarColors(int darkColor) {
		// Without a dark swatch color, the icon color comes from the toolbar theme's text color;
		// the secondary color is derived from the same theme, or equals the icon color when no
		// theme resolves.
		if (darkColor == -1) {
			int themeId = ThemeUtils.resolveAttribute(this, quavonix.british.radio.ws.R.attr.toolbar_theme);
			if (themeId != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getToolbarColors(this, themeId));
			}
		} else {
			iconColor = darkColor;
		}
		darkIconColor = iconColor;
		int themeId = ThemeUtils.resolveAttribute(this, quavonix.british.radio.ws.R.attr.toolbar_theme);
		if (themeId != 0) {
			darkIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getToolbarColors(this, themeId), iconColor);
		}
		ImageView playImage = (ImageView)findViewById(quavonix.british.radio.ws.R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(quavonix.british.radio.ws.R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView)findViewById(quavonix.british.radio.ws.R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(iconColor);
		}

		TextView timeTextNext = (TextView)findViewById(quavonix.british.radio.ws.R.id.time_current);
		if (timeTextNext != null) {
			timeTextNext.setTextColor(iconColor);
		}

		ImageView stopImage = (ImageView) findViewById(quavonix.british.radio.ws.R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Needs external storage in the "mounted" state. Live streams are refused, and the phone
	 * ringtone (type 1) needs telephony; otherwise the item, playlist folder and type go to
	 * SetRingtoneService. Errors show a long toast.
	 */
	private void setRingtone(int itemIndex, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
			} else {
				Toast.makeText(this, quavonix.british.radio.ws.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
								   getString(quavonix.british.radio.ws.R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
								   Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && ringtoneType == 1) {
					Toast.makeText(this,
								   quavonix.british.radio.ws.R.string.unable_to_set_ringtone_on_wifi,
								   Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, quavonix.british.radio.ws.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
						   getString(quavonix.british.radio.ws.R.string.unable_to_set_no_external_storage,
						   			 ringtoneTypeName(ringtoneType)),
						   Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Records the text in statusText before showing it, so it survives recreation and the
	 * stopped-state check can compare against it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(quavonix.british.radio.ws.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Marks the index current, resolves the item through the adapter, hands the playlist to the
	 * service and starts the play action with the index. Nothing happens if the item or the
	 * service is missing.
	 */
	private void playTrack(int nextTrackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(nextTrackIndex);
		}
		AudioItem nextItem = null;
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (playlistAdapter != null) {
			nextItem = (AudioItem)playlistAdapter.getItem(nextTrackIndex);
		}
		if (nextItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", nextTrackIndex);
			startService(intent);
			// Clearing the view reference makes refreshPlaybackUi look it up again and reload the
			// now-playing text, which it only does when the reference is null.
			trackTitleView = null;
			// If not yet bound it binds with the same intent; onServiceConnected then refreshes
			// the UI.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private boolean canWriteSettings() {
		boolean isWriteSettingsAllowed;
		// Write-settings permission is a runtime check only from API 23; earlier versions report
		// true.
		if (Build.VERSION.SDK_INT >= 23) {
			isWriteSettingsAllowed = Settings.System.canWrite(this);
		} else {
			isWriteSettingsAllowed = true;
		}
		return isWriteSettingsAllowed;
	}

	/**
	 * Maps ringtone types 1, 2 and 4 to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
			case 1:
				typeName = getString(quavonix.british.radio.ws.R.string.ringtone);
				break;
			case 2:
				typeName = getString(quavonix.british.radio.ws.R.string.notification_sound);
				break;
			case 4:
				typeName = getString(quavonix.british.radio.ws.R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	private boolean hasTelephony() {
		// A device counts as having telephony unless the telephony manager exists and reports
		// PHONE_TYPE_NONE.
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = false;
		}
		return hasTelephony;
	}

	/**
	 * Returns "radio_event".
	 */
	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		// Registers a freshly built playlist with the manager's static holder, then asks the
		// manager to expand the four resource arrays into it and save the result; completion
		// arrives as PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING.
		Intent intent = new Intent("quavonix.british.radio.ws.Radio45089.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio45089_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio45089/radio_playlist_306227_271569_45089";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio45089_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID", quavonix.british.radio.ws.R.array.Radio45089_track_files);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID", quavonix.british.radio.ws.R.array.Radio45089_track_titles);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", quavonix.british.radio.ws.R.array.Radio45089_track_descriptions);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", quavonix.british.radio.ws.R.array.Radio45089_track_types);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45089_playlist.json");
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Starts the refresh spinner, or marks it pending if the menu is not built yet.
		updateRefreshProgress();
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, restores the scroll
	 * position saved by savePlaybackState, and then may start a pending autoplay.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
				return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, quavonix.british.radio.ws.R.layout.audio_list_row_radio45089));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				int currentTrack = autoPlayTrack;
				Playlist serviceList = audioService.getPlaylist();
				boolean isServicePlayingOurList = playlist.isSamePlaylist(serviceList);
				// Autoplay fires only when the service is stopped, or paused on another playlist,
				// so active playback of this list is never restarted; the request is cleared
				// either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isServicePlayingOurList)) {
					playTrack(currentTrack);
				}
				autoPlayTrack = -1;
				playFirstPending = false;
			} else if (playFirstPending) {
				Playlist serviceList = audioService.getPlaylist();
				boolean isServicePlayingOurList = playlist.isSamePlaylist(serviceList);
				if (audioService.isStopped() || (audioService.isPaused() && !isServicePlayingOurList)) {
					playTrack(0);
				}
				playFirstPending = false;
			}
		}
	}

	private SharedPreferences getAppPreferences() {
		// Preference file shared with other audio screens under a fixed name; holds REPEAT_MODE
		// and PLAYLIST_MODE.
		return getSharedPreferences("quavonix.british.radio.ws.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Shuffle mode from the playlist, else from the service, else SEQUENTIAL; it returns null when
	 * the playlist exists but has no mode set.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode theMode = null;
		if (theMode == null) {
			if (playlist != null) {
				theMode = playlist.shuffleMode;
			} else if (audioService != null) {
				theMode = audioService.getShuffleMode();
			} else {
				theMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return theMode;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Saves the first fully visible row, falling back to 0 when none is fully visible,
			// along with the player state and current index, in the activity's own preferences.
			int currentFirstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentFirstVisibleItem == RecyclerView.NO_POSITION) {
				currentFirstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentFirstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and its playlist is the same playlist as this
	 * activity's, by isSamePlaylist.
	 */
	private boolean isPlayingPlaylist() {
		boolean isPlaylistPlaying;
		if (audioService != null && playlist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			isPlaylistPlaying = playlist.isSamePlaylist(currentPlaylist);
		} else {
			isPlaylistPlaying = false;
		}
		return isPlaylistPlaying;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Pulls title, position and play state from the service when it plays this playlist; nothing
	 * changes otherwise.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				String trackTitle;
				// The title is loaded only when no title view is cached, so callers that want a
				// fresh title clear trackTitleView first.
				if (trackTitleView == null) {
					trackTitle = audioService.getNowPlayingText();
					setTrackTitle(trackTitle);
				}
				int seekPos = audioService.getPosition();
				String positionString;
				// -1 means no known position and shows "0:00"; for example 65000 would be
				// formatted by TimeFormatter.
				if (seekPos != -1) {
					positionString = TimeFormatter.format(seekPos);
				} else {
					positionString = "0:00";
				}
				setTimeText(positionString);
				// Starts the one-second ticker; progressRunnable reschedules itself while playing.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager reads the playlist from its static holder, so the holder is set before the save
	 * request is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("quavonix.british.radio.ws.Radio45089.PlaylistManager.action.SAVE", null, this, Radio45089_PlaylistManager.class);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45089_playlist.json");
		Radio45089_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * With the menu built it expands the refresh action view now; otherwise progressActive stays
	 * true until onCreateOptionsMenu can start it.
	 */
	private void updateRefreshProgress() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		progressActive = pending;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
                return getString(quavonix.british.radio.ws.R.string.Radio45089_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Updates the seek bar and label from the service once a second, reposting itself only while
	 * the service reports playing, so the loop stops on pause or stop. A position of -1 goes to
	 * the seek bar as is while the label shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int pos;
				if (seekBar != null) {
					pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the write-settings screen; if the permission was granted and a request is
		// pending, the ringtone flow resumes, otherwise the pending request is cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					startRingtoneSave(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onItemClick(int i) {
		// Negative indices mean no valid row and are ignored.
		if (i < 0) {
			return;
		}
		playTrack(i);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Each menu entry uses its group id for the action (6 info, 1 ringtone, 2 notification, 3
		// alarm, 4 share) and its item id for the row position, which onContextItemSelected
		// decodes.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, position, 0, quavonix.british.radio.ws.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(quavonix.british.radio.ws.R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, quavonix.british.radio.ws.R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, quavonix.british.radio.ws.R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, quavonix.british.radio.ws.R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, quavonix.british.radio.ws.R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(quavonix.british.radio.ws.R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		boolean isParentReachable = parentResolver.isReachable(this, "material");
		return isParentReachable;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		// Play sends the current index with player type 3; previous and next go through the
		// service when it plays this playlist, and otherwise only move the local index and redraw
		// the list.
		switch (view.getId()) {
			case quavonix.british.radio.ws.R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(),null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case quavonix.british.radio.ws.R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case quavonix.british.radio.ws.R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case quavonix.british.radio.ws.R.id.prev:
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, quavonix.british.radio.ws.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case quavonix.british.radio.ws.R.id.next:
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, quavonix.british.radio.ws.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case quavonix.british.radio.ws.R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode;
				shuffleMode = getPlaylistMode();
				// Anything other than SEQUENTIAL, including a null mode, switches back to
				// SEQUENTIAL.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(quavonix.british.radio.ws.R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(quavonix.british.radio.ws.R.string.audio_shuffle_is_off));
				}
				break;
			case quavonix.british.radio.ws.R.id.indicator_repeat:
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
				// mode counts as OFF.
				Playlist.RepeatMode repeatModedefault = (playlist != null && playlist.repeatMode != null) ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatModedefault) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(quavonix.british.radio.ws.R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(quavonix.british.radio.ws.R.string.repeating_all_songs));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(quavonix.british.radio.ws.R.string.repeating_current_song));
						break;
				}
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist position and the group id the action; -1 and unknown
		// groups go to super, and every listed group reports the event as handled.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Download and then play: builds a play intent for AudioService carrying the index,
			// playlist id, manager prefix, title and a pending load intent, so the service can
			// reload the playlist before playing. Separate request codes keep the two
			// PendingIntents distinct.
			case 11:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
						int pendingIntentIdentifier = RequestCodes.next();
						Playlist pendingPlaylist = playlist;
						String title = trackItem.title;
						Intent playIntent = new Intent("quavonix.british.radio.ws.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", position);
						playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
						if (pendingPlaylist != null) {
							playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_ID", pendingPlaylist.id);
						}
						playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio45089_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("quavonix.british.radio.ws.extra.TITLE", title);
						}
						Intent loadIntent = Radio45089_PlaylistManager.createLoadIntent(this, "Radio45089_playlist.json");
						playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, pendingIntentIdentifier, playIntent, 0);
						if (pendingPlayIntent != null) {
							// With the cache service bound the download is queued directly;
							// otherwise a DOWNLOAD intent starts the service with autoplay set.
							if (cacheService != null) {
								cacheService.queueDownload(
										trackItem.uri,
										false,
										true,
										pendingPlayIntent);
							} else {
								Intent intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", trackItem.uri);
								intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", true);
								intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(intent);
							}
						} else {
							Toast.makeText(this,
										   quavonix.british.radio.ws.R.string.error_unable_to_start_audio_service,
										   Toast.LENGTH_LONG).show();
							return true;
						}

						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Groups 1, 2 and 3 set ringtone, notification and alarm sounds, each gated by its
			// allowed flag and by the write-settings permission.
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						startRingtoneSave(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean restartCurrentTrack = false;
					// Restart: for the service's current track it seeks to 0 and clears the cached
					// progress; for another track it only clears the cached progress, which needs
					// the cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(position), 0);
						}
						restartCurrentTrack = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(position), 0);
						restartCurrentTrack = true;
					}
					if (restartCurrentTrack) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
						return true;
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean doStop = false;
					// Stop and pause act only on the service's current track of this playlist;
					// other rows fall through.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						doStop = true;
					}
					if (doStop) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					// Download without autoplay, only for cacheable items that are not live
					// streams.
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(trackItem.uri);
							return true;
						}
						Intent intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", trackItem.uri);
						intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			case 16:
				if (audioService != null && playlist != null) {
					boolean doPause = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						doPause = true;
					}
					if (doPause) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						startRingtoneSave(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						// Stores the item and opens the spinner dialog; onPrepareDialog starts the
						// metadata fetch for pendingItem.
						pendingItem = trackItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 19:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						if (cacheService != null) {
							// Deletes the cached file through the bound service, or through a
							// DELETE intent when it is not bound.
							cacheService.deleteCached(trackItem.uri);
							return true;
						} else {
							Intent intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", trackItem.uri);
							startService(intent);
							return true;
						}
					}
				}
				break;
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						startRingtoneSave(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 4:
				if (!shareAllowed) {
					break;
				}
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						// Share text comes from the row's item, with the app name as a fallback
						// when the description is empty.
						String message = describeNowPlaying(trackItem);
						if (message.length() == 0) {
							message = getString(quavonix.british.radio.ws.R.string.listening_to, AppText.getText(this, appNameId));
						}
						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this,
									   quavonix.british.radio.ws.R.string.error_could_not_get_selected_item,
									   Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
								   quavonix.british.radio.ws.R.string.error_no_playlist,
								   Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null)
					startActivity(shareIntent);
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Inflates the controls into the stub, wires the buttons, sets up the list, restores saved
	 * dialog and refresh state, and then obtains the playlist: either by asking the manager or by
	 * building it from resources, unless the manager is already busy, in which case its broadcast
	 * will deliver it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(quavonix.british.radio.ws.R.string.Radio45089_activity_title);
		ViewStub musicControlsView = (ViewStub)findViewById(quavonix.british.radio.ws.R.id.music_controls);
		if (musicControlsView != null) {
			musicControlsView.setLayoutResource(quavonix.british.radio.ws.R.layout.radio_controls);
			musicControlsView.setInflatedId(View.NO_ID);
			if (musicControlsView.inflate() == null) {
				musicControlsView.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(quavonix.british.radio.ws.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(quavonix.british.radio.ws.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(quavonix.british.radio.ws.R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(quavonix.british.radio.ws.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		Intent intent;
		if (appNameId == -1) {
			appNameId = AppText.getDefaultResId(this);
		}
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A restored dialog or a pending fetch marks track info as in progress, which changes
			// the load age below.
			gettingTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		intent = getIntent();
		// The autoplay index is read only on a fresh launch, so rotation does not replay the
		// track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;
		if (!Radio45089_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
											quavonix.british.radio.ws.R.array.Radio45089_track_types,
											quavonix.british.radio.ws.R.array.Radio45089_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86,400,000 ms is 24 hours; when track info was showing or being fetched before
				// recreation, 0 is passed instead.
				long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
				loadPlaylist(maxAge);

			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays,
				// with no service round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio45089/radio_playlist_306227_271569_45089";
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
						   	quavonix.british.radio.ws.R.array.Radio45089_track_files,
						   	quavonix.british.radio.ws.R.array.Radio45089_track_titles,
						   	quavonix.british.radio.ws.R.array.Radio45089_track_descriptions,
						   	quavonix.british.radio.ws.R.array.Radio45089_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
												quavonix.british.radio.ws.R.array.Radio45089_track_types,
												quavonix.british.radio.ws.R.array.Radio45089_track_files);
				refreshNeeded = playlistExpandable;
			}
			// When the manager is still expanding, the refresh spinner is shown again.
			if (Radio45089_PlaylistManager.isExpanding(this)) {
				updateRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(quavonix.british.radio.ws.R.id.contentAdLayout);
		AdManager.showContentAd(this, adLayout);
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 requests theme-derived icon colors until a swatch arrives in onToolbarSwatchReady.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// The info view is kept in trackInfoView so onPrepareDialog can fill it; OK and cancel
			// clear showingTrackInfo so it is not reshown after rotation.
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(quavonix.british.radio.ws.R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
									.setTitle(quavonix.british.radio.ws.R.string.track_info_dialog_title)
									.setView(trackInfoView)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											showingTrackInfo = false;
										}
									})
									.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											showingTrackInfo = false;
										}
									})
									.create();
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(quavonix.british.radio.ws.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the spinner cancels the running metadata task and removes the
						// dialog, so no result dialog follows.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(quavonix.british.radio.ws.R.menu.radio_list_options_menu, menu);
		boolean shared = shareActionVisible;
		if (shared) {
			MenuItem shareOption = menu.findItem(quavonix.british.radio.ws.R.id.share);
			if (shareOption != null) {
				shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareOption != null) {
					shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareOption.setIcon(quavonix.british.radio.ws.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(quavonix.british.radio.ws.R.id.share);
		}

		// The refresh item exists only for expandable playlists; a spinner requested before the
		// menu existed is started now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(quavonix.british.radio.ws.R.id.refresh);
			if (progressActive) {
				updateRefreshProgress();
			}

		} else {
			refreshMenuItem = null;
			menu.removeItem(quavonix.british.radio.ws.R.id.refresh);

		}
		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(quavonix.british.radio.ws.R.id.contentAdLayout);
		AdManager.showContentAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// The shuffle items leave handled false, so super also receives them after the mode is
		// set.
		switch (item.getItemId()) {
			case quavonix.british.radio.ws.R.id.goto_current_track:
				Toast.makeText(this,
							   quavonix.british.radio.ws.R.string.no_current_track,
							   Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case quavonix.british.radio.ws.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case quavonix.british.radio.ws.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case quavonix.british.radio.ws.R.id.refresh:
				// Saves the scroll position before re-expanding, so refreshPlaylistAdapter can
				// restore it when the expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case quavonix.british.radio.ws.R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case quavonix.british.radio.ws.R.id.share: {
				String message = "";
				// Prefers the service's now-playing text plus a shareable URI; without a current
				// track it describes the playlist's current item, and with no text at all it falls
				// back to the app name.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(quavonix.british.radio.ws.R.string.no_track))) {
						message = getString(quavonix.british.radio.ws.R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeNowPlaying(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					String appName = AppText.getText(this, appNameId);
					message = getString(quavonix.british.radio.ws.R.string.listening_to, appName);
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			}
			case quavonix.british.radio.ws.R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatModeOff = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatModeOff, null);
					handled = true;
				}
				break;
			case quavonix.british.radio.ws.R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatModeSingle = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatModeSingle, null);
					handled = true;
				}
				break;
			case quavonix.british.radio.ws.R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatModeAll = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatModeAll, null);
					handled = true;
				}
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Persists scroll position, player state and current index each time the activity leaves
		// the foreground.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the info dialog from the trackInfo fields; each section's heading, divider and
		// text are hidden together when its value is empty.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(quavonix.british.radio.ws.R.id.title_text);
					if (titleText != null) {
						String dialogText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(quavonix.british.radio.ws.R.string.track_has_no_title);
						titleText.setText(dialogText);
					}
					View artistHeadingText = trackInfoView.findViewById(quavonix.british.radio.ws.R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(quavonix.british.radio.ws.R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(quavonix.british.radio.ws.R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingText != null) {
							artistHeadingText.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingText != null) {
							artistHeadingText.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeadingText = trackInfoView.findViewById(quavonix.british.radio.ws.R.id.album_heading);
					View albumLine = trackInfoView.findViewById(quavonix.british.radio.ws.R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(quavonix.british.radio.ws.R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingText != null) {
							albumHeadingText.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingText != null) {
							albumHeadingText.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeadingText = trackInfoView.findViewById(quavonix.british.radio.ws.R.id.year_heading);
					View yearLine = trackInfoView.findViewById(quavonix.british.radio.ws.R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(quavonix.british.radio.ws.R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingText != null) {
							yearHeadingText.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingText != null) {
							yearHeadingText.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingText = trackInfoView.findViewById(quavonix.british.radio.ws.R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(quavonix.british.radio.ws.R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(quavonix.british.radio.ws.R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingText != null) {
							shoutcastHeadingText.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingText != null) {
							shoutcastHeadingText.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingText = trackInfoView.findViewById(quavonix.british.radio.ws.R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(quavonix.british.radio.ws.R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(quavonix.british.radio.ws.R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingText != null) {
							descriptionHeadingText.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(quavonix.british.radio.ws.R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after layout; restores the offset
								// saved in onSaveInstanceState.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingText != null) {
							descriptionHeadingText.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem trackItem = pendingItem;
			if (trackItem != null) {
				// Live streams fetch stream metadata unless the URL is in lastBadHtml. The other
				// track types show the file's tags after an asset or remote info task
				// completes.
				if (trackItem.type.isLiveStream()) {
					// Live streams fetch stream metadata unless hasNewHtml rejects the URL, in
					// which case the dialog opens with only the title and description.
					boolean canGetInfo = hasNewHtml(trackItem.uri);
					if (canGetInfo) {
						pendingItem = trackItem;
						ShoutcastMetadataTask.Listener callback = new ShoutcastMetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(DownloadResult info) {
								showTrackInfo(trackItem, (DownloadResult)info);
							}
						};
						ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
						pendingTask = task;
						task.execute(new String[]{trackItem.uri});
					} else {
						showTrackInfo(trackItem, DownloadResult.empty());
					}
				} else {
					pendingItem = trackItem;
					ShoutcastTreeTask.Listener callback = new ShoutcastTreeTask.Listener() {
						@Override
						public void onMetadataLoaded(String title, String album, String artist, String year) {
							// Runs from the task's callback, so the dialog swap is posted to the
							// main thread; an empty tag title falls back to the item title.
							pendingTask = null;
							pendingItem = null;
							trackInfoTitle = (title != null && title.length() > 0) ? title : trackItem.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = trackItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					if (trackItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						pendingTask = task;
						try {
							String subPath = trackItem.uri;
							String folderItem = playlist != null ? playlist.folder : null;
							// Asset paths are prefixed with the playlist folder: folder "music"
							// and uri "a.mp3" open "music/a.mp3".
							if (folderItem != null && !"".equals(folderItem)) {
								subPath = folderItem + "/" + subPath;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(subPath)});
						} catch (IOException ex) {
							ex.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
						return;
					}
					RemoteMetadataTask task = new RemoteMetadataTask(callback);
					pendingTask = task;
					task.execute(new String[]{trackItem.uri});
				}
			} else {
				// Without a pending item, for example after cancelling, the spinner is removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 set types 1, 2 and 4 for the pending index when granted; the
		// pending request is cleared either way.
		switch (requestCode) {
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, 4);
				}
				pendingRequestCode = -1;
				pendingItemIndex = -1;
				return;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, 2);
				}
				pendingRequestCode = -1;
				pendingItemIndex = -1;
				return;
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, 1);
				}
				pendingRequestCode = -1;
				pendingItemIndex = -1;
				return;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-syncs with the manager after returning: a previously expanded playlist is expanded
		// again, and a saved one is reloaded with a 24-hour maximum age.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Radio45089_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause clears the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		// Keys must match the ones read in onCreate, including "LastBad7Html" and
		// "GettingTrackInfo".
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is taken from the dialog view only while it is shown; otherwise
		// the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = (View)trackInfoView.findViewById(quavonix.british.radio.ws.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Binds once per start because serviceBinding guards repeat binds; receivers are
		// registered only when null, which onStop restores.
		playerType = PodcastPreferences.getPlayerType(this);
		IntentFilter filter;
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("quavonix.british.radio.ws.audio.action.START", null,
									   this, AudioService.class);
			intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			filter = new IntentFilter("quavonix.british.radio.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.british.radio.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.british.radio.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.british.radio.ws.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			filter = new IntentFilter("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.british.radio.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			filter = new IntentFilter("quavonix.british.radio.ws.Radio45089.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.british.radio.ws.Radio45089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.british.radio.ws.Radio45089.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.british.radio.ws.Radio45089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.british.radio.ws.Radio45089.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Covers a service that was already bound, since onServiceConnected does not run again
		// then.
		refreshPlaybackUi();

	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// Saves unless the manager is already saving or expanding, which would save anyway.
			if (!Radio45089_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// Cancels the cache sync, unbinds and unregisters every receiver, so no callback reaches a
		// stopped activity.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping cached views forces fresh lookups, and a reloaded title, on the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// The layout must contain the controls stub and the recycler, which onCreate looks up.
		setContentView(quavonix.british.radio.ws.R.layout.audio_main);
	}
}
