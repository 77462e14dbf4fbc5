/*
 * Shows a radio playlist as a scrolling list with play, pause and stop controls, and plays it
 * through a bound audio service that reports back by local broadcasts. onCreate builds the
 * playlist from resource arrays, or asks a playlist manager service to load or expand it, and the
 * answer arrives later as a broadcast to PlaylistManagerReceiver. onStart binds the audio service
 * and registers the receivers, and onStop saves, unbinds and unregisters them, so audioService and
 * the receivers exist only between those two calls. The track-info feature runs in two steps:
 * showDialog(3) shows a progress dialog whose onPrepareDialog starts a metadata task. When that
 * task finishes it fills the trackInfo fields and calls showDialog(2). Writing a ringtone or alarm
 * sound also runs in steps: it passes the settings-write permission, then the storage permission,
 * carrying its choice in pendingRequestCode and pendingPermissionType.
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

/**
 * Acts as the click listener for the transport buttons, and as both the row-click and the
 * context-menu listener that the PlaylistAdapter calls back with a row position.
 */
public class Radio45092 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance, and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set only when audioConnection delivers a binder, and set back to null in onDestroy, so
	 * almost every path checks it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between connection and disconnection of cacheConnection; audioCacheService is only
	 * meaningful while it holds.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields carry the content of dialog 2 from the moment a metadata task finishes
	 * until onPrepareDialog shows it. They are written to the instance-state bundle and read back
	 * in onCreate, so an open dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track-info fetch is in progress. It is saved under "GettingTrackInfo", so
	 * after recreation onPrepareDialog(3) starts the fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, kept so that cancelling the progress dialog or destroying the
	 * activity can stop it.
	 */
	ShoutcastTreeTask currentTask;
	/**
	 * Compared against a live stream's uri in differsFromLastHtml. A match skips the network fetch
	 * and shows the info with an empty result.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, refreshList or onServiceConnected plays track 0 once both the playlist and the
	 * service are available, then sets it back to false.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records that a refresh animation was requested before the menu item existed;
	 * onCreateOptionsMenu starts the animation once the item is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept at all. It is saved across recreation together
	 * with playlistExpandable.
	 */
	private boolean needsRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader pendingLoader;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 is a sentinel meaning "not resolved yet"; onCreate replaces it with
	 * AppText.getDefaultResId, and share text uses it as the fallback.
	 */
	int accentColor = -1;
	/**
	 * pendingRequestCode holds 1, 2 or 3 (ringtone, notification, alarm) and pendingPermissionType
	 * holds the playlist row position. Both are -1 when no sound change is waiting for a
	 * permission answer.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionType = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tints, replaced by applyThemeColor as soon as onCreate or onToolbarSwatchReady
	 * runs.
	 */
	private int themeTint = 0xdfffffff;
	private int themeTextTint = 0xdfffffff;
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * These flags gate the context-menu entries: an entry is added in onCreateContextMenu and
	 * acted on in onContextItemSelected only while its flag is true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Flipped on every blinker tick, so the time text alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean blinkOn = false;
	/**
	 * Created when the activity is constructed, so posted work runs on that thread even when a
	 * metadata task calls back from elsewhere.
	 */
	private final Handler uiHandler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start. -1
	 * means none, and it is reset to -1 once it has been acted on.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection;

	{
		// The binder carries a reference to the service object; because get() may yield null, each
		// later use of audioService checks it.
		this.audioConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				Radio45092.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				Radio45092.this.serviceBound = true;
				// Syncs the title, time and buttons right away, so a service that was already
				// playing this list is reflected without waiting for a broadcast.
				Radio45092.this.syncPlaybackUi();
				if (Radio45092.this.audioService != null && Radio45092.this.isPlaylistPlaying() && Radio45092.this.audioService.getState() == AudioService.PlayerState.Paused) {
					Radio45092.this.startBlinking();
				}
				// Reconciles the two lists. If the service already holds the same list, its
				// instance is adopted so that the current index and state are shared. If it holds
				// nothing, it is given ours. If it holds a different non-empty list, nothing is
				// replaced.
				if (Radio45092.this.playlist != null && Radio45092.this.audioService != null) {
					final Playlist playlist = Radio45092.this.audioService.getPlaylist();
					if (playlist != null && playlist.size() != 0) {
						if (Radio45092.this.playlist.isSamePlaylist(playlist)) {
							Radio45092.this.playlist = playlist;
							Radio45092.this.audioService.playerType = 3;
							Radio45092.this.audioService.setAutoPlay(false);
							final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio45092.this.playlistView.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(playlist);
							}
						}
					}
					else {
						Radio45092.this.audioService.setPlaylist(Radio45092.this.playlist);
						Radio45092.this.audioService.playerType = 3;
						Radio45092.this.audioService.setAutoPlay(false);
					}
					// A specific track from the launch intent takes precedence over
					// autoPlayPending. Both are cleared, so the launch plays at most once.
					if (Radio45092.this.autoPlayTrack >= 0) {
						Radio45092.this.playTrack(Radio45092.this.autoPlayTrack);
						Radio45092.this.autoPlayTrack = -1;
						Radio45092.this.autoPlayPending = false;
						return;
					}
					if (Radio45092.this.autoPlayPending) {
						Radio45092.this.playTrack(0);
						Radio45092.this.autoPlayPending = false;
					}
				}
			}

			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				// Only the flag is cleared. audioService keeps its last reference until onDestroy
				// sets it to null.
				Radio45092.this.serviceBound = false;
			}
		};
	}

	private ServiceConnection cacheConnection;

	{
		// On connection it first switches the cache service to "audio_cache.dat", and only then
		// calls loadAndMerge with this activity's own cache file, so the merge follows the switch.
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				Radio45092.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				Radio45092.this.cacheBound = true;
				Radio45092.this.audioCacheService.switchCache("audio_cache.dat");
				Radio45092.this.audioCacheService.loadAndMerge("Radio45092_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				Radio45092.this.cacheBound = false;
				// Disconnection also drops pendingLoader along with the bound flag.
				Radio45092.this.pendingLoader = null;
			}
		};
	}

	private Blinker blinker;
	private Runnable progressUpdater;

	{
		// Each tick sets visibility 0 (VISIBLE) or 4 (INVISIBLE). INVISIBLE keeps the text's
		// layout space, so the controls do not shift while it blinks.
		this.blinker = new Blinker(new Runnable() {
			@Override
			public final void run() {
				if (Radio45092.this.timeView != null) {
					Radio45092.this.timeView.setVisibility(Radio45092.this.blinkOn ? 0 : 4);
					Radio45092.this.blinkOn = !Radio45092.this.blinkOn;
				}
			}
		});
		// Reads the service position once and reschedules itself every 1000 ms only while the
		// service reports playing, so the loop ends on its own when playback pauses or stops. A
		// position of -1 shows "0:00".
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (Radio45092.this.audioService != null) {
					if (Radio45092.this.seekBar != null) {
						final int position = Radio45092.this.audioService.getPosition();
						if (position != -1) {
							Radio45092.this.seekBar.setProgress(position);
							Radio45092.this.setTimeText(TimeFormatter.format(position));
						}
						else {
							Radio45092.this.seekBar.setProgress(position);
							Radio45092.this.setTimeText("0:00");
						}
						if (Radio45092.this.audioService.isPlaying()) {
							// Posting through the seek bar when there is one, otherwise through
							// the time view, ties the repeat to a view that is still attached.
							Radio45092.this.seekBar.postDelayed(Radio45092.this.progressUpdater, 1000L);
						}
					}
					else {
						final int position2 = Radio45092.this.audioService.getPosition();
						if (position2 != -1) {
							Radio45092.this.setTimeText(TimeFormatter.format(position2));
						}
						else {
							Radio45092.this.setTimeText("0:00");
						}
						if (Radio45092.this.audioService.isPlaying()) {
							Radio45092.this.timeView.postDelayed(Radio45092.this.progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds share text wrapped in R.string.listening_to. For example, title "Song", album "A",
	 * empty artist, year "1999" and a shareable uri "u" give "Song (A, 1999) u". With no title the
	 * raw uri alone is used, and with a null item an empty string is formatted.
	 */
	private String describeNowPlaying(final AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;
				boolean b = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of album, artist or year is
				// present. Present parts are joined with ", " in the order album, artist, year.
				if (b || hasArtist || hasYear) {
					title = String.valueOf(String.valueOf(title)) + " (";
					if (b) {
						String titleWithDetails = String.valueOf(title) + album;
						if (hasArtist) {
							titleWithDetails = String.valueOf(String.valueOf(titleWithDetails)) + ", " + artist;
						}
						if (hasYear) {
							titleWithDetails = String.valueOf(String.valueOf(titleWithDetails)) + ", " + year;
						}
						title = titleWithDetails;
					}
					else if (hasArtist) {
						title = String.valueOf(title) + artist;
						if (hasYear) {
							title = String.valueOf(String.valueOf(title)) + ", " + year;
						}
					}
					else if (hasYear) {
						title = String.valueOf(String.valueOf(title)) + year;
					}
					title = String.valueOf(String.valueOf(title)) + ")";
				}
				// The uri is appended only when hasShareableUri allows it, separated from the text
				// before it by a single space.
				if (audioItem.hasShareableUri()) {
					b = (title.length() > 0);
					String titleWithUri = String.valueOf(String.valueOf(title)) + audioItem.uri;
					if (b) {
						titleWithUri = String.valueOf(title) + " " + audioItem.uri;
					}
					title = titleWithUri;
				}
			}
			else {
				// With no title, the uri itself becomes the text. A null or empty uri leaves it
				// empty, and hasShareableUri is not consulted on this path.
				final String uri = audioItem.uri;
				title = "";
				if (uri != null) {
					title = "";
					if (uri.length() > 0) {
						title = audioItem.uri;
					}
				}
			}
		}
		return this.getString(R.string.listening_to, new Object[] { title });
	}

	/**
	 * Stores the request and row position before anything else, because the permission answer
	 * arrives later in onRequestPermissionsResult and only these fields say which row and sound
	 * type were meant. Request codes 1, 2 and 3 become sound types 1, 2 and 4, which
	 * getSoundTypeName names as ringtone, notification and alarm.
	 */
	private void applySoundWithPermission(final int requestCode, final int position) {
		this.pendingRequestCode = requestCode;
		this.pendingPermissionType = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						// which -1 is DialogInterface.BUTTON_POSITIVE. The negative button shares
						// this listener, so it falls to the default branch and clears the pending
						// choice.
						switch (which) {
							case -1: {
								ActivityCompat.requestPermissions(Radio45092.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio45092.this.pendingRequestCode);
								return;
							}

							default: {
								Radio45092.this.pendingRequestCode = -1;
								Radio45092.this.pendingPermissionType = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Radio45092.this.pendingRequestCode = -1;
						Radio45092.this.pendingPermissionType = -1;
					}
				});
				return;
			}
			// No rationale is needed here, so the system prompt is shown directly. The pending
			// fields stay set until the result callback clears them.
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}
		// The permission is already held, so the sound is applied now and the pending state is
		// cleared straight away.
		switch (requestCode) {
			case 1:
				this.setRingtone(position, 1);
				break;
			case 2:
				this.setRingtone(position, 2);
				break;
			case 3:
				this.setRingtone(position, 4);
				break;
			default:
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingPermissionType = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved "Radio45092_playlist.json". The reply is
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass 86400000 ms (24 hours), or
	 * 0 when onCreate is restoring a track-info dialog.
	 */
	private void loadPlaylistService(final long maxAge) {
		final Intent intent = new Intent("quavonix.british.radio.ws.Radio45092.PlaylistManager.action.LOAD", null, this, Radio45092_PlaylistManager.class);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45092_playlist.json");
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * One click listener serves both buttons and tells them apart by its which argument.
	 * Dismissing by back or outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Clears currentTask and pendingItem first, so the fetch counts as finished even before the
	 * posted UI work runs. The dialog changes are posted to uiHandler so they run on its thread
	 * whatever thread the task calls back on.
	 */
	private void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
		this.currentTask = null;
		this.pendingItem = null;
		if (this.uiHandler != null) {
			this.uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					Radio45092.this.removeDialog(3);
					String trackInfoShoutcast = "";
					// DownloadResult.empty() is compared by reference, so only that exact shared
					// object counts as "no result". For item title "Radio X" and song "Song", the
					// title becomes "Radio X", two line separators, then "Song".
					if (downloadResult != null && downloadResult != DownloadResult.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						if (downloadResult.getSongTitle().length() > 0) {
							Radio45092.this.trackInfoTitle = String.valueOf(String.valueOf(audioItem.title)) + lineSeparator + lineSeparator + downloadResult.getSongTitle();
						}
						else {
							Radio45092.this.trackInfoTitle = audioItem.title;
						}
						String status;
						// A non-zero status selects the online text, and zero selects offline. The
						// listener, peak, max and bitrate lines then follow, one per line
						// separator.
						if (downloadResult.status != 0) {
							status = Radio45092.this.getString(R.string.metadata_status_online);
						}
						else {
							status = Radio45092.this.getString(R.string.metadata_status_offline);
						}
						trackInfoShoutcast = String.valueOf(status) + lineSeparator + Radio45092.this.getString(R.string.metadata_current_listeners, new Object[] { downloadResult.currentListeners, downloadResult.uniqueListeners }) + lineSeparator + Radio45092.this.getString(R.string.metadata_peak_listeners, new Object[] { downloadResult.peakListeners }) + lineSeparator + Radio45092.this.getString(R.string.metadata_max_listeners, new Object[] { downloadResult.maxListeners }) + lineSeparator + Radio45092.this.getString(R.string.metadata_bitrate, new Object[] { downloadResult.bitrate });
					}
					else {
						Radio45092.this.trackInfoTitle = audioItem.title;
					}
					Radio45092.this.trackInfoShoutcast = trackInfoShoutcast;
					// Artist, album and year are blanked because this path has no values for them,
					// and onPrepareDialog hides any empty section.
					Radio45092.this.trackInfoArtist = "";
					Radio45092.this.trackInfoAlbum = "";
					Radio45092.this.trackInfoYear = "";
					Radio45092.this.trackInfoDescription = audioItem.description;
					Radio45092.this.trackInfoScrollY = 0;
					Radio45092.this.showingTrackInfo = true;
					Radio45092.this.showDialog(2);
					Radio45092.this.differsFromLastHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to both our playlist and the service's playlist, which can be different
	 * objects, then stores its name under "PLAYLIST_MODE". commit() writes synchronously. Menu
	 * callers pass a null message so no toast appears.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist playlist;
		if (this.audioService != null) {
			playlist = this.audioService.getPlaylist();
		}
		else {
			playlist = null;
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * The service gets the mode through its setter, while our playlist gets it through the field.
	 * The mode is stored under "REPEAT_MODE" in the same preferences file.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * The pause button shows only when playback is running and the service's list is ours.
	 * Otherwise play shows, so another list playing in the service still presents a play button
	 * here. The views are looked up lazily in case they were not found earlier.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean showPause = playing && this.isPlaylistPlaying();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			this.pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A null uri gives false, as does a uri equal to lastBadHtml; any other uri gives true.
	 */
	private boolean differsFromLastHtml(final String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * Needs a connected cache service and a non-empty name, then checks that the path it maps to
	 * exists on the file system.
	 */
	private boolean isCachedFilePresent(final String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Sends the user to the system "modify system settings" screen for this package with request
	 * code 50. onActivityResult picks the stored request and position up again.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		this.pendingRequestCode = requestCode;
		this.pendingPermissionType = position;
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					case -1: {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:quavonix.british.radio.ws"));
						Radio45092.this.startActivityForResult(intent, 50);
						return;
					}

					default: {
						Radio45092.this.pendingRequestCode = -1;
						Radio45092.this.pendingPermissionType = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Radio45092.this.pendingRequestCode = -1;
				Radio45092.this.pendingPermissionType = -1;
			}
		});
	}

	/**
	 * One Toast is reused, so a rapid series of messages replaces the text on screen rather than
	 * queueing. Duration 0 is Toast.LENGTH_SHORT.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", 0);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/** Hands the given playlist to the audio service, keeping the current track position when it is the same list. */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// If the service holds no list, newPlaylist is handed over as is. If the service's list is
		// a different list, the method returns without touching the service. If it is the same
		// list but not equal to our current one, the track index is carried across: first the
		// service list's own index, provided it still points at the service's current item,
		// otherwise a search of newPlaylist by item and then by uri.
		if (this.audioService != null && newPlaylist != null) {
			final Playlist current = this.audioService.getPlaylist();
			if (current != null) {
				Playlist.isLoggingEnabled();
				if (!current.isEqualTo(this.playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = current.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSame(current.getItem(currentIndex), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// The index is applied only when valid, so an item that is missing from
					// newPlaylist (index -1) leaves its own index untouched.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's player state is copied whenever the service had a list, whichever
				// branch ran above.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * A color of -1 means "take it from the toolbar theme"; if the theme attribute does not
	 * resolve, themeTint keeps its previous value. themeTextTint is derived from the theme's
	 * secondary color, but only themeTint is applied to the controls here.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			final int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getToolbarColors(this, themeRes));
				this.themeTint = color;
			}
		}
		else {
			this.themeTint = color;
		}
		this.themeTextTint = this.themeTint;
		final int themeRes2 = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeRes2 != 0) {
			this.themeTextTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getToolbarColors(this, themeRes2), this.themeTint);
		}
		final ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.themeTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.themeTint, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.themeTint);
		}
		final TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.themeTint);
		}
		final ImageView stopView = (ImageView) this.findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.themeTint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Every precondition failure ends in a long toast (duration 1) and starts no service. The
	 * checks are: external storage mounted, a playlist, a valid row, not a live stream, and
	 * telephony when type 1 (ringtone) is asked for. On success SetRingtoneService does the work,
	 * and its outcome is broadcast to SetRingtoneReceiver.
	 */
	private void setRingtone(final int position, final int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem itemAt;
				if (this.playlist.isValidIndex(position)) {
					itemAt = this.playlist.getItem(position);
				}
				else {
					itemAt = null;
				}
				if (itemAt != null) {
					if (itemAt.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(type) }), 1).show();
						return;
					}
					if (!this.hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_ITEM", itemAt);
					intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		}
		else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(type) }), 1).show();
		}
	}

	/**
	 * The view is looked up lazily because onStop does not keep it. If the layout lacks it, the
	 * call does nothing.
	 */
	private void setTimeText(final String text) {
		if (this.timeView == null) {
			this.timeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.timeView != null) {
			this.timeView.setText(text);
		}
	}

	/**
	 * Moves our current index first, then takes the item from the adapter, so playlistView must
	 * already exist. Nothing is sent without an item and a service. titleView is set to null so
	 * that syncPlaybackUi, which sets the title only when that view is null, fetches the new
	 * now-playing text.
	 */
	private void playTrack(final int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
		AudioItem audioItem;
		if (playlistAdapter != null) {
			audioItem = (AudioItem) playlistAdapter.getItem(position);
		}
		else {
			audioItem = null;
		}
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", position);
			this.startService(intent);
			this.titleView = null;
			// When not yet bound, the play intent doubles as the bind intent (flag 1 is
			// BIND_AUTO_CREATE). The UI sync is left to onServiceConnected.
			if (!this.serviceBound) {
				this.serviceStarting = true;
				this.bindService(intent, this.audioConnection, 1);
				return;
			}
			this.syncPlaybackUi();
		}
	}

	/**
	 * The text is also kept in statusText, which is saved across recreation and compared against
	 * R.string.no_track when playback stops.
	 */
	private void setTitleText(final String title) {
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}

	/**
	 * Maps type 1 to ringtone, 2 to notification and 4 to alarm; any other value throws
	 * IllegalArgumentException. Every caller in the class passes only 1, 2 or 4.
	 */
	private String getSoundTypeName(final int type) {
		int resId;
		if (type != 4) {
			switch (type) {
				case 1:
					resId = R.string.ringtone;
					break;
				case 2:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		else {
			resId = R.string.alarm_sound;
		}
		return this.getString(resId);
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName() {
		return String.valueOf("Radio".toLowerCase()) + "_event";
	}

	/**
	 * Builds a playlist shell with no tracks and hands it to the manager through a static setter
	 * before starting the service. The intent then carries only resource-array ids and the file
	 * name. When expansion finishes, a PLAYLIST_EXPANDED broadcast replaces our playlist and stops
	 * the refresh animation.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("quavonix.british.radio.ws.Radio45092.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio45092_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio45092/radio_playlist_306227_271569_45092";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio45092_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio45092_track_files);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio45092_track_titles);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio45092_track_descriptions);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio45092_track_types);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45092_playlist.json");
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// Starts the refresh animation now, or sets a flag so onCreateOptionsMenu starts it once
		// the menu item exists.
		this.updateRefreshAnimation();
	}

	/**
	 * The first call creates the adapter and later calls only swap the list. The scroll position
	 * is restored from "listIndex", which savePlaybackState writes. Autoplay then needs both a
	 * playlist and a service.
	 */
	private void refreshList() {
		if (this.playlistView == null) {
			return;
		}
		if (this.playlistView.getAdapter() == null) {
			this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio45092));
		}
		else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		final SharedPreferences preferences = this.getPreferences(0);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				final boolean sameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// Reads as stopped OR (paused AND a different list). For example, with
				// autoPlayTrack 2 and the service paused on this same list, nothing plays, so the
				// user's paused track is kept, but autoPlayTrack is still reset.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAs) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else {
				if (!this.autoPlayPending) {
					return;
				}
				final boolean sameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAs) {
					this.playTrack(0);
				}
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file that holds the shuffle and repeat modes. It is separate from
	 * getPreferences(0), which holds the list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("quavonix.british.radio.ws.AudioActivity", 0);
	}

	/**
	 * Takes the mode from our playlist when there is one, otherwise from the service, and only
	 * when both are missing falls back to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, and, when
	 * there is a playlist, its state name and current index. Nothing is stored before the layout
	 * manager exists.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			final SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstVisible);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playerState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * "Playing" here means only that the service's list is our list, whatever the player state. It
	 * gates almost every service-driven UI update.
	 */
	private boolean isPlaylistPlaying() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Forces the text visible, so stopping during an invisible blink phase does not leave the time
	 * hidden.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.timeView != null) {
			this.blinker.stop();
			this.timeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Below API 23 the settings-write permission is granted at install time, so true is returned
	 * without asking.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A missing manager counts as having
	 * telephony.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Expanding the refresh item's action view shows its progress view. If the menu is not created
	 * yet, the request is kept in startProgressWhenReady.
	 */
	private void updateRefreshAnimation() {
		boolean pending;
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			pending = false;
		}
		else {
			pending = true;
		}
		this.startProgressWhenReady = pending;
	}

	private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service's list is ours. The time is reset to "0:00" when there is no
	 * current track. When playing, the progress updater is started after 1000 ms.
	 */
	private void syncPlaybackUi() {
		if (this.audioService != null && this.isPlaylistPlaying()) {
			if (this.audioService.hasCurrentTrack()) {
				if (this.titleView == null) {
					this.setTitleText(this.audioService.getNowPlayingText());
				}
				final int position = this.audioService.getPosition();
				String format;
				if (position != -1) {
					format = TimeFormatter.format(position);
				}
				else {
					format = "0:00";
				}
				this.setTimeText(format);
				if (this.audioService.isPlaying() && this.timeView != null) {
					this.timeView.postDelayed(this.progressUpdater, 1000L);
				}
			}
			else {
				this.setTimeText("0:00");
			}
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * The playlist is passed through the manager's static setter and the intent carries only the
	 * file name. The manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("quavonix.british.radio.ws.Radio45092.PlaylistManager.action.SAVE", null, this, Radio45092_PlaylistManager.class);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45092_playlist.json");
		Radio45092_PlaylistManager.setPlaylist(this.playlist);
		this.startService(intent);
	}

	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	/**
	 * Negative positions, such as -1 for no position, are ignored.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the row position. onContextItemSelected decodes the two. The ringtone
	 * entry also needs telephony.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem itemAt = this.playlist.getItem(position);
			if (itemAt != null) {
				menu.setHeaderTitle(itemAt.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneAllowed && this.hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio45092_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Radio45092.activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The first parameter shadows the field of the same name. The 50 test reads the request code
	 * passed in, while the retry uses the stored fields. After returning from the settings screen,
	 * applySoundWithPermission runs again and then checks the storage permission.
	 */
	@Override
	protected void onActivityResult(final int pendingRequestCode, final int resultCode, final Intent intent) {
		if (pendingRequestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingPermissionType != -1) {
					this.applySoundWithPermission(this.pendingRequestCode, this.pendingPermissionType);
				}
			}
			else {
				this.pendingRequestCode = -1;
				this.pendingPermissionType = -1;
			}
		}
		super.onActivityResult(pendingRequestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands our list to the service and starts at our current index, or 0 without a playlist.
	 * Pause and stop only send the matching action. Prev and next go through the service when it
	 * holds our list; otherwise they move our index and redraw the rows without playing anything.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int currentIndex;
					if (this.playlist != null) {
						currentIndex = this.playlist.getCurrentIndex();
					}
					else {
						currentIndex = 0;
					}
					intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
					this.startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (this.isPlaylistPlaying()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			}
			else if (id == R.id.next) {
				if (this.isPlaylistPlaying()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter2 = this.playlistView.getAdapter();
					if (adapter2 != null) {
						adapter2.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast. Repeat cycles OFF,
				// ONE_TRACK, ALL_TRACKS and back to OFF, and a missing playlist or null mode
				// counts as OFF.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}

					default:
						break;
				}
			}
		}
	}

	/**
	 * An item id of -1 goes straight to the superclass. Group 6 (track info) stores the row's item
	 * and shows progress dialog 3, whose onPrepareDialog starts the fetch. Groups 1 to 3 first
	 * need the settings-write permission, then applySoundWithPermission checks storage.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId != -1) {
			final int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent intent = null;
				boolean changed = false;
				// Inside the inner switch, a plain break reaches the analytics lines and returns
				// true. break outer leaves both switches and returns true at the end of the method
				// without them.
				outer:
				switch (groupId) {
					case 1: {
						if (this.ringtoneAllowed) {
							if (this.canWriteSettings()) {
								this.applySoundWithPermission(1, itemId);
								return true;
							}
							this.requestWriteSettingsPermission(1, itemId);
							return true;
						}
						break;
					}

					case 2: {
						if (this.notificationAllowed) {
							if (this.canWriteSettings()) {
								this.applySoundWithPermission(2, itemId);
								return true;
							}
							this.requestWriteSettingsPermission(2, itemId);
							return true;
						}
						break;
					}

					case 3: {
						if (this.alarmAllowed) {
							if (this.canWriteSettings()) {
								this.applySoundWithPermission(3, itemId);
								return true;
							}
							this.requestWriteSettingsPermission(3, itemId);
							return true;
						}
						break;
					}

					// The share text comes from describeNowPlaying. Because that wraps its result
					// in R.string.listening_to, the application-text fallback is used only if the
					// formatted text is empty.
					case 4: {
						if (this.shareAllowed) {
							if (this.playlist != null) {
								final AudioItem itemAt = this.playlist.getItem(itemId);
								if (itemAt != null) {
									final String description = this.describeNowPlaying(itemAt);
									final String shareText = description.length() == 0 ? this.getString(R.string.listening_to, new Object[] { AppText.getText(this, this.accentColor) }) : description;
									intent = new Intent("android.intent.action.SEND");
									intent.setType("text/plain");
									intent.putExtra("android.intent.extra.TEXT", shareText);
								}
								else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist, 1).show();
							}
							if (intent != null) {
								this.startActivity(intent);
								return true;
							}
						}
						break;
					}

					default: {
						switch (groupId) {
							// Queues a download whose completion fires a play PendingIntent. That
							// intent carries the track index, player type 3, the playlist id, the
							// manager prefix, the title and a second PendingIntent that reloads
							// the playlist file, with separate request codes from
							// RequestCodes.next(). Without a bound cache service the same work
							// goes to AudioCacheService as a DOWNLOAD intent.
							case 11: {
								if (this.playlist != null) {
									final AudioItem itemAt3 = this.playlist.getItem(itemId);
									if (itemAt3 != null && itemAt3.isCacheable() && !itemAt3.type.isLiveStream()) {
										final int next = RequestCodes.next();
										final Playlist current = this.playlist;
										final String title = itemAt3.title;
										final Intent playIntent = new Intent("quavonix.british.radio.ws.audio.action.PLAY", null, this, AudioService.class);
										playIntent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", itemId);
										playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
										if (current != null) {
											playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_ID", current.id);
										}
										playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio45092_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty()) {
											playIntent.putExtra("quavonix.british.radio.ws.extra.TITLE", title);
										}
										final Intent loadIntent = Radio45092_PlaylistManager.createLoadIntent(this, "Radio45092_playlist.json");
										playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
										final PendingIntent service = PendingIntent.getService(this, next, playIntent, 0);
										if (service != null) {
											if (this.audioCacheService != null) {
												this.audioCacheService.queueDownload(itemAt3.uri, false, true, service);
												break;
											}
											final Intent downloadIntent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", itemAt3.uri);
											downloadIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", true);
											downloadIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT", service);
											this.startService(downloadIntent);
											break;
										}
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
										return true;
									}
								}
								break outer;
							}

							// The download has no autoplay intent. As with group 11, only
							// cacheable items that are not live streams qualify.
							case 12: {
								if (this.playlist != null) {
									final AudioItem itemAt4 = this.playlist.getItem(itemId);
									if (itemAt4 != null && itemAt4.isCacheable() && !itemAt4.type.isLiveStream()) {
										if (this.audioCacheService != null) {
											this.audioCacheService.download(itemAt4.uri);
											return true;
										}
										final Intent downloadIntent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", itemAt4.uri);
										downloadIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", false);
										this.startService(downloadIntent);
										return true;
									}
								}
								break outer;
							}

							// Cancelling needs a bound cache service, because there is no intent
							// route for it.
							case 13: {
								if (this.playlist != null && this.audioCacheService != null) {
									final AudioItem itemAt5 = this.playlist.getItem(itemId);
									if (itemAt5 != null) {
										this.audioCacheService.cancelDownload(itemAt5.uri);
										return true;
									}
								}
								break outer;
							}

							case 14:
							case 15: {
								this.playTrack(itemId);
								break;
							}

							// Pause and stop apply only when the row is the current track of our
							// list in the service, so a menu on any other row does nothing.
							case 16: {
								if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
									this.audioService.playerType = 3;
									this.audioService.setAutoPlay(false);
									this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
									return true;
								}
								break outer;
							}

							case 17: {
								if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
									this.audioService.playerType = 3;
									this.audioService.setAutoPlay(false);
									this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
									return true;
								}
								break outer;
							}

							// On the current row this seeks to 0 and clears the stored progress.
							// On any other row only the stored progress is cleared, and that needs
							// the cache service. Rows are redrawn only when something changed.
							case 18: {
								if (this.audioService != null && this.playlist != null) {
									if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
										this.audioService.playerType = 3;
										this.audioService.setAutoPlay(false);
										this.audioService.seekTo(0);
										if (this.audioCacheService != null) {
											this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
										}
										changed = true;
									}
									else if (this.audioCacheService != null) {
										this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
										changed = true;
									}
									if (changed) {
										final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break outer;
							}

							// Deletes the cached file through the bound service, or through a
							// DELETE intent when the service is not bound.
							case 19: {
								if (this.playlist != null) {
									final AudioItem itemAt6 = this.playlist.getItem(itemId);
									if (itemAt6 != null) {
										if (this.audioCacheService != null) {
											this.audioCacheService.deleteCached(itemAt6.uri);
											return true;
										}
										final Intent deleteIntent = new Intent("quavonix.british.radio.ws.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", itemAt6.uri);
										this.startService(deleteIntent);
										return true;
									}
								}
								break outer;
							}

							default: {
								return super.onContextItemSelected(item);
							}
						}
						getEventName();
						this.getActivityTitleForAnalytics();
						return true;
					}
				}
			}
			else if (this.playlist != null) {
				final AudioItem itemAt2 = this.playlist.getItem(itemId);
				if (itemAt2 != null) {
					itemAt2.type.isLiveStream();
					this.pendingItem = itemAt2;
					this.showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Runs in this order: inflate the controls, wire the buttons, set up the list, restore saved
	 * state, read autoplay, then pick where the playlist comes from. A non-null bundle means
	 * recreation, so the launch intent's autoplay is read only on a fresh start.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio45092_activity_title);
		final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root's own id in place, and a failed inflate hides the
			// stub.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
		this.playlistView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(this.layoutManager);
		if (this.accentColor == -1) {
			this.accentColor = AppText.getDefaultResId(this);
		}
		// The local flag is also true when a fetch was in progress, so a restored pendingItem
		// counts as showing info when the max age is chosen below.
		boolean showingTrackInfo;
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				showingTrackInfo = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTitleText(this.statusText);
			}
			this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needsRefresh = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else {
			showingTrackInfo = false;
		}
		final Intent intent = this.getIntent();
		if (intent != null && bundle == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// While the manager is already loading or expanding, no second request is made. The
		// pending broadcast delivers the playlist, and only the refresh animation is resumed.
		if (!Radio45092_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio45092_track_types, R.array.Radio45092_track_files);
			if (this.playlistExpandable) {
				this.needsRefresh = true;
				// Gives a 24-hour max age (86400000 ms) normally, and 0 when a track-info dialog
				// or fetch is being restored.
				this.loadPlaylistService(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
			}
			else {
				// A list that is not expandable is built synchronously from the resource arrays
				// and shown at once, with no service involved.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio45092/radio_playlist_306227_271569_45092";
				final Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.Radio45092_track_files, R.array.Radio45092_track_titles, R.array.Radio45092_track_descriptions, R.array.Radio45092_track_types);
				withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
				withResources.shuffleMode = this.getShuffleMode();
				withResources.repeatMode = Playlist.RepeatMode.OFF;
				withResources.ownerClassName = this.getClass().getName();
				this.playlist = withResources.build();
				this.refreshList();
			}
		}
		else {
			if (bundle == null) {
				// Sets needsRefresh and playlistExpandable to the same value, but only on a fresh
				// start, because a recreated activity already restored both from the bundle.
				this.needsRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio45092_track_types, R.array.Radio45092_track_files);
			}
			if (Radio45092_PlaylistManager.isExpanding(this)) {
				this.updateRefreshAnimation();
			}
		}
		// Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys control media volume
		// on this screen.
		this.setVolumeControlStream(3);
		AdManager.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.rotation = defaultDisplay.getRotation();
		}
		this.applyThemeColor(-1);
	}

	/**
	 * These are managed dialogs, created once per id and prepared on every showDialog. The
	 * track-info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
	 * reach its fields. Closing it either way clears showingTrackInfo, so it is not restored
	 * later.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						Radio45092.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Radio45092.this.showingTrackInfo = false;
					}
				}).create();
			}

			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling aborts the task and removes the dialog, so the next showDialog(3)
				// creates it again and onPrepareDialog starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						if (Radio45092.this.currentTask != null) {
							Radio45092.this.currentTask.cancel(true);
							Radio45092.this.currentTask = null;
							Radio45092.this.pendingItem = null;
							Radio45092.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}

			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Action value 2 is SHOW_AS_ACTION_ALWAYS. The refresh item is kept only when needsRefresh is
	 * true, and a deferred animation request is applied as soon as the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.shareVisible) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (this.needsRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.updateRefreshAnimation();
			}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Only cancels the fetch and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if (this.currentTask != null) {
			this.currentTask.cancel(true);
			this.currentTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll position before expanding again. Both shuffle entries set handled
	 * to false, so the superclass also receives those items after the mode changes.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, 1).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				this.savePlaybackState();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			// Builds the share text from the service's now-playing text, unless it is empty or the
			// no-track text, plus a shareable uri. If nothing is playing it uses our playlist's
			// current item, and finally the application text.
			case R.id.share: {
				String description = "";
				if (this.audioService != null && this.audioService.hasCurrentTrack()) {
					final String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
						description = this.getString(R.string.listening_to, new Object[] { trackTitle });
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (description.length() > 0) {
							description = String.valueOf(description) + " ";
						}
						description = String.valueOf(description) + currentItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					description = this.describeNowPlaying(this.playlist.getCurrentItem());
				}
				final String shareText = description.length() == 0 ? this.getString(R.string.listening_to, new Object[] { AppText.getText(this, this.accentColor) }) : description;
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		if (!handled) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Saves the list position and player state on every pause, so refreshList can scroll back to
	 * the same row.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	/**
	 * onPrepareDialog runs on every showDialog, including the automatic re-show after recreation.
	 * For id 2 it fills each section and hides any section with an empty value. For id 3 it starts
	 * the fetch that fits the item.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the restored
						// trackInfoScrollY can take effect.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Radio45092.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (id == 3) {
			final AudioItem pendingItem = this.pendingItem;
			if (pendingItem != null) {
				// A live stream whose uri equals lastBadHtml skips the network fetch and shows its
				// info from an empty result.
				if (pendingItem.type.isLiveStream()) {
					if (this.differsFromLastHtml(pendingItem.uri)) {
						this.pendingItem = pendingItem;
						final ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(new ShoutcastMetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(final DownloadResult result) {
								Radio45092.this.showTrackInfo(pendingItem, result);
							}
						});
						this.currentTask = shoutcastTask;
						shoutcastTask.execute(new String[] { pendingItem.uri });
						return;
					}
					this.showTrackInfo(pendingItem, DownloadResult.empty());
					return;
				}
				this.pendingItem = pendingItem;
				// Shared by the asset and remote tasks. A missing or empty fetched title falls
				// back to the item's own title, and the fetched tag values replace artist, album
				// and year.
				final ShoutcastTreeTask.Listener trackInfoListener = new ShoutcastTreeTask.Listener() {
					@Override
					public void onMetadataLoaded(final String title, final String album, final String artist, final String year) {
						Radio45092.this.currentTask = null;
						Radio45092.this.pendingItem = null;
						Radio45092.this.removeDialog(3);
						Radio45092.this.trackInfoTitle = title != null && title.length() > 0 ? title : pendingItem.title;
						Radio45092.this.trackInfoAlbum = album;
						Radio45092.this.trackInfoArtist = artist;
						Radio45092.this.trackInfoYear = year;
						Radio45092.this.trackInfoShoutcast = "";
						Radio45092.this.trackInfoDescription = pendingItem.description;
						Radio45092.this.trackInfoScrollY = 0;
						Radio45092.this.showingTrackInfo = true;
						Radio45092.this.showDialog(2);
					}
				};
				if (pendingItem.isAsset()) {
					final AssetMetadataTask task = new AssetMetadataTask(trackInfoListener);
					this.currentTask = task;
					try {
						final String uri = pendingItem.uri;
						final String folder = this.playlist != null ? this.playlist.folder : null;
						// With folder "radio" and uri "a.mp3" the asset path is "radio/a.mp3"; a
						// null or empty folder uses the uri alone.
						final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						return;
					}
					catch (IOException ex) {
						ex.printStackTrace();
						this.currentTask = null;
						this.pendingItem = null;
						if (this.uiHandler != null) {
							this.uiHandler.post(new Runnable() {
								@Override
								public final void run() {
									Radio45092.this.removeDialog(3);
								}
							});
						}
						return;
					}
				}
				final RemoteMetadataTask remoteTask = new RemoteMetadataTask(trackInfoListener);
				this.currentTask = remoteTask;
				remoteTask.execute(new String[] { pendingItem.uri });
				return;
			}
			// With no pending item, for example after the fetch was cleared, the progress dialog
			// is removed at once.
			if (this.uiHandler != null) {
				this.uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						Radio45092.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Grant result 0 is PERMISSION_GRANTED. Request codes 1, 2 and 3 become sound types 1, 2 and 4
	 * for the row stored in pendingPermissionType. The pending values are cleared whatever the
	 * outcome, denial included.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setRingtone(this.pendingPermissionType, 1);
					break;
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setRingtone(this.pendingPermissionType, 2);
					break;
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setRingtone(this.pendingPermissionType, 4);
					break;
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.pendingRequestCode = -1;
		this.pendingPermissionType = -1;
	}

	/**
	 * Only expandable lists do this. If the manager's status is EXPANDED the list is expanded
	 * again, and if it is SAVED it is reloaded with a 24-hour max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.onActivityRestart();
			final PlaylistStatus status = Radio45092_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistService(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * These keys must match the reads in onCreate. The scroll offset is read live from the
	 * dialog's scroll view, since the stored field changes only here and when new info arrives.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
			if (viewById != null) {
				this.trackInfoScrollY = viewById.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needsRefresh);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * serviceStarting stops a second bind before the first connection arrives; flag 1 is
	 * BIND_AUTO_CREATE. Each receiver is registered on the local broadcast manager only if it is
	 * null, and onStop unregisters and nulls all three, so this pairing must stay balanced.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerMode = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceStarting) {
			this.serviceStarting = true;
			final Intent intent = new Intent("quavonix.british.radio.ws.audio.action.START", null, this, AudioService.class);
			intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.audioConnection, 1);
		}
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("quavonix.british.radio.ws.broadcast.STATE_CHANGED");
			intentFilter.addAction("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("quavonix.british.radio.ws.broadcast.POSITION_CHANGED");
			intentFilter.addAction("quavonix.british.radio.ws.broadcast.TRACK_CHANGED");
			intentFilter.addAction("quavonix.british.radio.ws.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			final IntentFilter intentFilter2 = new IntentFilter("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET");
			intentFilter2.addAction("quavonix.british.radio.ws.SetRingtoneService.ERROR");
			intentFilter2.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
			}
		}
		if (this.playlistReceiver == null) {
			final IntentFilter intentFilter3 = new IntentFilter("quavonix.british.radio.ws.Radio45092.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter3.addAction("quavonix.british.radio.ws.Radio45092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter3.addAction("quavonix.british.radio.ws.Radio45092.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter3.addAction("quavonix.british.radio.ws.Radio45092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter3.addAction("quavonix.british.radio.ws.Radio45092.PlaylistManager.broadcast.ERROR");
			intentFilter3.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
			}
		}
		// A final sync covers a service that was already bound while the activity was stopped.
		this.syncPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. It then
	 * cancels cache syncing, unbinds, unregisters the receivers, and drops view references so they
	 * are looked up again on return.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Radio45092_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		if (this.serviceBound) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	/**
	 * A toolbar color of -1 means none is available and the background is left alone. The text
	 * color is always passed on, and applyThemeColor treats -1 as "use the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Listens for both the success and the error broadcast of SetRingtoneService but changes
	 * nothing in response.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"quavonix.british.radio.ws.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Answers the playlist manager. Each branch adopts the manager's current playlist, syncs the
	 * service and redraws the list. Expansion results and expansion errors also stop the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("quavonix.british.radio.ws.Radio45092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before this.playlist is replaced, so it compares the service's list with
				// our previous list. The shuffle mode is read before the replacement too, so it
				// comes from the previous list.
				final boolean replaceServicePlaylist = Radio45092.this.audioService != null && (Radio45092.this.audioService.getPlaylist() == null || Radio45092.this.audioService.getPlaylist().isSamePlaylist(Radio45092.this.playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = Radio45092.this.getShuffleMode();
				final Playlist currentPlaylist = Radio45092_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Radio45092.this.playlist = currentPlaylist;
					// A loaded list keeps any modes it already has and only fills in missing ones,
					// whereas an expanded list has both modes overwritten.
					if (Radio45092.this.playlist.repeatMode == null) {
						Radio45092.this.playlist.repeatMode = repeatMode;
					}
					if (Radio45092.this.playlist.shuffleMode == null) {
						Radio45092.this.playlist.shuffleMode = shuffleMode;
					}
					Radio45092.this.syncServicePlaylist(Radio45092.this.playlist);
					Radio45092.this.refreshList();
					Radio45092.this.savePlaylist();
					if (replaceServicePlaylist) {
						Radio45092.this.audioService.setPlaylist(Radio45092.this.playlist);
						Radio45092.this.audioService.playerType = 3;
					}
					Radio45092.this.syncPlaybackUi();
					if (Radio45092.this.audioService != null && Radio45092.this.isPlaylistPlaying() && Radio45092.this.audioService.getState() == AudioService.PlayerState.Paused) {
						Radio45092.this.startBlinking();
					}
				}
				return;
			}
			// A saved file that could not be loaded falls back to expanding from the resource
			// arrays.
			if ("quavonix.british.radio.ws.Radio45092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Radio45092.this.expandPlaylist();
				return;
			}
			if ("quavonix.british.radio.ws.Radio45092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean replaceServicePlaylist = Radio45092.this.audioService != null && (Radio45092.this.audioService.getPlaylist() == null || Radio45092.this.audioService.getPlaylist().isSamePlaylist(Radio45092.this.playlist));
				final Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode2 = Radio45092.this.getShuffleMode();
				final Playlist currentPlaylist2 = Radio45092_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist2 != null) {
					Radio45092.this.playlist = currentPlaylist2;
					Radio45092.this.playlist.repeatMode = repeatMode2;
					Radio45092.this.playlist.shuffleMode = shuffleMode2;
					Radio45092.this.syncServicePlaylist(Radio45092.this.playlist);
					Radio45092.this.refreshList();
					if (replaceServicePlaylist) {
						Radio45092.this.audioService.setPlaylist(Radio45092.this.playlist);
						Radio45092.this.audioService.playerType = 3;
					}
				}
				// Stops the animation even when the manager returned no playlist.
				Radio45092.this.stopRefreshAnimation();
				return;
			}
			// Only ERROR_EXPANDING acts, by stopping the animation. PlaylistStatus.valueOf throws
			// on a status name it does not know.
			if (!"quavonix.british.radio.ws.Radio45092.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "quavonix.british.radio.ws.Radio45092.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Radio45092.this.stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service's list is ours, so another list playing elsewhere
	 * never changes this screen. After a state change all rows are redrawn so they show the new
	 * state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!Radio45092.this.isPlaylistPlaying()) {
				return;
			}
			if ("quavonix.british.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("quavonix.british.radio.ws.extra.STATE");
				intent.getIntExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or unknown. Preparing shows the
				// pause button and resets time. Playing re-syncs, which restarts the progress
				// updater. Paused starts the blinker.
				switch (AudioService.PlayerState.valueOf(stateName)) {
					case Preparing:
						if (Radio45092.this.audioService != null) {
							Radio45092.this.setTitleText(Radio45092.this.audioService.getNowPlayingText());
						}
						Radio45092.this.updatePlayPauseButtons(true);
						Radio45092.this.stopBlinking();
						if (Radio45092.this.seekBar != null) {
							Radio45092.this.seekBar.setProgress(0);
						}
						Radio45092.this.setTimeText("0:00");
						break;
					case Stopped:
						if (Radio45092.this.seekBar == null) {
							Radio45092.this.seekBar = (SeekBar) Radio45092.this.findViewById(R.id.seekbar);
						}
						if (Radio45092.this.seekBar != null) {
							Radio45092.this.seekBar.setProgress(0);
						}
						Radio45092.this.setTimeText("0:00");
						Radio45092.this.updatePlayPauseButtons(false);
						Radio45092.this.stopBlinking();
						// Any title other than the no-track text is cleared when playback stops.
						if (Radio45092.this.statusText != null && !Radio45092.this.statusText.equals(Radio45092.this.getString(R.string.no_track))) {
							Radio45092.this.setTitleText("");
						}
						break;
					case Playing:
						Radio45092.this.syncPlaybackUi();
						Radio45092.this.updatePlayPauseButtons(true);
						Radio45092.this.stopBlinking();
						break;
					case Paused:
						Radio45092.this.updatePlayPauseButtons(false);
						Radio45092.this.startBlinking();
						break;
					default:
						break;
				}
				final RecyclerView.Adapter adapter = Radio45092.this.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("quavonix.british.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
				if (Radio45092.this.seekBar != null) {
					final int seekPosition = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
					Radio45092.this.seekBar.setProgress(seekPosition);
					Radio45092.this.setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					final int seekPosition = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
					Radio45092.this.setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the no-track string. A real text is still blanked while
				// the service is stopped and the title shows something other than no-track.
				String nowPlayingText = intent.getStringExtra("quavonix.british.radio.ws.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = Radio45092.this.getString(R.string.no_track);
				}
				else if (Radio45092.this.audioService != null && Radio45092.this.audioService.getState() == AudioService.PlayerState.Stopped && Radio45092.this.statusText != null && !Radio45092.this.statusText.equals(Radio45092.this.getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				Radio45092.this.setTitleText(nowPlayingText);
			}
			else if (!"quavonix.british.radio.ws.broadcast.TRACK_CHANGED".equals(action) && "quavonix.british.radio.ws.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Radio45092.this.setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's record of each playlist item with the files on disk and with
	 * the audio service's state, in the background. It returns whether anything changed, and
	 * onPostExecute redraws the rows only when the task was not cancelled. Every member is read
	 * through the activity field.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio45092 activity;

		@Override
		protected final Object doInBackground(final Object[] array) {
			boolean changed = false;
			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				final boolean wifi = NetworkState.canUseCache();
				final boolean connected = NetworkState.canDownload();
				if (this.activity.audioService != null) {
					final boolean sameAs = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					final AudioItem currentItem = sameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = this.activity.playlist.size();
					changed = false;
					// isCancelled is checked before each item, so cancelling from onStop ends the
					// loop at the next row.
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						final AudioItem itemAt = this.activity.playlist.getItem(i);
						if (itemAt != null) {
							final String uri = itemAt.uri;
							final boolean sameAs2 = itemAt.matches(currentItem);
							if (this.activity.audioCacheService.isTracked(uri)) {
								final CacheItem item = this.activity.audioCacheService.getItem(uri);
								if (item.complete) {
									// A record marked complete is marked incomplete unless the
									// cache can be used and the file exists. For example, with
									// canUseCache false a present file still loses its complete
									// mark.
									if (!(wifi && this.activity.isCachedFilePresent(item.fileName))) {
										this.activity.audioCacheService.setComplete(uri, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifi && this.activity.isCachedFilePresent(item.fileName)) {
										this.activity.audioCacheService.setComplete(uri, true);
									}
									else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = item.state;
								// Queued items start downloading only when a download is possible
								// and the item is cacheable and not live. A record that says
								// PLAYING or STREAMING but is no longer the service's current item
								// of our list is set to STOPPED.
								if (connected && state == CacheItem.CacheState.QUEUED) {
									if (itemAt.isCacheable() && !itemAt.type.isLiveStream()) {
										this.activity.audioCacheService.download(itemAt.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !sameAs2)) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// For the service's current item of our list, the record follows the
							// player: STREAMING or PLAYING while playing, PAUSED while paused.
							// When stopped it is left as is.
							if (sameAs && sameAs2) {
								final AudioCacheService audioCacheService = this.activity.audioCacheService;
								CacheItem.CacheState cacheState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									}
									else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									cacheState = CacheItem.CacheState.PAUSED;
								}
								audioCacheService.setStatus(uri, cacheState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a service only the file checks apply. Records that are neither
					// complete nor DOWNLOADED are skipped, and every record that is visited counts
					// as a change.
					final int size2 = this.activity.playlist.size();
					changed = false;
					for (int j = 0; j < size2 && !this.isCancelled(); ++j) {
						final AudioItem itemAt2 = this.activity.playlist.getItem(j);
						if (itemAt2 != null) {
							final String uri2 = itemAt2.uri;
							if (this.activity.audioCacheService.isTracked(uri2)) {
								final CacheItem item2 = this.activity.audioCacheService.getItem(uri2);
								if (item2.complete) {
									if (wifi && this.activity.isCachedFilePresent(item2.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setComplete(uri2, false);
								}
								else {
									if (item2.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (wifi && this.activity.isCachedFilePresent(item2.fileName)) {
										this.activity.audioCacheService.setComplete(uri2, true);
									}
									else {
										this.activity.audioCacheService.setStatus(uri2, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null) {
				final AudioCacheService audioCacheService2 = this.activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed && this.activity.playlistView != null) {
				final RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
