/*
 * Runs a playlist screen that lists a Playlist in a RecyclerView, binds to AudioService, drives it
 * with action intents, and follows it through local broadcasts of state, position, now-playing
 * text and errors. The playlist is built from resource arrays or, when expandable, loaded or
 * expanded by Radio45116_PlaylistManager, which returns it through its static current playlist and
 * a broadcast. The activity, the service and the manager can each hold the playlist, so handoffs
 * check isSamePlaylist before sharing position or modes. onStart binds and registers receivers and
 * onStop undoes both; long-press menus lead to track info, sharing, cache actions and sound
 * setting.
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
 * Acts as its own click, row-click and context-menu listener. Playback commands go to AudioService
 * as intents with startService, while the bound reference is used to read state and to hand over
 * the playlist.
 */
public class Radio45116
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * Used by isParentReachable, which asks it whether the parent screen can be reached for the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker featureChecker = new AndromoActivity.ParentChecker();

	// Track Info
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Inflated only when dialog 2 is first created, so it stays null until then; onPrepareDialog
	 * and onSaveInstanceState both skip their work while it is null.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the description pane, restored by a posted scrollTo when dialog 2 is
	 * prepared and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from the moment new track info is shown until dialog 2 is dismissed with OK or
	 * cancelled. After a restore it makes onCreate load the playlist with a max age of 0 instead
	 * of a day.
	 */
	boolean showingTrackInfo;

	// Playback
	volatile String lastBadHtml;
	/**
	 * Last text passed to setTrackTitle, saved in the instance state so the title line can be
	 * refilled after recreation.
	 */
	private String statusText;
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the service and the playlist are present; onCreate sets
	 * it false and the auto-play paths clear it after use.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Group code (1, 2 or 3) and row of a sound request that waits for a permission; -1 in either
	 * means nothing is waiting.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;

	// Support
	private Toast toast = null;
	/**
	 * ARGB white with 0xDF alpha until applyToolbarColor finds a toolbar text color.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int controlColorDark = 0xDFFFFFFF;

	// Services
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Gate both the context-menu entries and their handlers; with these defaults only the share
	 * and track-info entries are offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so the dialog updates it posts run on the looper of the thread
	 * that built the activity.
	 */
	private final Handler handler = new Handler();

	// Display
	private int displayRotation = -1;

	// Intent extras
	private int autoPlayTrack = -1;

	// Receivers
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Views
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	// Playlist
	private AudioCacheService cacheService;
	private PlaylistLoader cacheSession;
	private boolean cacheBound;
	private Radio45116.CacheSyncTask cacheTask;
	/**
	 * The list this screen shows; it can be replaced by the service's instance on connect and by
	 * the manager's result on load or expand.
	 */
	private Playlist playlist;
	/**
	 * The metadata fetch in progress, kept so that cancelling the progress dialog or destroying
	 * the activity can cancel it.
	 */
	ShoutcastTreeTask infoTask;

	private MenuItem refreshItem;
	/**
	 * refreshSpinning records a spinner request made before the refresh menu item existed;
	 * needRefreshAction keeps that item in the menu at all.
	 */
	private boolean refreshSpinning;
	private boolean needRefreshAction;

	/**
	 * Item whose track info is being fetched; non-null while the progress dialog 3 is up, and
	 * saved in the instance state so a restore knows a fetch was running.
	 */
	AudioItem pendingInfoItem;

	private AudioService audioService;

	/**
	 * On connect, shares the playlist with the service and runs any pending auto-play. The service
	 * comes from the binder's serviceRef, so the reference can be null and every later use checks
	 * for that.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			syncPlaybackUi();
			if (audioService != null)
			{
				if (isPlayingThisPlaylist() == true)
				{
					if (audioService.getState() == AudioService.PlayerState.Paused)
					{
						// Blink the time while paused
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			}
			// Three cases: an empty service receives this playlist; a service already holding the
			// same playlist lends its instance to the activity and adapter so both share one
			// current index; a service holding a different playlist is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					// We are connecting to an audio service that has no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					// We are connecting to an audio service that is already playing (or has stopped) a playlist.
					if (playlist.isSamePlaylist(currentPlaylist) == true)
					{
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(currentPlaylist);
					}
				}
				// An explicit track from the intent wins over the generic start at row 0. Both
				// flags are cleared so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending == true)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the flag is cleared; the audioService reference is kept and the other paths still
		// use it.
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * Points the cache service at the shared cache file first and then merges this screen's own
	 * cache file into it; the merge relies on the switch having happened.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.loadAndMerge("Radio45116_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheSession = null;
		}
	};

	// Blinker
	private Blinker blinkTimer = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	// Progress updater
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying() == true)
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					// The seek bar is missing here, so only the label is updated;
					// setCurrentTimeText has just looked the label up, which the repost below
					// depends on.
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying() == true)
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Transport buttons act only with a service reference; prev and next fall back to moving the
	 * local cursor when the service is not playing this playlist.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The playlist is given to the service before the PLAY intent, so the TRACK_INDEX
				// extra refers to this list. Without a playlist, index 0 is sent.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				if (playlist != null)
				{
					intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", playlist.getCurrentIndex());
				}
				else
				{
					intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", 0);
				}
				intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service holds this playlist the service moves tracks; otherwise only the
			// local cursor moves and the list is redrawn to show the new current row, without
			// starting playback.
			if (isPlayingThisPlaylist() == true)
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist() == true)
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL, including a null one from getPlaylistMode, switches
			// back to SEQUENTIAL.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each tap moves the playlist's current repeat mode on to the next.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// A missing playlist or a null mode counts as OFF, so the first tap then selects
			// ONE_TRACK; setRepeatMode still updates the service and the saved preference in that
			// case.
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
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id of each entry names the action and the item id carries the row, which
	 * onContextItemSelected reads back. For row 5: group 6 is track info, 1 ringtone, 2
	 * notification sound, 3 alarm sound and 4 share, all with item id 5.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null) return;
		if (playlist.isValidIndex(position) == false) return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			// Single items
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Sounds
		if (ringtoneAllowed && hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

		// Sharing
		if (shareAllowed)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio45116_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability is delegated to the shared static checker with the "material" key.
		return featureChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used when the system write-settings screen is opened. If the user
		// granted the right, the waiting sound request is resumed; otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings() == true)
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The item id is the playlist row and the group id the action. Each group listed here returns
	 * true, even when its feature flag turns it off; only an item id of -1 and unknown groups go
	 * to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int position = menuItem.getItemId();
		if (position == -1) return super.onContextItemSelected(menuItem);

		switch (menuItem.getGroupId())
		{
			// Stores the item and opens the progress dialog 3; onPrepareDialog then starts the
			// fetch for pendingInfoItem.
			case 6:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						item.type.isLiveStream();
						pendingInfoItem = item;
						showDialog(3);
					}
				}
				return true;

			// The three sound groups share one flow: with the system write-settings right go
			// straight to the storage permission step, otherwise ask for that right first. The
			// group number doubles as the permission request code.
			case 2:
				if (notificationAllowed == false) break;
				if (canWriteSettings())
				{
					setRingtoneWithPermission(2, position);
				}
				else
				{
					requestWriteSettingsPermission(2, position);
				}
				return true;

			case 3:
				if (alarmAllowed == false) break;
				if (canWriteSettings())
				{
					setRingtoneWithPermission(3, position);
				}
				else
				{
					requestWriteSettingsPermission(3, position);
				}
				return true;

			case 1:
				if (ringtoneAllowed == false) break;
				if (canWriteSettings())
				{
					setRingtoneWithPermission(1, position);
				}
				else
				{
					requestWriteSettingsPermission(1, position);
				}
				return true;

			// Shares either the item's description text or, when that is empty, a line naming the
			// app; nothing is started if there is no playlist or item.
			case 4:
				if (shareAllowed == false) break;
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						String nowPlayingText = buildNowPlayingText(item);
						if (nowPlayingText.length() == 0)
						{
							String appTitle = AppText.getText(this, accentColor);
							nowPlayingText = getString(R.string.listening_to, appTitle);
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
				if (intent != null) startActivity(intent);
				return true;

			// Queues a download that, once complete, fires a PendingIntent to start AudioService
			// on this row. Live streams and non-cacheable items fall through to the generic
			// return.
			case 11:
				if (playlist == null) return true;
				AudioItem cachedItem = playlist.getItem(position);
				if (cachedItem == null) return true;
				if (cachedItem.isCacheable() == false) break;
				if (cachedItem.type.isLiveStream() == true) break;
				// Each PendingIntent gets its own request code from RequestCodes.next(), so the
				// play intent and the nested playlist-load intent are not merged into one by the
				// system's PendingIntent matching.
				int requestId = RequestCodes.next();
				Playlist currentPlaylist = playlist;
				String trackTitle = cachedItem.title;
				intent = new Intent("quavonix.british.radio.ws.audio.action.PLAY", null, this, AudioService.class);
				intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", position);
				intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
				if (currentPlaylist != null)
					intent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_ID", currentPlaylist.id);
				intent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_MANAGER_PREFIX",
					Radio45116_PlaylistManager.getPrefix());
				if (trackTitle != null && !trackTitle.isEmpty())
					intent.putExtra("quavonix.british.radio.ws.extra.TITLE", trackTitle);
				// The play intent carries a second PendingIntent that asks the playlist manager to
				// load this screen's JSON file, together with the playlist id and manager prefix,
				// so the service can locate the playlist when the download finishes.
				Intent loadIntent = Radio45116_PlaylistManager.createLoadIntent(this, "Radio45116_playlist.json");
				intent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
				PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, intent, 0);
				if (autoPlayIntent != null)
				{
					// With a bound cache service the call is direct; otherwise the same request is
					// sent as a DOWNLOAD intent to AudioCacheService.
					if (cacheService != null)
					{
						cacheService.queueDownload(cachedItem.uri, false, true, autoPlayIntent);
					}
					else
					{
						intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", cachedItem.uri);
						intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", true);
						intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(intent);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				else
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
				return true;

			// Plain download with AUTOPLAY false, using the same bound-or-intent choice as the
			// case above.
			case 12:
				if (playlist == null) return true;
				AudioItem downloadedItem = playlist.getItem(position);
				if (downloadedItem == null) return true;
				if (downloadedItem.isCacheable() == false) break;
				if (downloadedItem.type.isLiveStream() == true) break;
				if (cacheService != null)
				{
					cacheService.download(downloadedItem.uri);
				}
				else
				{
					intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", downloadedItem.uri);
					intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case 19:
				if (playlist == null) return true;
				AudioItem deletedItem = playlist.getItem(position);
				if (deletedItem == null) return true;
				if (cacheService != null)
				{
					cacheService.deleteCached(deletedItem.uri);
				}
				else
				{
					intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", deletedItem.uri);
					startService(intent);
				}
				return true;

			// Cancelling needs the bound cache service; without it the request is accepted and
			// ignored.
			case 13:
				if (playlist == null || cacheService == null) return true;
				AudioItem undownloadedItem = playlist.getItem(position);
				if (undownloadedItem == null) return true;
				cacheService.cancelDownload(undownloadedItem.uri);
				return true;

			// Resets saved progress to 0. If the row is the service's current track, playback also
			// seeks to 0. The list is redrawn only when an adapter exists.
			case 18:
				boolean stopFirst = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress2(playlist.getUri(position), 0);
						}
						stopFirst = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress2(playlist.getUri(position), 0);
						stopFirst = true;
					}
					if (stopFirst == true)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			// Stop and pause act only on the row the service is currently on within this playlist;
			// other rows fall through to the generic return.
			case 17:
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;

			case 16:
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;

			case 14:
			case 15:
				playTrack(position);
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		getAnalyticsEventName();
		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * Builds the view, restores saved dialog and title state, then decides how the playlist
	 * arrives: from a file through the manager, straight from resources, or by waiting for a
	 * manager job that is already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio45116_activity_title);

		// Setup media control buttons
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID keeps the id the inflated layout already has instead of replacing it, so
			// the controls can still be found by their own ids below.
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are fetched only if still null; updatePlayPauseButtons uses the same lazy
		// lookup.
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

		if (accentColor == -1)
		{
			accentColor = AppText.getDefaultResId(this);
		}

		// Restore track info state
		boolean haveFeed = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key spelling must stay as written, since onSaveInstanceState writes it under the
			// same name.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) haveFeed = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Look for intent extras
		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so a rotation does not play the requested
		// track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Load or expand the playlist unless the manager is already busy with it
		autoPlayPending = false;
		if (Radio45116_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio45116_track_types, R.array.Radio45116_track_files);
			if (playlistExpandable == true)
			{
				needRefreshAction = true;
				// 0 is sent when track info was showing or being fetched; otherwise 86400000 ms,
				// which is 24 hours, is passed as the manager's maximum age.
				long maxAge;
				if (showingTrackInfo || haveFeed)
					maxAge = 0;
				else
					maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
			else
			{
				// Non-expandable lists are built here on the spot from the four resource arrays,
				// so no manager broadcast is involved and the view can be filled at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Radio45116/radio_playlist_306227_271569_45116";
				playlistExpander = playlistExpander.fromResources(this, R.array.Radio45116_track_files, R.array.Radio45116_track_titles, R.array.Radio45116_track_descriptions, R.array.Radio45116_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getPlaylistMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// A manager job is already running, so its broadcast will deliver the playlist; on a
			// fresh start the flags are recomputed because no saved state supplied them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio45116_track_types, R.array.Radio45116_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio45116_PlaylistManager.isExpanding(this) == true)
				startRefreshAnimation();
		}

		// Allow hardware volume keys to adjust the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		// The rotation is read once here; nothing else in this screen changes it.
		if (d != null) displayRotation = d.getRotation();

		// Initialize the control colors
		applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate progress dialog shown while info
	 * is fetched; the content of both is filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				LayoutInflater vi = LayoutInflater.from(this);
				trackInfoView = vi.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int button)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					// Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
					// builds a fresh one and starts a new fetch. Without a running task the cancel
					// changes nothing here.
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share action is pinned to the toolbar when visible and removed from the menu
		// otherwise.
		if (shareVisible == true)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshItem is captured here because startRefreshAnimation needs it. A spinner requested
		// before the menu existed is started now.
		if (needRefreshAction == true)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning == true)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// The running fetch is cancelled so its callback does not act on a destroyed activity; the
		// references are dropped for the same reason.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Shuffle items do not set handled, so they are also passed to the superclass; repeat items
	 * count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;

	    // Handle item selection
	    switch (menuItem.getItemId())
	    {
		    case R.id.goto_current_track:
			    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			    handled = true;
			    break;

		    case R.id.refresh:
				// Scroll position and current index are saved before the expand replaces the
				// playlist.
				savePlaybackState();
				expandPlaylist();
			    handled = true;
			    getAnalyticsEventName();
			    getActivityTitleForAnalytics();
			    break;

	        case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
	        	handled = true;
	        	break;

		    case R.id.share:
			    AudioItem item = null;
			    String text = "";
			    // The service's now-playing text is used unless it is empty or the no-track
			    // string, and the current item's address is appended when shareable. With text
			    // "Song" and shareable address U the result is listening_to("Song") followed by a
			    // space and U.
			    if (audioService != null && audioService.hasCurrentTrack() == true)
			    {
				    String titleString = audioService.getNowPlayingText();
				    if (titleString != null && titleString.length() > 0 &&
					    titleString.equals(getString(R.string.no_track)) == false)
				    {
					    text = getString(R.string.listening_to, titleString);
				    }
				    item = audioService.getCurrentItem();
				    if (item != null)
				    {
					    if (item.hasShareableUri() == true)
					    {
						    if (text.length() > 0)
							    text += " ";
						    text += item.uri;
					    }
				    }
			    }
			    else if (playlist != null && playlist.getCurrentIndex() != -1)
			    {
				    text = buildNowPlayingText(playlist.getCurrentItem());
			    }
			    if (text.length() == 0)
			    {
				    String appTitle = AppText.getText(this, accentColor);
				    text = getString(R.string.listening_to, appTitle);
			    }
			    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			    sharingIntent.setType("text/plain");
			    sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
			    startActivity(sharingIntent);
			    handled = true;
			    break;

		    case R.id.shuffle_mode_on:
			    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			    break;

		    case R.id.shuffle_mode_off:
			    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			    break;

		    case R.id.repeat_mode_single:
			    if (playlist != null)
			    {
				    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				    handled = true;
			    }
		    	break;

		    case R.id.repeat_mode_all:
			    if (playlist != null)
			    {
				    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				    handled = true;
			    }
		    	break;

		    case R.id.repeat_mode_off:
			    if (playlist != null)
			    {
				    setRepeatMode(Playlist.RepeatMode.OFF, null);
				    handled = true;
			    }
		    	break;

		    default:
	            break;
	    }

	    if (handled == false)
	    {
			if (super.onOptionsItemSelected(menuItem)) return true;
	    }
	    else
	    {
		    return true;
	    }

	    return false;
	}

	/**
	 * The list position and current track go to preferences on each pause, so onCreate's
	 * refreshPlaylistView can scroll back to them.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Runs before every showing, so showing dialog 3 always starts a new fetch and showing dialog
	 * 2 refills it from the trackInfo fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				// The content is filled only while showingTrackInfo is set and the view exists.
				if (showingTrackInfo == false || trackInfoView == null) break;

				// Init the title line
				TextView line1 = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (line1 != null)
				{
					line1.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView line2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each of the five detail sections (artist, album, year, stream status,
				// description) is shown only when its text is non-empty; null and "" both hide the
				// heading, rule and text.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (line2 != null)
					{
						line2.setText(trackInfoArtist);
						line2.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (line2 != null)
						line2.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView line3 = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (line3 != null)
					{
						line3.setText(trackInfoAlbum);
						line3.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (line3 != null)
						line3.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView line4 = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (line4 != null)
					{
						line4.setText(trackInfoYear);
						line4.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (line4 != null)
						line4.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView line5 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (line5 != null)
					{
						line5.setText(trackInfoShoutcast);
						line5.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (line5 != null)
						line5.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView line6 = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (line6 != null)
					{
						line6.setText(trackInfoDescription);
						line6.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted because the new text has not been laid out yet,
							// and a scrollTo made before layout would not reach the saved offset.
							scrollView.post(new Runnable()
							{
								public void run()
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
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (line6 != null)
						line6.setVisibility(View.GONE);
				}
				break;

			case 3:
				// Without an item there is nothing to fetch; removal is posted because the dialog
				// is still being prepared.
				if (pendingInfoItem == null)
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(3);
							}
						});
					}
					break;
				}

				final AudioItem item = pendingInfoItem;
				// Live streams get stream metadata unless the address matches lastBadHtml, in
				// which case the info is shown straight away from DownloadResult.empty() with no
				// network call.
				if (item.type.isLiveStream() == true)
				{
					if (isNewHtml(item.uri) == true)
					{
						pendingInfoItem = item;
						StreamInfoCallback callback = new StreamInfoCallback(this, item);
						ShoutcastMetadataTask streamTask = new ShoutcastMetadataTask(callback);
						infoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, DownloadResult.empty());
					}
				}
				else
				{
					pendingInfoItem = item;
					AssetInfoCallback callback = new AssetInfoCallback(this, item);
					if (item.isAsset() == true)
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						infoTask = assetTask;
						String filename;
						try
						{
							filename = item.uri;
							// Asset paths are relative to the playlist folder when one is set:
							// folder "audio" and uri "a.mp3" open "audio/a.mp3".
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder))
								filename = audioFolder + "/" + filename;
							AssetFileDescriptor fileDescriptor = getAssets().openFd(filename);
							assetTask.execute(new AssetFileDescriptor[] { fileDescriptor });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the failure runnable is posted so the
							// dialog still shows title and description.
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null)
								handler.post(new TrackInfoFailureRunnable(this, item));
						}
					}
					else
					{
						// Items that are neither streams nor assets are read from their address
						// with RemoteMetadataTask.
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
						infoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the context-menu groups for ringtone, notification and alarm;
	 * group 3 maps to sound type 4. The waiting request is cleared afterwards whether or not
	 * permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * When coming back to an expandable list the manager's last status is reread: an EXPANDED
	 * status expands again, a SAVED one reloads the file with the 24-hour limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable == true)
		{
			AdManager.onActivityRestart();

			PlaylistStatus status = Radio45116_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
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

	/**
	 * Marks that the instance is being kept over a configuration change; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog scroll offset is taken from the live view only while dialog 2 is showing;
	 * otherwise the last stored value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		if (pendingInfoItem != null)
			state.putParcelable("GettingTrackInfo", pendingInfoItem);

		state.putString("LastBad7Html", lastBadHtml);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo == true && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);
	}

	/**
	 * Binds the service with a START intent carrying player type 3 and registers the audio,
	 * ringtone and playlist receivers once each before syncing the controls. syncPlaybackUi does
	 * nothing while there is no service reference.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (serviceBound == false && serviceStarting == false)
		{
			serviceStarting = true;
			Intent intent = new Intent("quavonix.british.radio.ws.audio.action.START", null, this, AudioService.class);
			intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Create service receiver for track changes
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("quavonix.british.radio.ws.broadcast.STATE_CHANGED");
			intentFilter.addAction("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("quavonix.british.radio.ws.broadcast.POSITION_CHANGED");
			intentFilter.addAction("quavonix.british.radio.ws.broadcast.TRACK_CHANGED");
			intentFilter.addAction("quavonix.british.radio.ws.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("quavonix.british.radio.ws.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("quavonix.british.radio.ws.Radio45116.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("quavonix.british.radio.ws.Radio45116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("quavonix.british.radio.ws.Radio45116.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("quavonix.british.radio.ws.Radio45116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("quavonix.british.radio.ws.Radio45116.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		syncPlaybackUi();
	}

	/**
	 * Saves an expandable playlist, cancels the cache task, unbinds and unregisters, and drops the
	 * title and seek-bar views so they are looked up again next time.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable == true)
		{
			// Save the playlist so that any changes made during this activity
			// will persist, unless we're in the process of creating a new list
			if (Radio45116_PlaylistManager.isSavingOrExpanding(this) == false)
				savePlaylistToFile();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound == true)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A swatch value of -1 means none: the tray keeps its background and applyToolbarColor falls
	 * back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchIconColor, int swatchTitleColor)
	{
		if (swatchIconColor != -1)
		{
			// Set the play/pause tray background
			toolbarColor = swatchIconColor;
			LinearLayout playPauseTray = (LinearLayout) findViewById(R.id.music_controls);
			if (playPauseTray != null)
				playPauseTray.setBackgroundColor(toolbarColor);
		}

		applyToolbarColor(swatchTitleColor);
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

	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * With -1, the control color comes from the toolbar theme's text color, or stays as it was
	 * when the theme attribute does not resolve. The dark variant is the theme's secondary text
	 * color. Icons are tinted with SRC_IN so only their shape takes the color.
	 */
	private void applyToolbarColor(int swatchTitleColor)
	{
		if (swatchTitleColor == -1)
		{
			swatchTitleColor = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (swatchTitleColor != 0)
			{
				swatchTitleColor = ThemeUtils.getTextColor(ThemeUtils.getToolbarColors(this, swatchTitleColor));
				controlColor = swatchTitleColor;
			}
		}
		else
		{
			controlColor = swatchTitleColor;
		}
		controlColorDark = controlColor;
		int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (theme != 0)
			controlColorDark = ThemeUtils.getSecondaryTextColor(ThemeUtils.getToolbarColors(this, theme), controlColor);

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null)
			playImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null)
			pauseImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null)
			titleTextView.setTextColor(controlColor);

		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null)
			currentTimeTextView.setTextColor(controlColor);

		ImageView stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null)
			stopImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Below API 23 there is no separate write-settings right, so this is true.
	 */
	private boolean canWriteSettings()
	{
		boolean ok = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			ok = Settings.System.canWrite(this);
		return ok;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only a device that reports PHONE_TYPE_NONE is
	 * treated as having none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Builds the share text. Title "Song", album "LP", artist "Band" and year "1999" give "Song
	 * (LP, Band, 1999)"; with no album, "Song (Band, 1999)". A shareable address is appended after
	 * a space. With no title, the address alone is used and nothing is appended. The result is
	 * always wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		if (item != null)
		{
			nowPlayingText = item.title;
			if (nowPlayingText == null || nowPlayingText.length() <= 0)
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					nowPlayingText = item.uri;
				else
					nowPlayingText = "";
			}
			else
			{
				boolean haveAlbum = false;
				boolean haveArtist = false;
				boolean haveDate = false;
				String album = item.album;
				if (album != null && album.length() > 0)
					haveAlbum = true;
				String artist = item.artist;
				if (artist != null && artist.length() > 0)
					haveArtist = true;
				String date = item.year;
				if (date != null && date.length() > 0)
					haveDate = true;
				if (haveAlbum == true || haveArtist == true || haveDate == true)
				{
					nowPlayingText += " (";
					if (haveAlbum == true)
					{
						nowPlayingText += album;
						if (haveArtist == true)
						{
							nowPlayingText += ", " + artist;
						}
						if (haveDate == true)
						{
							nowPlayingText += ", " + date;
						}
					}
					else if (haveArtist == true)
					{
						nowPlayingText += artist;
						if (haveDate == true)
						{
							nowPlayingText += ", " + date;
						}
					}
					else if (haveDate == true)
					{
						nowPlayingText += date;
					}
					nowPlayingText += ")";
				}
				if (item.hasShareableUri() == true)
				{
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Remembers the waiting sound request and asks the user to grant the system write-settings
	 * right. Both buttons share one listener, so the switch tells them apart; only the positive
	 * button keeps the request alive until onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int button)
				{
					switch (button)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// Send the user directly to the write settings app screen
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:quavonix.british.radio.ws"));
							startActivityForResult(intent, 50);
							return;

						default:
							// Just reset the state
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					// Just reset the state
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * The playlist manager picks up the prepared playlist through its static current-playlist
	 * slot, so setCurrentPlaylist must come before startService. The expanded list is saved to the
	 * JSON file and announced by PLAYLIST_EXPANDED, which stops the spinner.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("quavonix.british.radio.ws.Radio45116.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio45116_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Radio45116/radio_playlist_306227_271569_45116";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = this.getClass().getName();
		Radio45116_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio45116_track_files);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio45116_track_titles);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio45116_track_descriptions);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio45116_track_types);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45116_playlist.json");
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The reply arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand the list.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("quavonix.british.radio.ws.Radio45116.PlaylistManager.action.LOAD", null,
			this, Radio45116_PlaylistManager.class);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45116_playlist.json");
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Attaches or refreshes the adapter, scrolls to the saved row and then runs any pending
	 * auto-play. Auto-play starts only if the service is stopped, or paused on a different
	 * playlist, so a paused session of this list is not restarted.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this,
				this, this, playlist, R.layout.audio_list_row_radio45116));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		SharedPreferences audioPrefs = getPreferences(MODE_PRIVATE);
		if (audioPrefs != null)
		{
			int listIndex = audioPrefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist currentPlaylist = audioService.getPlaylist();

				boolean playlistIsCurrent = playlist.isSamePlaylist(currentPlaylist);
				if (audioService.isStopped() == true ||
					(audioService.isPaused() == true && playlistIsCurrent == false))
				{
					playTrack(autoPlayTrack);
				}
				// The requested track is consumed even when playback was not started, so it is
				// never retried.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending == true)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean playlistIsCurrent = playlist.isSamePlaylist(currentPlaylist);
				if (audioService.isStopped() == true ||
					(audioService.isPaused() == true && playlistIsCurrent == false))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}
			autoPlayPending = false;
		}
	}

	private boolean isNewHtml(String url)
	{
		// A null address counts as not new, so such an item takes the direct showTrackInfo path.
		return url != null && url.equals(lastBadHtml) == false;
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				// A playlist whose shuffleMode is null makes this return null; the service is
				// consulted only when there is no playlist at all.
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Writes to the activity's own preferences, a different file from getAudioPreferences. A list
	 * with no fully visible row saves 0, and commit writes synchronously.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences audioPrefs = getPreferences(MODE_PRIVATE);
			if (audioPrefs != null)
			{
				SharedPreferences.Editor editor = audioPrefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The title is rewritten only while trackTitleView is null, which playTrack and onStop arrange
	 * by clearing it. The progress loop is started here when the service is playing.
	 */
	private void syncPlaybackUi()
	{
		if (audioService == null) return;
		if (isPlayingThisPlaylist() == true)
		{
			if (audioService.hasCurrentTrack() == true)
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				if (position != -1)
				{
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() == true && timeCurrentView != null)
					timeCurrentView.postDelayed(progressUpdater, 1000);
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button replaces play only when the service is playing this playlist; playback
		// of another list shows play.
		boolean ok = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (ok)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (ok)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The current index is set even when nothing can be played. Playing needs an adapter item at
	 * that row and a service reference; before the adapter is attached nothing starts.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the title view makes syncPlaybackUi write the new track's title. When not
			// bound, the play intent doubles as the bind intent.
			trackTitleView = null;
			if (serviceBound == false)
			{
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				syncPlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * The second permission step: storage write permission. The request code is the menu group and
	 * is echoed by onRequestPermissionsResult. With permission already held, group 3 becomes sound
	 * type 4, for example, and the waiting request is cleared at once.
	 */
	private void setRingtoneWithPermission(int requestCode, int position)
	{
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int button)
						{
							switch (button)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Display the permission request dialog
									ActivityCompat.requestPermissions(Radio45116.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									return;

								default:
									// Reset the pending request
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							// Reset the pending request
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// Just display the permission request dialog
				ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
			}
		}
		else
		{
			// Permission already granted
			switch (requestCode)
			{
				case 1:
					setRingtone(position, 1);
					break;

				case 2:
					setRingtone(position, 2);
					break;

				case 3:
					setRingtone(position, 4);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Refuses with a toast when external storage is not mounted, there is no playlist, the row is
	 * invalid, the item is a live stream, or a ringtone (type 1) is asked on a device without
	 * telephony. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int type)
	{
		// Check if we will be able to write the new ringtone to external storage
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false)
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null)
		{
			if (playlist.isValidIndex(trackIndex) == true)
			{
				item = playlist.getItem(trackIndex);
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (item != null)
		{
			if (item.type.isLiveStream() == true)
			{
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}

			if (hasTelephony() == false && type == 1)
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
		else
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The same listener serves both buttons; callers tell them apart by the button value.
	 */
	private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(title)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Only types 1, 2 and 4 are named; any other value throws IllegalArgumentException, and this
	 * class passes only those three.
	 */
	private String getRingtoneTypeName(int type)
	{
		int typeNameId;
		switch (type)
		{
			case 1:
				typeNameId = R.string.ringtone;
				break;
			case 4:
				typeNameId = R.string.alarm_sound;
				break;
			case 2:
				typeNameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(typeNameId);
	}

	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Sets the mode on both the activity's and the service's playlist, which may be the same
	 * object, and stores its name under PLAYLIST_MODE so it lasts across launches.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * The service is updated through its own setter before the local playlist, and the mode name
	 * is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Without the menu item the request is remembered in refreshSpinning, and onCreateOptionsMenu
	 * starts the spinner once the item exists.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * The manager saves the playlist held in its static slot, so that slot is filled just before
	 * the SAVE intent is sent.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("quavonix.british.radio.ws.Radio45116.PlaylistManager.action.SAVE", null,
			this, Radio45116_PlaylistManager.class);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45116_playlist.json");
		Radio45116_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("quavonix.british.radio.ws.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Clears the fetch state at once and posts the UI work to the handler, so the dialog changes
	 * run on the handler's thread whatever thread the callback used. An empty or missing result
	 * shows only title and description.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult info)
	{
		infoTask = null;
		pendingInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);

					// DownloadResult.empty() is compared by identity. With a song title, the title
					// line becomes the item title, a blank line and then the song.
					if (info != null && info != DownloadResult.empty())
					{
						String separator = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						else
							trackInfoTitle = item.title;
						// Each status value goes on its own line: online when status is non-zero,
						// else offline, then listeners, peak, maximum and bitrate.
						trackInfoShoutcast = "";
						trackInfoShoutcast += getString(
							info.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						trackInfoShoutcast += separator;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners);
						trackInfoShoutcast += separator;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
						trackInfoShoutcast += separator;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
						trackInfoShoutcast += separator;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with the service's
	 * playback state. The activity field must be set before execute. It returns a Boolean that
	 * tells onPostExecute whether to redraw the list.
	 */
	final class CacheSyncTask
		extends AsyncTask<Object, Object, Object>
	{
		Radio45116 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean modified = false;
			Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.cacheService != null)
			{
				// Both network checks are read once, before the loop, so one pass uses a single
				// view of storage and connectivity.
				boolean validStorage = NetworkState.canUseCache();
				boolean connected = NetworkState.canDownload();
				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, playingThisPlaylist is false, which
					// alone marks every PLAYING or STREAMING record as stopped and skips the
					// status update, so the placeholder item's match result does not matter.
					AudioItem playItem = playingThisPlaylist == true ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && isCancelled() == false; i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean equalItem = item.matches(playItem);
							if (activity.cacheService.isTracked(uri) == true)
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A complete record stays complete only if storage is usable and
								// its named file exists; otherwise it is marked incomplete.
								if (cacheItem.complete == true)
								{
									boolean stale = true;
									if (validStorage == true)
									{
										if (activity.cacheService != null)
										{
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											{
												File cachedItemFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
												if (cachedItemFile != null)
													if (cachedItemFile.exists())
														stale = false;
											}
										}
									}
									if (stale)
									{
										activity.cacheService.setComplete(uri, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED record becomes complete when its file is
									// present, or falls back to NONE when the file or usable
									// storage is missing.
									boolean streaming = true;
									if (validStorage == true)
									{
										if (activity.cacheService != null)
										{
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											{
												File cachedItemFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
												if (cachedItemFile != null)
													if (cachedItemFile.exists())
														streaming = false;
											}
										}
									}
									if (validStorage == true && streaming == false)
										activity.cacheService.setComplete(uri, true);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									modified = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// A QUEUED record is downloaded only when a connection is
								// available and the item is cacheable and not a live stream.
								if (connected == true && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() == true)
									{
										if (item.type.isLiveStream() == false)
										{
											activity.cacheService.download(item.uri);
										}
									}
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								{
									if (playingThisPlaylist == false || equalItem == false)
									{
										// Set the now-unused playing status to stopped
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// The item the service is on gets STREAMING, PLAYING or PAUSED to
							// match the service. A stopped service leaves its record unchanged
							// through continue.
							if (playingThisPlaylist == true && equalItem == true)
							{
								CacheItem.CacheState status;
								if (activity.audioService.isPlaying() == true)
								{
									if (activity.audioService.isStreaming() == true)
									{
										status = CacheItem.CacheState.STREAMING;
									}
									else
									{
										status = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (activity.audioService.isPaused() == true)
									{
										status = CacheItem.CacheState.PAUSED;
									}
									else
									{
										continue;
									}
								}
								activity.cacheService.setStatus(uri, status);
								modified = true;
							}
		    			}
					}
				}
				else
				{
					// Without a service only file presence is checked. A complete record with its
					// file present is skipped, so only real changes set modified.
					int size = activity.playlist.size();
					for (int i = 0; i < size && isCancelled() == false; i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.isTracked(uri) == true)
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.complete == true)
								{
									boolean stale = true;
									if (validStorage == true)
									{
										if (activity.cacheService != null)
										{
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											{
												File cachedItemFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
												if (cachedItemFile != null)
													if (cachedItemFile.exists())
														stale = false;
											}
										}
									}
									if (stale)
									{
										activity.cacheService.setComplete(uri, false);
									}
									else
									{
										continue;
									}
									modified = true;
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean streaming = true;
									if (validStorage == true)
									{
										if (activity.cacheService != null)
										{
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											{
												File cachedItemFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
												if (cachedItemFile != null)
													if (cachedItemFile.exists())
														streaming = false;
											}
										}
									}
									if (validStorage == true && streaming == false)
										activity.cacheService.setComplete(uri, true);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									modified = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return modified;
		}

		@Override
		protected final void onPostExecute(Object modified)
		{
			// The list is redrawn only for a run that was not cancelled and that changed at least
			// one record.
			if (isCancelled() == false && (Boolean) modified == true)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean ringtoneSet = "quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action);
			boolean error = "quavonix.british.radio.ws.SetRingtoneService.ERROR".equals(action);
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Broadcasts about a playlist other than this screen's are ignored, so another list's playback
	 * cannot change these controls.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingThisPlaylist() == false) return;

			boolean stateChanged = "quavonix.british.radio.ws.broadcast.STATE_CHANGED".equals(action);
			boolean statusChanged = "quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);
			boolean trackChanged = "quavonix.british.radio.ws.broadcast.TRACK_CHANGED".equals(action);
			boolean positionChanged = "quavonix.british.radio.ws.broadcast.POSITION_CHANGED".equals(action);
			boolean error = "quavonix.british.radio.ws.broadcast.ERROR".equals(action);

			if (stateChanged)
			{
				// Update controls
				String state = intent.getStringExtra("quavonix.british.radio.ws.extra.STATE");
				// The STATE extra must name an AudioService.PlayerState constant; valueOf throws
				// for a missing or unknown name.
				intent.getIntExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
				switch (playerState)
				{
					// Stopped resets the seek bar and time, shows play, stops the blink with the
					// label visible, and clears the title unless it already shows the no-track
					// text.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null &&
							statusText.equals(getString(R.string.no_track)) == false)
								setTrackTitle("");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					// Preparing shows pause straight away and resets the time to 0:00 before any
					// position arrives.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// Playing resyncs from the service, which also starts the one-second progress
					// loop.
					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					default:
						break;
				}
				// Refresh the list rows
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if (positionChanged)
			{
				// SEEK_POSITION defaults to 0 when the extra is missing.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if (statusChanged)
			{
				// Empty text becomes the no-track string. Non-empty text is replaced by "" while
				// the service is stopped and the current title is not the no-track string, so a
				// stopped player does not keep a stale title.
				String status = intent.getStringExtra("quavonix.british.radio.ws.extra.NOW_PLAYING_TEXT");
				if (status != null && status.length() != 0)
				{
					if (audioService != null &&
						audioService.getState() == AudioService.PlayerState.Stopped &&
						statusText != null &&
						statusText.equals(getString(R.string.no_track)) == false)
							status = "";
				}
				else
				{
					status = getString(R.string.no_track);
				}
				setTrackTitle(status);
			}
			else if (trackChanged)
			{
			}
			else if (error)
			{
				// The error message replaces the title line; a missing message leaves the title as
				// it was.
				String msg = intent.getStringExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE");
				if (msg != null)
					setTrackTitle(msg);
			}
		}
	}

	/**
	 * One Toast is reused and its text replaced, so quick repeated taps update one message instead
	 * of queueing several.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies results from the playlist manager: a loaded or expanded playlist replaces this
	 * screen's list and is offered to the service, a missing file starts an expand, and an expand
	 * error stops the spinner.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("quavonix.british.radio.ws.Radio45116.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old playlist. getPlaylistMode below likewise reads the old
				// playlist's mode.
				boolean connectedToAudioService = (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist) == true));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio45116_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// The playlist is loaded.
					playlist = newPlaylist;
					// A loaded file keeps its saved modes; only null ones are filled, repeat with
					// OFF and shuffle with the previous mode.
					if (playlist.repeatMode == null)
					{
						playlist.repeatMode = repeatMode;
					}
					if (playlist.shuffleMode == null)
					{
						playlist.shuffleMode = shuffleMode;
					}
					adoptPlaylist(playlist);
					refreshPlaylistView();
					// The loaded list is written straight back so that index and modes set during
					// adoption reach the file.
					savePlaylistToFile();
					if (connectedToAudioService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("quavonix.british.radio.ws.Radio45116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved file could be used, so a new list is expanded from the resource arrays.
				expandPlaylist();
			}
			else if ("quavonix.british.radio.ws.Radio45116.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean connectedToAudioService = (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist) == true));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio45116_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// The playlist is loaded.
					playlist = newPlaylist;
					// An expanded list always starts with repeat OFF and the previous shuffle
					// mode; it is not saved here because the expand request asked the manager to
					// save afterwards.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshPlaylistView();
					if (connectedToAudioService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
				return;
			}
			else if ("quavonix.british.radio.ws.Radio45116.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("quavonix.british.radio.ws.Radio45116.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String state = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS");
				if (state != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(state);
					switch (status)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						// Only an expand error stops the spinner; save and load errors change
						// nothing here.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}

		/**
		 * Gives the service the new playlist and carries over the service's current track and
		 * player state when the service holds a different instance of the same playlist.
		 */
		private void adoptPlaylist(Playlist playlist)
		{
			if (audioService == null) return;
			if (playlist == null) return;

			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.isLoggingEnabled();

				// Only take over the service's position when it does not hold this activity's playlist
				if (currentPlaylist.isEqualTo(Radio45116.this.playlist) == false)
				{
					// A service busy with a different playlist keeps it; this return also skips
					// handing this playlist to the service.
					if (currentPlaylist.isSamePlaylist(playlist) == false) return;

					int index = currentPlaylist.getCurrentIndex();
					// The service's playlist index is trusted only when its item matches the
					// service's current item. Otherwise the item is looked up in the new list,
					// first as an item, then by address. For example, a service playlist at index
					// 4 whose current item is found at index 6 of the new list leaves the new list
					// at 6.
					if (index == -1 ||
						AudioItem.isSame(currentPlaylist.getItem(index), audioService.getCurrentItem()) == false)
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = playlist.indexOf(item);
							if (index == -1)
								index = playlist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}
					// An index of -1 or one outside the new list leaves its current index
					// unchanged.
					if (playlist.isValidIndex(index) == true)
					{
						playlist.setCurrentIndex(index);
					}
				}

				// The player state is copied whenever the service has a playlist, even when the
				// index was kept.
				playlist.playerState = audioService.getState();
			}

			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Download callback that keeps the address of a stream that gave no status and passes each
	 * finished download to the activity.
	 */
	static final class StreamInfoCallback
	implements ShoutcastMetadataTask.Listener
	{
	    /**
	     * Static nested class holding its own reference to the activity and the item being looked
	     * up, which onMetadataLoaded passes to showTrackInfo.
	     */
	    final Radio45116 radio;
	    final AudioItem item;

	    StreamInfoCallback(Radio45116 radio, AudioItem item)
	    {
	        super();
	        this.radio = radio;
	        this.item = item;
	    }

	    @Override
	    public final void onFailure(String content, int resultCode)
	    {
	        // Only result codes -3 and -1 keep the address in lastBadHtml; other codes leave it
	        // unchanged.
	        if (resultCode == -3 || resultCode == -1)
	           radio.lastBadHtml = content;
	    }   

	    @Override
	    public final void onMetadataLoaded(DownloadResult downloadResult)
	    {
	        radio.showTrackInfo(item, downloadResult);
	    }
	}

	/**
	 * Fills the track-info fields directly and shows dialog 2 without posting to the handler.
	 */
	static final class AssetInfoCallback
	    implements ShoutcastTreeTask.Listener
	{
	    final Radio45116 radio;
	    final AudioItem item;

	    AssetInfoCallback(Radio45116 radio, AudioItem item)
	    {
	        super();
	        this.radio = radio;
	        this.item = item;
	    }

	    @Override
	    public final void onMetadataLoaded(String title, String album, String artist, String year)
	    {
	        radio.removeDialog(3);
	        radio.infoTask = null;
	        radio.trackInfoTitle = item.title;
	        // If any of album, artist or year arrived, all three are copied as given and null ones
	        // simply hide their rows; if all three are null, they become empty strings.
	        if(album != null || artist != null || year != null)
	        {
	            radio.trackInfoArtist = artist;
	            radio.trackInfoAlbum = album;
	            radio.trackInfoYear = year;
	        } else
	        {
	            radio.trackInfoArtist = "";
	            radio.trackInfoAlbum = "";
	            radio.trackInfoYear = "";
	        }
	        radio.trackInfoShoutcast = "";
	        radio.trackInfoDescription = item.description;
	        radio.trackInfoScrollY = 0;
	        radio.showingTrackInfo = true;
	        radio.pendingInfoItem = null;
	        radio.showDialog(2);
	    }
	}

	/**
	 * Posted when an asset cannot be opened, so the user still gets dialog 2 with the item's title
	 * and description and every other section hidden.
	 */
	static final class TrackInfoFailureRunnable implements Runnable
	{
	    final Radio45116 radio;
	    final AudioItem item;

	    TrackInfoFailureRunnable(Radio45116 radio, AudioItem item)
	    {
	        super();
	        this.radio = radio;
	        this.item = item;
	    }

	    @Override
	    public final void run()
	    {
	        radio.removeDialog(3);
	        radio.infoTask = null;
	        radio.pendingInfoItem = null;
	        radio.trackInfoTitle = item.title;
	        radio.trackInfoArtist = "";
	        radio.trackInfoAlbum = "";
	        radio.trackInfoYear = "";
	        radio.trackInfoShoutcast = "";
	        radio.trackInfoDescription = item.description;
	        radio.trackInfoScrollY = 0;
	        radio.showingTrackInfo = true;
	        radio.showDialog(2);
	    }
	}
}
