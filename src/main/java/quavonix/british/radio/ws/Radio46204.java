/*
 * Runs a radio playlist screen: it loads or builds a playlist, lists it in a RecyclerView and
 * drives playback through a bound AudioService. Loading, expanding from resource arrays and saving
 * go through Radio46204_PlaylistManager, whose results return as local broadcasts to
 * PlaylistManagerReceiver, while AudioServiceReceiver mirrors player state, position and
 * now-playing text into the controls. The playlist is handed to the service on bind, load,
 * expansion and play, and isPlayingThisPlaylist gates most UI updates. A per-track context menu
 * sets ringtones through a permission flow, shares, manages cache downloads and opens a metadata
 * dialog. Receivers and the binding live from onStart to onStop.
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

import quavonix.british.radio.ws.AudioService.PlayerState;
import quavonix.british.radio.ws.CacheItem.CacheState;
import quavonix.british.radio.ws.Playlist.AdvanceReason;
import quavonix.british.radio.ws.Playlist.ExpandMode;
import quavonix.british.radio.ws.Playlist.PlaylistExpander;
import quavonix.british.radio.ws.Playlist.ShuffleMode;
import quavonix.british.radio.ws.Playlist.RepeatMode;

public class Radio46204 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable passes it this activity and
	 * the string "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True between the cache service connecting and disconnecting; only cacheConnection sets and
	 * clears it.
	 */
	private boolean cacheBound;
	/**
	 * While null, the cache actions in onContextItemSelected fall back to starting
	 * AudioCacheService with DOWNLOAD or DELETE intents instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop, so a sync never outlives the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;
	private int toolbarColor;
	private String statusText;
	/**
	 * 0xFFFFFFFF is -1 as an int, so the check in onCreate replaces it with
	 * AppText.getDefaultResId; it is later passed to AppText.getText for the fallback share text.
	 */
	int accentColor = 0XFFFFFFFF;
	/**
	 * -1 means no ringtone request is waiting; otherwise it holds the request code 1, 2 or 3 from
	 * the context menu, kept across the write-settings screen and the permission dialog.
	 */
	private int pendingPermissionRequestCode = -1;
	/**
	 * Holds the list position passed to the request methods, or -1 when nothing is pending; read
	 * back in onRequestPermissionsResult and onActivityResult.
	 */
	private int pendingRingtoneType = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when none; consumed by
	 * whichever of onServiceConnected or refreshPlaylistAdapter first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Whether the track resources need expansion by the playlist manager; saved across recreation
	 * and checked in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	private View trackInfoView;
	/**
	 * Track-info dialog state: filled by showTrackInfo and the metadata callbacks, read by
	 * onPrepareDialog for dialog 2, and saved in onSaveInstanceState so the dialog can be rebuilt
	 * after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose metadata is being fetched; it is saved as a parcelable, and onCreate treats its
	 * presence as restoring track info, which changes the playlist load age.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	ShoutcastTreeTask currentTask;
	/**
	 * A single reused Toast, so repeated mode changes replace the text instead of queueing several
	 * messages.
	 */
	private Toast toast;
	/**
	 * Foreground colour for the control bar icons and text; applyToolbarColors overwrites it from
	 * the theme or from the swatch.
	 */
	private int lastToolbarColor = 0xDFFFFFFF;
	private int toolbarTint = 0xDFFFFFFF;

	/**
	 * serviceBinding stops onStart2 from binding again while a bind is in flight; progressStarted
	 * remembers a refresh spinner requested before the options menu existed; needRefreshAction
	 * keeps the refresh item in the menu.
	 */
	private boolean serviceBound = false, serviceBinding = false, progressStarted, needRefreshAction;
	/**
	 * These gate both adding the ringtone, notification and alarm entries in onCreateContextMenu
	 * and acting on them in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false, notificationSoundAllowed = false, alarmSoundAllowed = false;
	private boolean shareAllowed = true, shareMenuEnabled = true;

	private boolean blinkState = false;
	/**
	 * Address of the last stream whose metadata fetch failed with code -1 or -3; volatile so a
	 * write from the metadata callback is seen by the UI code, and onPrepareDialog compares
	 * against it through isNewHtml.
	 */
	volatile String lastBadHtml;
	private AudioService audioService;
	private Playlist playlist;
	private PlaylistLoader cacheNotifier;
	private MenuItem refreshMenuItem;
	/**
	 * Overwritten in onStart2 from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread's queue.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Cached view lookups; seekBar and trackTitleView are reset to null in onStop, and
	 * trackTitleView also in playTrack, so the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Defines callbacks for service binding, passed to bindService().
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service; a null from serviceRef.get() leaves
			// audioService null, which every following check tolerates.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// The controls refresh first so reconnecting to a running service shows its title,
			// position and buttons; a paused service restarts the blinking time display.
			updatePlayerUi();
			if ((audioService != null) && isPlayingThisPlaylist()) {
				if (audioService.getState() == PlayerState.Paused) {
					if (progressBlinker != null)
						progressBlinker.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist audioPlaylist = audioService.getPlaylist();

				// An empty or missing service playlist takes ours; one with the same identity
				// replaces our instance, so the list shows the service's current index and state.
				// A different playlist keeps playing untouched.
				if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(audioPlaylist)) {
					playlist = audioPlaylist;

					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();

					if (adapter != null)
						adapter.setPlaylist(audioPlaylist);
				}

				// Auto-play needs both playlist and service; a specific track wins over the
				// generic flag, and both are cleared so a later reconnect does not replay.
				// Example: launched with AutoPlayTrack 2, this calls playTrack(2) and resets
				// autoPlayTrack to -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy or
			// the next connect.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// The shared audio_cache.dat is selected before Radio46204_cache.dat is loaded and
			// merged, so the merge happens after the switch.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService
					.loadAndMerge("Radio46204_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Dropping cacheNotifier with the connection keeps no notifier around once the cache
			// service is gone.
			cacheNotifier = null;
		}
	};

	@Override
	public void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored before anything
		// changes.
		if (position < 0)
			return;

		playTrack(position);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Asks the playlist manager service to load Radio46204_playlist.json; maxAgeMillis is passed
	 * through unchanged, 86400000 (24 hours) from onCreate and onRestart, or 0 when track info is
	 * showing or being restored. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
	 * PLAYLIST_NOT_LOADED answers.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent(
				"quavonix.british.radio.ws.Radio46204.PlaylistManager.action.LOAD",
				null, this,
				Radio46204_PlaylistManager.class);

		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME",
				"Radio46204_playlist.json");

		intent.putExtra(
				"quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Group ids carry the action and item ids carry the list position, which onContextItemSelected
	 * decodes; group 6 opens track info, 1 to 3 set sounds and 4 shares. An invalid position adds
	 * nothing, and a null item still gets the optional entries under a generic title.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if ((playlist == null) || (!playlist.isValidIndex(position)))
			return;

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, (int) position, 0,
					R.string.audio_context_menu_track_info);
		} else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry also requires isNotPhone, which is true when there is no
		// TelephonyManager or its phone type is anything but PHONE_TYPE_NONE.
		if (ringtoneAllowed && isNotPhone())
			menu.add(1, (int) position, 0,
					R.string.audio_context_menu_ringtone);

		if (notificationSoundAllowed)
			menu.add(2, (int) position, 0,
					R.string.audio_context_menu_notification_sound);

		if (alarmSoundAllowed)
			menu.add(3, (int) position, 0,
					R.string.audio_context_menu_alarm_sound);

		if (shareAllowed)
			menu.add(4, (int) position, 0,
					R.string.audio_context_menu_share);
	}

	/**
	 * Looks the view up lazily and caches it; a layout without R.id.time_current turns the call
	 * into a no-op.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * statusText is recorded even when the view is missing, so onSaveInstanceState can restore the
	 * title and AudioServiceReceiver can compare it against the "no track" string.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Maps a RingtoneManager type to a display name for error toasts; any other value, such as
	 * request code 3, throws, so callers translate request codes first.
	 */
	private String ringtoneTypeName(int type) {
		switch (type) {
		case 1: // RingtoneManager.TYPE_RINGTONE
			return getString(R.string.ringtone);

		case 2: // RingtoneManager.TYPE_NOTIFICATION
			return getString(R.string.notification_sound);

		case 4: // RingtoneManager.TYPE_ALARM
			return getString(R.string.alarm_sound);

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static String buildEventName() {
		return ("Radio".toLowerCase() + "_event");
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, item found, not a live
	 * stream, and not a ringtone where isNotPhone is false; each failure shows a long toast and
	 * returns. Passing all, SetRingtoneService receives the item, the playlist folder and the
	 * type, and its broadcasts reach SetRingtoneReceiver.
	 */
	private void setRingtoneOrSound(int pos, int type) {
		String mounted = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(mounted)) {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			return;
		}

		AudioItem item = null;

		// An out-of-range position leaves item null and ends in the could-not-get-item toast
		// rather than an exception.
		if (playlist.isValidIndex(pos))
			item = playlist.getItem(pos);

		if (item != null) {
			if (item.type.isLiveStream()) {
				Toast.makeText(
						this,
						getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(type)), Toast.LENGTH_LONG)
						.show();
				return;
			}

			if (!isNotPhone()) {
				if (type == 1 // RingtoneManager.TYPE_RINGTONE
				) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
			}

			Intent intent = new Intent(this, SetRingtoneService.class);

			intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_ITEM", item);

			intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_FOLDER",
					playlist.folder);

			intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);

			startService(intent);
		} else
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
	}

	/**
	 * Stores the request code and position, then offers the system write-settings screen for this
	 * package; the result returns to onActivityResult with code 50. Declining or cancelling clears
	 * both pending values so a stale request cannot resume later.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
			final int pos) {
		this.pendingPermissionRequestCode = requestCode;
		this.pendingRingtoneType = pos;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new Dialog.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int id) {
						switch (id) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");

							Uri uri = Uri
									.parse("package:quavonix.british.radio.ws");

							intent.setData(uri);
							Radio46204.this
									.startActivityForResult(
											intent, 50);
						}
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Radio46204.this.pendingPermissionRequestCode = -1;
							Radio46204.this.pendingRingtoneType = -1;
							break;
						}
					}
				}, new Dialog.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio46204.this.pendingPermissionRequestCode = -1;
						Radio46204.this.pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Second step of the flow, needing WRITE_EXTERNAL_STORAGE. Without it the user is either shown
	 * an explanation first, when the platform says one is due, or asked directly, reusing the
	 * request code so onRequestPermissionsResult can map it; with it the sound is set at once.
	 * Request codes map to RingtoneManager types as 1 to 1, 2 to 2 and 3 to 4.
	 */
	private void requestRingtoneSettingPermission(final int request_code,
			final int pos) {
		this.pendingPermissionRequestCode = request_code;
		this.pendingRingtoneType = pos;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new Dialog.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int id) {
								switch (id) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Radio46204.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													Radio46204.this.pendingPermissionRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									Radio46204.this.pendingPermissionRequestCode = -1;
									Radio46204.this.pendingRingtoneType = -1;
									break;
								}
							}
						}, new Dialog.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Radio46204.this.pendingPermissionRequestCode = -1;
								Radio46204.this.pendingRingtoneType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						request_code);
			}
		} else {
			switch (request_code) {
			case 1:
				setRingtoneOrSound(pos, 1); //RingtoneManager.TYPE_RINGTONE
				break;

			case 2:
				setRingtoneOrSound(pos, 2); //RingtoneManager.TYPE_NOTIFICATION
				break;

			case 3:
				setRingtoneOrSound(pos, 4); //RingtoneManager.TYPE_ALARM
				break;
			default:
				break;
			}

			// Pending state is cleared only on the granted path; the asking paths keep it for
			// onRequestPermissionsResult.
			this.pendingPermissionRequestCode = -1;
			this.pendingRingtoneType = -1;
		}
	}

	/**
	 * With the menu item present the spinner expands now; without it progressStarted becomes true,
	 * so onCreateOptionsMenu expands it once the menu is built.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null)
			MenuItemCompat
					.expandActionView(refreshMenuItem);

		progressStarted = (refreshMenuItem == null);
	}

	/**
	 * One listener serves both buttons and switches on the button id it receives; the cancel
	 * listener covers back presses and outside taps.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Registered in onStart2 for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean ringtoneSet = "quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET"
					.equals(action);

			if (!ringtoneSet)
				"quavonix.british.radio.ws.SetRingtoneService.ERROR".equals(action);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is dropped unless the service is playing this screen's playlist, so
			// playback started elsewhere never changes these controls.
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("quavonix.british.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("quavonix.british.radio.ws.extra.STATE");
				intent.getIntExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 0);
				// PlayerState.valueOf throws for a null or unrecognised name, so each
				// STATE_CHANGED broadcast must carry a valid STATE extra.
				PlayerState state = PlayerState.valueOf(stateName);

				switch (state) {
				// Preparing resets the seek bar and time to 0:00 and shows the pause button ahead
				// of playback; the blinker is stopped and the time made visible, since it may have
				// been hidden mid-blink.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updatePlayPauseButtons(true);
					if ((progressBlinker != null)
							&& (timeCurrentView != null)) {
						progressBlinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTimeText("0:00");
					break;

				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					if ((progressBlinker != null)
							&& (timeCurrentView != null)) {
						progressBlinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;

				// Paused keeps the position on screen and makes the time display blink through
				// progressBlinker.
				case Paused:
					updatePlayPauseButtons(false);
					if (progressBlinker != null) {
						progressBlinker.start();
					}
					break;

				// Stopped rewinds the display to 0:00 and clears the title unless it already reads
				// the "no track" string.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);

					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if ((progressBlinker != null)
							&& (timeCurrentView != null)) {
						progressBlinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					if ((statusText != null)
							&& (!statusText
									.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}

				// Every state change refreshes all rows so per-row playing indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("quavonix.british.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is shown exactly as sent; the seek bar moves only if it has already
				// been looked up.
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"quavonix.british.radio.ws.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter
							.format(position));
				} else {
					int position = intent.getIntExtra(
							"quavonix.british.radio.ws.extra.SEEK_POSITION", 0);

					setCurrentTimeText(TimeFormatter
							.format(position));
				}
			} else if ("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent
						.getStringExtra("quavonix.british.radio.ws.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the "no track" string; a text arriving while the service
				// is stopped blanks the title unless the title already shows "no track".
				if ((title == null) || (title.length() == 0))
					title = getString(R.string.no_track);
				else if ((audioService != null) && (audioService.getState() == PlayerState.Stopped)) {
					if ((statusText != null)
							&& (!statusText.equals(getString(R.string.no_track))))
						title = "";
				}

				setTrackTitle(title);
			} else if ("quavonix.british.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("quavonix.british.radio.ws.broadcast.ERROR".equals(action)) {
				// Errors replace the title with the message; a null message leaves the title
				// unchanged.
				String errMsg = intent
						.getStringExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE");

				if (errMsg != null)
					setTrackTitle(errMsg);
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when the layout manager reports -1), the playlist's
	 * player state and its current index in this activity's private preferences;
	 * refreshPlaylistAdapter scrolls back to listIndex. commit writes synchronously, and this runs
	 * from onPause and before a refresh.
	 */
	private void savePlaylistState() {
		if (layoutManager == null)
			return;

		int top = layoutManager.findFirstCompletelyVisibleItemPosition();
		int position = (top == -1) ? 0 : top;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs == null)
			return;

		SharedPreferences.Editor editor = prefs.edit();

		if (editor == null)
			return;

		editor.putInt("listIndex", position);

		if (playlist != null) {
			editor.putString("playerState", playlist.playerState.name());

			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}

		editor.commit();
	}

	/**
	 * Preferences opened by a fixed name rather than per activity; setRepeatMode and
	 * setPlaylistMode store REPEAT_MODE and PLAYLIST_MODE there.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("quavonix.british.radio.ws.AudioActivity", 0);
	}

	private ShuffleMode getPlaylistModeSetting() {
		// The playlist's mode is used, else the service's, else sequential.
		ShuffleMode mode = null;

		if (mode == null)
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = ShuffleMode.SEQUENTIAL;

		return mode;
	}

	/**
	 * The adapter is created once and afterwards only has its playlist swapped. Auto-play fires
	 * only when the service is stopped, or paused on a different playlist, so a paused track of
	 * this playlist is not restarted. Example: service paused on this playlist with autoPlayTrack
	 * 4 gives no play, yet autoPlayTrack is still reset to -1.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio46204));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restores the scroll position saved by savePlaylistState.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int top = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(top);
		}

		// Without a playlist or service the auto-play request stays pending for
		// onServiceConnected.
		if ((playlist == null) || (audioService == null))
			return;

		if (autoPlayTrack >= 0) {
			boolean isSynced = playlist.isSamePlaylist(audioService
					.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !isSynced))
				playTrack(autoPlayTrack);

			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			boolean isSynced = playlist.isSamePlaylist(audioService
					.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !isSynced))
				playTrack(0);
		} else
			return;

		// Reached from both auto-play branches, so either one consumes the pending flag.
		this.autoPlayPending = false;
	}

	/**
	 * Called from metadata callbacks; clears the in-flight task state at once and posts the dialog
	 * work to mainHandler. With a result, the title gains the song title after two line separators
	 * (item "Radio One" and song "News" give "Radio One", a blank line, then "News") and a
	 * five-line summary of status, current, peak and maximum listeners and bitrate is built; a
	 * null or empty result shows only the item title.
	 */
	void showTrackInfo(final AudioItem item,
			final DownloadResult result) {
		currentTask = null;
		pendingItem = null;

		if (mainHandler == null)
			return;

		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				// The progress dialog is removed before dialog 2 is shown, so the two never appear
				// together.
				Radio46204.this.removeDialog(3);
				String shoutcast = "";

				if ((result == null) || (result == DownloadResult.empty())) {
					trackInfoTitle = item.title;
				} else {
					String nl = System.getProperty("line.separator");
					trackInfoTitle = result.getSongTitle().length() > 0 ?
							item.title + nl + nl
									+ result.getSongTitle() :
							item.title;

					// Any non-zero status counts as online.
					String status = getString(
							result.status != 0 ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline);

					String currentListeners = getString(
							R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners);

					String peakListeners = getString(
							R.string.metadata_peak_listeners,
							result.peakListeners);

					String maxListeners = getString(
							R.string.metadata_max_listeners, result.maxListeners);

					String bitRate = getString(
							R.string.metadata_bitrate, result.bitrate);

					shoutcast = status + nl + currentListeners
							+ nl + peakListeners + nl
							+ maxListeners + nl + bitRate;
				}

				trackInfoShoutcast = shoutcast;
				// Stream results carry no artist, album or year, so onPrepareDialog hides those
				// sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				Radio46204.this
						.showDialog(2);
				isNewHtml(item.uri);
			}
		});
	}

	/**
	 * True for a non-null address other than the last failed one; a null address counts as not
	 * new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * True only with a bound cache service, a non-empty file name and an existing file at the path
	 * the service gives for that name.
	 */
	private boolean cacheFileExists(String fileName) {
		return (audioCacheService != null) && (fileName != null)
				&& (fileName.length() > 0)
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Handles the manager's results: loaded and expanded playlists replace the field and are
	 * pushed to the service, a failed load triggers expansion from resources, and an expansion
	 * error collapses the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "quavonix.british.radio.ws.Radio46204.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action);

			if (loaded) {
				// Computed before the field is replaced, so it compares the service's playlist
				// with the old one: the service gets the new instance only if it had none or was
				// already on this playlist.
				boolean refresh = (Radio46204.this.audioService != null)
						&& ((Radio46204.this.audioService
								.getPlaylist() == null) || Radio46204.this.audioService
										.getPlaylist().isSamePlaylist(Radio46204.this.playlist));

				RepeatMode repeatMode = RepeatMode.OFF;
				// Read before the swap, so the shuffle choice comes from the playlist shown until
				// now.
				ShuffleMode playlistMode = Radio46204.this
						.getPlaylistModeSetting();
				// The loaded playlist is read from the manager's static current playlist, not from
				// the broadcast. Modes saved with it are kept; missing ones default to repeat OFF
				// and the mode from getPlaylistModeSetting.
				Playlist audioPlaylist = Radio46204_PlaylistManager
						.getCurrentPlaylist();

				if (audioPlaylist != null) {
					Radio46204.this.playlist = audioPlaylist;
					if (Radio46204.this.playlist.repeatMode == null)
						Radio46204.this.playlist.repeatMode = repeatMode;
					if (Radio46204.this.playlist.shuffleMode == null)
						Radio46204.this.playlist.shuffleMode = playlistMode;

					Radio46204.this.syncServicePlaylist(playlist);

					Radio46204.this.refreshPlaylistAdapter();
					// Saved back at once so the mode defaults just filled in are written with it.
					Radio46204.this.savePlaylist();

					if (refresh) {
						Radio46204.this.audioService
								.setPlaylist(playlist);
						Radio46204.this.audioService.playerType = 3;
					}

					Radio46204.this.updatePlayerUi();
					if ((Radio46204.this.audioService != null)
							&& (Radio46204.this.isPlayingThisPlaylist())) {
						if (Radio46204.this.audioService
								.getState() == PlayerState.Paused) {
							if (Radio46204.this.progressBlinker != null)
								Radio46204.this.progressBlinker.start();
						}
					}
				}

				return;
			}

			// A failed load falls back to expanding the resource arrays, which keeps the refresh
			// spinner open until EXPANDED or an expansion error arrives.
			if ("quavonix.british.radio.ws.Radio46204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Radio46204.this.expandPlaylist();
				return;
			}

			if ("quavonix.british.radio.ws.Radio46204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean refresh = (Radio46204.this.audioService != null)
						&& ((Radio46204.this.audioService
								.getPlaylist() == null) || Radio46204.this.audioService
										.getPlaylist().isSamePlaylist(Radio46204.this.playlist));

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode playlistMode = Radio46204.this
						.getPlaylistModeSetting();
				Playlist audioPlaylist = Radio46204_PlaylistManager
						.getCurrentPlaylist();

				if (audioPlaylist != null) {
					Radio46204.this.playlist = audioPlaylist;
					// Unlike the loaded case, an expanded playlist always gets repeat OFF and the
					// current shuffle setting, overwriting whatever it carried.
					Radio46204.this.playlist.repeatMode = repeatMode;
					Radio46204.this.playlist.shuffleMode = playlistMode;

					Radio46204.this.syncServicePlaylist(playlist);

					Radio46204.this.refreshPlaylistAdapter();

					if (refresh) {
						Radio46204.this.audioService
								.setPlaylist(playlist);
						Radio46204.this.audioService.playerType = 3;
					}
				}

				// The spinner collapses even when no playlist came back.
				Radio46204.this.hideRefreshAction();
				return;
			}

			if ("quavonix.british.radio.ws.Radio46204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			if ("quavonix.british.radio.ws.Radio46204.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent
						.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS");
				if (statusText == null)
					return;

				// valueOf throws for a status name the enum does not contain.
				PlaylistStatus status = PlaylistStatus.valueOf(statusText);

				switch (status) {
				// Only an expansion error needs the spinner closed; loading and saving errors need
				// no UI change here.
				case ERROR_EXPANDING:
					Radio46204.this.hideRefreshAction();
					break;

				case ERROR_LOADING:
				case ERROR_SAVING:
					break;

				default:
					break;
				}

				return;
			}
		}
	}

	/**
	 * The playlist travels through the manager's static current playlist, set before startService,
	 * not as an intent extra; only the file name goes in the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("quavonix.british.radio.ws.Radio46204.PlaylistManager.action.SAVE",
				null, this,
				Radio46204_PlaylistManager.class);

		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME",
				"Radio46204_playlist.json");

		Radio46204_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds an empty playlist carrying the name, modes and owner class, stores it as the
	 * manager's current playlist and sends the resource array ids for files, titles, descriptions
	 * and types, asking for a save after expanding. The refresh spinner starts at once and is
	 * collapsed by PLAYLIST_EXPANDED or an ERROR_EXPANDING status in PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Context context = getApplicationContext();
		Intent intent = new Intent(
				"quavonix.british.radio.ws.Radio46204.PlaylistManager.action.EXPAND",
				null, context,
				Radio46204_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);

		expander.name = "Radio46204/radio_playlist_306227_271569_46204";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistModeSetting();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio46204_PlaylistManager
				.setCurrentPlaylist(expander.build());

		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio46204_track_files);

		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio46204_track_titles);

		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio46204_track_descriptions);

		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio46204_track_types);

		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME",
				"Radio46204_playlist.json");

		intent.putExtra(
				"quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected when the playlists match.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Does nothing until both the service and the new playlist exist.
		if ((audioService == null) || (newPlaylist == null))
			return;

		Playlist servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null) {
			Playlist.isLoggingEnabled();

			// When the service's playlist differs from the current field but shares identity with
			// the new one, the current track carries over: the service's own index is kept if it
			// still points at its current item, otherwise that item is looked up in the new
			// playlist by equality, then by uri. Example: service playing item U at index 3, new
			// playlist holds U at 5, so index 5 is selected. A playlist of another identity is not
			// handed over at all.
			if (!servicePlaylist.isEqualTo(playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist))
					return;

				int index = servicePlaylist.getCurrentIndex();

				if ((index == -1)
						|| !AudioItem.isSame(servicePlaylist.getItem(index),
								audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);

						if (index == -1)
							index = newPlaylist.indexOfUri(currentItem.uri);
					} else
						index = -1;
				}

				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}

			// The new playlist takes the service's player state so the list marks the right
			// playing or paused row.
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * True only when both exist and the service's playlist has the same identity as ours; most
	 * receivers and UI updates check it first.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * The index is set on the playlist before the adapter lookup, so it changes even when the
	 * method returns early for a missing item or service. The service gets the playlist, then a
	 * play intent with TRACK_INDEX; trackTitleView is dropped so updatePlayerUi looks the title up
	 * and sets it again. When the binding was lost, binding with the same intent brings the UI
	 * refresh through onServiceConnected. recyclerView must already exist.
	 */
	private void playTrack(final int trackNumber) {
		if (playlist != null)
			playlist.setCurrentIndex(trackNumber);

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null)
			item = (AudioItem) adapter.getItem(trackNumber);

		if ((item == null) || (audioService == null))
			return;

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

		Intent intent = new Intent(
				audioService.getPlayAction(), null, this,
				audioService.getClass());

		intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", trackNumber);

		startService(intent);
		trackTitleView = null;

		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, playerConnection,
					Context.BIND_AUTO_CREATE);
		} else
			updatePlayerUi();
	}

	/**
	 * Decodes the menu item: the item id is the list position and the group id the action. Groups
	 * 1 to 3 go to the ringtone flow, taking the write-settings step first when that permission is
	 * missing; 4 shares; 6 opens track info; 11 to 19 handle cache and playback actions. Cases
	 * that break out of the switch still return true at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Check if item is valid, for example list may be empty
		int id = item.getItemId();
		if (id == -1) // RecyclerView.NO_POSITION
		{
			return super.onContextItemSelected(item);
		}

		id = item.getGroupId();

		switch (id) {
		case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestRingtoneSettingPermission(1,
							item.getItemId());
					return true;
				} else {
					requestWriteSettingsPermission(1,
							item.getItemId());
					return true;
				}
			}
			break;

		case 2:
			if (notificationSoundAllowed) {
				if (canWriteSettings()) {
					requestRingtoneSettingPermission(2,
							item.getItemId());
					return true;
				} else {
					requestWriteSettingsPermission(2,
							item.getItemId());
					return true;
				}
			}
			break;

		case 3:
			if (alarmSoundAllowed) {
				if (canWriteSettings()) {
					requestRingtoneSettingPermission(3,
							item.getItemId());
					return true;
				} else {
					requestWriteSettingsPermission(3,
							item.getItemId());
					return true;
				}
			}
			break;

		case 4:
			if (shareAllowed) {
				// A missing playlist or item shows a toast and no share sheet opens.
				int resId = 0;
				int pos = item.getItemId();
				Intent intent = null;

				if (playlist == null) {
					resId = R.string.error_no_playlist;
				} else {
					AudioItem audioItem = playlist
							.getItem(pos);

					if (audioItem == null)
						resId = R.string.error_could_not_get_selected_item;
					else {
						// buildTitleText always wraps its text in the "listening to" string.
						String message = buildTitleText(audioItem);

						if (message.length() == 0)
							message = getString(
									R.string.listening_to,
									AppText
											.getText(this, accentColor));

						intent = new Intent(
								"android.intent.action.SEND");

						intent.setType("text/plain");
						intent.putExtra(
								"android.intent.extra.TEXT",
								message);
					}
				}

				if (resId != 0)
					Toast.makeText(
							this,
							resId,
							Toast.LENGTH_LONG)
							.show();

				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;

		case 6:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem((int) item
						.getItemId());

				if (item1 != null) {
					item1.type.isLiveStream();

					// The item is parked in pendingItem; showing dialog 3 runs onPrepareDialog,
					// which starts the metadata fetch for it.
					pendingItem = item1;
					showDialog(3);
				}
			}
			return true;

		// Downloads the track and plays it afterwards: a PendingIntent for AudioService's PLAY
		// action carries the index, player type 3, the playlist id, the manager prefix, the title
		// and a second PendingIntent that reloads the saved playlist. It goes to the cache service
		// directly when bound, or inside a DOWNLOAD intent with AUTOPLAY true. Two fresh request
		// codes keep the two PendingIntents distinct, and only cacheable, non-live items qualify.
		case 11:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem((int) item
						.getItemId());

				if ((item1 != null) && item1.isCacheable() && (!item1.type.isLiveStream())) {
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = item1.title;
					Intent playIntent = new Intent(
							"quavonix.british.radio.ws.audio.action.PLAY",
							null, this, AudioService.class);

					playIntent.putExtra(
							"quavonix.british.radio.ws.extra.TRACK_INDEX", (int) item.getItemId());

					playIntent.putExtra(
							"quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);

					if (currentPlaylist != null) {
						playIntent.putExtra(
								"quavonix.british.radio.ws.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}

					playIntent.putExtra(
							"quavonix.british.radio.ws.extra.PLAYLIST_MANAGER_PREFIX",
							Radio46204_PlaylistManager
									.getPrefix());

					if ((title != null) && (!title.isEmpty()))
						playIntent.putExtra("quavonix.british.radio.ws.extra.TITLE", title);

					Intent playlistIntent = Radio46204_PlaylistManager
							.createLoadIntent(this,
									"Radio46204_playlist.json");

					playIntent.putExtra(
							"quavonix.british.radio.ws.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
									RequestCodes.next(),
									playlistIntent, 0));

					PendingIntent playPendingIntent = PendingIntent
							.getService(this, requestCode,
									playIntent, 0);

					if (playPendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(
									item1.uri, false,
									true,
									playPendingIntent);
						} else {
							Intent cacheIntent = new Intent(
									"quavonix.british.radio.ws.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							cacheIntent.putExtra(
									"quavonix.british.radio.ws.extra.FROM_URI",
									item1.uri);
							cacheIntent.putExtra(
									"quavonix.british.radio.ws.extra.AUTOPLAY", true);
							cacheIntent.putExtra(
									"quavonix.british.radio.ws.extra.AUTOPLAY_INTENT",
									playPendingIntent);

							startService(cacheIntent);
						}

						buildEventName();
						getActivityTitleForAnalytics();
					} else
						Toast.makeText(
								Radio46204.this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG)
								.show();
				}
			}
			return true;

		// Downloads without playing, using the same bound-or-intent split as group 11.
		case 12:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem((int) item
						.getItemId());

				if ((item1 != null) && item1.isCacheable() && (!item1.type.isLiveStream())) {
					if (audioCacheService != null)
						audioCacheService.download(item1.uri);
					else {
						Intent intent = new Intent(
								"quavonix.british.radio.ws.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);

						intent.putExtra(
								"quavonix.british.radio.ws.extra.FROM_URI",
								item1.uri);
						intent.putExtra(
								"quavonix.british.radio.ws.extra.AUTOPLAY", false);

						startService(intent);
					}
				}
			}
			return true;

		// Cancelling needs the bound cache service; without it nothing happens.
		case 13:
			if ((playlist != null) && (audioCacheService != null)) {
				AudioItem item1 = playlist.getItem((int) item
						.getItemId());

				if (item1 != null)
					audioCacheService.cancelDownload(item1.uri);
			}
			return true;

		// Both groups simply play the track at the position.
		case 14:
		case 15:
			playTrack((int) item.getItemId());

			buildEventName();
			getActivityTitleForAnalytics();
			return true;

		// Pause here and stop in group 17 act only on the row that is the current track of the
		// playlist the service is playing.
		case 16:
			if ((audioService != null) && (playlist != null)) {
				Playlist audioPlaylist = audioService
						.getPlaylist();
				if (playlist.isSamePlaylist(audioPlaylist)
						&& playlist.isCurrentIndex((int) item
								.getItemId())) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null, this,
							audioService.getClass());

					startService(intent);
				}
			}
			return true;

		case 17:
			if ((audioService != null) && (playlist != null)) {
				Playlist audioPlaylist = audioService
						.getPlaylist();
				if (playlist.isSamePlaylist(audioPlaylist)
						&& playlist.isCurrentIndex((int) item
								.getItemId())) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(
							audioService.getStopAction(),
							null, this,
							audioService.getClass());

					startService(intent);
				}
			}
			return true;

		// Restart from the beginning: the current playing row is seeked to 0 and its cached
		// progress reset; any other row only has its cached progress reset, which needs the bound
		// cache service. Rows refresh only when something changed.
		case 18:
			boolean dataSetChanged = false;

			if ((audioService != null) && (playlist != null)) {
				Playlist audioPlaylist = audioService
						.getPlaylist();
				if (playlist.isSamePlaylist(audioPlaylist)
						&& playlist.isCurrentIndex((int) item
								.getItemId())) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.setProgress2(
								playlist.getUri((int) item.getItemId()),
								0);
					}
					dataSetChanged = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress2(
							playlist.getUri((int) item.getItemId()),
							0);
					dataSetChanged = true;
				}

				if (dataSetChanged) {
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			return true;

		// Deletes the cached copy, directly when the cache service is bound, otherwise through a
		// DELETE intent.
		case 19:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem((int) item
						.getItemId());

				if (item1 != null) {
					if (audioCacheService != null)
						audioCacheService.deleteCached(item1.uri);
					else {
						Intent intent = new Intent(
								"quavonix.british.radio.ws.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);

						intent.putExtra(
								"quavonix.british.radio.ws.extra.FROM_URI",
								item1.uri);

						startService(intent);
					}
				}
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Request codes 1 to 3 map to types 1, 2 and 4 as in requestRingtoneSettingPermission; a
	 * denial or an empty result array does nothing. Both pending values are cleared afterwards in
	 * every case, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions,
			final int[] grantResults) {
		int pos;

		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				pos = this.pendingRingtoneType;
				setRingtoneOrSound(pos, 1); // RingtoneManager.TYPE_RINGTONE
			}
			break;

		case 2:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				pos = this.pendingRingtoneType;
				setRingtoneOrSound(pos, 2); // RingtoneManager.TYPE_NOTIFICATION
			}
			break;

		case 3:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				pos = this.pendingRingtoneType;
				setRingtoneOrSound(pos, 4); // RingtoneManager.TYPE_ALARM
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode,
					permissions, grantResults);
		}

		this.pendingPermissionRequestCode = -1;
		this.pendingRingtoneType = -1;
	}

	/**
	 * A granted write-settings permission resumes the stored request at the storage-permission
	 * step; a refusal drops it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 50) // returning from the write settings screen
		{
			if (canWriteSettings()) {
				if ((this.pendingPermissionRequestCode != -1)
						&& (this.pendingRingtoneType != -1)) {
					requestRingtoneSettingPermission(
							this.pendingPermissionRequestCode,
							this.pendingRingtoneType);
				}
			} else {
				this.pendingPermissionRequestCode = -1;
				this.pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Below API 23 the write-settings permission counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= 23/* Build.VERSION_CODES.M */)
			canWrite = Settings.System.canWrite(this);

		return canWrite;
	}

	/**
	 * Null or empty messages are skipped; the one Toast is created lazily and then reused.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist and stores its name under
	 * REPEAT_MODE, so mode must not be null. A null or empty message shows no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Sets the shuffle mode on both the local playlist and the service's playlist object, which
	 * may be the same instance, and stores its name under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(ShuffleMode mode, String message) {
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist audioPlaylist = null;

		if (audioService != null)
			audioPlaylist = audioService.getPlaylist();

		if (audioPlaylist != null)
			audioPlaylist.shuffleMode = mode;

		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * True when no TelephonyManager is available or its phone type is anything other than
	 * PHONE_TYPE_NONE.
	 */
	private boolean isNotPhone() {
		TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return (telMan == null)
				|| (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds the controls from the stub, wires buttons and list, restores saved state, then either
	 * asks the manager to load an expandable playlist, builds one straight from resources, or,
	 * when the manager is already busy, waits for its broadcasts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio46204_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated layout's own id in place.
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// accentColor starts as 0xFFFFFFFF, which equals -1, so this branch runs on every
		// creation.
		if (accentColor == -1)
			accentColor = AppText.getDefaultResId(this);

		boolean restoringTrackInfo;

		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A track-info fetch in progress also counts as restoring, which matters for the load
			// age below.
			if (pendingItem != null)
				restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				setTrackTitle(statusText);

			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
			restoringTrackInfo = false;

		Intent intent = getIntent();

		// The auto-play extra is honoured only on a fresh start, not after recreation.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from the saved file with a
		// 24-hour limit (86,400,000 ms), or 0 when track info is showing or being restored; a
		// plain playlist is built at once from the four resource arrays. While the manager is
		// busy, expandability is recomputed only on a fresh start and the spinner shows if it is
		// expanding.
		if (!Radio46204_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio46204_track_types,
					R.array.Radio46204_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.name = "Radio46204/radio_playlist_306227_271569_46204";

				PlaylistExpander resExpander = expander.fromResources(this,
						R.array.Radio46204_track_files,
						R.array.Radio46204_track_titles,
						R.array.Radio46204_track_descriptions,
						R.array.Radio46204_track_types);

				resExpander.expandMode = ExpandMode.AUTOMATIC;
				resExpander.shuffleMode = getPlaylistModeSetting();
				resExpander.repeatMode = RepeatMode.OFF;
				resExpander.ownerClassName = getClass().getName();
				playlist = resExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio46204_track_types,
						R.array.Radio46204_track_files);

			if (Radio46204_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		setVolumeControlStream(3); // AudioManager.STREAM_MUSIC
		AdManager.showContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			lastRotation = display.getRotation();

		// -1 makes applyToolbarColors take the colour from the theme.
		applyToolbarColors(-1);
	}

	/**
	 * The share item is pinned to the toolbar; the refresh item exists only while
	 * needRefreshAction holds, and a spinner requested before the menu existed expands now.
	 */
	@Override
	public boolean onCreateOptionsMenu(
			Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				shareMenuItem
						.setShowAsAction(2); // MenuItem.SHOW_AS_ACTION_ALWAYS

				shareMenuItem
						.setShowAsAction(2); // MenuItem.SHOW_AS_ACTION_ALWAYS

				shareMenuItem
						.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else
			menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressStarted)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio46204_activity_title);
	}

	/**
	 * Also clears progressStarted so a rebuilt menu does not reopen the spinner.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null)
			MenuItemCompat
					.collapseActionView(refreshMenuItem);

		progressStarted = false;
	}

	/**
	 * Handles clicks on the player control buttons.
	 */
	@Override
	public void onClick(View view) {
		// Play hands our playlist to the service and plays its current index, or 0 without a
		// playlist; play, pause and stop do nothing while audioService is null. Previous and next
		// go through the service only when it is on this playlist; otherwise they just move the
		// local current index and refresh the rows.
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());

				int trackNumber = (playlist == null) ? 0 : playlist.getCurrentIndex();

				intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", trackNumber);
				intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);

				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());

				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());

				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(
						audioService.getPreviousAction(), null, this,
						audioService.getClass());

				startService(intent);
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(
						audioService.getNextAction(), null, this,
						audioService.getClass());

				startService(intent);
			} else if (playlist != null) {
				playlist
						.next(AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Each tap toggles between sequential and shuffle.
			if (getPlaylistModeSetting() == ShuffleMode.SEQUENTIAL)
				setPlaylistMode(
						ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(
						ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves the playlist's current repeat mode on to the next.
			switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF) {
			// The cycle runs OFF, ONE_TRACK, ALL_TRACKS and back to OFF; no playlist or a null
			// mode counts as OFF.
			case OFF:
				setRepeatMode(
						RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(
						RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(
						RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled decides whether the superclass also sees the item; the shuffle cases leave it
		// false, and the repeat cases set it only when a playlist exists.
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());

				startService(intent);
			}

			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE,
					null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// Share text prefers the service's current track and its shareable uri, then the
		// playlist's current item, then the app text from AppText. Example: now-playing "Song"
		// with shareable uri U gives the listening-to string around "Song", then a space and U.
		case R.id.share:
			String titleText = "";

			if ((audioService != null) && (audioService.hasCurrentTrack())) {
				String trackTitle = audioService.getNowPlayingText();

				if ((trackTitle != null) && (trackTitle.length() > 0)
						&& (!trackTitle
								.equals(getString(R.string.no_track))))
					titleText = getString(
							R.string.listening_to,
							trackTitle);

				AudioItem audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && audioItem.hasShareableUri()) {
					if (titleText.length() > 0)
						titleText += " ";
					titleText += audioItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				AudioItem audioItem = playlist.getCurrentItem();
				titleText = buildTitleText(audioItem);
			}

			if (titleText.length() == 0)
				titleText = getString(
						R.string.listening_to,
						AppText.getText(this, accentColor));

			Intent intent = new Intent(
					"android.intent.action.SEND");

			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT",
					titleText);

			startActivity(intent);
			handled = true;
			break;

		// The scroll position is saved before the playlist is rebuilt.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();

			buildEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}

		if (!handled)
			return super.onOptionsItemSelected(item);

		return true;
	}

	/**
	 * Builds "title (artist, album, year)" from the parts present, appends a shareable uri after a
	 * space, or uses the uri when there is no title, then wraps the result in the listening-to
	 * string. Examples: artist "A" and year "1999" give "Song (A, 1999)"; album "B" alone gives
	 * "Song (B)"; a bare title stays "Song".
	 */
	private String buildTitleText(AudioItem outerItem) {
		String titleText = "";

		if (outerItem != null) {
			String title = outerItem.title;

			if ((title != null) && (title.length() > 0)) {
				String artist = outerItem.artist;
				String album = outerItem.album;
				String year = outerItem.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					String text = title + " (";

					if (hasArtist) {
						text += artist;

						if (hasAlbum)
							text += ", " + album;

						if (hasYear)
							text += ", " + year;
					} else if (!hasAlbum) {
						if (hasYear)
							text += year;
					} else {
						text += album;

						if (hasYear)
							text += ", " + year;
					}

					title = text + ")";
				}

				if (outerItem.hasShareableUri())
					titleText = (title.length() > 0 ? title + " " : title) + outerItem.uri;
				else
					titleText = title;
			} else {
				String uri = outerItem.uri;

				if ((uri != null) && (uri.length() > 0))
					titleText = outerItem.uri;
			}
		}

		return getString(R.string.listening_to, titleText);
	}

	/**
	 * A background of -1 means no swatch colour; otherwise the control bar takes it. The
	 * foreground colours are applied in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int toolbar) {
		if (background != -1) {
			toolbarColor = background;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(toolbar);
	}

	/**
	 * With -1 the colour comes from the theme's toolbar text colour, and if the theme attribute is
	 * missing the previous colour stays. toolbarTint becomes the theme's secondary text colour.
	 * Icons are tinted with SRC_IN, which keeps each icon's shape and replaces its colour.
	 */
	private void applyToolbarColors(int toolbar) {
		if (toolbar == -1) {
			int attr = ThemeUtils.resolveAttribute(
					this,
					R.attr.toolbar_theme);

			if (attr != 0) {
				toolbar = ThemeUtils.getTextColor(ThemeUtils.getToolbarColors(this, attr));
				lastToolbarColor = toolbar;
			}
		} else
			lastToolbarColor = toolbar;

		toolbarTint = lastToolbarColor;

		int attr = ThemeUtils.resolveAttribute(
				this,
				R.attr.toolbar_theme);

		if (attr != 0) {
			toolbarTint = ThemeUtils
					.getSecondaryTextColor(ThemeUtils.getToolbarColors(this, attr), lastToolbarColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(lastToolbarColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(lastToolbarColor,
					PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(lastToolbarColor);

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(lastToolbarColor);

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null)
			stop.setColorFilter(lastToolbarColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Only expandable playlists are rechecked: an EXPANDED manager status reruns expansion, and
	 * SAVED reloads with a one-day limit, 1*24*60*60*1000 = 86,400,000 ms. Other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistStatus plistStatus = Radio46204_PlaylistManager.readStatus(this);

			if (plistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (plistStatus == PlaylistStatus.SAVED) {
				long max_age = 1 * 24 * 60 * 60 * 1000;

				startPlaylistLoad(max_age);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Cancels a running metadata task and drops the service reference before the superclass
	 * finishes.
	 */
	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;
		this.audioService = null;
		super.onDestroy();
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
	 * The list position and playback state are saved each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Keys must match those read in onCreate, including "LastBad7Html". The scroll offset is saved
	 * only while the info dialog is showing with its view; otherwise onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

		savedInstanceState.putString("LastBad7Html",
				lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle",
				trackInfoTitle);

		savedInstanceState.putString("TrackInfoAlbum",
				trackInfoAlbum);

		savedInstanceState.putString("TrackInfoArtist",
				trackInfoArtist);

		savedInstanceState.putString("TrackInfoYear",
				trackInfoYear);

		savedInstanceState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);

		savedInstanceState.putString(
				"TrackInfoDescription", trackInfoDescription);

		savedInstanceState
				.putBoolean("StartProgressWhenActionReady", progressStarted);

		savedInstanceState
				.putBoolean("NeedRefreshAction", needRefreshAction);

		savedInstanceState
				.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Dialog 2 shows track info from the trackInfo fields; dialog 3 is an indeterminate progress
	 * dialog while metadata loads. OK or cancel on dialog 2 clears showingTrackInfo so it is not
	 * reshown after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2: {
			LayoutInflater layoutInflater = LayoutInflater
					.from(this);

			trackInfoView = layoutInflater.inflate(
					R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(
					this)
							.setTitle(R.string.track_info_dialog_title)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											Radio46204.this.showingTrackInfo = false;
										}
									})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(
										DialogInterface dialog) {
									Radio46204.this.showingTrackInfo = false;
								}
							});

			return builder.create();
		}

		case 3: {
			ProgressDialog dialog = new ProgressDialog(this);

			dialog.setMessage(
					getString(R.string.getting_track_info));

			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(
								DialogInterface dialog) {
							// Cancelling stops the fetch and removes the dialog, so the next
							// showDialog(3) builds a fresh one.
							if (Radio46204.this.currentTask != null) {
								Radio46204.this.currentTask
										.cancel(true);
								Radio46204.this.currentTask = null;
								Radio46204.this.pendingItem = null;

								Radio46204.this
										.removeDialog(
												3);
							}
						}
					});

			return dialog;
		}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * For dialog 2, each artist, album, year, Shoutcast and description section is hidden when its
	 * text is null or empty, and an empty title shows the "no title" string. The saved scroll
	 * offset is applied in a posted runnable, after the text has been laid out.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			if (!showingTrackInfo || (trackInfoView == null)) {
				return;
			}

			TextView textView = (TextView) trackInfoView
					.findViewById(R.id.title_text);

			if (textView != null)
				textView.setText((trackInfoTitle == null)
						|| (trackInfoTitle.length() == 0) ? getString(
								R.string.track_has_no_title) : trackInfoTitle);

			View headingView = trackInfoView
					.findViewById(R.id.artist_heading);

			View line = trackInfoView.findViewById(R.id.artist_line);

			textView = (TextView) trackInfoView
					.findViewById(R.id.artist_text);

			if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
				if (headingView != null)
					headingView.setVisibility(View.GONE);

				if (line != null)
					line.setVisibility(View.GONE);

				if (textView != null)
					textView.setVisibility(View.GONE);
			} else {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);

				if (line != null)
					line.setVisibility(View.VISIBLE);

				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.album_heading);

			line = trackInfoView.findViewById(R.id.album_line);

			textView = (TextView) trackInfoView
					.findViewById(R.id.album_text);

			if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
				if (headingView != null)
					headingView.setVisibility(View.GONE);

				if (line != null)
					line.setVisibility(View.GONE);

				if (textView != null)
					textView.setVisibility(View.GONE);
			} else {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);

				if (line != null)
					line.setVisibility(View.VISIBLE);

				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.year_heading);

			line = trackInfoView.findViewById(R.id.year_line);

			textView = (TextView) trackInfoView.findViewById(R.id.year_text);

			if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
				if (headingView != null)
					headingView.setVisibility(View.GONE);

				if (line != null)
					line.setVisibility(View.GONE);

				if (textView != null)
					textView.setVisibility(View.GONE);
			} else {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);

				if (line != null)
					line.setVisibility(View.VISIBLE);

				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}

			headingView = trackInfoView
					.findViewById(R.id.shoutcast_heading);

			line = trackInfoView.findViewById(R.id.shoutcast_line);

			textView = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);

			if ((trackInfoShoutcast == null)
					|| (trackInfoShoutcast.length() == 0)) {
				if (headingView != null)
					headingView.setVisibility(View.GONE);

				if (line != null)
					line.setVisibility(View.GONE);

				if (textView != null)
					textView.setVisibility(View.GONE);
			} else {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);

				if (line != null)
					line.setVisibility(View.VISIBLE);

				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}

			headingView = trackInfoView
					.findViewById(R.id.description_heading);

			line = trackInfoView.findViewById(R.id.description_line);

			textView = (TextView) trackInfoView
					.findViewById(R.id.description_text);

			if ((trackInfoDescription == null)
					|| (trackInfoDescription.length() == 0)) {
				if (headingView != null)
					headingView.setVisibility(View.GONE);

				if (line != null)
					line.setVisibility(View.GONE);

				if (textView != null)
					textView.setVisibility(View.GONE);

				return;
			}

			if (headingView != null)
				headingView.setVisibility(View.VISIBLE);

			if (line != null)
				line.setVisibility(View.VISIBLE);

			if (textView != null) {
				textView.setText(trackInfoDescription);
				textView.setVisibility(View.VISIBLE);
				final ScrollView scrollView = (ScrollView) trackInfoView
						.findViewById(R.id.scrollview);

				if (scrollView != null) {
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.scrollTo(0, Radio46204.this.trackInfoScrollY);
						}
					});
				}
			}

			return;
		// For dialog 3, starts the fetch for pendingItem: none posts a close with an error toast;
		// a live stream uses ShoutcastMetadataTask unless its address last failed, in which case
		// the info shows at once without stream data; an asset is opened under the playlist folder
		// for AssetMetadataTask; anything else uses RemoteMetadataTask. Example: folder "music"
		// and uri "a.mp3" open "music/a.mp3".
		case 3: {
			final AudioItem audioItem = pendingItem;

			if (audioItem == null) {
				if (mainHandler == null)
					return;

				mainHandler.post(new Radio46204_TrackInfoCloseRunnable(this));
				return;
			}

			if (audioItem.type.isLiveStream()) {
				if (isNewHtml(audioItem.uri)) {
					pendingItem = audioItem;

					Radio46204_StreamInfoCallback callback = new Radio46204_StreamInfoCallback(
							this, audioItem);

					ShoutcastMetadataTask streamTask = new ShoutcastMetadataTask(
							callback);
					currentTask = streamTask;

					streamTask.execute(new String[] { audioItem.uri });
				} else
					showTrackInfo(audioItem, DownloadResult.empty());
			} else {
				pendingItem = audioItem;

				Radio46204_TrackInfoCallback callback = new Radio46204_TrackInfoCallback(
						this, audioItem);

				if (audioItem.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(
							callback);
					currentTask = assetTask;
					try {
						String filename = audioItem.uri;

						if (playlist != null && playlist.folder != null
								&& !"".equals(playlist.folder))
							filename = playlist.folder + "/" + filename;
						assetTask.execute(new AssetFileDescriptor[] { getAssets()
								.openFd(filename) });
					} catch (IOException e) {
						// An unopenable asset clears the task state and posts a dialog with only
						// the title and description.
						e.printStackTrace();
						currentTask = null;
						pendingItem = null;

						if (mainHandler != null)
							mainHandler.post(new Radio46204_TrackInfoErrorRunnable(
									this, audioItem));
					}
				} else {
					RemoteMetadataTask streamTask = new RemoteMetadataTask(
							callback);
					currentTask = streamTask;

					streamTask.execute(new String[] { audioItem.uri });
				}
			}

			break;
		}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		onStart2();
	}

	/**
	 * Binding happens once per visible period, guarded by serviceBound and serviceBinding; each
	 * receiver is created and registered only after onStop has cleared it, so registrations pair
	 * with the unregistrations there.
	 */
	private void onStart2() {
		playerType = PodcastPreferences
				.getPlayerType(this);

		// Bind to AudioService
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent(
					"quavonix.british.radio.ws.audio.action.START", null, this,
					AudioService.class);

			intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);

			bindService(intent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"quavonix.british.radio.ws.broadcast.STATE_CHANGED");

			filter.addAction("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.british.radio.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.british.radio.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.british.radio.ws.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET");

			ringtoneFilter.addAction("quavonix.british.radio.ws.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(
						ringtoneReceiver, ringtoneFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"quavonix.british.radio.ws.Radio46204.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("quavonix.british.radio.ws.Radio46204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.british.radio.ws.Radio46204.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.british.radio.ws.Radio46204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.british.radio.ws.Radio46204.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
		}

		updatePlayerUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Each run flips the time display between visible and invisible; it blinks only between start
	 * and stop, as in the Paused state.
	 */
	private Blinker progressBlinker = new Blinker(
			new Runnable() {
				@Override
				public void run() {
					if (timeCurrentView != null) {
						timeCurrentView
								.setVisibility(blinkState ? View.VISIBLE
										: View.INVISIBLE);
						blinkState = !blinkState;
					}
				}
			});

	/**
	 * Updates the position every second while the service plays, reposting itself through the seek
	 * bar, or the time view when there is no seek bar. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int val = audioService.getPosition();

					if (val != -1) {
						seekBar.setProgress(val);
						setCurrentTimeText(TimeFormatter
								.format(val));
					} else {
						seekBar.setProgress(val);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else {

					int val = audioService.getPosition();

					if (val != -1)
						setCurrentTimeText(TimeFormatter
								.format(val));
					else
						setCurrentTimeText("0:00");

					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater,
								1000L);
				}
			}
		}
	};

	/**
	 * Acts only when the service is on this playlist. The title is set only when the title view is
	 * not cached, which playTrack and onStop arrange by clearing it. A playing service starts the
	 * once-a-second progress updater.
	 */
	private void updatePlayerUi() {
		if ((audioService != null) && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int val = audioService.getPosition();
				if (val != -1)
					setCurrentTimeText(TimeFormatter
							.format(val));
				else
					setCurrentTimeText("0:00");

				if (audioService.isPlaying()
						&& (timeCurrentView != null))
					timeCurrentView.postDelayed(progressUpdater,
							1000L);
			} else
				setCurrentTimeText("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds and unregisters everything set up in onStart2, and drops cached views so they are
	 * looked up again after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio46204_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					audioServiceReceiver);

			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Reconciles cache records with files on disk and with the player in the background. radio
	 * must be assigned before execute, since doInBackground reads it without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio46204 radio;

		@Override
		protected final Object doInBackground(
				Object[] args) {
			boolean changed = false;

			if ((radio.playlist != null)
					&& (radio.audioCacheService != null)) {
				boolean storageReady = NetworkState.canUseCache();
				boolean isConnected = NetworkState.canDownload();

				// With a service, each tracked item's file state is checked, queued items start
				// downloading when online, stale PLAYING or STREAMING marks become STOPPED, and
				// the item the service is playing gets STREAMING, PLAYING or PAUSED.
				if (radio.audioService != null) {
					boolean isSynced = radio.playlist.isSamePlaylist(radio.audioService
							.getPlaylist());
					AudioItem playItem = isSynced ? radio.audioService.getCurrentItem()
							: AudioItem.empty();
					int itemCount = radio.playlist.size();

					for (int i = 0; (i < itemCount) && (!isCancelled()); ++i) {
						AudioItem item = radio.playlist.getItem(i);

						if (item == null)
							continue;

						String uri = item.uri;
						boolean isPlayingItem = item.matches(playItem);

						if (radio.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = radio.audioCacheService
									.getItem(uri);

							if (cacheItem.complete) {
								// When storage is unusable, files count as missing, so complete
								// items are marked incomplete.
								boolean fileExists = storageReady
										&& radio.cacheFileExists(cacheItem.fileName);

								if (!fileExists) {
									radio.audioCacheService.setComplete(uri,
											false);
									changed = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								// A DOWNLOADED record becomes complete when its file exists,
								// otherwise it falls back to NONE.
								boolean fileExists = storageReady
										&& radio.cacheFileExists(cacheItem.fileName);

								if (fileExists)
									radio.audioCacheService
											.setComplete(uri,
													true);
								else
									radio.audioCacheService
											.setStatus(uri,
													CacheState.NONE);

								changed = true;
							}

							CacheState state = cacheItem.state;

							if (isConnected && (state == CacheState.QUEUED)) {
								if (item.isCacheable() && (!item.type.isLiveStream()))
									radio.audioCacheService.download(item.uri);
							} else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
									&& (!isSynced || (!isPlayingItem))) {
								radio.audioCacheService.setStatus(uri,
										CacheState.STOPPED);

								changed = true;
							}
						}

						// A current item that is neither playing nor paused keeps its recorded
						// state.
						if (isSynced && isPlayingItem) {
							CacheState state;

							if (radio.audioService.isPlaying()) {
								state = radio.audioService
										.isStreaming() ? CacheState.STREAMING
												: CacheState.PLAYING;
							} else if (radio.audioService.isPaused()) {
								state = CacheState.PAUSED;
							} else
								continue;

							radio.audioCacheService.setStatus(uri,
									state);
							changed = true;
						}
					}
				} else {
					// Without a service only the file checks run, and no playback state is
					// touched.
					int itemCount = radio.playlist.size();

					for (int i = 0; (i < itemCount) && (!isCancelled()); ++i) {
						AudioItem item = radio.playlist.getItem(i);

						if (item == null)
							continue;

						String uri = item.uri;

						if (!radio.audioCacheService.isTracked(uri))
							continue;

						CacheItem cacheItem = radio.audioCacheService
								.getItem(uri);

						if (cacheItem.complete) {
							boolean fileExists = storageReady
									&& radio.cacheFileExists(cacheItem.fileName);

							if (fileExists)
								continue;

							radio.audioCacheService.setComplete(uri,
									false);
						} else {
							if (cacheItem.state != CacheState.DOWNLOADED)
								continue;

							boolean fileExists = storageReady
									&& radio.cacheFileExists(cacheItem.fileName);

							if (fileExists)
								radio.audioCacheService.setComplete(uri,
										true);
							else
								radio.audioCacheService.setStatus(uri,
										CacheState.NONE);
						}

						changed = true;
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Rows refresh only when the task finished uncancelled and changed something.
		 */
		@Override
		protected final void onPostExecute(
				Object result) {
			Boolean changed = (Boolean) result;

			if ((!isCancelled()) && changed.booleanValue()) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView
							.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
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
	 * Connects ShoutcastMetadataTask to the activity for one live stream item.
	 */
	static final class Radio46204_StreamInfoCallback implements ShoutcastMetadataTask.Listener {
		final Radio46204 radio;
		final AudioItem item;

		Radio46204_StreamInfoCallback(Radio46204 radio, AudioItem audioItem) {
			super();
			this.radio = radio;
			this.item = audioItem;
		}

		@Override
		public final void onFailure(String html, int errorCode) {
				switch (errorCode) {
					// Only error codes -3 and -1 keep the stream's address on the activity; other codes
					// are ignored.
					case -3:
					case -1:
						// Stored so isNewHtml in onPrepareDialog skips another fetch for this
						// address.
						this.radio.lastBadHtml = html;
					break;
				}
		}

		/**
		 * Results go through showTrackInfo, which posts the dialog work to the main handler.
		 */
		@Override
		public final void onMetadataLoaded(DownloadResult downloadResult) {
			this.radio.showTrackInfo(this.item, downloadResult);
		}
	}

	/**
	 * Passed to AssetMetadataTask and RemoteMetadataTask; fills dialog 2 with the returned tags.
	 */
	static final class Radio46204_TrackInfoCallback implements ShoutcastTreeTask.Listener {
		final Radio46204 radio;
		final AudioItem item;

		Radio46204_TrackInfoCallback(Radio46204 radio, AudioItem audioItem) {
			super();
			this.radio = radio;
			this.item = audioItem;
		}

		@Override
		public final void onMetadataLoaded(String title, String album, String artist, String year) {
			// The progress dialog and task are cleared before the fields are set, and pendingItem
			// is cleared so a recreation does not restart the fetch.
			this.radio.removeDialog(3);
			this.radio.currentTask = null;
			this.radio.trackInfoTitle = this.item.title;
			// No tags leave empty strings, so the dialog still opens with the item's own title
			// and description.
			if (album != null || artist != null || year != null) {
				this.radio.trackInfoArtist = artist;
				this.radio.trackInfoAlbum = album;
				this.radio.trackInfoYear = year;
			} else {
				this.radio.trackInfoArtist = "";
				this.radio.trackInfoAlbum = "";
				this.radio.trackInfoYear = "";
			}
			this.radio.trackInfoShoutcast = "";
			this.radio.trackInfoDescription = this.item.description;
			this.radio.trackInfoScrollY = 0;
			this.radio.showingTrackInfo = true;
			this.radio.pendingItem = null;
			this.radio.showDialog(2);
		}
	}

	/**
	 * Fallback when an asset cannot be opened: the info dialog shows only the title and
	 * description.
	 */
	static final class Radio46204_TrackInfoErrorRunnable implements Runnable {
		final Radio46204 radio;
		final AudioItem item;

		Radio46204_TrackInfoErrorRunnable(Radio46204 radio, AudioItem audioItem) {
			super();
			this.radio = radio;
			this.item = audioItem;
		}

		@Override
		public final void run() {
			this.radio.removeDialog(3);
			this.radio.currentTask = null;
			this.radio.pendingItem = null;
			this.radio.trackInfoTitle = this.item.title;
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
			this.radio.trackInfoShoutcast = "";
			this.radio.trackInfoDescription = this.item.description;
			this.radio.trackInfoScrollY = 0;
			this.radio.showingTrackInfo = true;
			this.radio.showDialog(2);
		}
	}

	/**
	 * Posted when dialog 3 opens with no pending item: removes the progress dialog and shows a
	 * toast, where 1 is Toast.LENGTH_LONG.
	 */
	static final class Radio46204_TrackInfoCloseRunnable implements Runnable {
		final Radio46204 radio;

		Radio46204_TrackInfoCloseRunnable(Radio46204 activity) {
			super();
			this.radio = activity;
		}

		@Override
		public final void run() {
			this.radio.removeDialog(3);
			Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
		}
	}
}
