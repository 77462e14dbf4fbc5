/*
 * Runs the radio playlist screen: it shows a playlist in a RecyclerView, drives playback through a
 * bound AudioService, and sends cache, ringtone and playlist work to other services through
 * intents. The playlist is built directly from resource arrays, or, when expandable, loaded from a
 * saved JSON file or expanded by Radio45082_PlaylistManager, with the result arriving as a local
 * broadcast that swaps it in and reconciles it with whatever playlist the service already holds.
 * onStart binds the audio service and registers the three local receivers, and onStop saves the
 * playlist, unbinds and unregisters, so UI updates from the service only arrive between those two
 * calls. Context-menu and options-menu actions share a few fields across asynchronous steps: the
 * pending sound request pair survives permission prompts, and the trackInfo fields carry metadata
 * from background tasks into the info dialog and across recreation.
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
 * Activity that is also the playlist adapter's click and context-menu listener; the adapter
 * reports row positions, which become track indexes and context-menu item ids.
 */
public class Radio45082 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean defaultFlag = true;
	/**
	 * One checker shared by every instance; isParentReachable asks it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Background colour for the music controls, taken from the toolbar swatch when one is
	 * supplied; 0 until then.
	 */
	private int toolbarColor = 0;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
	 * instance state and compared against the no_track placeholder when playback stops.
	 */
	private String statusText;
	/**
	 * Set when audioConnection connects and cleared in onDestroy; nearly every playback path
	 * checks it for null because it stays null until the bind completes.
	 */
	private AudioService audioService = null;
	private AudioServiceReceiver audioServiceReceiver = null;
	private boolean cacheServiceBound = false;
	/**
	 * Used when non-null for downloads, cancels and progress resets; the context-menu paths fall
	 * back to intents to AudioCacheService while it is null.
	 */
	private AudioCacheService cacheService = null;
	/**
	 * The three receivers stay null while unregistered, so onStart registers each one only once
	 * and onStop can tell which ones to unregister.
	 */
	private SetRingtoneReceiver ringtoneReceiver = null;
	private PlaylistManagerReceiver playlistManagerReceiver = null;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop so no cache reconciliation outlives the visible activity.
	 */
	private CacheSyncTask cacheTask = null;
	/**
	 * Content view of the track info dialog (id 2), kept so onPrepareDialog can fill its fields
	 * each time it is shown.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's description, captured in onSaveInstanceState and
	 * reapplied after the text is set.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the info dialog sections; an empty or null value hides that section, and all of
	 * them are saved and restored so an open dialog can be rebuilt.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info the progress dialog (id 3) is fetching; it is saved as a parcelable so a
	 * fetch in progress is known after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task, kept so cancelling the progress dialog or destroying the activity can
	 * stop it.
	 */
	ShoutcastTreeTask infoTask;
	/**
	 * Uri of the live stream whose metadata lookup last failed; isNewHtml returns false for it, so
	 * asking again for that stream shows the local description without another network fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist the manager service has to expand; only
	 * then is the playlist saved, reloaded or refreshed.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and the playlist exist; it is cleared as
	 * soon as that check runs.
	 */
	private boolean needsPlaylistLoad;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh-progress request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can replay it.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept when the options menu is built.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the info dialog is meant to be visible; it lowers the playlist max age to zero on
	 * recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader cacheController;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means no colour was supplied, and onCreate then falls back to the app default resource.
	 */
	int themeColor = -1;
	/**
	 * Pending sound request: type 1 ringtone, 2 notification, 3 alarm, with the track position
	 * beside it; both are -1 when nothing is pending and are reset together when a prompt ends.
	 */
	private int permissionRequestType = -1;
	private int pendingTrackPosition = -1;
	/**
	 * Reloaded from preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, which changes its text instead of building a new one.
	 */
	private Toast toast = null;
	/**
	 * Overwritten by applyToolbarColor whenever a colour can be resolved, so this initial value is
	 * only used when no toolbar theme is found.
	 */
	private int controlColor = -536870913;
	private int adjustedControlColor = -536870913;
	/**
	 * serviceBound follows the connection callbacks, and serviceStartRequested stops a second
	 * bindService call while a bind is still pending; onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * Feature switches read by the context-menu builder and handler; with these values only the
	 * share and track-info entries are added.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Phase of the blinking elapsed-time view while paused; each blinker tick flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted from task callbacks
	 * touch the views on that thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
	 * -1 means none, and it is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Bound in onStart and playTrack; on connect it reconciles the activity's playlist with the
	 * service's and handles any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The binder wraps a reference to the service; the result of get() is stored as is and
			// later calls check it for null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Refreshes the title, time and buttons right away, because state broadcasts sent
			// before the bind are not replayed.
			refreshPlaybackUi();
			if (audioService != null && isPlaylistActive()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinker != null)
					blinker.start();
			}
			// If the service already holds a non-empty copy of the same playlist, that instance is
			// adopted so the current index and player state match the service; with no or an empty
			// service playlist, this one is handed over; a different non-empty service playlist is
			// left alone.
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A pending auto-play track wins over the generic first-track load; the return
				// ensures only one of the two plays.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsPlaylistLoad = false;
					return;
				}
				if (needsPlaylistLoad) {
					playTrack(0);
					needsPlaylistLoad = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; the stale audioService reference remains until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect the service switches to the shared "audio_cache.dat" cache before merging this
	 * screen's own cache file, so the merge targets the right cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.loadAndMerge("Radio45082_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			cacheController = null;
		}
	};

	// Toggles the elapsed time view while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows or hides the elapsed time and flips blinkVisible, so two ticks make
			// one full blink.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every second while the service reports playing and stops as soon as it does
	 * not; refreshPlaybackUi starts it. A position of -1 means the service has none and is shown
	 * as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(Radio45082.this.progressUpdater, 1000L);
					return;
				}
				// Path without a seek bar: only the time text is updated before rescheduling.
				final int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
					timeCurrentView.postDelayed(Radio45082.this.progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Negative positions come from rows that no longer map to an item and are ignored.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row position and its group id picks the action;
	 * onContextItemSelected decodes both. Nothing is added for an invalid index, and the
	 * track-info entry only appears when an item exists there.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int position) {

		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, as isPhoneAvailable checks.
			if (ringtoneEnabled && isPhoneAvailable())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);

		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio45082_activity_title);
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
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Request 50 is the system write-settings screen opened by requestWriteSettings. Its result
	 * code is not used: the permission is checked again, and the pending sound request either
	 * continues to the storage-permission step or is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestType != -1 && pendingTrackPosition != -1)
					saveSoundWithPermission(permissionRequestType, pendingTrackPosition);
			} else {
				permissionRequestType = -1;
				pendingTrackPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the control buttons and the shuffle and repeat indicators by view id; a null view is
	 * ignored.
	 */
	@Override
	public void onClick(final View view) {

		if (view != null) {

			final int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {

					// Play always hands this playlist to the service before asking it to play the
					// current index, or index 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}

			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (viewId == R.id.prev) {
				// When the service is playing this playlist, previous and next go to the service;
				// otherwise only the local selection moves and the list is redrawn to show it.
				if (isPlaylistActive()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (viewId == R.id.next) {
				if (isPlaylistActive()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle, with a toast naming the new state.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist
				// or repeat mode counts as OFF, so the first tap selects ONE_TRACK.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

	/**
	 * The item id carries the row position and the group id the action; -1 marks an item from
	 * another menu and goes to the base class. Every listed group returns true, even when its
	 * inner checks skip the work.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		final int position = item.getItemId();
		if (position == (-1)) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		switch (groupId) {
			// Sound groups 1 to 3 go straight to the storage-permission step when system settings
			// can be written, and otherwise first ask the user for write-settings access; the
			// request is remembered in the pending pair either way.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						saveSoundWithPermission(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						saveSoundWithPermission(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						saveSoundWithPermission(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				break;

			// Shares a text/plain message for the item; if the built text is empty, the "listening
			// to" string with the app text is used. A missing playlist or item shows an error
			// toast instead.
			case 4:
				if (shareEnabled) {

					int errorText = -1;

					Intent intent = null;
					if (playlist != null) {

						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							final String selectedText = listeningText(audioItem);

							final String shareText = selectedText.length()
									== 0 ? getString(R.string.listening_to, AppText.getText(this, themeColor)) : selectedText;

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);

						} else {
							errorText = R.string.error_could_not_get_selected_item;
						}
					} else {
						errorText = R.string.error_no_playlist;
					}

					if (intent != null) {
						startActivity(intent);
					} else if (errorText != -1) {
						Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Downloads the track and plays it afterwards: a play intent for AudioService carries
			// the index, playlist id, manager prefix, optional title and a nested pending intent
			// that reloads the saved playlist, and the download is queued with that play intent as
			// its completion action. Live streams and non-cacheable items are skipped.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

						// Each PendingIntent gets a fresh request code from RequestCodes.next();
						// intents that differ only in extras would otherwise match an existing
						// PendingIntent and be reused.
						final int requestCode = RequestCodes.next();

						// Create the intent to play the track once the download is done
						final String title = audioItem.title;

						final Intent playTrackIntent = new Intent("quavonix.british.radio.ws.audio.action.PLAY", null, this, AudioService.class);
						playTrackIntent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", position);
						playTrackIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
						if (playlist != null)
							playTrackIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_ID", playlist.id);
						playTrackIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_MANAGER_PREFIX",
								Radio45082_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							playTrackIntent.putExtra("quavonix.british.radio.ws.extra.TITLE", title);

						final Intent loadPlaylistIntent = Radio45082_PlaylistManager.createLoadIntent(this,
								"Radio45082_playlist.json");
						playTrackIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

						PendingIntent pendingResultIntent = PendingIntent.getService(this, requestCode,
								playTrackIntent, 0);

						// Queue up the download, which will execute playIntent on success
						if (pendingResultIntent != null) {
							// Uses the bound cache service when available, else sends a DOWNLOAD
							// intent with the same autoplay intent to AudioCacheService.
							if (this.cacheService != null) {
								cacheService.queueDownload(audioItem.uri, false, true,
										pendingResultIntent);
							} else {
								final Intent intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
								intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", true);
								intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT",
										pendingResultIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Plain download with no autoplay, with the same cacheable and not-live rules as group
			// 11.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							final Intent intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
							intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {

						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Both groups simply play the row.
			case 14:
			case 15:
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the service holds this playlist and the row is its
			// current track, so another track's menu cannot pause what is playing.
			case 16:
				if (audioService != null) {
					if (playlist != null) {
						boolean isLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isLoaded && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

			case 17:
				if (audioService != null) {
					if (playlist != null) {
						boolean isLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isLoaded && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

			// Restart: for the current track the player seeks to 0 and the stored cache progress
			// is reset; for any other row only the stored progress is reset, which needs the cache
			// service. The list is redrawn either way.
			case 18:
				if (audioService != null) {
					if (playlist != null) {
						boolean isLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isLoaded && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress2(playlist.getUri(position), 0);
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						} else if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(position), 0);
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached file for the item, directly when the cache service is bound, else
			// through a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {

						if (cacheService != null) {
							cacheService.deleteCached(audioItem.uri);
						} else {
							final Intent intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			// Stores the item and opens the progress dialog; onPrepareDialog for id 3 starts the
			// matching metadata fetch.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Order matters: controls are inflated before their buttons are looked up, the RecyclerView
	 * gets its layout manager before any adapter is set, and saved state is restored before
	 * deciding how old a saved playlist may be.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the activity title
		setToolbarTitle(R.string.Radio45082_activity_title);
		// The stub is replaced with the radio controls layout; View.NO_ID lets the inflated root
		// keep the id from its own layout.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Fall back to the app's theme color
		if (themeColor == -1)
			themeColor = AppText.getDefaultResId(this);

		// Set from saved state; any open or pending info dialog forces a fresh playlist load
		// below.
		boolean isGettingTrackInfo = false;
		boolean isGettingStreamInfo = false;
		if (savedInstanceState != null) {

			isGettingStreamInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isGettingStreamInfo;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			isGettingTrackInfo = trackInfoItem != null;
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

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = this.getIntent();
		// The auto-play extra is read only on a fresh start, so recreation does not replay it.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsPlaylistLoad = false;
		// When the manager is not already busy, an expandable playlist is loaded from its saved
		// file and a plain one is built at once from the resource arrays. When it is busy, the
		// result arrives later through PlaylistManagerReceiver.
		if (!Radio45082_PlaylistManager.isLoadingOrExpanding(this)) {

			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio45082_track_types,
					R.array.Radio45082_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// One day in milliseconds (24 × 60 × 60 × 1000); zero is used while track info is
				// involved.
				long maxAge = 86400000L;
				if (showingTrackInfo || isGettingStreamInfo || isGettingTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge); // load saved playlist
			} else {
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Radio45082/radio_playlist_306227_271569_45082";
				final Playlist.PlaylistExpander expander = playlistExpander.fromResources(
						this, R.array.Radio45082_track_files,
						R.array.Radio45082_track_titles,
						R.array.Radio45082_track_descriptions,
						R.array.Radio45082_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();

				// A non-expandable playlist needs no service round trip, so the adapter can be
				// filled immediately.
				this.playlist = expander.build();
				updatePlaylistAdapter(); // load from local data
			}
		} else {

			// On recreation the restored flags are kept; only a fresh start recomputes them while
			// the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio45082_track_types,
						R.array.Radio45082_track_files);
				refreshNeeded = playlistExpandable; // initialize on startup
			}

			// Shows refresh progress now, or marks it for when the options menu is built.
			if (Radio45082_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		// Allow user to use up/down volume keys when playing
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showContentAd(this, layout);

		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 makes applyToolbarColor resolve the colour from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Id 2 is the track info dialog and id 3 the indeterminate progress shown while metadata
	 * loads; other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {

		Dialog dialog = null;
		final AlertDialog.Builder builder;
		switch (id) {
			case 2:
				final LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog fills this view rather than the dialog.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {

								// Closing the dialog either way clears the flag, so it is not
								// reopened after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {

								showingTrackInfo = false;
							}
						});

				dialog = builder.create();
				break;

			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running task and removes the dialog so it is rebuilt next
				// time; with no task running the cancel only dismisses it.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(final DialogInterface dialog) {

						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The share item is forced onto the toolbar or removed depending on showShareAction; the
	 * refresh item is kept only when refreshNeeded, and a deferred progress request is replayed
	 * now that it exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Initialize Share menu item
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				updateRefreshItem();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Let the base class finish the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Reloads the content ad into the same layout onCreate used.
	 */
	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showContentAd(this, layout);
	}

	/**
	 * Any metadata fetch is cancelled so its callbacks do not post into a destroyed activity;
	 * unbinding already happened in onStop.
	 */
	@Override
	protected void onDestroy() {

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items that are not handled here, or report unhandled, go to the base class and its answer is
	 * returned.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// Handle item selection.
		boolean handled;
		switch (item.getItemId()) {

			// Always answers with the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position and player state are saved before the playlist is rebuilt.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			// Prefers the service's now-playing text, skipping the no_track placeholder, with a
			// shareable uri appended after a space; without a current service track it uses the
			// playlist's current item; with nothing, the app text.
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {

					final String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(
							getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, currentTitle);

					final AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.hasShareableUri()) {
						if (shareText.length() > 0)
							shareText = shareText + " ";
						shareText = shareText + item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = listeningText(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppText.getText(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;

			// Both shuffle items report unhandled, so the base class also receives them.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					final Intent reqIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(reqIntent);
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		if (!handled) {
			// If we didn't handle it, let our base class have a shot at it.
			if (super.onOptionsItemSelected(item))
				return true;
		}
		return handled;
	}

	/**
	 * Saves the list scroll position and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {

		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Id 2 fills the info dialog from the trackInfo fields; id 3 starts the metadata fetch for
	 * trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {

		TextView view;
		super.onPrepareDialog(id, dialog);

		// Each section's heading, divider and text are shown only when its value is non-empty and
		// hidden with GONE otherwise, so no empty headings take space.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {

				view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null) {

					// An empty title falls back to the no-title string.
					final String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString
							(R.string.track_has_no_title);
					view.setText(title);
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new description text has been
							// laid out; scrolling earlier would use the old content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}

		} else if (id == 3) {
			// Live streams query stream metadata unless the uri is the last one that failed, which
			// shows the local description at once; other items read embedded tags from an asset or
			// a remote uri.
			final AudioItem item1 = trackInfoItem;
			if (item1 != null) {
				if (item1.type.isLiveStream()) {
					if (isNewHtml(item1.uri)) {
						this.trackInfoItem = item1;
						final ShoutcastMetadataTask.Listener listener = new ShoutcastMetadataTask.Listener() {

							@Override
							public void onMetadataLoaded(final DownloadResult result) {

								// A null or empty result records the uri as failed, so the next
								// request for it skips the network.
								if (result != null && result != DownloadResult.empty()) {
									lastBadHtml = null;
								} else {
									lastBadHtml = item1.uri;
								}
								showTrackInfo(item1, result);
							}
						};
						final ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
						infoTask = task;
						task.execute(new String[]{item1.uri});
					} else {
						showTrackInfo(item1, DownloadResult.empty());
					}
				} else {
					this.trackInfoItem = item1;

					final ShoutcastTreeTask.Listener listener = new ShoutcastTreeTask.Listener() {

						@Override
						public void onMetadataLoaded(final String title, final String album, final String artist, final String year) {

							// showTrackInfo posts its runnable first and this one is posted after
							// it; the handler runs them in that order, so these tag values
							// overwrite the blanks it sets and dialog 2 is shown again with them.
							// A missing title keeps the one already set.
							showTrackInfo(item1, DownloadResult.empty());
							handler.post(new Runnable() {
								@Override
								public void run() {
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

					// Assets live in the playlist's folder when one is set: folder "music" and uri
					// "a.mp3" open "music/a.mp3".
					if (item1.isAsset()) {
						final AssetMetadataTask task = new AssetMetadataTask(listener);
						infoTask = task;

						try {
							String fileName = item1.uri;
							final String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder))
								fileName = assetFolder + "/" + fileName;
							task.execute(getAssets().openFd(fileName));
						} catch (final IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {

								final Runnable handlerRunnable = new Runnable() {
									@Override
									public void run() {
										removeDialog(3);

										if (isNewHtml(item1.uri)) {
											lastBadHtml = item1.uri;
											trackInfoTitle = getString(R.string.audio_not_found_exception_dialog_title);
											trackInfoShoutcast = getString(R.string.audio_could_not_get_track_info);
											trackInfoDescription = getString(R.string.audio_not_found_exception_dialog_message);
											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									}
								};

								handler.post(handlerRunnable);
							}
						}
					} else {
						final RemoteMetadataTask task = new RemoteMetadataTask(listener);
						infoTask = task;
						task.execute(new String[]{item1.uri});
					}
				}
			} else {
				// Without an item to look up, an error info dialog replaces the progress dialog.
				if (handler != null) {
					final Runnable handlerRunnable = new Runnable() {
						@Override
						public void run() {

							removeDialog(3);

							trackInfoTitle = getString(R.string.audio_not_found_exception_dialog_title);
							trackInfoShoutcast = "";
							trackInfoDescription = getString(R.string.audio_could_not_get_track_info);
							trackInfoScrollY = 0;
							trackInfoAlbum = "";
							trackInfoArtist = "";
							trackInfoYear = "";

							showingTrackInfo = true;
							showDialog(2);
						}
					};
					handler.post(handlerRunnable);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Storage permission requests use the sound type (1, 2 or 3) as their request code, so a grant
	 * sets that sound for the pending position. The pending pair is cleared on every outcome,
	 * including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[],
			final int[] grantResults) {

		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestType = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * For an expandable playlist the manager's saved status decides: EXPANDED expands again, SAVED
	 * reloads with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Radio45082_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	/**
	 * Marks a configuration-change recreation; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The info dialog's scroll offset is written only while the dialog is showing; otherwise the
	 * key is absent and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {

		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the service with BIND_AUTO_CREATE, which creates it if needed, and registers the three
	 * local receivers, each only when not already registered. The final refresh covers state that
	 * changed while the screen was stopped.
	 */
	@Override
	protected void onStart() {

		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			final Intent intent = new Intent("quavonix.british.radio.ws.audio.action.START", null, this, AudioService.class);
			intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			final IntentFilter stateFilter = new IntentFilter("quavonix.british.radio.ws.broadcast.STATE_CHANGED");
			stateFilter.addAction("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("quavonix.british.radio.ws.broadcast.POSITION_CHANGED");
			stateFilter.addAction("quavonix.british.radio.ws.broadcast.TRACK_CHANGED");
			stateFilter.addAction("quavonix.british.radio.ws.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
		}

		if (ringtoneReceiver == null) {
			final IntentFilter stateFilter = new IntentFilter("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET");
			stateFilter.addAction("quavonix.british.radio.ws.SetRingtoneService.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, stateFilter);
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter stateFilter = new IntentFilter("quavonix.british.radio.ws.Radio45082.PlaylistManager.broadcast.PLAYLIST_LOADED");
			stateFilter.addAction("quavonix.british.radio.ws.Radio45082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			stateFilter.addAction("quavonix.british.radio.ws.Radio45082.PlaylistManager.broadcast.PLAYLIST_SAVED");
			stateFilter.addAction("quavonix.british.radio.ws.Radio45082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			stateFilter.addAction("quavonix.british.radio.ws.Radio45082.PlaylistManager.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, stateFilter);
		}

		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart: the playlist is saved unless the manager is already saving or expanding, the
	 * cache task is cancelled, the service is unbound with both flags reset so onStart binds
	 * again, and receivers are unregistered and nulled. The cached title view and seek bar are
	 * dropped so they are looked up again.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		if (playlistExpandable && !Radio45082_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	/**
	 * A swatch of -1 leaves the control background unchanged; the dark swatch is passed on, where
	 * -1 again means using the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatch, final int darkSwatch) {

		if (swatch != -1) {
			toolbarColor = swatch;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(darkSwatch);
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	/**
	 * Clears the task fields at once, then posts the dialog update to the handler. With a
	 * non-empty result the song title is appended below the item title after a blank line, e.g.
	 * "Station", blank, "Song", and the listener statistics fill the stream section; otherwise
	 * only the item title is used.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result) {

		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {

			final Runnable handlerRunnable = new Runnable() {
				@Override
				public void run() {

					removeDialog(3);

					if (result != null && result != DownloadResult.empty()) {
						final String eol = System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								eol + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
								eol + getString(R.string.metadata_peak_listeners, result.peakListeners) +
								eol + getString(R.string.metadata_max_listeners, result.maxListeners) +
								eol + getString(R.string.metadata_bitrate, result.bitrate);

					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Tag fields are blanked here; the tag listener in onPrepareDialog refills
					// them afterwards.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			};

			handler.post(handlerRunnable);
		}
	}

	/**
	 * Builds "listening to" text. Title T with artist A and year Y gives "T (A, Y)", with the
	 * shareable uri appended after a space. An item without a title uses its uri alone, and a null
	 * item gives an empty subject.
	 */
	private String listeningText(AudioItem item) {
		String shareEntity = "";
		if (item != null) {
			final String title = item.title;

			if (title == null || title.length() == 0) {
				if (item.uri != null && item.uri.length() > 0)
					shareEntity = item.uri;
			} else {
				shareEntity = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					shareEntity = shareEntity + " (";
					if (hasArtist) {
						shareEntity = shareEntity + artist;
						if (hasAlbum) {
							shareEntity = shareEntity + ", " + album;
						}
						if (hasYear) {
							shareEntity = shareEntity + ", " + year;
						}
					} else if (hasAlbum) {
						shareEntity = shareEntity + album;
						if (hasYear) {
							shareEntity = shareEntity + ", " + year;
						}
					} else if (hasYear) {
						shareEntity = shareEntity + year;
					}
					shareEntity = shareEntity + ")";
				}

				if (item.hasShareableUri()) {
					if (shareEntity.length() > 0) {
						shareEntity = shareEntity + " ";
					}
					shareEntity = shareEntity + item.uri;
				}
			}
		}
		return getString(R.string.listening_to, shareEntity);
	}

	/**
	 * The pending pair is recorded first so the permission result can find the position. Without
	 * storage permission, a rationale dialog or a direct request follows, with the sound type as
	 * request code; with it, the sound is set at once and the pair cleared.
	 */
	private void saveSoundWithPermission(final int requestType, final int position) {

		permissionRequestType = requestType;
		pendingTrackPosition = position;

		// Check if we have write permission
		final int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field instead of the argument; it still holds the same
								// type unless another request replaced it.
								ActivityCompat.requestPermissions(Radio45082.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestType = -1;
								pendingTrackPosition = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestType = -1;
						pendingTrackPosition = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			switch (requestType) {
				case 1:
					setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestType = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * Opens the system screen where the user lets this package write settings; the answer comes
	 * back to onActivityResult as request 50. Declining or cancelling drops the pending request.
	 */
	private void requestWriteSettings(final int requestType, final int position) {

		permissionRequestType = requestType;
		pendingTrackPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:quavonix.british.radio.ws"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestType = -1;
						pendingTrackPosition = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestType = -1;
				pendingTrackPosition = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Needs mounted external storage, a valid row and a non-live item; a ringtone also needs
	 * telephony, while notification and alarm sounds do not. The work itself is done by
	 * SetRingtoneService with the item, playlist folder and sound type.
	 */
	private void setRingtoneOrSound(final int position, final int soundType) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (playlist != null) {

				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					// Do not allow internet streams for ringtones
					if (audioItem.type.isLiveStream()) {
						final String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else {

						if (isPhoneAvailable() || soundType != RingtoneManager.TYPE_RINGTONE) {

							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						} else {
							// Show a message that we can't do this on wifi
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Show a message that there's no external storage present
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the manager service to load the saved JSON playlist if it is no older than maxAge; the
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAge) {
		final Intent intent = new Intent("quavonix.british.radio.ws.Radio45082.PlaylistManager.action.LOAD", null, this,
				Radio45082_PlaylistManager.class);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45082_playlist.json");
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * A skeleton playlist with the current shuffle mode is placed in the manager before the
	 * service starts, and the intent names the resource arrays to expand and asks for a save
	 * afterwards. Refresh progress is shown until PLAYLIST_EXPANDED or an expand error arrives.
	 */
	private void expandPlaylist() {

		final Intent intent = new Intent("quavonix.british.radio.ws.Radio45082.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio45082_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Radio45082/radio_playlist_306227_271569_45082";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();

		Radio45082_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio45082_track_files);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio45082_track_titles);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio45082_track_descriptions);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio45082_track_types);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45082_playlist.json");
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		updateRefreshItem();
	}

	/**
	 * The manager saves whatever playlist it holds, so the current one is placed there before the
	 * service is started.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("quavonix.british.radio.ws.Radio45082.PlaylistManager.action.SAVE", null, this,
				Radio45082_PlaylistManager.class);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45082_playlist.json");
		Radio45082_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
	 * scroll row. A pending auto-play or first-track load plays only when the service is stopped,
	 * or paused on a different playlist, so a paused copy of this playlist is not restarted.
	 */
	private void updatePlaylistAdapter() {

		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio45082));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final int position = prefs.getInt("listIndex", 0);

				if (layoutManager != null)
					layoutManager.scrollToPosition(position);
			}

			boolean needTrackLoad = true;

			if (playlist != null && audioService != null) {
				final Playlist track = playlist;
				if (autoPlayTrack >= 0) {
					boolean isAlreadyLoaded = track.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !isAlreadyLoaded)) {
						playTrack(autoPlayTrack);
					}
					// The auto-play index is consumed whether or not it played.
					autoPlayTrack = -1;
				} else if (needsPlaylistLoad) {
					boolean isAlreadyLoaded = track.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isAlreadyLoaded)) {
						playTrack(0);
					}
				} else {
					needTrackLoad = false;
				}

				if (needTrackLoad)
					needsPlaylistLoad = false;
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track when it is the same playlist
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist serviceTrackList = audioService.getPlaylist();
			if (serviceTrackList != null) {
				Playlist.isLoggingEnabled();
				if (!serviceTrackList.isEqualTo(playlist)) {
					if (!serviceTrackList.isSamePlaylist(newPlaylist)) {
						// Not the same playlist, so do nothing
						return;
					}
					int position = serviceTrackList.getCurrentIndex();
					if (position == -1 || !(AudioItem.isSame(serviceTrackList.getItem(position),
							audioService.getCurrentItem()))) {
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null) {
							position = newPlaylist.indexOf(trackItem);
							if (position == -1) {
								position = newPlaylist.indexOfUri(trackItem.uri);
							}
						} else {
							position = -1;
						}
					}
					if (newPlaylist.isValidIndex(position))
						newPlaylist.setCurrentIndex(position);
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Applies the mode to both the activity's and the service's playlists and persists it as
	 * "PLAYLIST_MODE"; commit writes synchronously.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		final Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The service receives the mode through its setter rather than a field, then it is saved as
	 * "REPEAT_MODE" in the same preferences file.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Play and pause are never visible together; pause shows only while playing and the service
	 * holds this playlist.
	 */
	private void updatePlayButtons(final boolean playing) {
		final boolean showPause = playing && isPlaylistActive();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False for a null url or the last uri that failed.
	 */
	private boolean isNewHtml(final String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * -1 means the toolbar theme's text colour is used; without a resolvable theme the previous
	 * controlColor stays. The secondary colour is derived from the same theme.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			final int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getToolbarColors(this, themeResId));
				controlColor = color;
			}
		} else {
			controlColor = color;
		}
		adjustedControlColor = controlColor;
		final int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeResId != 0)
			adjustedControlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getToolbarColors(this, themeResId), controlColor);

		final ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		final ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		final TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(controlColor);
		final TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(controlColor);
		final ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The view is looked up lazily because onStop and the layout inflation may leave the field
	 * empty.
	 */
	private void setTimeText(final String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Sets the index first so the service receives the playlist already pointing at the track.
	 * Nothing is played when the adapter has no item at that position or the service is missing.
	 * Clearing trackTitleView makes refreshPlaybackUi re-read the now-playing text; when unbound,
	 * the same intent binds the service and the refresh waits for onServiceConnected.
	 */
	private void playTrack(final int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so it can still be saved and
	 * restored.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Only acts while the service holds this playlist. The title is reloaded only when
	 * trackTitleView is null, which is why playTrack and onStop clear it; the progress updater
	 * starts when the service is playing.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				final int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(progressUpdater, 1000L);
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Shared across audio screens under one name, unlike the per-activity preferences used for the
	 * scroll row.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("quavonix.british.radio.ws.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Precedence is the activity's playlist, then the service, then sequential.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * The first fully visible row is stored, or 0 when none is fully visible; player state and
	 * current index are added when a playlist exists.
	 */
	private void savePlaybackState() {

		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * True only when the service holds the same playlist as this screen; most UI updates from the
	 * service are gated on it.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The write-settings permission exists from Android 6.0 (API 23); below that, writing is
	 * always allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE rules it out.
	 */
	private boolean isPhoneAvailable() {

		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only the three RingtoneManager types are named; any other throws IllegalArgumentException.
	 */
	private String getSoundTypeName(final int soundType) {

		final int id;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(id);
	}

	/**
	 * Always "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Expands the refresh action view if the menu item exists; otherwise progressWhenReady defers
	 * it to onCreateOptionsMenu.
	 */
	private void updateRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist. State changes update title,
	 * buttons, seek bar and blinking, and the list is redrawn afterwards so row indicators follow
	 * the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String actionName = intent.getAction();
			if (isPlaylistActive()) {
				if ("quavonix.british.radio.ws.broadcast.STATE_CHANGED".equals(actionName)) {
					final String playerStateString = intent.getStringExtra("quavonix.british.radio.ws.extra.STATE");
					intent.getIntExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 0);
					// The state extra must name a PlayerState constant; valueOf throws for null or
					// an unknown name.
					switch (AudioService.PlayerState.valueOf(playerStateString)) {

						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							if (blinker != null) {
								if (timeCurrentView != null) {
									blinker.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;

						// The title is cleared unless it already shows the no_track placeholder.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setTimeText("0:00");
							updatePlayButtons(false);
							if (blinker != null) {
								if (timeCurrentView != null) {
									blinker.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						case Playing:

							refreshPlaybackUi();
							updatePlayButtons(true);
							if (blinker != null) {
								if (timeCurrentView != null) {
									blinker.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							break;

						// Only the paused state starts blinking; every other state stops it and
						// leaves the time visible.
						case Paused:
							updatePlayButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;

						default:
							break;
					}
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("quavonix.british.radio.ws.broadcast.POSITION_CHANGED".equals(actionName)) {
					if (seekBar != null) {
						final int position = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						final int position = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} else if ("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
					// Empty text becomes the no_track placeholder; when the service is stopped and
					// the title shows something else, it is blanked instead.
					String nowPlayingText = intent.getStringExtra("quavonix.british.radio.ws.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				} else if ("quavonix.british.radio.ws.broadcast.TRACK_CHANGED".equals(actionName)) {
				} else if ("quavonix.british.radio.ws.broadcast.ERROR".equals(actionName)) {
					// Errors without a message leave the title unchanged.
					final String message = intent.getStringExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String actionName = intent.getAction();
			if (!"quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
				"quavonix.british.radio.ws.SetRingtoneService.ERROR".equals(actionName);
			}
		}
	}

	/**
	 * Handles the manager's results: a loaded or expanded playlist replaces the current one and is
	 * synced with the service, an unloadable one triggers an expand, and an expand error ends
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String actionName = intent.getAction();

			if ("quavonix.british.radio.ws.Radio45082.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
				// Decided before the playlist is replaced, so it compares the service's playlist
				// with the old one; the shuffle mode below is read from the old playlist for the
				// same reason.
				boolean needAudioReplace = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				final Playlist loaded = Radio45082_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {

					playlist = loaded;
					// A loaded playlist keeps its own modes and only missing ones are filled in.
					if (playlist.repeatMode == null) {
						playlist.repeatMode = repeatMode;
					}
					if (playlist.shuffleMode == null) {
						playlist.shuffleMode = shuffleMode;
					}
					syncServicePlaylist(playlist);
					updatePlaylistAdapter(); // load from local data now that we're done
					// Writes the loaded playlist back so the saved file reflects the merged modes
					// and index.
					savePlaylist();
					if (needAudioReplace) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					// Resumes blinking when the service is paused on this playlist.
					if (audioService != null && isPlaylistActive() &&
							audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("quavonix.british.radio.ws.Radio45082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
				// No saved playlist could be loaded, so expand it instead
				expandPlaylist();
			} else if ("quavonix.british.radio.ws.Radio45082.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
				boolean needAudioReplace = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				final Playlist expanded = Radio45082_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					// An expanded playlist always gets repeat OFF and the current shuffle mode; it
					// is not saved here because the expand request already asked for a save.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistAdapter();
					if (needAudioReplace) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshItem();

			} else if ("quavonix.british.radio.ws.Radio45082.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)) {
			} else if ("quavonix.british.radio.ws.Radio45082.PlaylistManager.broadcast.ERROR".equals(actionName)) {

				final String statusString = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must name a PlaylistStatus constant; only an expand error
					// ends the refresh progress.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * Runs in the background and reconciles each playlist track's cache record with the files on
	 * disk and with what the service is playing; onPostExecute redraws the list when anything
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio45082 activity;

		@Override
		protected final Object doInBackground(final Object[] args) {

			boolean needUpdate = false;

			final Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null) {

				final boolean cacheEnabled = NetworkState.canUseCache();
				final boolean downloadEnabled = NetworkState.canDownload();

				if (activity.audioService != null) {
					final boolean isLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// With another playlist in the service, the empty item stands in for the
					// current track so no row matches it.
					final AudioItem current = isLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							final boolean isCurrent = audioItem.matches(current);

							if (activity.cacheService.isTracked(uri)) {

								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A record marked complete whose file is missing, or whose caching
								// is disabled, is set incomplete; a downloaded but incomplete
								// record becomes complete if its file exists and is reset to NONE
								// if not.
								if (cacheItem.complete) {
									final boolean hasCache = cacheEnabled && activity.cacheService != null && (cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
									if (!hasCache) {
										// Clear cache data to ensure (local cache) download is in sync w/
										// remote cache
										activity.cacheService.setComplete(uri, false);
										needUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean hasCache = cacheEnabled && activity.cacheService != null && (cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
									if (hasCache) {
										activity.cacheService.setComplete(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									needUpdate = true;
								}

								final CacheItem.CacheState cacheState = cacheItem.state;

								// Queued tracks start downloading when the network allows it; rows
								// marked playing or streaming that are not the service's current
								// track are set to STOPPED.
								if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									if (!isLoaded || !isCurrent) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										needUpdate = true;
									}
								}
							}

							// The service's current track gets STREAMING, PLAYING or PAUSED to
							// match the player; a stopped player leaves it unchanged.
							if (isLoaded && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									needUpdate = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									needUpdate = true;
								}
							}
						}
					}
				} else {
					// No audio service: only check the cached files
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {

							final String uri = audioItem.uri;
							if (activity.cacheService.isTracked(uri)) {

								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.complete) {
									final boolean hasCache = cacheEnabled && activity.cacheService != null && (cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
									if (!hasCache) {
										// Clear cache data to ensure (local cache) download is in sync w/
										// remote cache
										activity.cacheService.setComplete(uri, false);
										needUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean hasCache = cacheEnabled && activity.cacheService != null && (cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
									if (hasCache) {
										activity.cacheService.setComplete(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									needUpdate = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService service = activity.cacheService;
			}

			// Boxed because the untyped AsyncTask passes its result as Object.
			return new Boolean(needUpdate);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean needUpdate = (Boolean) result;
			// A cancelled task never redraws, even when it had found changes.
			if (!isCancelled() && needUpdate && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
