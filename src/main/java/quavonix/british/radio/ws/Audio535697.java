/*
 * Drives a playlist screen for an audio player: it lists tracks in a RecyclerView, mirrors the
 * state of a bound AudioService in play/pause buttons, a seek bar and a title line, and sends
 * playback commands to that service as Intents. The playlist is either built directly from
 * resource arrays or, when expandable, loaded and expanded by Audio535697_PlaylistManager, whose
 * results arrive as local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio
 * and cache services and registers three receivers; onStop saves the playlist, unbinds and
 * unregisters, so service-dependent code must cope with a null audioService or audioCacheService.
 * A context menu per row offers setting a track as ringtone, notification or alarm sound behind a
 * two-step permission flow, sharing, caching and a track-info dialog whose metadata is fetched by
 * background tasks. Shuffle and repeat choices persist in shared preferences and are pushed both
 * to the activity's playlist and to the service's copy.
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
import android.view.SubMenu;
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
import java.util.ArrayList;

/**
 * Acts as its own click listener for the transport buttons and as the PlaylistAdapter row click
 * and context-menu listener, so row taps and button taps all end in methods of this class.
 */
public class Audio535697 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean defaultFlag = true;
	/**
	 * Shared across instances; isParentReachable asks it whether this activity's parent can be
	 * reached under the "material" key.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	/**
	 * Last non-default primary color from onToolbarSwatchReady, painted behind the music controls.
	 */
	private int toolbarColor;
	/**
	 * Text last put in the title line by setTrackTitle; kept apart from the view so it outlives
	 * the view being dropped in onStop, is saved in instance state, and can be compared with the
	 * no_track string to decide whether a service update may replace it.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background reconciliation of cache entries; cancelled and cleared in onStop.
	 */
	private Audio535697.CacheRefreshTask cacheRefreshTask;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
	 * onSaveInstanceState also reads its scroll view to capture the offset.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll of the info dialog, saved across recreation and reapplied after layout;
	 * reset to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings are the text dialog 2 shows; showTrackInfo writes them, onPrepareDialog
	 * reads them, and onSaveInstanceState and onCreate carry them across recreation so the dialog
	 * can be redrawn without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while progress dialog 3 is up; a non-null value after
	 * recreation makes onCreate treat track info as being restored, and onPrepareDialog(3) starts
	 * the fetch for it.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task; the task listeners check it is still set before posting, so clearing
	 * it (cancelling dialog 3, postTrackInfo, onDestroy) makes late results be dropped.
	 */
	ShoutcastTreeTask<?, ?> trackInfoTask;

	/**
	 * Address of the last live stream whose metadata request came back empty; isNewHtml compares
	 * against it so that stream is not asked again. It is volatile so a write made on one thread
	 * is seen by reads on another.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist the manager must expand; it selects the
	 * load path in onCreate and gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both playlist and service are available; cleared when
	 * honoured.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set when the activity hands over a non-configuration instance, cleared again in onPause.
	 */
	private boolean isRetaining;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action whose expanded action view serves as the progress indicator; null before the
	 * menu is built or when the action was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before the menu existed so onCreateOptionsMenu can show
	 * it; saved in instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while dialog 2 is meant to be on screen; onPrepareDialog skips filling the view when
	 * false, and a saved true value makes onCreate reload the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * The screen's playlist; onServiceConnected may swap in the service's instance so both share
	 * one object, and the manager receiver swaps in freshly loaded or expanded ones.
	 */
	private Playlist playlist;
	private PlaylistLoader currentRequest;

	/**
	 * Views below are looked up lazily and some are dropped in onStop, so their setters look them
	 * up again when null.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * String resource id for the fallback share text; -1 until onCreate fills it from AppText.
	 */
	int listeningAppId = -1;

	/**
	 * Pending set-as-sound request kind (1 ringtone, 2 notification, 3 alarm) and the list
	 * position it applies to; both -1 when nothing is pending. They carry the request through the
	 * system permission screens and are reset once it is resolved or abandoned.
	 */
	private int permissionRequestCode = -1;
	private int permissionTargetType = -1;

	/**
	 * Refreshed from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One reused Toast, so quick mode changes replace the message instead of queueing several
	 * toasts.
	 */
	private Toast toast = null;

	/**
	 * Color for active controls and the dimmer color for inactive shuffle and repeat toggles; both
	 * are recomputed by applyThemeColors.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int iconFilterColor = 0xDFFFFFFF;

	/**
	 * serviceBound turns true in onServiceConnected; serviceBinding marks a bind call already made
	 * so onStart and playTrack do not bind twice; onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Feature switches for the row context menu and the share action; each entry is added and
	 * handled only while its switch is on.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Visibility to apply on the next blink tick; flipped by blinkTimer.
	 */
	private boolean titleVisible = false;

	/**
	 * Built with the no-argument constructor while the activity is constructed, so it posts to the
	 * main thread; task callbacks use it to change dialogs.
	 */
	private final Handler mainHandler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index from the launch Intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means none. Consumed by whichever of onServiceConnected and refreshList first sees both
	 * playlist and service ready.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection for AudioService; on connect it decides which Playlist instance both sides use
	 * and then honours any pending auto-play request.
	 */
	private ServiceConnection playlistServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			// Bound to the audio service; get the service instance from the binder
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Make sure UI shows the current state
			refreshPlaybackUi();
			// isPlaylistPlaying compares playlist identity only, so this blinks only when the
			// service is paused on this screen's playlist.
			if (audioService != null && isPlaylistPlaying()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				// Easy way to blink the current time TextView
				startBlink();
			}

			// Skipped until the playlist exists; refreshList handles auto-play for that later
			// case.
			if (playlist != null && audioService != null) {

				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Something is playing; show the list the service is using
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's instance means index and shuffle changes made
						// here are seen by the service directly; a different playlist in the
						// service is left alone, so its playback continues.
						playlist = servicePlaylist;

						// Player type 0 matches the PLAYER_TYPE 0 extra this screen puts on its
						// service Intents.
						audioService.playerType = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView
								.getAdapter());
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {

					// Nothing is playing, so set up the list with a known
					// starting point
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}

				// Play the requested track, or the first one if auto-play is pending
				if (autoPlayTrack >= 0) {
					// A specific track from the launch Intent wins over the generic pending
					// auto-play; both requests are cleared so a later reconnect does not start
					// playback again.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Show shuffle and repeat states
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// switchCache runs before loadAndMerge, so this screen's cache file is applied after
			// the shared cache file is selected.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio535697_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// currentRequest is dropped together with the connection.
			currentRequest = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible, so the time blinks
	 * while paused; stopBlink forces it visible again.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Before the label has been looked up the ticks do nothing.
			if (currentTimeView != null) {
				int visibility = titleVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time label and reposts itself on the seek
	 * bar every 1000 ms while the service reports playing; once playback stops the chain ends
	 * until refreshPlaybackUi starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				// Update progress bar
				if (seekBar != null) {
					int nPos = audioService.getPosition();
					// getPosition returns -1 when there is no position; the label then shows 0:00.
					if (nPos != -1) {
						seekBar.setProgress(nPos);
						setCurrentTimeText(TimeFormatter
								.format(nPos));
					} else {
						seekBar.setProgress(nPos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Update in 1 second
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for one track: the title, then album, artist and year in parentheses,
	 * comma-separated with empty parts left out, then the address when shareable. Example: title
	 * "Song", empty album, artist "Band", year "1999" gives "Song (Band, 1999)". With no title the
	 * address alone is used. The result is always passed through the listening_to format string,
	 * even when nothing was collected.
	 */
	private String buildNowPlayingText(AudioItem track) {

		String nowPlaying = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {

				String album = track.album;
				String artist = track.artist;
				String year = track.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				nowPlaying = title;
				if (hasAlbum || hasArtist || hasYear) {

					StringBuilder builder = new StringBuilder(title);
					builder.append(" (");
					if (hasAlbum) {
						builder.append(album);
						if (hasArtist) {
							builder.append(", ").append(artist);
						}
						if (hasYear) {
							builder.append(", ").append(year);
						}
					} else {
						if (hasArtist) {
							builder.append(artist);
							if (hasYear) {
								builder.append(", ").append(year);
							}
						} else if (hasYear) {
							builder.append(year);
						}
					}
					builder.append(')');
					nowPlaying = builder.toString();
				}

				// Only titled tracks get the address appended; the untitled branch already
				// consists of it.
				if (track.hasShareableUri()) {
					// Append the track's address
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += track.uri;
				}
			} else {
				String path = track.uri;
				if (path != null && path.length() > 0) {
					nowPlaying = track.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Dispatches the transport and mode buttons by view id. Play, pause and stop go to the service
	 * as started-service Intents using action names the service supplies; prev and next either
	 * drive the service or, when the service is on another playlist, only move this playlist's
	 * cursor.
	 */
	@Override
	public void onClick(View v) {

		if (v != null) {
			int viewId = v.getId();

			if (viewId == R.id.play) {

				Intent serviceIntent;

				// Play first hands this playlist to the service, replacing whatever it held, then
				// asks it to start at the playlist's current index, or 0 without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					serviceIntent = new Intent(
							audioService.getPlayAction(), null,
							this, audioService
									.getClass());

					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist
								.getCurrentIndex();
					}
					serviceIntent.putExtra(
							"quavonix.british.radio.ws.extra.TRACK_INDEX",
							trackIndex);

					serviceIntent
							.putExtra(
									"quavonix.british.radio.ws.extra.PLAYER_TYPE",
									0);

					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}

				return;
			} else if (viewId == R.id.pause) {
				Intent serviceIntent;

				if (audioService != null) {
					serviceIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());

					startService(serviceIntent);
				}

				return;
			} else if (viewId == R.id.stop) {
				Intent serviceIntent;

				if (audioService != null) {
					serviceIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());

					startService(serviceIntent);
				}

				return;
			} else if (viewId == R.id.prev) {
				// When the service is not on this playlist, previous only moves the local current
				// index and redraws the rows; no playback starts.
				if (isPlaylistPlaying()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());

					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.previous();

						// Update the list
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio535697.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());

					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						// Update the list
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio535697.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggle shuffle mode
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycle through the repeat modes
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// Cycle order is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step saved
				// and announced by a toast.
				switch (repeatMode) {
				case OFF: {
					// Go to single repeat
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(
							repeatMode,
							getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK: {
					// Go to all repeat
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode,
							getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS: {
					// Go to no repeat
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode,
							getString(R.string.repeat_is_off));
					break;
				}

				default:
					break;
				}

			}
		}
	}

	/**
	 * Hands a track to SetRingtoneService after checks in this order: external storage mounted,
	 * playlist present, index valid, not a live stream, and for ringtones a voice radio present.
	 * Each failed check shows a toast and starts nothing. whichSound must be a RingtoneManager
	 * TYPE_ constant, because getSoundTypeName throws for anything else.
	 */
	private void setAsSound(int position, int whichSound) {
		String sdPermission = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdPermission)) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(position)) {
					track = playlist.getItem(position);
				}
				if (track != null) {
					if (track.type.isLiveStream()) {
						// Can't set streams as sounds
						Toast.makeText(
								Audio535697.this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(whichSound)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService()
							&& whichSound == RingtoneManager.TYPE_RINGTONE) {
						// A device without voice telephony cannot ring, so the ringtone type is
						// refused there.
						Toast.makeText(Audio535697.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// Launch the set ringtone service to do this
						Intent intent = new Intent(Audio535697.this,
								SetRingtoneService.class);

						intent.putExtra(
								"quavonix.british.radio.ws.SetRingtoneService.AUDIO_ITEM",
								track);
						intent.putExtra(
								"quavonix.british.radio.ws.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"quavonix.british.radio.ws.SetRingtoneService.RINGTONE_TYPE",
								whichSound);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio535697.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio535697.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {

			Toast.makeText(
					Audio535697.this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(whichSound)), Toast.LENGTH_LONG)
					.show();
		}
	}

	// Sets the sound once the storage permission is granted, asking for it if needed
	private void setSoundWithPermission(int what, int position) {
		// Stored before checking so the asynchronous permission paths can finish the request
		// later; what doubles as the runtime-permission request code, which
		// onRequestPermissionsResult maps back to a sound type.
		permissionRequestCode = what;
		permissionTargetType = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the permission is requested only
			// after the user accepts the dialog; declining or cancelling clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE: {
							permissionRequestCode = -1;
							permissionTargetType = -1;
							break;
						}

						// permissionRequestCode still holds what, so the result comes back under
						// the same 1 to 3 code.
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat
									.requestPermissions(
											Audio535697.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											permissionRequestCode);
							break;

						default:
							permissionRequestCode = -1;
							permissionTargetType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTargetType = -1;
					}
				});
				return;
			}
			// No rationale needed: ask directly and finish in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, what);
			return;
		}

		// Permission already held, so the sound is set now; codes 1, 2 and 3 map to ringtone,
		// notification and alarm, and any other value does nothing.
		switch (what) {
		case 1:
			setAsSound(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsSound(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// Cleared here because this path finishes synchronously.
		permissionRequestCode = -1;
		permissionTargetType = -1;
	}

	/**
	 * Asks the playlist manager service to load the playlist saved as Audio535697_playlist.json,
	 * passing maxAgeMilliseconds as the age limit; onCreate passes 0 when track info is shown or
	 * pending. PlaylistManagerReceiver handles what the manager reports back.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMilliseconds) {
		Intent intent = new Intent(
				"quavonix.british.radio.ws.Audio535697.PlaylistManager.action.LOAD", null,
				this, Audio535697_PlaylistManager.class);
		intent.putExtra(
				"quavonix.british.radio.ws.PlaylistManager.extra.FILENAME",
				"Audio535697_playlist.json");
		intent.putExtra(
				"quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by its which argument; the
	 * cancel listener covers back presses and outside taps.
	 */
	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * statusText is recorded even when the view cannot be found, so it can still be saved and
	 * compared later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Fills the six dialog fields from a track and optional stream statistics. A non-empty result
	 * puts the server's song title under the track title after a blank line, and builds a
	 * five-line block: online or offline (non-zero status means online), current and unique
	 * listeners, peak, maximum and bitrate. DownloadResult.empty() is compared by reference, so
	 * only that instance counts as no data.
	 */
	private void showTrackInfo(AudioItem track, DownloadResult result) {
		String shoutcastInfo;
		if (result != null && result != DownloadResult.empty()) {
			String lineEnding = System.getProperty("line.separator");

			trackInfoTitle = result.getSongTitle().length() > 0 ? track.title
					+ lineEnding + lineEnding + result.getSongTitle() : track.title;

			StringBuilder builder = new StringBuilder();
			builder.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			builder.append(lineEnding);
			builder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
			builder.append(lineEnding);
			builder.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
			builder.append(lineEnding);
			builder.append(getString(R.string.metadata_max_listeners, result.maxListeners));
			builder.append(lineEnding);
			builder.append(getString(R.string.metadata_bitrate, result.bitrate));
			shoutcastInfo = builder.toString();
		} else {
			trackInfoTitle = track.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = track.artist;
		trackInfoAlbum = track.album;
		trackInfoYear = track.year;
		trackInfoDescription = track.description;
	}

	/**
	 * Ends a fetch and shows its result. The task and pending track are cleared at once so a later
	 * callback finds trackInfoTask null, and the dialog swap is posted to the main handler so it
	 * runs on the main thread whichever thread calls this.
	 */
	private void postTrackInfo(final AudioItem track, final DownloadResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;

		Handler mainHandler = this.mainHandler;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog discards the managed progress dialog entirely rather than just
					// hiding it.
					removeDialog(3);
					showTrackInfo(track, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the active color; SEQUENTIAL and any
	 * other value reset the shuffle drawable with the dimmer color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int iconColor;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_shuffle_black_24dp));
				iconColor = iconFilterColor;
				break;

			case SHUFFLE:
				iconColor = this.iconColor;
				break;

			default:
				shuffleButton
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(iconFilterColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to both the activity's playlist and the service's playlist, then
	 * updates the icon, saves the mode under PLAYLIST_MODE and shows the toast unless it is null
	 * or empty.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		// When shuffling, the service list takes a copy of this screen's shuffled order if the
		// sizes match or it has no items, so both sides agree on order; otherwise it shuffles by
		// itself. Example: 12 local shuffled items against 12 service items copies the order; 12
		// against 9 reshuffles the service list.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean listCopied = false;

				if (playlist != null && playlist.shuffledItems != null) {
					if (servicePlaylist.items == null
							|| servicePlaylist.items.size() == 0
							|| playlist.shuffledItems.size() == servicePlaylist.items
									.size()) {
						servicePlaylist.shuffledItems = new ArrayList<>(
								playlist.shuffledItems);
						listCopied = true;
					}
				}
				if (!listCopied) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the mode is stored before the toast appears.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both ending with
	 * the active color; OFF and other values show the repeat drawable in the dimmer color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int iconColor;
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				iconColor = iconFilterColor;
				break;

			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				iconColor = this.iconColor;
				break;

			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getAttrColor(
						this, R.attr.colorPrimary));
				iconColor = this.iconColor;
				break;

			default:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(iconFilterColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Repeat is pushed to the service through its setRepeatMode call rather than by editing the
	 * service's playlist; the mode is saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service
	 * holds this playlist, so playback of another playlist still shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		boolean isPlaylistPlaying = false;
		if (playing) {
			isPlaylistPlaying = isPlaylistPlaying();
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaylistPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * True for any non-null address other than the one remembered as giving no metadata; null is
	 * never new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Asks the cache service for the local path of a cache file name and checks that file on disk;
	 * false without a bound cache service or with a null or empty name.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Explains the need first, then opens the system screen for modifying system settings for this
	 * package with request code 50; onActivityResult resumes from there with the stored request
	 * kind and position.
	 */
	private void requestWriteSettingsPermission(int what, int position) {
		permissionRequestCode = what;
		permissionTargetType = position;

		showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri
							.parse("package:quavonix.british.radio.ws"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					permissionTargetType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTargetType = -1;
			}
		});

	}

	/**
	 * Reuses one Toast and replaces its text, so repeated calls update the message on screen; null
	 * or empty messages are ignored.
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
	 * Both time setters look their view up again when onStop or a first call left it null, and do
	 * nothing if the layout has none.
	 */
	private void setTotalTimeText(String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	/**
	 * primaryColor -1 means take the active color from the toolbar theme's text color; any other
	 * value is used as given. The inactive color starts equal to the active one and becomes the
	 * theme's secondary text color when the toolbar theme attribute resolves. Transport buttons
	 * and time labels get the active color; shuffle and repeat get the inactive one until their
	 * update methods recolor them for the current mode.
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(
					this, R.attr.toolbar_theme);
			// If the attribute does not resolve, iconColor keeps its previous value.
			if (toolbarTheme != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils
						.getToolbarColors(this, toolbarTheme));
			}
		} else {
			iconColor = primaryColor;
		}

		iconFilterColor = iconColor;

		int toolbarTheme = ThemeUtils.resolveAttribute(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			iconFilterColor = ThemeUtils.getSecondaryTextColor(ThemeUtils
					.getToolbarColors(this, toolbarTheme), iconColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(iconFilterColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(iconFilterColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
	}

	private void setCurrentTimeText(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	/**
	 * position is used both as the playlist index and the adapter position; the track comes from
	 * the adapter, and nothing is sent when it is null or the service is absent. The service then
	 * gets this playlist and a PLAY Intent for that index.
	 */
	private void playTrack(int position) {
		// Start the playlist for playing
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = (AudioItem) adapter.getItem(position);
		}
		if (track != null) {
			if (audioService != null) {
				Intent serviceIntent;
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoPlay(false);

				serviceIntent = new Intent(
						audioService.getPlayAction(), null,
						this, audioService
								.getClass());
				serviceIntent.putExtra(
						"quavonix.british.radio.ws.extra.TRACK_INDEX",
						position);

				startService(serviceIntent);
				// Dropped so the next setTrackTitle looks the view up again.
				trackTitleView = null;
				// Not bound yet: binding with the same Intent connects and onServiceConnected
				// redraws; when already bound the controls are redrawn at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(serviceIntent,
							playlistServiceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}

	}

	/**
	 * Gives the analytics event name "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getSoundTypeName(int whichSound) {
		int soundTypeResId = -1;

		switch (whichSound) {
		case RingtoneManager.TYPE_RINGTONE: {
			soundTypeResId = R.string.ringtone;
			break;
		}

		case RingtoneManager.TYPE_NOTIFICATION: {
			soundTypeResId = R.string.notification_sound;
			break;
		}

		case RingtoneManager.TYPE_ALARM: {
			soundTypeResId = R.string.alarm_sound;
			break;
		}

		default:
			throw new IllegalArgumentException("Invalid type: " + whichSound);
		}

		return getString(soundTypeResId);
	}

	/**
	 * Builds a playlist from a PlaylistExpander carrying the name, saved modes and owner class,
	 * registers it with the manager as current, then asks the manager service to expand it from
	 * the four resource arrays and save the result under the JSON file name. Refresh progress is
	 * shown until PlaylistManagerReceiver hides it on EXPANDED or an expansion error.
	 */
	private void expandPlaylist() {

		Intent serviceIntent = new Intent(
				"quavonix.british.radio.ws.Audio535697.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio535697_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio535697/playlist_306227_271569_535697";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio535697_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent
				.putExtra(
						"quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio535697_track_files);
		serviceIntent
				.putExtra(
						"quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio535697_track_titles);
		serviceIntent
				.putExtra(
						"quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio535697_track_descriptions);
		serviceIntent
				.putExtra(
						"quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio535697_track_types);
		serviceIntent
				.putExtra(
						"quavonix.british.radio.ws.PlaylistManager.extra.FILENAME",
						"Audio535697_playlist.json");
		serviceIntent
				.putExtra(
						"quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);

		startService(serviceIntent);
		updateRefreshAction();
	}

	/**
	 * Installs or updates the adapter for the current playlist, scrolls back to the row saved as
	 * listIndex, then honours a pending auto-play request once the service is connected.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView
					.setAdapter(new PlaylistAdapter(this,
							this, this, playlist,
							R.layout.audio_list_row_audio535697));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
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
				boolean isSamePlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());

				// Parsed as stopped OR (paused AND another playlist), since && binds tighter than
				// ||; a service paused on this same playlist is therefore not restarted.
				if (audioService.isStopped()
						|| audioService.isPaused()
						&& !isSamePlaylist) {
					playTrack(autoPlayTrack);
				}
				// Cleared even when nothing was started, so the launch request is tried once.
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean isSamePlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused()
						&& !isSamePlaylist) {
					playTrack(0);
				}
			} else {
				// No auto-play request: return before clearing pendingAutoPlay.
				return;
			}

			pendingAutoPlay = false;
		}
	}

	/**
	 * Negative positions are ignored; any other row tap plays that track.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Preference file holding the saved shuffle and repeat modes, apart from getPreferences, which
	 * holds the list scroll and player state.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("quavonix.british.radio.ws.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the saved mode name with OFF as default; valueOf throws IllegalArgumentException for a
	 * name that is not a RepeatMode constant. The fallbacks to playlist, service and OFF are
	 * reached only when prefs is null.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		// Get saved repeat mode and use it
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same scheme as the repeat mode: stored name with SEQUENTIAL as default, and the fallbacks
	 * only when prefs is null.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		// Get saved shuffle mode and use it
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * From API 23 (M) the user must grant the system-settings write permission, checked through
	 * Settings.System.canWrite; earlier versions return true without a check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(Audio535697.this);
		} else {
			return true;
		}
	}

	/**
	 * PHONE_TYPE_NONE means no voice radio; without a TelephonyManager the device is assumed to
	 * have one.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		// Play it safe
		return true;
	}

	/**
	 * Shows refresh progress by expanding the refresh action view; before the menu item exists the
	 * request is kept in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void updateRefreshAction() {
		boolean showProgress = true;
		if (refreshMenuItem != null) {
			showProgress = false;

			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		startProgressWhenReady = showProgress;
	}

	/**
	 * Zeroes the seek bar and shows 0:00, looking the seek bar up again if onStop dropped it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Collapses the refresh action and drops any deferred progress request.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Redraws the controls from the service. With the service on this playlist the seek bar is
	 * enabled, sized to the duration, positioned, and the 1-second update chain starts while
	 * playing; otherwise everything resets to the no-track state and blinking stops. The seek bar
	 * is looked up fresh each call because onStop drops it.
	 */
	private void refreshPlaybackUi() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service text replaces the title only when the view is not cached yet or
					// the status is missing or the no_track text, so a message set by a broadcast
					// is kept.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPos = audioService.getPosition();
					String currentTime = "0:00";
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						currentTime = TimeFormatter
								.format(currentPos);
					} else {
						seekBar.setProgress(0);
					}

					setCurrentTimeText(currentTime);
					int totalTimeValue = audioService.getDuration();
					String totalTime = "0:00";
					if (totalTimeValue != -1) {
						totalTime = TimeFormatter
								.format(totalTimeValue);
					}
					setTotalTimeText(totalTime);

					if (audioService.isPlaying()) {
						// Update in 1 second
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					// Nothing loaded - show 0 progress
					seekBar.setProgress(0);
				}
				// A new listener is set on each refresh; user drags seek the service only while it
				// plays this playlist, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							// The user moved the seek bar
							if (audioService != null) {
								if (isPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter
										.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Registers the current playlist with the manager as current and asks its service to write it
	 * to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"quavonix.british.radio.ws.Audio535697.PlaylistManager.action.SAVE", null,
				Audio535697.this, Audio535697_PlaylistManager.class);

		intent.putExtra(
				"quavonix.british.radio.ws.PlaylistManager.extra.FILENAME",
				"Audio535697_playlist.json");

		Audio535697_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Copies the service's current track and state into a freshly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// newPlaylist is the same object as playlist at both call sites. When the service's list
		// differs from it but is the same logical playlist, the service's current track is carried
		// over: its index is kept if the item there still matches the service's current item,
		// otherwise the item is searched in the new list by identity and then by address. The
		// service ends up holding newPlaylist unless it is on a different logical playlist, which
		// returns early.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service has a playlist, so the new list
				// reports what the service is doing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Stores the first fully visible row (0 if none) as listIndex, plus the playlist's player
	 * state name and current index, in the activity's private preferences; refreshList scrolls
	 * back to listIndex.
	 */
	private void savePlaybackState() {

		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the bound service holds the same logical playlist as this screen, in any player
	 * state; false without a service or playlist.
	 */
	private boolean isPlaylistPlaying() {
		if (audioService != null && playlist != null) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return false;
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Needs the label to exist so it can be forced visible after stopping.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Request code 50 is the return from the system write-settings screen; the permission is
	 * checked again, and if granted the stored sound request resumes through
	 * setSoundWithPermission, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent returnedIntent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTargetType != -1) {
					setSoundWithPermission(permissionRequestCode, permissionTargetType);
				}
			} else {
				permissionRequestCode = -1;
				permissionTargetType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, returnedIntent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Context entries carry the list position as item id and the action as group id: 1 ringtone, 2
	 * notification, 3 alarm, 4 share, 6 track info, 11 cache and play, 12 cache, 13 cancel
	 * download, 19 delete cached, 16 pause, 17 stop, 14 and 15 play, 18 restart. Handled groups
	 * return true; unknown groups and position -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The itemId is the position.
		int position = item.getItemId();
		if (position != -1) {
			AudioItem track;

			switch (item.getGroupId()) {
			case 1: {
				// Set as ringtone
				if (ringtoneMenuEnabled) {
					// The write-settings permission is settled first; the storage permission is
					// then checked inside setSoundWithPermission.
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}

			case 2: {
				// Set as notification
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}

			case 3: {
				// Set as alarm
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}

			case 6: {
				// Track info
				if (playlist != null) {
					track = playlist.getItem(position);
					if (track != null) {
						track.type.isLiveStream();
						// Track info starts with progress dialog 3; onPrepareDialog then launches
						// the fetch for pendingTrackItem.
						pendingTrackItem = track;
						showDialog(3);
					}
				}
				break;
			}

			case 4: {

				// Share
				if (shareMenuEnabled) {
					String message;
					Intent intent = null;
					if (playlist != null) {
						track = playlist.getItem(position);
						if (track != null) {
							// If the built text is empty the app's own listening text is shared
							// instead.
							message = buildNowPlayingText(track);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										AppText.getText(
												this,
												listeningAppId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(Audio535697.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio535697.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}

			case 11: {
				// Cache this item and play it when ready
				if (playlist != null) {
					// Get the item from the playlist
					track = playlist.getItem(position);

					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						// Set up the callback intent so we know what track
						// this is
						int requestCode = RequestCodes.next();
						Playlist p = playlist;
						String title = track.title;
						Intent autoplayIntent = new Intent(
								"quavonix.british.radio.ws.audio.action.PLAY",
								null, this, AudioService.class);
						autoplayIntent
								.putExtra(
										"quavonix.british.radio.ws.extra.TRACK_INDEX",
										position);

						autoplayIntent
								.putExtra(
										"quavonix.british.radio.ws.extra.PLAYER_TYPE",
										0);
						if (p != null) {
							autoplayIntent
									.putExtra(
											"quavonix.british.radio.ws.extra.PLAYLIST_ID",
											p.id);
						}
						autoplayIntent
								.putExtra(
										"quavonix.british.radio.ws.extra.PLAYLIST_MANAGER_PREFIX",
										Audio535697_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							autoplayIntent
									.putExtra(
											"quavonix.british.radio.ws.extra.TITLE",
											title);
						}

						Intent loadIntent = Audio535697_PlaylistManager
								.createLoadIntent(Audio535697.this,
										"Audio535697_playlist.json");
						autoplayIntent
								.putExtra(
										"quavonix.british.radio.ws.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(Audio535697.this,
												RequestCodes.next(),
												loadIntent, 0));

						PendingIntent autoplayPendingIntent = PendingIntent
								.getService(Audio535697.this, requestCode,
										autoplayIntent, 0);
						if (autoplayPendingIntent == null) {
							Toast.makeText(
									Audio535697.this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}

						// With the cache service bound the download is queued directly; otherwise
						// a DOWNLOAD Intent starts the service with the same address and autoplay
						// request.
						if (audioCacheService != null) {
							audioCacheService.queueDownload(
									track.uri, false, true,
									autoplayPendingIntent);
						} else {
							Intent intent = new Intent(
									"quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra(
									"quavonix.british.radio.ws.extra.FROM_URI",
									track.uri);
							intent.putExtra(
									"quavonix.british.radio.ws.extra.AUTOPLAY",
									true);
							intent.putExtra(
									"quavonix.british.radio.ws.extra.AUTOPLAY_INTENT",
									autoplayPendingIntent);

							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}

			case 12: {
				// Cache only this item
				if (playlist != null) {
					// Get the item from the playlist
					track = playlist.getItem(position);
					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(track.uri);
						} else {
							Intent intent = new Intent(
									"quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra(
									"quavonix.british.radio.ws.extra.FROM_URI",
									track.uri);
							intent.putExtra(
									"quavonix.british.radio.ws.extra.AUTOPLAY",
									false);

							startService(intent);
						}
					}
				}
				break;
			}

			case 13: {
				// Cache cancel download
				if (playlist != null && audioCacheService != null) {
					// Get the item from the playlist
					track = playlist.getItem(position);
					if (track != null) {
						audioCacheService
								.cancelDownload(track.uri);
					}
				}
				break;
			}

			case 19: {
				// Cache delete
				if (playlist != null) {
					// Get the item from the playlist
					track = playlist.getItem(position);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(track.uri);

						} else {
							Intent intent = new Intent(
									"quavonix.british.radio.ws.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra(
									"quavonix.british.radio.ws.extra.FROM_URI",
									track.uri);

							startService(intent);
						}
					}
				}
				break;
			}

			case 17: {
				// Stop playing now

				boolean streamPlaying = false;
				// Acts only when the service is on this playlist and the row is its current track;
				// otherwise the entry does nothing. Pause below uses the same test.
				if (audioService != null && playlist != null) {
					streamPlaying = isPlaylistPlaying()
							&& playlist.isCurrentIndex(position);
				}

				if (streamPlaying) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}

			case 16: {
				// Pause

				boolean streamPlaying = false;
				if (audioService != null && playlist != null) {
					streamPlaying = isPlaylistPlaying()
							&& playlist.isCurrentIndex(position);
				}

				if (streamPlaying) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}

			// Both play groups start the chosen track.
			case 14:
			case 15: {
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();

				break;
			}

			case 18: {
				// Start the track over from the beginning
				boolean hasKey = false;

				// For the current track the player is rewound as well; for any other row only
				// setProgress2 is called with 0, which needs the cache service. Rows are redrawn
				// only when something was done.
				if (audioService != null && playlist != null) {
					if (isPlaylistPlaying()
							&& playlist.isCurrentIndex(position)) {
						// It's the current track, so rewind the player too
						hasKey = true;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService
									.setProgress2(playlist.getUri(position), 0);
						}

					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(
								playlist.getUri(position), 0);

						hasKey = true;
					}

					if (hasKey) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							// Update the list
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
			}

			return true;
		}
		return super.onContextItemSelected(item);

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio535697_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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

	/**
	 * Reachability of the parent is decided by the shared themeHelper for the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds the controls and list, restores dialog and refresh state from savedInstanceState,
	 * reads the auto-play track from a fresh launch Intent, then obtains the playlist: directly
	 * from resources when not expandable, or through the manager's asynchronous load otherwise.
	 * The service is bound in onStart, so playback state appears only after connection.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio535697_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// NO_ID leaves the inflated view with the id from its own layout.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View musicControls = stub.inflate();
			if (musicControls == null) {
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

		// One local is reused for the prev, next, shuffle and repeat buttons, all routed to
		// onClick.
		ImageButton nextButton = (ImageButton) findViewById(R.id.prev);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		nextButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		nextButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView its own size does not depend on adapter contents, so
		// changes need not relayout it.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (listeningAppId == -1) {
			listeningAppId = AppText.getDefaultResId(this);
		}

		boolean restoringTrackInfo = false;
		// Restored values must use the same keys onSaveInstanceState writes.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState
					.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A fetch pending at save time also counts as restoring track info, which makes the
			// playlist load below use a max age of 0.
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, not after recreation.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// While the manager is already loading no second load is requested; only a fresh start
		// recomputes expandability there, since a recreated activity restored it.
		if (Audio535697_PlaylistManager.isLoading(this) == false) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio535697_track_types,
					R.array.Audio535697_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Reload right away while track info is shown or pending
				long maxAgeMilliseconds = 86400000;
				if (showingTrackInfo || restoringTrackInfo) {
					maxAgeMilliseconds = 0;
				}
				loadPlaylistWithMaxAge(maxAgeMilliseconds);
			} else {

				// Non-expandable playlists are built synchronously from the four resource arrays
				// and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.name = "Audio535697/playlist_306227_271569_535697";
				Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
						R.array.Audio535697_track_files,
						R.array.Audio535697_track_titles,
						R.array.Audio535697_track_descriptions,
						R.array.Audio535697_track_types);

				loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedExpander.shuffleMode = getSavedShuffleMode();
				loadedExpander.repeatMode = getSavedRepeatMode();
				loadedExpander.ownerClassName = getClass().getName();
				playlist = loadedExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {

				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio535697_track_types,
						R.array.Audio535697_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio535697_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout
		= (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showContentAd(
				Audio535697.this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take colors from the toolbar theme until onToolbarSwatchReady
		// supplies others.
		applyThemeColors(-1);
	}

	/**
	 * Creates managed dialogs: 2 is the track info dialog around trackInfoView, 3 an indeterminate
	 * progress dialog shown while metadata loads. Contents are filled in onPrepareDialog, which
	 * runs on each showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater inflater;
		DialogInterface.OnClickListener onClickListener;
		DialogInterface.OnCancelListener onCancelListener;

		switch (id) {
		case 2:
			inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(
					R.layout.audio_track_info, null);
			onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Any way of closing the info dialog clears showingTrackInfo, so it is not
					// saved as showing.
					showingTrackInfo = false;
				}
			};

			onCancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			};

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, onClickListener)
					.setOnCancelListener(onCancelListener)
					.create();
			return dialog;

		case 3: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels and clears the running task, so a
					// late result fails the listeners' trackInfoTask check.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Inflates the options menu, pins the share item with its icon or removes it, and keeps or
	 * removes the refresh item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				int iconResId = R.drawable.ic_share_black_24dp;
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(iconResId);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set; a progress request made
		// before the menu existed is applied now.
		if (needRefreshAction) {
			// Look for the refresh action
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;

			// Remove the refresh action
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Shows the content ad again after the base class's delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout
		= (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showContentAd(
				this, contentAdLayout);
	}

	/**
	 * Cancels any metadata fetch and drops references so callbacks arriving later find nothing to
	 * update.
	 */
	@Override
	protected void onDestroy() {

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items not marked handled fall through to the base class; the shuffle items, and the repeat
	 * items without a playlist, are among them, so the base class's answer decides their return
	 * value.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean itemHandled = false;
		int itemId = item.getItemId();
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;

		switch (itemId) {
		// This screen always reports that there is no current track to jump to.
		case R.id.goto_current_track: {
			Toast.makeText(Audio535697.this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();

			itemHandled = true;
			break;
		}

		case R.id.refresh: {

			// The scroll position is saved before expanding so refreshList can restore it when the
			// expanded list arrives.
			savePlaybackState();

			// Refresh the list
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			itemHandled = true;
			break;
		}

		case R.id.repeat_mode_all: {
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				itemHandled = true;
			}
			break;
		}

		case R.id.repeat_mode_off: {
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				itemHandled = true;
			}
			break;
		}

		case R.id.repeat_mode_single: {
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				itemHandled = true;
			}
			break;
		}

		// Prefers the service's now-playing text, unless it is the no_track placeholder, plus its
		// item's shareable address; then the playlist's current item; then the app's generic
		// listening text.
		case R.id.share: {
			String message = "";
			Intent intent;

			if (audioService != null && audioService.hasCurrentTrack()) {
				String currentTrack = audioService.getNowPlayingText();
				if (currentTrack != null && currentTrack.length() > 0
						&& !currentTrack.equals(
								getString(R.string.no_track))) {
					message = getString(
							R.string.listening_to, currentTrack);
				}

				// Append the track's address
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppText.getText(this, listeningAppId));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);

			itemHandled = true;
			break;
		}

		case R.id.shuffle_mode_off: {
			// Sequential mode
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(shuffleMode, null);
			break;
		}

		case R.id.shuffle_mode_on: {
			// Shuffle mode
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(shuffleMode, null);
			break;
		}

		case R.id.stop: {
			Intent serviceIntent = null;

			if (audioService != null) {
				serviceIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());

				startService(serviceIntent);
			}

			itemHandled = true;
			break;
		}
		}

		// Let the base class handle unhandled menu items
		if (!itemHandled && !super.onOptionsItemSelected(item)) {
			return false;
		}

		return true;
	}

	/**
	 * List scroll and player state are saved whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		isRetaining = false;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, hiding each section's heading, line and text when
	 * its value is empty, and for dialog 3 starts the metadata fetch for pendingTrackItem. Live
	 * streams use a stream metadata task unless their address is the remembered empty one; other
	 * tracks use an asset or remote tag task whose artist, album and year are written onto the
	 * track itself.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			// Skipped when the info is not meant to be showing or the view is missing.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleText = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}

			View heading = trackInfoView
					.findViewById(R.id.artist_heading);
			View line = trackInfoView
					.findViewById(R.id.artist_line);
			TextView text = (TextView) trackInfoView
					.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			text = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			text = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView
					.findViewById(R.id.description_heading);
			line = trackInfoView
					.findViewById(R.id.description_line);
			text = (TextView) trackInfoView
					.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after the text is laid out; before layout
					// there is no content height to scroll into.
					final ScrollView scroll = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scroll != null) {
						scroll.post(new Runnable() {
							@Override
							public final void run() {
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}

				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			break;

		case 3: {
			final AudioItem track = pendingTrackItem;
			if (track != null) {
				if (track.type.isLiveStream()) {
					if (isNewHtml(track.uri)) {
						pendingTrackItem = track;

						ShoutcastMetadataTask task = new ShoutcastMetadataTask(
								new ShoutcastMetadataTask.Listener() {
									@Override
									public final void onMetadataLoaded(DownloadResult result) {
										if (trackInfoTask != null && !trackInfoTask.isCancelled()) {
											// An empty result means the stream gave no metadata. Its
											// address is remembered so the next request skips the
											// fetch and shows the basic info.
											if (result == DownloadResult.empty()) {
												// Remember the address so it isn't asked again
												lastBadHtml = track.uri;
												result = DownloadResult.empty();
											}
											postTrackInfo(track, result);
										}
									}
								});
						trackInfoTask = task;
						task.execute(new String[] { track.uri });
					} else {
						// A stream known to give no metadata skips the fetch and shows basic info
						// straight away.
						postTrackInfo(track,
								DownloadResult.empty());
					}
				} else {
					pendingTrackItem = track;
					ShoutcastTreeTask.Listener r = new ShoutcastTreeTask.Listener() {
						@Override
						public final void onMetadataLoaded(String title, String album, String artist, String year) {
							// Tag results replace the track's artist, album and year and are shown
							// with DownloadResult.empty(), so file tracks get no stream
							// statistics.
							if (trackInfoTask != null) {
								DownloadResult result = DownloadResult.empty();
								track.artist = artist;
								track.album = album;
								track.year = year;

								if (result != null) {
									postTrackInfo(
											track,
											result);
								} else {
									postTrackInfo(
											track,
											DownloadResult
													.empty());
								}
							}
						}
					};

					if (track.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(
								r);
						trackInfoTask = task;
						try {
							String trackPath = track.uri;

							// Asset tracks are opened relative to the playlist folder when one is
							// set; folder "music" and uri "a.mp3" give "music/a.mp3".
							String fileFolder = playlist.folder;
							if (fileFolder != null && !"".equals(fileFolder)) {
								trackPath = fileFolder + "/" + trackPath;
							}
							task.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(trackPath) });
						} catch (IOException e) {
							e.printStackTrace();
							// If the asset cannot be opened, basic info is still shown through the
							// main handler.
							trackInfoTask = null;
							pendingTrackItem = null;
							Handler mainHandler = this.mainHandler;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public final void run() {
										postTrackInfo(
												track,
												DownloadResult.empty());
									}
								});
							}
						}
					} else {
						RemoteMetadataTask task = new RemoteMetadataTask(
								r);
						trackInfoTask = task;
						task.execute(new String[] { track.uri });
					}
				}
			} else {
				// No pending track: the progress dialog is removed without a fetch.
				Handler mainHandler = this.mainHandler;
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Checks the submenu entries matching the saved modes each time the menu opens; anything but
	 * SEQUENTIAL checks shuffle on, and anything but ONE_TRACK or ALL_TRACKS checks repeat off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int itemId = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				}

				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from setSoundWithPermission and carry the sound type, while
	 * permissionTargetType holds the list position. The pending request is cleared for every code,
	 * including ones passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionTargetType, RingtoneManager.TYPE_RINGTONE);
			}

			break;
		}

		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionTargetType,
						RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		}

		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionTargetType, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		permissionRequestCode = -1;
		permissionTargetType = -1;
	}

	/**
	 * For expandable playlists, re-reads the manager's last status when the screen returns:
	 * EXPANDED triggers another expansion, SAVED a load; other statuses keep the current list.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistStatus status = Audio535697_PlaylistManager
					.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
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

	/**
	 * Marks that a non-configuration instance is being handed over; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		isRetaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info state, refresh flags and status text under the keys onCreate reads. The
	 * scroll offset is taken from the live view only while the info dialog is showing; otherwise
	 * TrackInfoScrollY is not written and restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service, which BIND_AUTO_CREATE creates if needed, and the cache service,
	 * registers receivers for service, ringtone and playlist-manager broadcasts through
	 * LocalBroadcastManager so only in-process broadcasts arrive, then redraws the controls. Each
	 * step is guarded by a flag or null check so onStart does not bind or register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences
				.getPlayerType(Audio535697.this);

		// If the service is not already started, binding to it starts it
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent serviceIntent = new Intent(
					"quavonix.british.radio.ws.audio.action.START",
					null, this, AudioService.class);

			serviceIntent
					.putExtra(
							"quavonix.british.radio.ws.extra.PLAYER_TYPE",
							0);

			bindService(serviceIntent, playlistServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("quavonix.british.radio.ws.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"quavonix.british.radio.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.british.radio.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.british.radio.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.british.radio.ws.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.british.radio.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"quavonix.british.radio.ws.Audio535697.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.british.radio.ws.Audio535697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.british.radio.ws.Audio535697.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.british.radio.ws.Audio535697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.british.radio.ws.Audio535697.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Mirrors onStart: saves an expandable playlist unless the manager is already saving, cancels
	 * the cache refresh, unbinds both services, unregisters the receivers and drops cached views,
	 * so no broadcast updates the UI while stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio535697_PlaylistManager
				.isSaving(this)) {
			savePlaylist();
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		if (serviceBound) {
			unbindService(playlistServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(audioServiceReceiver);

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

		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * primary -1 leaves the controls background alone; primaryDark goes to applyThemeColors, where
	 * -1 again means take colors from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int primaryDark) {

		if (primary != -1) {
			toolbarColor = primary;

			LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(primaryDark);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Adds entries only for a valid position, using the group ids onContextItemSelected dispatches
	 * on and the position as item id. The ringtone entry also needs a voice radio, and cache
	 * entries appear only for cacheable tracks.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		AudioItem track = null;
		if (playlist != null && playlist.isValidIndex(position)) {
			track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);

				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
			if (track != null && track.isCacheable()) {
				menu.add(12, position, 0, R.string.audio_context_menu_cache);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
			}

		}
	}

	/**
	 * Supplies the screen layout to the base class.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	 * Reacts to the manager's broadcasts. LOADED and EXPANDED both adopt the manager's current
	 * playlist, reapply the saved modes, sync it into the service and redraw the list; LOADED also
	 * saves it back and refreshes the controls, EXPANDED also stops the refresh progress.
	 * NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("quavonix.british.radio.ws.Audio535697.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before playlist is replaced: true when the service has no playlist or
				// the same logical one as the old list, in which case the service is given the new
				// instance below.
				boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist loadedPlaylist = Audio535697_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						// Easy way to blink the current time TextView
						startBlink();
					}
				}

				return;
			}
			if ("quavonix.british.radio.ws.Audio535697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("quavonix.british.radio.ws.Audio535697.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist expandedPlaylist = Audio535697_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				hideRefreshProgress();
			} else if ("quavonix.british.radio.ws.Audio535697.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("quavonix.british.radio.ws.Audio535697.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				PlaylistStatus status;
				String statusString = intent
						.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException if the status extra is not a
					// PlaylistStatus name.
					status = PlaylistStatus.valueOf(statusString);
					switch (status) {

					case ERROR_EXPANDING:
						// Restore the refresh to stopped state
						hideRefreshProgress();
						break;

					case ERROR_LOADING:
					case ERROR_SAVING:
						break;

					default:
						return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns service broadcasts into control updates, but only while the service is on this
	 * screen's playlist; broadcasts about other playlists are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("quavonix.british.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent
						.getStringExtra("quavonix.british.radio.ws.extra.STATE");
				intent.getIntExtra(
						"quavonix.british.radio.ws.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlayerState constant name; a missing or unknown value
				// makes valueOf throw.
				switch (AudioService.PlayerState.valueOf(playerState)) {

				// Preparing shows the new title and the pause button with zeroed progress; Stopped
				// resets progress and blanks a real title; Playing redraws fully, which also
				// restarts the 1-second progress chain; Paused shows play and blinks the time.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Stopped: {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();

					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}

					break;
				}

				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					// Update the list
					adapter.notifyDataSetChanged();
				}

			} else if ("quavonix.british.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) {
					return;
				}
				// A missing extra is treated as position 0.
				int seekPos = intent.getIntExtra(
						"quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
				seekBar.setProgress(seekPos);
				setCurrentTimeText(TimeFormatter.format(seekPos));
			} else if ("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlayingMessage = intent
						.getStringExtra("quavonix.british.radio.ws.extra.NOW_PLAYING_TEXT");
				if (nowPlayingMessage != null && nowPlayingMessage.length() != 0) {

					// While the service is stopped a new text blanks the title instead, unless the
					// no_track placeholder is already shown.
					if (audioService != null
							&& audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingMessage = "";
					}
				} else {
					nowPlayingMessage = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingMessage);

			} else if ("quavonix.british.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("quavonix.british.radio.ws.broadcast.ERROR".equals(action)) {
				String message = intent
						.getStringExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles cache service entries with files on disk and with the player state off the main
	 * thread, and returns whether anything changed so onPostExecute can redraw the list. It reads
	 * the activity's fields through activity, which must be set before execute.
	 */
	final class CacheRefreshTask extends
			AsyncTask<Object, Object, Object> {
		Audio535697 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object... params) {
			boolean changed = false;

			Playlist playlist = activity.playlist;
			AudioCacheService cacheService = activity.audioCacheService;
			if (playlist != null && cacheService != null) {
				// Both network checks are taken once per run, so changes during the loop are not
				// seen.
				boolean storageReady = NetworkState.canUseCache();

				boolean autoCache = NetworkState.canDownload();

				AudioService service = activity.audioService;

				if (service != null) {
					boolean isTrackPlaying = activity.playlist
							.isSamePlaylist(service.getPlaylist());
					// When the service is on another playlist the current item is
					// AudioItem.empty().
					AudioItem currentTrack = isTrackPlaying ? service.getCurrentItem()
							: AudioItem.empty();

					int trackCount = activity.playlist.size();
					// isCancelled is checked each iteration so cancel(true) in onStop ends the
					// loop early.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {

							String path = track.uri;

							boolean isCurrentTrack = track
									.matches(currentTrack);

							// First, clean up nonexistent cache entries
							if (cacheService.isTracked(path)) {
								CacheItem cacheItem = cacheService
										.getItem(path);

								if (cacheItem.complete) {
									// Remove the cache entry if its file is gone
									if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
										cacheService.setComplete(path,
												false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Mark as cached if the downloaded file exists,
									// otherwise reset the entry
									if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
										cacheService
												.setComplete(path, true);
									} else {
										cacheService
												.setStatus(path,
														CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;

								// With automatic caching allowed, queued cacheable non-stream
								// tracks are sent for download; otherwise an entry still marked
								// playing or streaming that is not the service's current track is
								// set to STOPPED.
								if (autoCache
										&& status == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable()
											&& !track.type
													.isLiveStream()) {
										// Queue up the download
										cacheService
												.download(track.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
										&& (!isTrackPlaying || !isCurrentTrack)) {
									// Marked as playing but it's not the
									// current track, so stop it
									cacheService
											.setStatus(path,
													CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Reflect the current track's state to the cache service
							if (isTrackPlaying && isCurrentTrack) {
								CacheItem.CacheState newStatus;
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A current track that is neither playing nor paused keeps its
									// cache state.
									if (!service.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								cacheService.setStatus(path, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Go through the list and remove all bad entries
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String path = track.uri;
							if (cacheService.isTracked(path)) {
								CacheItem cacheItem = cacheService
										.getItem(path);
								if (cacheItem.complete) {
									// Remove the cache entry if its file is gone
									if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									cacheService.setComplete(path,
											false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									// Mark as cached if the downloaded file exists,
									// otherwise reset the entry
									if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
										cacheService
												.setComplete(path, true);
									} else {
										cacheService
												.setStatus(path,
														CacheItem.CacheState.NONE);
									}
								}
								// Reached only when an entry was changed, since unchanged ones
								// continue above.
								changed = true;
							}
						}
					}
				}
			}

			// Boxed so the generic AsyncTask can return it as Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {

			// The list is redrawn only when a change was made and the task was not cancelled.
			boolean updateList = ((Boolean) result)
					.booleanValue();
			if (!isCancelled() && updateList && activity.recyclerView != null) {
				// Update the list
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

}
