/*
 * Runs a radio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives playback by binding to AudioService and sending it action intents
 * with startService. Lifecycle order matters: onCreate builds the list or asks
 * Radio45107_PlaylistManager to load it, onStart binds the audio service and registers three local
 * broadcast receivers, and onStop saves an expandable playlist, unbinds and unregisters them. The
 * playlist field is shared with the service: on connect, load and expand, the activity either
 * adopts the service's copy of the same playlist or hands its own to the service. Receivers turn
 * service and playlist-manager broadcasts into updates of the buttons, time text, title and list
 * rows, while context menu groups route to ringtone setting, sharing, cache downloads and a track
 * info dialog fed by background metadata tasks.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
import android.widget.AdapterView;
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
 * An activity that shows a radio playlist and controls playback through the
 * audio service.
 */
public class Radio45107 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Last text put in the track title view by setTrackTitle. It is saved and restored under
	 * "StatusText" so the title survives recreation, and it is compared with the no_track string
	 * when playback stops.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
 	private SetRingtoneReceiver setRingtoneReceiver;
 	private PlaylistManagerReceiver playlistManagerReceiver;
 	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;

	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog's ScrollView. It is captured in
	 * onSaveInstanceState and reapplied by a posted scrollTo when the description is shown again;
	 * showTrackInfo resets it to 0 for a new track.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched while dialog 3 is up. It is saved as a Parcelable
	 * under "GettingTrackInfo" so a recreated activity restarts the fetch, and it is cleared once
	 * showTrackInfo runs or the fetch is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it; the live stream, asset and remote metadata tasks are all stored here.
	 */
	ShoutcastTreeTask currentTask;
	/**
	 * URI of the last live stream whose metadata fetch came back null or empty. differsFromLastBad
	 * compares against it so that stream is not queried again, and it is saved across recreation.
	 */
	volatile String lastBad7Html;

	/**
	 * True when the track resources describe playlists that Radio45107_PlaylistManager must
	 * expand; it gates loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * Asks the service connection and refreshList to start track 0 once both a playlist and a
	 * service exist. onCreate sets it false, and each consumer clears it after use.
	 */
	private boolean autoPlayOnConnect;
	
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was requested before the refresh menu item existed.
	 * onCreateOptionsMenu starts the spinner when this is true, and the flag is saved across
	 * recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
	 * this is false.
	 */
	private boolean needRefresh;

	/**
	 * True while track info dialog 2 is showing. The dialog's OK and cancel handlers clear it, and
	 * a restored true value forces a fresh playlist load in onCreate.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private PlaylistLoader pendingRequest;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private static boolean enabled = true;
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Operation waiting on a permission grant (1 ringtone, 2 notification sound, 3 alarm sound),
	 * or -1 when none. It is also the request code used for the storage permission request.
	 */
	private int pendingPermissionRequestCode = -1;
	/**
	 * Holds the playlist index of the track chosen in the context menu, which becomes the index
	 * argument of setRingtone once permission is granted; -1 means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Player type read from PodcastPreferences in onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	private int themeColor = -536870913;
	private int themeColorAlt = -536870913;
	/**
	 * serviceBound is set when onServiceConnected runs and serviceBinding when bindService is
	 * called; together they stop onStart from binding twice, and onStop resets both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkState = false;
    private final Handler mainHandler = new Handler();
	/**
	 * Display rotation read in onCreate, or -1 when no display was returned.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
	 * It is played once when the service connects or refreshList runs, then reset to -1.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Completes binding: it stores the service, refreshes the controls, restarts the blinking time
	 * when the service is paused on this playlist, and reconciles the two playlists before any
	 * pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(final ComponentName name,
				final IBinder service) {
			// The binder is expected to be a ServiceBinder, and the service is read through its
			// serviceRef.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// If the service already holds a non-empty playlist that isSamePlaylist matches, the
			// activity adopts the service's instance so both share current index and state; if the
			// service has none or an empty one, it receives this activity's playlist. A
			// non-matching service playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}						
					}
				} else {
					// The service playlist is either null or empty.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				
				// An explicit auto-play index wins over autoPlayOnConnect: it plays that track,
				// clears both requests and returns, so track 0 is not also started.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayOnConnect = false;
					return;
				}
				if (autoPlayOnConnect) {
					playTrack(0);
					autoPlayOnConnect = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its last reference.
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Cache binding switches the service to "audio_cache.dat" and then merges entries from
	 * "Radio45107_cache.dat", in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(final ComponentName name,
				IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio45107_cache.dat");
		}

		// Losing the cache service also drops any pending playlist request.
		public final void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			pendingRequest = null;
		}
	};

	/**
	 * A timer that manages a blinking play position indicator by invoking a
	 * Runnable that updates a UI element containing the play position text.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		public final void run() {
			if (timeCurrentView != null) {
				// Each tick flips blinkState, so the time text alternates between visible and
				// invisible; Blinker decides the timing.
				timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * A Runnable that updates a progress bar with the current play position
	 * every second.
	 */
	private Runnable positionUpdater = new Runnable() {
		// Reads the service position, where -1 means no position and shows "0:00". It reposts
		// itself after 1000 ms only while isPlaying is true, so pausing or stopping ends the loop.
		// With a seek bar it posts on the seek bar, otherwise on timeCurrentView.
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int playPosition = audioService.getPosition();
					if (playPosition != -1) {
						seekBar.setProgress(playPosition);
						setTimeText(TimeFormatter.format(playPosition));
					} else {
						seekBar.setProgress(playPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					int playPosition = audioService.getPosition();
					if (playPosition != -1) {
						setTimeText(TimeFormatter.format(playPosition));						
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Re-checks the cache state of each playlist track in the background.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Activity whose playlist, cache service and audio service the task reads and whose list
		 * it refreshes.
		 */
		Radio45107 radio;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Set whenever a cache entry's status or completeness changes, so onPostExecute knows
			// whether the rows need redrawing.
			boolean updated = false;

			if (radio.playlist != null && radio.audioCacheService != null) {
				// canUseCache decides whether completed files are trusted, and canDownload decides
				// whether queued downloads start.
				boolean isOnWifi = NetworkState.canUseCache();
				boolean isOnMobile = NetworkState.canDownload();
				// With an audio service, the item the service is playing on this playlist also
				// gets a live PLAYING, STREAMING or PAUSED status.
				if (radio.audioService != null) {
					// Get the currently playing track if there is one and we are playing
					// the current playlist.
					boolean playingCurrentPlaylist = radio.playlist
							.isSamePlaylist(radio.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() is compared
					// against, and the later status step is also guarded by
					// playingCurrentPlaylist.
					AudioItem playingItem = playingCurrentPlaylist ? radio.audioService.getCurrentItem()
							: AudioItem.empty();
					int ct = radio.playlist.size();
					for (int i = 0; i < ct; i++) {
						// Checked before each item so cancel(true) from onStop ends the scan
						// early; whatever was updated so far is still returned.
						if (isCancelled()) break;

						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							boolean isPlayingItem = item
									.matches(playingItem);
							if (radio.audioCacheService.isTracked(path)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(path);
								// A complete entry is demoted when the cache may not be used, its
								// file name is empty, or its file is gone from disk.
								if (cacheItem.complete) {
									if (!isOnWifi
											|| radio.audioCacheService == null
											|| cacheItem.fileName == null
											|| cacheItem.fileName
													.length() == 0
											|| !new File(radio.audioCacheService.getFilePath(
															cacheItem.fileName))
													.exists()) {
										radio.audioCacheService.setComplete(path, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isOnWifi && radio.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(radio.audioCacheService
															.getFilePath(cacheItem.fileName)).exists()) {
										radio.audioCacheService.setComplete(path, true);
									} else {
										radio.audioCacheService.setStatus(path,
												CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								// Queued downloads start only when canDownload allows and the item
								// is cacheable and not a live stream; a PLAYING or STREAMING entry
								// for an item that is no longer the playing one is marked STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (isOnMobile
										&& state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable()
											&& !item.type.isLiveStream()) {
										radio.audioCacheService.download(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									if (!playingCurrentPlaylist || !isPlayingItem) {
										radio.audioCacheService.setStatus(path,
												CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The playing item's status mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves the
							// status as it is.
							if (playingCurrentPlaylist && isPlayingItem) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setStatus(path,
												CacheItem.CacheState.STREAMING);
									} else {
										radio.audioCacheService.setStatus(path,
												CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setStatus(path,
											CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a service only completeness is reconciled; continue skips setting
					// updated for entries that are still valid or in any other state.
					int ct = radio.playlist.size();
					for (int i = 0; i < ct; i++) {
						if (isCancelled()) break;

						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							if (radio.audioCacheService.isTracked(path)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(path);
								if (cacheItem.complete) {
									if (isOnWifi
											&& radio.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(radio.audioCacheService
													.getFilePath(cacheItem.fileName)).exists()) {
										continue;
									}
									radio.audioCacheService.setComplete(path, false);
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isOnWifi
											&& radio.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(radio.audioCacheService
													.getFilePath(cacheItem.fileName)).exists()) {
										radio.audioCacheService.setComplete(path, true);
									} else {
										radio.audioCacheService.setStatus(path,
												CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								updated = true;
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService service = radio.audioCacheService;
			}
			// Boxed because this AsyncTask is the raw type and returns Object.
			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Rows are redrawn only for an uncancelled run that changed something, and only while
			// the RecyclerView exists.
			boolean updated = ((Boolean) result).booleanValue();
			if (!isCancelled() && updated && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	@Override
	public final void onItemClick(int index) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (index < 0) return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
    }	

    @Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		// Menu item ids carry the playlist index, and group ids pick the action in
		// onContextItemSelected: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
		// share.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index); 
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, as checked by isVoiceCapable.
			if (this.ringtoneAllowed && isVoiceCapable()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationSoundAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmSoundAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio45107_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The "material" argument is passed through to ParentChecker.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 returns from the system write-settings screen opened by
		// requestWriteSettingsPermission. If the permission is now held and an operation is still
		// pending, it continues to the storage permission step; otherwise the pending operation is
		// dropped.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingPermissionRequestCode == -1 || pendingRingtoneType == -1) {
					break;
				}
				requestWriteStoragePermission(pendingPermissionRequestCode, pendingRingtoneType);				
			} else {
				pendingPermissionRequestCode = -1;
				pendingRingtoneType = -1;				
			}
			break;
		}
    	super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
    }
	
	@Override
	public void onClick(View view) {
		// Play hands the current playlist to the service and sends its play action with the
		// playlist's current index, or 0 without a playlist; pause and stop send their actions
		// only when a service reference exists.
		if (view == null) return;
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(
						audioService.getPlayAction(),
						null, this, audioService.getClass());
				playIntent.putExtra(
						"quavonix.british.radio.ws.extra.TRACK_INDEX",
						playlist != null ? playlist
										.getCurrentIndex() : 0);
				playIntent.putExtra(
						"quavonix.british.radio.ws.extra.PLAYER_TYPE",
						3);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
	        }
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(
						audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (viewId == R.id.prev) {
			// Prev and next go through the service only when it plays this playlist; otherwise
			// they just move the local current index and redraw the rows, without starting
			// playback.
			if (isPlayingCurrentPlaylist()) {
				Intent previousIntent = new Intent(
						audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(previousIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {					
				Intent nextIntent = new Intent(
						audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					// Don't have to save the return value since we're not
					// playing the new track.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state; any mode
			// other than SEQUENTIAL, including null, turns shuffle off.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Each tap moves the playlist's current repeat mode on to the next.
			switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                // A missing playlist or repeat mode counts as OFF, so taps cycle OFF to ONE_TRACK
                // to ALL_TRACKS and back to OFF.
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist index stored by onCreateContextMenu; INVALID_POSITION (-1)
		// and unknown groups go to the superclass.
		int index = item.getItemId();
		if (index == AdapterView.INVALID_POSITION) return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
		// Groups 1 to 3 set the track as ringtone, notification or alarm sound. With
		// write-settings access it goes straight to the storage permission step, otherwise it
		// first asks for write-settings access; either way the operation code and index are
		// remembered until the grant result arrives.
		case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestWriteStoragePermission(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
			break;
		case 2:
			if (notificationSoundAllowed) {
				if (canWriteSettings()) {
					requestWriteStoragePermission(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
			}
			break;
		case 3:
			if (alarmSoundAllowed) {
				if (canWriteSettings()) {
					requestWriteStoragePermission(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
			}
			break;
		// Share sends the formatted now-playing text as plain text through ACTION_SEND; with no
		// playlist or no item it toasts an error and starts nothing.
		case 4:
			if (shareAllowed) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(index);
					if (shareItem != null) {
						String text = formatNowPlaying(shareItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppText.getText(this, accentColor));
						}
						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		// Track info stores the item and shows progress dialog 3; onPrepareDialog then starts the
		// metadata fetch for pendingTrackItem.
		case 6:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(index);
				if (item1 != null) {
					item1.type.isLiveStream();
					pendingTrackItem = item1;
					showDialog(3);
				}
			}
			break;
		// Group 11 downloads and then plays a cacheable, non-live track. It packs a PendingIntent
		// to AudioService carrying the index, player type, playlist id, playlist manager prefix,
		// title and a PendingIntent that reloads the saved playlist, so the cache service can
		// start playback when the download ends.
		case 11:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(index);
				if (item1 != null && item1.isCacheable()
						&& !item1.type.isLiveStream()) {
					// A fresh request code per tap matters because PendingIntent matching ignores
					// extras, so play intents that differ only in their track index would
					// otherwise resolve to the same PendingIntent.
					int requestCode = RequestCodes.next();
					Playlist playlist1 = playlist;
					String title = item1.title;
					Intent playIntent = new Intent(
							"quavonix.british.radio.ws.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra(
							"quavonix.british.radio.ws.extra.TRACK_INDEX",
							index);
					playIntent.putExtra(
							"quavonix.british.radio.ws.extra.PLAYER_TYPE",
							3);
					if (playlist1 != null) {
						playIntent
								.putExtra(
										"quavonix.british.radio.ws.extra.PLAYLIST_ID",
										playlist1.id);
					}
					playIntent.putExtra(
							"quavonix.british.radio.ws.extra.PLAYLIST_MANAGER_PREFIX",
							Radio45107_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra(
								"quavonix.british.radio.ws.extra.TITLE",
								title);
					}
					Intent loadPlaylistIntent = Radio45107_PlaylistManager.createLoadIntent(this, "Radio45107_playlist.json");
					playIntent.putExtra(
							"quavonix.british.radio.ws.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes
									.next(), loadPlaylistIntent, 0));
					PendingIntent pi = PendingIntent.getService(this,
							requestCode, playIntent, 0);

					if (pi != null) {
						// With the cache service bound it queues directly; otherwise the same
						// request goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY
						// true and the PendingIntent to fire.
						if (audioCacheService != null) {
                            audioCacheService.queueDownload(item1.uri, false, true,
                            		pi);
    					} else {
							Intent getIntent = new Intent(
									"quavonix.british.radio.ws.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							getIntent
									.putExtra(
											"quavonix.british.radio.ws.extra.FROM_URI",
											item1.uri);
							getIntent.putExtra(
									"quavonix.british.radio.ws.extra.AUTOPLAY",
									true);
							getIntent.putExtra(
									"quavonix.british.radio.ws.extra.AUTOPLAY_INTENT",
									pi);
							startService(getIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Group 12 downloads without auto-play, directly or through a DOWNLOAD intent with
		// AUTOPLAY false.
		case 12:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(index);
				if (item1 != null && item1.isCacheable()
						&& !item1.type.isLiveStream()) {
					if (audioCacheService != null) {
		                audioCacheService.download(item1.uri);
					} else {
						Intent getIntent = new Intent(
								"quavonix.british.radio.ws.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						getIntent
								.putExtra(
										"quavonix.british.radio.ws.extra.FROM_URI",
										item1.uri);
						getIntent.putExtra(
								"quavonix.british.radio.ws.extra.AUTOPLAY",
								false);
						startService(getIntent);
                    }
				}
			}
			break;		
		// Group 13 cancels a download only when the cache service is bound; there is no intent
		// route here.
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem item1 = playlist.getItem(index);
				if (item1 != null) {
					audioCacheService.cancelDownload(item1.uri);
				}
			}
			break;
		// Groups 14 and 15 both play the chosen track.
		case 14:
		case 15:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Groups 16 and 17 pause or stop only when the service plays this playlist and the chosen
		// index is its current track.
		case 16:
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService
						.getPlaylist())) {
					if (playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(
								audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
			}
			break;
		case 17:
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService
						.getPlaylist())) {
					if (playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(
								audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
			}
			break;
		// Group 18 rewinds: for the current track it seeks the service to 0 and resets the cached
		// progress, and for another track only the cached progress is reset, which needs the cache
		// service. Rows redraw only if something was reset.
		case 18:
			if (audioService != null && playlist != null) {
				boolean stoppedService = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress2(
								playlist.getUri(index), 0);
					}
					stoppedService = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setProgress2(
								playlist.getUri(index), 0);
						stoppedService = true;
					}
				}
				if (stoppedService) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Group 19 deletes the cached copy, directly or through a DELETE intent.
		case 19:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(index);
				if (item1 != null) {
					if (audioCacheService != null) {
						audioCacheService
								.deleteCached(item1.uri);
					} else {
						Intent getIntent = new Intent(
								"quavonix.british.radio.ws.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						getIntent
								.putExtra(
										"quavonix.british.radio.ws.extra.FROM_URI",
										item1.uri);
						startService(getIntent);
                    }
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Every handled group reports the selection as consumed.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The LocalBroadcastManager must exist before onStart registers receivers with it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio45107_activity_title);
		// The controls layout replaces the music_controls stub; the play, pause and stop buttons
		// are then looked up and wired to onClick.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// An inflated id of View.NO_ID keeps the id the inflated layout already has.
			stub.setInflatedId(View.NO_ID);
    		View inflated = stub.inflate();
    		if (inflated == null) {
    			stub.setVisibility(View.GONE);
    		}
		}
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		playButton.setOnClickListener(this);
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		pauseButton.setOnClickListener(this);
    	}
    	if (stopButton == null) {
    		stopButton = (ImageButton) findViewById(R.id.stop);
    	}
    	if (stopButton != null) {
    		stopButton.setOnClickListener(this);
    	}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Declares that adapter changes do not alter the RecyclerView's own size, so it need not
		// remeasure itself for them.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// accentColor starts at -1, so a default resource id from AppText is used unless something
		// set it earlier.
		if (accentColor == -1) {
			accentColor = AppText.getDefaultResId(this);
		}
		
		// Get the saved instance state, if any.
		boolean restoringTrackInfo = false;
		// Restores dialog, title and refresh state; a pending track info fetch also counts as
		// restoring track info.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			refreshSpinning = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Get any autoplay option.
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreation does not replay the
		// track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra(
					"AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnConnect = false;
		
		// Load the playlist through the playlist manager or build it from resources.
		if (Radio45107_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio45107_track_types, R.array.Radio45107_track_files);
			}
			if (Radio45107_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio45107_track_types, R.array.Radio45107_track_files);
			if (playlistExpandable) {
				// Tracks are of type "Playlist" so load them using the playlist manager.
                needRefresh = true;
                // 86400000 ms is 24 hours, sent to the manager as the maximum age of the saved
                // playlist file.
                long maxAgeMillis = 86400000L;
				if (showingTrackInfo || restoringTrackInfo) {
					// Showing track info so force a refresh.
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
        		// Non-expandable tracks are built straight from the resource arrays, named and
        		// given modes here, and shown at once.
        		Playlist.PlaylistExpander expander = new Playlist.
        				PlaylistExpander(this);
        		expander.name = "Radio45107/radio_playlist_306227_271569_45107";
    			Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
    					R.array.Radio45107_track_files, R.array.Radio45107_track_titles,
    					R.array.Radio45107_track_descriptions, R.array.Radio45107_track_types
    					);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    		    resourceExpander.shuffleMode = getShuffleMode();
    		    resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
    			resourceExpander.ownerClassName = getClass().getName();
    			playlist = resourceExpander.build();
    			refreshList();
    		}
		}
		
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);    	

		// Set up the ad.
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColor read the text color from the toolbar theme.
		applyThemeColor(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Dialog 2 inflates a fresh track info view each time it is created, and onPrepareDialog
		// fills it. Both OK and cancel clear showingTrackInfo so it is not saved as still showing.
		case 2:
			// Show the track info.
	        LayoutInflater inflater = LayoutInflater.from(this);
	        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
			    .setView(trackInfoView)
			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    	@Override
			    	public void onClick(DialogInterface dialog, int which) {
			    		showingTrackInfo = false;
			    	}
			    })
			    .setOnCancelListener(new DialogInterface.OnCancelListener() {
			       	@Override
			       	public void onCancel(DialogInterface dialog){
			    		showingTrackInfo = false;
			       	}
			    })
			    .create();
			break;
		case 3:
			// Show a progress dialog that cancels the running task when canceled.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		           public void onCancel(DialogInterface dialog)
		           {
		        	   // Only when a task is running does cancel clear the pending item and remove
		        	   // the dialog, so the next showDialog(3) builds it again.
		        	   if (currentTask != null) {
		        		   currentTask.cancel(true);
		        		   currentTask = null;
		        		   pendingTrackItem = null;
		        		   removeDialog(3);
		        	   }
		           }
		        });
			dialog = progressDialog;
            break;
		default:
			// Some other dialog; send it to the parent.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is pinned to the action bar when enabled, else removed from the menu.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					if (shareMenuItem != null) {
						shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
					}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefresh is set; a spinner requested before the
		// item existed is started now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The metadata task is cancelled and references are dropped before the superclass tears
		// down.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		// Going to the current track only shows a toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					toast.LENGTH_LONG).show();
			break;
    	// Refresh stores the list position and player state, then re-expands the playlist from
    	// resources through the manager.
    	case R.id.refresh:
			savePlaybackState(); // Save the current list position and player state.
    		expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
    		break;
		// Shuffle and repeat entries change the mode without a toast; the shuffle entries return
		// false so the superclass also sees them, as do repeat entries when there is no playlist.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				result = false;
			}
			break;
		// Share prefers the service's now-playing text plus a shareable URI, then the playlist's
		// current item, and finally a generic listening_to line built from AppText.
		case R.id.share:
			String text = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title
						.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					text = formatNowPlaying(playlist.getCurrentItem());
				}
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppText.getText(this, accentColor));
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
        	}
			break;
		default:
			result = false;
		}

		// Items not handled here, and those marked false above, fall through to the superclass.
		return result ? result : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// List position and player state are saved on every pause.
		savePlaybackState();
		configChanging = false;		
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		// Each field's heading, divider and text are shown only when the value is non-empty and
		// hidden with GONE otherwise; missing views are skipped.
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					title.setText(trackInfoTitle != null &&
							trackInfoTitle.length() > 0 ?
							trackInfoTitle :
									getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null &&
						trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);					
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);					
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null &&
						trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);					
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)shoutcastText.setVisibility(View.GONE);					
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// The scroll is posted so it runs after layout, when the description
							// has a height to scroll through.
							sv.post(new Runnable() {
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)	descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);					
				}
			}
			break;
		// Dialog 3 starts the fetch for pendingTrackItem. Live streams use ShoutcastMetadataTask
		// unless the URI failed last time, in which case an empty result is shown at once; other
		// items use AssetMetadataTask for assets and RemoteMetadataTask otherwise.
		case 3: {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (differsFromLastBad(item.uri)) {
						this.pendingTrackItem = item;
						ShoutcastMetadataTask.Listener listener = new ShoutcastMetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(DownloadResult result) {
								// A null or empty result marks this URI as bad so later requests
								// skip the query.
								if (result == null || result == DownloadResult.empty()) {
									lastBad7Html = item.uri;
								}
								// Called on failure too, so the dialog still shows the item's own
								// title and description.
								showTrackInfo(item, result);
							}
						};
						ShoutcastMetadataTask task = new ShoutcastMetadataTask(
								listener);
						this.currentTask = task;
						task.execute(new String[] {item.uri});
					} else {
						DownloadResult result = DownloadResult.empty();
						showTrackInfo(item, result);
					}
				} else {
					this.pendingTrackItem = item;
					ShoutcastTreeTask.Listener listener = new ShoutcastTreeTask.Listener() {
						@Override
						public void onMetadataLoaded(final String title, final String album, final String artist, final String year) { DownloadResult result = DownloadResult.empty();
							showTrackInfo(item, result);
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									// A blank tag title keeps the item title set by showTrackInfo.
									if (title != null && title.length() > 0) {
										trackInfoTitle = title;
									}
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									showDialog(2);
								}
							});
						}
					};
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(
								listener);
						this.currentTask = task;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// An asset path gets the playlist folder as a prefix when one is set;
							// folder "music" and file "a.mp3" open "music/a.mp3".
							String adjustedUri = folder != null && !"".equals(folder)
									? folder + "/" + fileName : fileName;
							// playlist can still be null here when a recreated screen has a
							// pending item before its playlist loads; then no folder is used.
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(adjustedUri)});
						} catch (IOException ie) {
							// If the asset cannot be opened, the fetch is abandoned and the main
							// thread removes the progress dialog, shows an error toast and then
							// the basic info.
							ie.printStackTrace();
							this.currentTask = null;
							this.pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Radio45107.this,
												R.string.metadata_io_exception,
												toast.LENGTH_LONG).show();
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						this.currentTask = task;
						task.execute(new String[] {item.uri});
					}
				}
			} else {
				// With nothing pending, the progress dialog is removed on a later main-thread
				// pass.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // Request codes are the operation codes 1 to 3 given to requestPermissions; on a grant the
	    // stored index is set with type 1, 2 or 4. The pending pair is cleared whatever the
	    // result.
	    switch (requestCode) {
	        case 1:
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setRingtone(pendingRingtoneType, 1);
	        	}
	        	break;
	        case 2:
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setRingtone(pendingRingtoneType, 2);
	        	}
	        	break;
	        case 3:
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setRingtone(pendingRingtoneType, 4);
	        	}
	        	break;
	        default:
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	    pendingPermissionRequestCode = -1;
	    pendingRingtoneType = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable list, an EXPANDED status re-expands it, while SAVED reloads
		// it with the 24-hour maximum age.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = 	Radio45107_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
    	// Marks a configuration change in progress; onPause clears it.
    	configChanging = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Everything written here is read back in onCreate under the same keys.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);			
		}
		savedInstanceState.putString("LastBad7Html", lastBad7Html);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog view exists and is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",  trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Get the player type from the preferences.
		streamMode = PodcastPreferences.getPlayerType(this);
		// Get the audio service if it isn't already bound and connect it if it
		// isn't already connected.
		if (!serviceBound && !serviceBinding) {
			// serviceBinding blocks a second bind until onServiceConnected runs; the START intent
			// doubles as the bind intent, and BIND_AUTO_CREATE creates the service if needed.
			serviceBinding = true;
			Intent startIntent = new Intent("quavonix.british.radio.ws.audio.action.START",
					null, this, AudioService.class);
			startIntent
					.putExtra(
							"quavonix.british.radio.ws.extra.PLAYER_TYPE",
							3);
			bindService(startIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// Register a receiver to get playback state changes from the service.
		if (audioServiceReceiver == null) {
			// Receivers are created when null and set back to null in onStop, so each start
			// registers them again.
			IntentFilter audioServiceIntentFilter = new IntentFilter(
					"quavonix.british.radio.ws.broadcast.STATE_CHANGED");
			audioServiceIntentFilter
					.addAction("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter
					.addAction("quavonix.british.radio.ws.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("quavonix.british.radio.ws.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("quavonix.british.radio.ws.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						audioServiceIntentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter(
					"quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter
					.addAction("quavonix.british.radio.ws.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
							setRingtoneReceiver, setRingtoneIntentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
    		IntentFilter playlistManagerIntentFilter = new IntentFilter("quavonix.british.radio.ws.Radio45107.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("quavonix.british.radio.ws.Radio45107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("quavonix.british.radio.ws.Radio45107.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("quavonix.british.radio.ws.Radio45107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("quavonix.british.radio.ws.Radio45107.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						playlistManagerIntentFilter);
			}
		}
		// If the service is still connected from before, the controls refresh now; otherwise
		// onServiceConnected does it.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio45107_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelled so the background scan stops once the screen is hidden.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

        // Clearing the cached views makes setTrackTitle and updatePlaybackUi look them up again; a
        // null trackTitleView is also what lets updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
		// -1 means no swatch; otherwise the controls bar takes the toolbar color.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(titleTextColor);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds share text: the title, then album, artist and year joined by commas in parentheses,
	 * then a shareable URI. For title "Song", album "Best", year "1999", no artist and no
	 * shareable URI it gives "Song (Best, 1999)". Without a title only the URI is used, and the
	 * result is wrapped in listening_to even for a null item.
	 */
	private String formatNowPlaying(AudioItem item) {
    	String text = "";
    	if (item != null) {
    		String title = item.title;
    		if (title != null && title.length() > 0) {
        		text = title;
        		String album = item.album;
        		String artist = item.artist;
        		String year = item.year;
        		boolean hasAlbum = album != null && album.length() > 0;
        		boolean hasArtist = artist != null && artist.length() > 0;
        		boolean hasYear = year != null && year.length() > 0;
        		if (hasAlbum || hasArtist || hasYear) {
        			text += " (";
        			if (hasAlbum) {
        				text += album;
        				if (hasArtist) {
        					text += ", " + artist;
        				}
        				if (hasYear) {
        					text += ", " + year;
        				}
        			} else if (hasArtist) {
        				text += artist;
        				if (hasYear) {
        					text += ", " + year;
        				}
        			} else if (hasYear) {
    					text += year;
    				}
        			text += ")";
        		}
        		if (item.hasShareableUri()) {
        			if (text.length() > 0) {
        				text += " ";
        			}
        			text += item.uri;
        		}
        	} else {
    			String podcastUrl = item.uri;
        		if (podcastUrl != null && podcastUrl.length() > 0) {
        			text = item.uri;
        		}
    		}
        }
        return getString(R.string.listening_to, text);
	}

	/**
	 * Remembers the operation and index, then checks storage write access. If already granted it
	 * calls setRingtone at once, mapping operations 1, 2, 3 to types 1, 2, 4, and clears the
	 * pending pair. If a rationale is due a dialog asks first, and declining or cancelling clears
	 * the pending pair.
	 */
	private void requestWriteStoragePermission(final int operationType, int ringtoneType) {
		pendingPermissionRequestCode = operationType;
		pendingRingtoneType = ringtoneType; 
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {	
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	showPermissionDialog(getString(R.string.file_save_permission_request),
            			new DialogInterface.OnClickListener() {
                	@Override
                     public void onClick(DialogInterface dialog, int which) {
                		switch (which) {
                		case DialogInterface.BUTTON_POSITIVE:
                			ActivityCompat.requestPermissions(Radio45107.this,
                           			new String[] {
                           			Manifest.permission.WRITE_EXTERNAL_STORAGE},
                           			pendingPermissionRequestCode);
                			break;
                		case DialogInterface.BUTTON_NEGATIVE:
                		default:
                			pendingPermissionRequestCode = -1;
                			pendingRingtoneType = -1;
                			break;
                		}
                    }
                },
                new DialogInterface.OnCancelListener() {
                	@Override
                	public void onCancel(DialogInterface dialog) {
            			pendingPermissionRequestCode = -1;
            			pendingRingtoneType = -1;
                	}
                });
            } else {
                ActivityCompat.requestPermissions(this,
                			new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                			operationType);
            }
        } else {
            switch (operationType) {
            case 1:
            	setRingtone(ringtoneType, 1);
            	break;
            case 2:
            	setRingtone(ringtoneType, 2);
            	break;
            case 3:
            	setRingtone(ringtoneType, 4);
            	break;
            }
        	pendingPermissionRequestCode = -1;
        	pendingRingtoneType = -1;
        }		
	}

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
		Intent loadPlaylistIntent = new Intent(
				"quavonix.british.radio.ws.Radio45107.PlaylistManager.action.LOAD", null,
				this, Radio45107_PlaylistManager.class);
		loadPlaylistIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME",
				"Radio45107_playlist.json");
		loadPlaylistIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylistIntent);    	
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
        	.setPositiveButton(android.R.string.ok, listener)
        	.setNegativeButton(android.R.string.cancel, listener)
        	.setOnCancelListener(cancelListener)
        	.create()
        	.show();		
	}

	/**
	 * The playlist is handed over through a static setter before the SAVE intent starts, since the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("quavonix.british.radio.ws.Radio45107.PlaylistManager.action.SAVE",
				null, this, Radio45107_PlaylistManager.class);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME",
				"Radio45107_playlist.json");
		Radio45107_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager with a playlist built from a bare expander that carries the name and
	 * modes, then sends the resource array ids so the service can expand them and save the result.
	 * The spinner runs until PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("quavonix.british.radio.ws.Radio45107.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio45107_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio45107/radio_playlist_306227_271569_45107";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio45107_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio45107_track_files);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio45107_track_titles);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio45107_track_descriptions);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio45107_track_types);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME",
				"Radio45107_playlist.json");
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * True only when both exist and the service's playlist is the same one by isSamePlaylist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}
	
	/**
	 * Stores the first fully visible row, or 0 if none, and with a playlist also its player state
	 * and current index, in the activity's private preferences; refreshList reads listIndex back.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * A null TelephonyManager counts as capable; otherwise any phone type other than
	 * PHONE_TYPE_NONE (0) does.
	 */
	private boolean isVoiceCapable() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * Before the menu exists the request is only remembered; once the item exists its action view
     * is expanded.
     */
    private void startRefreshSpinner() {
		if (refreshMenuItem == null) {
			refreshSpinning = true;
		} else {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
    }
    
    private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	    }		
		refreshSpinning = false;
    }
    
    /**
     * Creates the adapter on first use or swaps in the current playlist, scrolls to the saved
     * listIndex, then handles any pending auto-play.
     */
    private void refreshList() {
    	if (recyclerView == null) return;
    	
    	if (recyclerView.getAdapter() == null) {
    		recyclerView.setAdapter(new PlaylistAdapter(
    				this, this, this, playlist, R.layout.audio_list_row_radio45107));
   		} else {
    		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    		if (adapter != null) {
        		adapter.setPlaylist(playlist);
       		}
    	}
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs != null) {
    		int playlistIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
    			layoutManager.scrollToPosition(playlistIndex);
			}
    	}
    	if (playlist != null && audioService != null) {
    		if (autoPlayTrackIndex >= 0) {
    			boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
        		// Auto-play starts only if the service is stopped, or paused on another playlist,
        		// since && binds tighter than ||.
        		if (audioService.isStopped() || audioService.isPaused() && !matches) {
        			playTrack(autoPlayTrackIndex);
        		}
        		autoPlayTrackIndex = -1;
    		} else if (!autoPlayOnConnect) {
        		return;
        	} else {
        		boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
        		if (audioService.isStopped() || audioService.isPaused() && !matches) {
        			playTrack(0);
        		}
        	}
    		autoPlayOnConnect = false;
    	}
    }

    /**
     * Clears the pending fetch right away, then on the main thread removes the progress dialog and
     * fills the fields. A Shoutcast result adds its song title under the item title and builds a
     * status block of online state, listeners, peak, maximum and bitrate, one per line; artist,
     * album and year are cleared.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
    	this.currentTask = null;
		this.pendingTrackItem = null;
		
		if (this.mainHandler != null) {
			this.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					if (result == null || result == DownloadResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");
						String s = "";
						trackInfoTitle = (result.getSongTitle().length() > 0 ?
									item.title + newLine + newLine + result.getSongTitle() : item.title);
						// A status of 0 is shown as offline and any other value as online.
						s = getString(result.status != 0 ?
									R.string.metadata_status_online
									 : R.string.metadata_status_offline) +
								newLine + getString(R.string.
										metadata_current_listeners, 
												result.currentListeners, result.uniqueListeners) +
								newLine + getString(R.string.
										metadata_peak_listeners, result.peakListeners) +
								newLine +
								getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, result.bitrate);
						trackInfoShoutcast = s;
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBad(item.uri);
				}
			});
		}
    }

    /**
     * A null URL counts as not different, so it never triggers a fetch.
     */
    private boolean differsFromLastBad(String url) {
    	boolean differs = false;
    	if (url != null) {
    		differs = !url.equals(lastBad7Html);
    	}
    	return differs;
    }

    /**
     * Carries the service's position over to a newly loaded playlist. When the service's list
     * differs from the current one but is the same playlist, the current index comes from the
     * service, or is found by item and then by URI; if the service holds a different playlist, the
     * method returns without touching it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
    	if (audioService != null && newPlaylist != null) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null) {
    			Playlist.isLoggingEnabled();
    			if (!servicePlaylist.isEqualTo(playlist)) {
    				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
    					return;
    				}
    				// If the service's index no longer points at the item it is playing, that item
    				// is searched for in the new list.
    				int index = servicePlaylist.getCurrentIndex();
    				if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
    					// Find the service's current track in the new playlist.
    					AudioItem currentItem = audioService.getCurrentItem();
    					if (currentItem != null) {
    						index = newPlaylist.indexOf(currentItem);
    						if (index == -1) {
    							index = newPlaylist.indexOfUri(currentItem.uri);
    						}
    					} else {
    						index = -1;
    					}
    				}
    				// An index that was not found (-1) leaves the new list's current index as it
    				// was.
    				if (newPlaylist.isValidIndex(index)) {
    					newPlaylist.setCurrentIndex(index);
    				}
    			}
    			newPlaylist.playerState = audioService.getState();
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.playerType = 3;
    	}
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
     * for ringtones, a phone radio; any failure shows a toast. Otherwise SetRingtoneService
     * receives the item, folder and type.
     */
    private void setRingtone(int index, int ringtoneType) {
    	if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		String typeName = getRingtoneTypeName(ringtoneType);
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), toast.LENGTH_LONG).show();
    		return;
    	}
    	
        AudioItem item = null;

        if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, toast.LENGTH_LONG).show();
			return;
		}

		if (playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
        }
        if (item != null) {
			if (item.type.isLiveStream()) {
				String typeName = getRingtoneTypeName(ringtoneType);
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), toast.LENGTH_LONG).show();
				return;
			}

			if (!isVoiceCapable() && ringtoneType == 1) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
        } else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, toast.LENGTH_LONG).show();
		}
    }

    /**
     * Maps 1 to the ringtone name, 2 to notification sound and 4 to alarm sound; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
    	int resId;
    	if (ringtoneType != 4) {
    		switch (ringtoneType) {
    		case 1:
    			resId = R.string.ringtone;
    			break;
    		case 2:
    			resId = R.string.notification_sound;
    			break;
    		default:
    			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    		}
    	} else {
    		resId = R.string.alarm_sound;
    	}
    	return getString(resId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
    	return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sets the current index, reads the item through the adapter, and only with both an item and a
     * service hands over the playlist and sends the play action with the index. Nulling
     * trackTitleView lets updatePlaybackUi write the new title.
     */
    private void playTrack(int index) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(index);
    	}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		PlaylistAdapter plAdapter = null;
		if (adapter != null) {
			plAdapter = (PlaylistAdapter) adapter;
		}
		AudioItem playItem = null;
		if (plAdapter != null) {
			playItem = (AudioItem) plAdapter.getItem(index);
		}
		
		if (playItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(
					audioService.getPlayAction(),
					null, this,
					audioService.getClass());
			playIntent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", index);
			startService(playIntent);
			this.trackTitleView = null;
			// If the binding dropped while a service reference remains, it binds again using the
			// play intent.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
    }

	/**
	 * With color -1 the text color comes from the toolbar theme, and themeColor keeps its earlier
	 * value if the theme attribute cannot be resolved; the tint then goes to the play, pause and
	 * stop icons and the title and time text.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getToolbarColors(this, themeResId));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}
		themeColorAlt = themeColor;
		int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			themeColorAlt = ThemeUtils.getSecondaryTextColor(ThemeUtils.getToolbarColors(this, themeResId), themeColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(themeColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(themeColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Looks the view up lazily and drops the text if the layout has no such view.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * The text is kept in statusText even when no view is found, so it can be saved and restored.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
    	// Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL.
    	Playlist.ShuffleMode result = null;
    	if (result == null) {
    		if (playlist != null) {
    			return playlist.shuffleMode; 
    		}
    		if (audioService != null) {
    			return audioService.getShuffleMode();
    		}
    		result = Playlist.ShuffleMode.SEQUENTIAL;
    	}
    	return result;    	
    }
    
    private SharedPreferences getPlaylistPrefs() {
    	return getSharedPreferences("quavonix.british.radio.ws.AudioActivity", 0);
    }

    /**
     * Applies the mode to both playlists, persists it as PLAYLIST_MODE in the shared
     * "AudioActivity" preferences, and toasts only a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    	if (playlist != null) {
			playlist.shuffleMode = shuffleMode; 
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
    		servicePlaylist.shuffleMode = shuffleMode;
		}
    	SharedPreferences prefs = getPlaylistPrefs();
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("PLAYLIST_MODE",
    					shuffleMode.name());
    			editor.commit();
    		}
       	}
    		
    	if (toastMessage != null && toastMessage.length() > 0) {
    		showToast(toastMessage);
    	}
    }

    /**
     * The service is told first, then the local playlist, and REPEAT_MODE is persisted in the same
     * preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    	if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = repeatMode; 
		}
    	
    	SharedPreferences prefs = getPlaylistPrefs();
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			String repeatModeString = repeatMode.name();
    			editor.putString("REPEAT_MODE", repeatModeString);
    			editor.commit();
    		}
    	}
    	
    	if (toastMessage != null && toastMessage.length() > 0) {
    		showToast(toastMessage);
    	}
    }

	/**
	 * Touches the controls only when the service plays this playlist. The title is written only
	 * while trackTitleView is null, so the first update after a reset sets it, and while playing
	 * it starts the once-a-second position loop.
	 */
	private void updatePlaybackUi() {
    	if (audioService != null) {
        	if (isPlayingCurrentPlaylist()) {
        		if (audioService.hasCurrentTrack()) {
                	if (trackTitleView == null) {
            			setTrackTitle(audioService.getNowPlayingText());
            		}
            		int playPosition = audioService.getPosition();
            		if (playPosition != -1) {
            			setTimeText(TimeFormatter.format(playPosition));
            		} else {
            			setTimeText("0:00");
            		}
                    if (audioService.isPlaying() && timeCurrentView != null) {
                    	timeCurrentView.postDelayed(positionUpdater,
                    		1000L);
                    }
	        	} else {
	        		setTimeText("0:00");
	        	}
		        updatePlayButtons(audioService.isPlaying());
        	}
    	}
    }
    
    private void updatePlayButtons(boolean playing) {
    	// Pause replaces play only while the service is playing this playlist.
    	boolean playState = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
       	}
        if (playButton != null) {
        	if (playState) {
        		playButton.setVisibility(View.GONE);
        	} else {
        		playButton.setVisibility(View.VISIBLE);        		
        	}
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
       	}
        if (pauseButton != null) {
        	if (playState) {
        		pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		pauseButton.setVisibility(View.GONE);        		
        	}
        }
   	}

    /**
     * One Toast is reused and given new text, so a later message replaces the text of the earlier
     * one.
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
     * Before API 23 (M) write-settings access is granted at install time, so it counts as granted.
     */
    private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);    		
		}
		return canWriteSettings;
	}
    
	/**
	 * Positive opens the system write-settings screen for this package with request code 50, and
	 * onActivityResult resumes the operation; negative or cancel clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int operationType, final int ringtoneType) {
		pendingPermissionRequestCode = operationType;
		pendingRingtoneType = ringtoneType; 
    	showPermissionDialog(getString(R.string.write_settings_permission_request),
    			new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface dialog, int which) {
        		switch (which) {
        		case DialogInterface.BUTTON_POSITIVE:
                	Intent intent = new Intent(
                			Settings.ACTION_MANAGE_WRITE_SETTINGS);
                	intent.setData(Uri.parse("package:quavonix.british.radio.ws"));
                	startActivityForResult(intent, 50);
        			break;
        		case DialogInterface.BUTTON_NEGATIVE:
        		default:
        			pendingPermissionRequestCode = -1;
        			pendingRingtoneType = -1;
        			break;
        		}
            }
        },
        new DialogInterface.OnCancelListener() {
        	@Override
        	public void onCancel(DialogInterface dialog) {
    			pendingPermissionRequestCode = -1;
    			pendingRingtoneType = -1;
        	}
        });
    }
    
	/**
	 * Applies playlist manager broadcasts to the activity's playlist, list and spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if ("quavonix.british.radio.ws.Radio45107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        		// Taken before playlist is replaced: true when the service has no playlist or the
        		// same one.
        		boolean samePlaylist = audioService != null &&
        				(audioService.getPlaylist() == null ||
        				audioService.getPlaylist().isSamePlaylist(playlist));
        		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			Playlist loadedPlaylist = Radio45107_PlaylistManager.getCurrentPlaylist();
    			if (loadedPlaylist != null) {
    				playlist = loadedPlaylist;
    				// Loaded playlists keep their stored modes, and only missing ones get OFF and
    				// the current shuffle mode. The result is synced to the service, shown, and
    				// saved back.
    				if (playlist.repeatMode == null) {
    					playlist.repeatMode = repeatMode;
    				}
    				if (playlist.shuffleMode == null) {
    					playlist.shuffleMode = shuffleMode;
    				}
    				syncServicePlaylist(playlist);
    				refreshList();
    				savePlaylist();

    				if (samePlaylist) {
    					audioService.setPlaylist(playlist);
    					audioService.playerType = 3;
    				}
    				updatePlaybackUi();
    				if (audioService != null && isPlayingCurrentPlaylist()
    						&& audioService.getState() == AudioService.PlayerState.Paused) {
    					if (blinker != null) {
    						blinker.start();
    					}
    				}
    			}
        	} else if ("quavonix.british.radio.ws.Radio45107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        		// No saved playlist could be loaded, so it is rebuilt by expansion.
        		expandPlaylist();
        	} else if ("quavonix.british.radio.ws.Radio45107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        		boolean samePlaylist = audioService != null &&
        				(audioService.getPlaylist() == null ||
        				audioService.getPlaylist().isSamePlaylist(playlist));
        		// After expansion the modes are always reset to OFF and the current shuffle mode,
        		// and the spinner stops whether or not a playlist arrived.
        		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			Playlist loadedPlaylist = Radio45107_PlaylistManager.getCurrentPlaylist();
    			if (loadedPlaylist != null) {
    				playlist = loadedPlaylist;
    				playlist.repeatMode = repeatMode;
    				playlist.shuffleMode = shuffleMode;
    				syncServicePlaylist(playlist);
    				refreshList();
    				if (samePlaylist) {
    					audioService.setPlaylist(playlist);
    					audioService.playerType = 3;
    				}
    			}
    			stopRefreshSpinner();
    		} else if ("quavonix.british.radio.ws.Radio45107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    			// We don't have to do anything here.
    		} else if ("quavonix.british.radio.ws.Radio45107.PlaylistManager.broadcast.ERROR".equals(action)) {
    			String statusMessage = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS");
    			if (statusMessage != null) {
    				// valueOf throws IllegalArgumentException on an unknown status name.
    				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusMessage);
    				switch (playlistStatus) {
    					case ERROR_LOADING:
    					case ERROR_SAVING:
    						break;
    					case ERROR_EXPANDING:
    						stopRefreshSpinner();
    						break;
    					default:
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

	public class AudioServiceReceiver extends BroadcastReceiver {

    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		// Broadcasts are ignored unless the bound service plays this playlist.
    		if (!isPlayingCurrentPlaylist()) return;
    		
    		if ("quavonix.british.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
        		String state = intent
        				.getStringExtra("quavonix.british.radio.ws.extra.STATE");
        		intent.getIntExtra(
        				"quavonix.british.radio.ws.extra.PLAYER_TYPE",
        				0);
        		// valueOf throws if STATE is missing or not a PlayerState name.
        		AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
        		switch (playerState) {
                // Preparing shows the new title, the pause button, a steady time and zero
                // progress.
                case Preparing:
        			if (audioService != null) {
    				setTrackTitle(audioService.getNowPlayingText());
        			}
        			updatePlayButtons(true);
        			if (blinker != null && timeCurrentView != null) {
        				blinker.stop();
        				timeCurrentView.setVisibility(View.VISIBLE);
        			}
        			if (seekBar != null) {
   		        		seekBar.setProgress(0);
        			}
        			setTimeText("0:00");
                    break;
                // Stopped resets progress and time, shows play, and blanks the title unless it
                // already shows the no_track text.
                case Stopped:
                    if (seekBar == null) {
                    	seekBar = (SeekBar) findViewById(R.id.seekbar);
                   	}
                    if (seekBar != null) {
   		        		seekBar.setProgress(0);
                    }
        			setTimeText("0:00");
        			updatePlayButtons(false);
        			if (blinker != null && timeCurrentView != null) {
        				blinker.stop();
        				timeCurrentView.setVisibility(View.VISIBLE);
        			}
        			String noTrack = getString(R.string.no_track);
        			if (statusText != null &&
        					!statusText.equals(noTrack)) {
        				setTrackTitle("");
        			}
                    break;
                case Playing:
                	updatePlaybackUi();
        			updatePlayButtons(true);
        			if (blinker != null && timeCurrentView != null) {
        				blinker.stop();
        				timeCurrentView.setVisibility(View.VISIBLE);
        			}
                    break;
                // Paused shows play and starts blinking the time.
                case Paused:
        			updatePlayButtons(false);
        			if (blinker != null) {
        				blinker.start();
        			}
                    break;
                default:
                	break;
        		}        		
        		// Rows redraw after every state change so their icons follow the service.
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
        	} else if ("quavonix.british.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
        		if (seekBar != null) {
                    int playPosition = intent.getIntExtra(
    				"quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playPosition);
           			setTimeText(TimeFormatter.format(playPosition));
        		} else {
        			int playPosition = intent.getIntExtra(
           				"quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
           			setTimeText(TimeFormatter.format(playPosition));
        		}        	
        	} else if ("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
        		String text = intent
        				.getStringExtra("quavonix.british.radio.ws.extra.NOW_PLAYING_TEXT");
        		// Empty text becomes the no_track string; when the service is stopped, other text
        		// is blanked if the current title is not no_track.
        		if (text == null || text.length() == 0) {
        			text = getString(R.string.no_track);
        		} else if (audioService != null &&
        				audioService.getState() == AudioService.PlayerState.Stopped) {
        			String noTrack = getString(R.string.no_track);
        			if (statusText != null &&
        					!statusText.equals(noTrack)) {
        				text = "";
        			}
        		}
        		setTrackTitle(text);
        	} else if ("quavonix.british.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
        		// Nothing to do when the track changes.
        	} else if ("quavonix.british.radio.ws.broadcast.ERROR".equals(action)) {
        		// A non-null error message replaces the title.
        		String errorMessage = intent
        				.getStringExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE");
        		if (errorMessage != null) {
        			setTrackTitle(errorMessage);
        		}
        	}
    	}
   	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

    	@Override
    	public void onReceive(Context context, Intent intent) {
    	}
   	}
}
