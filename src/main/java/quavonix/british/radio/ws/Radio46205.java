/*
 * Shows one fixed playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause, stop, previous, next, shuffle and repeat controls. If the track
 * resources are expandable, the playlist comes from the Radio46205_PlaylistManager service. Load,
 * expand and save requests go out as intents, the results come back as local broadcasts to
 * PlaylistManagerReceiver, and the list itself is handed over through the manager's static
 * current-playlist holder. AudioServiceReceiver turns service state, position, now-playing and
 * error broadcasts into UI changes, and positionUpdater polls the position once a second while
 * audio plays. onStart binds the service and registers the receivers, and onStop saves, unbinds
 * and unregisters them. Long-pressing a row offers track info, sharing, caching and setting the
 * track as a ringtone, notification or alarm sound; that last step is gated by a write-settings
 * and storage permission chain.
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

import quavonix.british.radio.ws.Playlist.AdvanceReason;
import quavonix.british.radio.ws.Playlist.ExpandMode;
import quavonix.british.radio.ws.Playlist.PlaylistExpander;
import quavonix.british.radio.ws.Playlist.RepeatMode;
import quavonix.british.radio.ws.Playlist.ShuffleMode;

/**
 * Activity that is also the click listener for the control buttons and the item-click and
 * context-menu callback for its PlaylistAdapter. Playback state lives in AudioService, and this
 * class mirrors it through the connection callback and the broadcast receivers.
 */
public class Radio46205 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean retainDefault = true;
	/**
	 * Shared by every instance; isParentReachable asks it about the "material" style for this
	 * activity.
	 */
	private static ParentChecker styleHelper = new ParentChecker();

	/**
	 * Registered on the local broadcast manager in onStart and unregistered in onStop, so it only
	 * sees AudioService broadcasts while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every action, including errors, is ignored unless the service holds this activity's
			// playlist, so playback of another list never changes this screen.
			if (!isPlayingPlaylist()) return;
			if ("quavonix.british.radio.ws.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("quavonix.british.radio.ws.extra.STATE");
				intent.getIntExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlayerState constant; valueOf throws
				// on a null or unknown name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
				switch(state)
				{
				// A new track is starting: show its now-playing text, switch to the pause button,
				// end any pause blinking with the time left visible, and reset the seek bar and
				// time to zero.
				case Preparing:
					if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
					updatePlayControls(true);
					if (blinkRepeater != null && timeView != null)
					{
						blinkRepeater.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) seekBar.setProgress(0);
					setTimeText("0:00");
					break;
				case Playing:
					// refreshPlaybackUi also posts positionUpdater, which keeps the time moving
					// from here on.
					refreshPlaybackUi();
					updatePlayControls(true);
					if (blinkRepeater != null && timeView != null)
					{
						blinkRepeater.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					// Shows the play button and starts blinking the elapsed time; the blink stops
					// on the next Preparing, Playing or Stopped state.
					updatePlayControls(false);
					if (blinkRepeater != null) blinkRepeater.start();
					break;
				case Stopped:
					// The seek bar is looked up again here because onStop sets the field to null.
					if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0);
					setTimeText("0:00");
					updatePlayControls(false);
					if (blinkRepeater != null && timeView != null)
					{
						blinkRepeater.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					// Blanks the title on stop unless it already shows the no-track text, so that
					// message stays put.
					if (statusText != null &&
						statusText.equals(getString(R.string.no_track)) == false)
					{
						setTrackTitle("");
					}
					break;
				default:
					break;
				} // switch(state)
				// After any state change all rows are rebound, so the adapter can draw the new
				// player state on the current item.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}
			else
			if ("quavonix.british.radio.ws.broadcast.POSITION_CHANGED".equals(action))
			{
				// The same SEEK_POSITION value sets the seek bar progress and is formatted for the
				// time text. With no seek bar only the text changes. A missing extra counts as 0.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}
			else
			if ("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newTitle = intent.getStringExtra("quavonix.british.radio.ws.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track message. While the service is
				// stopped, any other text is replaced by a blank title unless the title already
				// shows the no-track message.
				if (newTitle == null || newTitle.length() == 0)
				{
					newTitle = getString(R.string.no_track);
				}
				else
				if (audioService != null &&
					audioService.getState() == AudioService.PlayerState.Stopped &&
					statusText != null &&
					statusText.equals(getString(R.string.no_track)) == false)
				{
					newTitle = "";
				}
				setTrackTitle(newTitle);
				return;
			}
			else
			if ("quavonix.british.radio.ws.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}
			else
			if ("quavonix.british.radio.ws.broadcast.ERROR".equals(action))
			{
				// The error text takes the title's place; a broadcast with no message leaves the
				// title alone.
				String errorMessage = intent.getStringExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitle(errorMessage);
				return;
			}
		} // onReceive
	} // class AudioServiceReceiver

	/**
	 * Registered in onStart for the result actions of SetRingtoneService.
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
			if ("quavonix.british.radio.ws.SetRingtoneService.ERROR".equals(action))
			{
			}
		} // onReceive
	} // class SetRingtoneReceiver

	/**
	 * Receives the results of the load, expand and save requests this activity sends to
	 * Radio46205_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("quavonix.british.radio.ws.Radio46205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced, so the test uses the list
				// shown until now. It is true when the service has no playlist yet or holds the
				// same one, and only then does the loaded list go into the service below.
				boolean isPlayingPlaylist =
					(audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode repeatMode = RepeatMode.OFF;
				// getPlaylistMode runs while the old list is still current, so its shuffle mode
				// fills a loaded list that has none.
				ShuffleMode shuffleMode = getPlaylistMode();
				// The manager hands the result over through its static holder, not in the intent;
				// a null result leaves the current list as it is.
				Playlist p = Radio46205_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					// The loaded playlist keeps its own modes; only missing ones are filled in.
					if (playlist.repeatMode == null)
					{
						playlist.repeatMode = repeatMode;
					}
					if (playlist.shuffleMode == null)
					{
						playlist.shuffleMode = shuffleMode;
					}
					// Moves the service's current index and player state onto the new list first.
					// The adapter then draws the right current row, and the save below writes the
					// merged list back under PLAYLIST_FILE_NAME.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (isPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					// Resumes the pause blink after a reload that happened while this list was
					// paused in the service.
					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getState() == AudioService.PlayerState.Paused)
						{
							// Blink the elapsed time while paused.
							if (blinkRepeater != null) blinkRepeater.start();
						}
					}
				}
				return;
			}
			else
			if ("quavonix.british.radio.ws.Radio46205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// If no saved playlist could be loaded, fall back to a full expansion from the
				// track resources; the result arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();
				return;
			}
			else
			if ("quavonix.british.radio.ws.Radio46205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same test as for a loaded list. Here, though, repeat is always reset to OFF and
				// shuffle is taken from the previous list, replacing whatever the expanded list
				// held.
				boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio46205_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (isPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Ends the refresh animation even when the holder returned no list, so the spinner
				// never keeps running after an expansion ends.
				stopRefreshAnimation();
				return;
			}
			else
			if ("quavonix.british.radio.ws.Radio46205.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				return;
			}
			else
			if ("quavonix.british.radio.ws.Radio46205.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only a failed expansion needs work here: it ends the refresh animation that
				// expandPlaylist started. Load and save failures change nothing.
				String statusStr = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch(status)
					{
					case ERROR_LOADING: break;
					case ERROR_EXPANDING: stopRefreshAnimation(); break;
					case ERROR_SAVING: break;
					default: break;
					}
				}
				return;
			}
		} // onReceive
	} // class PlaylistManagerReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	} // class AudioCacheServiceReceiver

	/**
	 * Last text given to setTrackTitle, stored even when the title view is missing. It is saved in
	 * the instance state and compared with the no-track message by the receivers.
	 */
	private String statusText;
	private LocalBroadcastManager localBroadcastManager;

	private AudioService audioService;
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects. A disconnect
	 * does not clear audioService, so code tests this flag before it binds again.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time while a
	 * connection is still pending; onStop clears it along with serviceBound.
	 */
	private boolean serviceBindRequested = false;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheConnected;
	private AudioCacheService audioCacheService;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * String resource id used as the fallback share text; -1 until onCreate fills it from AppText.
	 */
	int themeIndex = -1;
	/**
	 * Request type (one of the REQUEST_PERMISSION codes) and list position waiting on a permission
	 * answer. Both go back to -1 once the request is done or declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;
	/**
	 * Read again from preferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Sets cacheConnected and keeps the cache service. switchCache is given audio_cache.dat before
	 * loadAndMerge is given this activity's own cache file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheConnected = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio46205_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheConnected = false;
			// A lost connection also drops pendingLoader.
			pendingLoader = null;
		}
	};
	private PlaylistLoader pendingLoader;
	private SeekBar seekBar;
	private TextView timeView;
	// Toggles the elapsed time display on each tick.
	private Blinker blinkRepeater = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeView != null)
			{
				// Visibility is set from the flag before the flag flips. If blinkVisible is false,
				// the first tick hides the time and the next shows it again.
				if (blinkVisible) timeView.setVisibility(View.VISIBLE);
				else timeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private TextView titleView;
	/**
	 * ARGB white with alpha 0xdf, used until applyToolbarColor sets colors from the theme or the
	 * toolbar swatch.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * These flags decide which context-menu entries exist; onContextItemSelected checks them
	 * again. Only sharing is on here.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu takes the share action out of the menu.
	 */
	private boolean shareMenuVisible = true;

	private boolean blinkVisible = false;
	/**
	 * Built with the activity, so posted runnables run on its thread. Metadata task callbacks use
	 * it to reach dialogs and views.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation recorded at onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * On connect it refreshes the controls, brings this list and the service's list together, and
	 * runs any auto-play that waited for the service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingPlaylist())
			{
				if (audioService.getState() == AudioService.PlayerState.Paused)
				{
					// Blink the elapsed time while paused.
					if (blinkRepeater != null) blinkRepeater.start();
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				// If the service already holds a non-empty copy of this same playlist, the
				// activity takes the service's instance so both share one current index and state.
				// If it holds a different non-empty list, nothing is changed. If it holds nothing
				// or an empty list, this activity's list goes into the service.
				if (p != null && p.size() != 0)
				{
					if (playlist.isSamePlaylist(p))
					{
						playlist = p;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) ((PlaylistAdapter)adapter).setPlaylist(p);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A track index from the launch intent wins over autoPlayPending. Both are cleared
				// once used, so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else
				if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		} // onServiceConnected
		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * URI of the last live stream whose metadata request came back null or empty. Saved across
	 * recreation so the lookup is not tried again for it.
	 */
	private volatile String lastBadHtml;
	/**
	 * Runs on the UI thread. It shows the service position and posts itself again after 1000 ms
	 * only while the service reports that it is playing, so the loop stops on its own after a
	 * pause or stop.
	 */
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					// A position of -1 means none is known. The seek bar gets -1 and the text
					// shows 0:00.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(positionUpdater, 1000);
				}
				else
				{
					int pos = audioService.getPosition();
					if (pos != -1)
						setTimeText(TimeFormatter.format(pos));
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						timeView.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Track index from the AutoPlayTrack extra of a fresh launch intent, or -1. It is used once,
	 * by whichever of refreshPlaylistView and onServiceConnected first has both a list and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	// Auto-expand playlist, if necessary.
	private boolean playlistExpandable;

	/**
	 * Set to false in onCreate; when set, the first track plays once list and service are both
	 * ready.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list this screen shows. It may be swapped for the service's own instance of the same
	 * playlist, or for a list from the playlist manager.
	 */
	private Playlist playlist;
	/**
	 * The refresh action item, or null when the menu does not exist yet or has no refresh entry.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when an expansion starts before the menu exists, so onCreateOptionsMenu can start the
	 * refresh animation late; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the playlist is expandable; decides whether the options menu keeps its refresh
	 * entry.
	 */
	private boolean needRefreshAction;
	/**
	 * Contents of the track info dialog. showTrackInfoDialog and the metadata callbacks fill them,
	 * onPrepareDialog shows them, and the instance state saves them.
	 */
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	AudioItem trackInfoItem;
	/**
	 * The metadata task in progress, or null. Cancelling the progress dialog or destroying the
	 * activity cancels it.
	 */
	ShoutcastTreeTask currentTask;
	/**
	 * Vertical scroll of the description, read from the dialog when state is saved and restored
	 * when the dialog is prepared.
	 */
	int trackInfoScrollY;
	View trackInfoView;
	/**
	 * Last swatch color from onToolbarSwatchReady, used as the background of the controls strip.
	 */
	private int swatchColor;

	private boolean blinkEnabled()
	{
		return false;
	}

	/**
	 * Builds share text in the listening_to format. Given title "T", artist "G" (kept in genre),
	 * no album and year "Y", it yields "T (G, Y)". With only an album "A" it yields "T (A)". A
	 * shareable URI is added after a space. An untitled item falls back to its URI alone.
	 */
	private String describeItem(AudioItem item)
	{
		String s = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String genre = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasGenre = genre != null && genre.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasGenre || hasAlbum || hasYear)
				{
					s += title + " (";
					if (hasGenre)
					{
						s += genre;
						if (hasAlbum) s += ", " + album;
						if (hasYear) s += ", " + year;
					}
					else
					if (hasAlbum)
					{
						s += album;
						if (hasYear) s += ", " + year;
					}
					else
					if (hasYear)
					{
						s += year;
					}
					s += ")";
				}
				else
					s += title;
				// For an item with a title, hasShareableUri decides whether the URI is added; for
				// an untitled item, any non-empty URI is used.
				if (item.hasShareableUri()) s +=
					(s.length() > 0 ? " " : "") + item.uri;
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
					s += item.uri;
			}
		}
		return getString(R.string.listening_to, s);
	}

	/**
	 * May be called from a metadata task callback, so only the task bookkeeping is cleared right
	 * away; everything that touches views is posted to uiHandler.
	 */
	private void showTrackInfoDialog(final AudioItem item, final DownloadResult result)
	{
		currentTask = null;
		trackInfoItem = null;
		if (uiHandler != null) uiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				// Compared by identity with DownloadResult.empty(), so only that instance counts
				// as no result. A real result gives a title of the item title, a blank line and
				// the song title, plus status lines with the online state, listener counts, peak,
				// maximum and bitrate.
				if (result != null && result != DownloadResult.empty())
				{
					String eol = System.getProperty("line.separator");
					trackTitle = result.getSongTitle().length() > 0 ?
						item.title + eol + eol + result.getSongTitle() : item.title;
					trackShoutcast =
						getString(result.status !=0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
						+ eol + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
						+ eol + getString(R.string.metadata_peak_listeners, result.peakListeners)
						+ eol + getString(R.string.metadata_max_listeners, result.maxListeners)
						+ eol + getString(R.string.metadata_bitrate, result.bitrate);
				}
				else
				{
					trackTitle = item.title;
					trackShoutcast = "";
				}
				// Artist, album and year start empty here. For non-live items, a ShoutcastTreeTask
				// callback posts the tag values after this runnable.
				trackArtist = "";
				trackAlbum = "";
				trackYear = "";
				trackDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				// Every field that onPrepareDialog reads is set before showDialog, because
				// onPrepareDialog fills the views from them.
				showDialog(DIALOG_TRACK_INFO);
				isNewHtml(item.uri);
			} // run
		}); // uiHandler.post
	} // showTrackInfoDialog

	/**
	 * True only for a non-null URI that differs from lastBadHtml; a null URI gives false.
	 */
	private boolean isNewHtml(String html)
	{
		if (html != null && html.equals(lastBadHtml) == false) return true;
		return false;
	}

	/**
	 * Resolves the name through the cache service. It is false when the service is not connected
	 * or the name is null or empty.
	 */
	private boolean cachedFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
			&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Puts newPlaylist into the service while keeping the service's current track. If the service
	 * holds a list that differs from the playlist field and is a different playlist from
	 * newPlaylist, it returns without changing the service. If the service has no list,
	 * newPlaylist is put in as it is.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist p = audioService.getPlaylist();
			if (p != null)
			{
				Playlist.isLoggingEnabled();
				if (p.isEqualTo(playlist) == false)
				{
					if (p.isSamePlaylist(newPlaylist) == false) return;
					// Worked example: the service list's index 3 holds item X but the service is
					// playing Y. Y is then looked up in newPlaylist by item and then by URI; if
					// found at 5, that becomes the current index. If it is not found the index is
					// -1, and isValidIndex leaves newPlaylist's own index as it was.
					int index = p.getCurrentIndex();
					if (index == -1 || AudioItem.isSame(
						p.getItem(index), audioService.getCurrentItem()) == false)
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The player state goes onto the new list whenever the service has a list, so
				// savePlaybackState and the adapter see the live state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * OK and Cancel share one listener and are told apart by the which argument; the cancel
	 * listener covers back and outside taps.
	 */
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancel)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancel)
			.create()
			.show();
	}

	/**
	 * The argument is ANDed with isPlayingPlaylist, so the pause button shows only while this list
	 * is in the service. Buttons are looked up lazily, and a missing button is skipped.
	 */
	private void updatePlayControls(boolean playingPlaylist)
	{
		playingPlaylist = playingPlaylist && isPlayingPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playingPlaylist) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playingPlaylist) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	} // updatePlayControls

	/**
	 * Sets the mode on both the activity's list and the service's list, which may be the same
	 * object. The mode name is written under PLAYLIST_MODE with a synchronous commit. A null or
	 * empty message shows no toast.
	 */
	private void setPlaylistMode(ShuffleMode mode, String toastMsg)
	{
		if (playlist != null) playlist.shuffleMode = mode;
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null) p.shuffleMode = mode;
		SharedPreferences p2 = getAppPreferences();
		SharedPreferences.Editor ed = p2 != null ? p2.edit() : null;
		if (ed != null)
		{
			ed.putString(PREF_PLAYLIST_MODE, mode.name());
			ed.commit();
		}
		if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
	}

	/**
	 * Repeat goes to the service through its setter, not through the service's list, and is stored
	 * by name under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMsg)
	{
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		SharedPreferences p = getAppPreferences();
		SharedPreferences.Editor ed = p != null ? p.edit() : null;
		if (ed != null)
		{
			ed.putString(PREF_REPEAT_MODE, mode.name());
			ed.commit();
		}
		if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
	} // setRepeatMode

	private void showToast(String toastMsg)
	{
		if (toastMsg != null && toastMsg.length() > 0)
		{
			// The toast is made once with empty text, and each later message reuses it through
			// setText.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(toastMsg);
				toast.show();
			}
		}
	}

	/**
	 * Second step of setting a sound; write-settings access has already been checked. The type and
	 * position are stored first because the permission answer comes later in
	 * onRequestPermissionsResult, which reads the position from pendingRequestValue.
	 */
	private void setRingtoneWithPermission(int type, int position)
	{
		pendingRequestCode = type;
		pendingRequestValue = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// If the system wants a rationale, the app's explanation is shown first and the
			// request is made only after OK; without one the request goes out at once, with the
			// type as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch(which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio46205.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// User declined.
								pendingRequestCode = -1;
								pendingRequestValue = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRequestValue = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			}
		}
		else
		{
			// Permission is already held. Request codes map to setItemAsSound types: RINGTONE (1)
			// to 1, NOTIFICATION (2) to 2, and ALARM (3) to 4, which is the type getSoundTypeName
			// reads as the alarm sound.
			switch(type)
			{
			case REQUEST_PERMISSION_RINGTONE:       setItemAsSound(position, 1); break;
			case REQUEST_PERMISSION_NOTIFICATION:   setItemAsSound(position, 2); break;
			case REQUEST_PERMISSION_ALARM:
				setItemAsSound(position, 4);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingRequestValue = -1;
		}
	} // setRingtoneWithPermission

	/**
	 * Asks the playlist manager to load the saved playlist file, sending maxAgeMilliSecs as the
	 * age limit. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent loadIntent =
			new Intent("quavonix.british.radio.ws.Radio46205.PlaylistManager.action.LOAD", null,
			this, Radio46205_PlaylistManager.class);
		loadIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		loadIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(loadIntent);
	}

	/**
	 * Used when canWriteSettings is false. OK opens the system write-settings screen for this
	 * package, and onActivityResult re-enters the ringtone flow with the stored type and position
	 * if access was granted.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		pendingRequestCode = type;
		pendingRequestValue = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:quavonix.british.radio.ws"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// User declined.
					pendingRequestCode = -1;
					pendingRequestValue = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		}
		);
	}

	/**
	 * The time view is looked up on first use and after onStop; text is dropped when the layout
	 * lacks it.
	 */
	private void setTimeText(String text)
	{
		if (timeView == null) timeView =
			(TextView)findViewById(quavonix.british.radio.ws.R.id.time_current);
		if (timeView != null) timeView.setText(text);
	}

	/**
	 * 0xffffffff asks for the toolbar theme's text color. If the theme attribute does not resolve,
	 * primaryColor keeps its previous value. The play, pause and stop icons, the title and the
	 * time text are then tinted with primaryColor.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == 0xffffffff)
		{
			int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getToolbarColors(this, resId));
				primaryColor = color;
			}
		}
		else
			primaryColor = color;
		secondaryColor = primaryColor;
		// Derived from the toolbar theme and the primary color; without the theme attribute it
		// equals primaryColor.
		int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(
				ThemeUtils.getToolbarColors(this, toolbarThemeResId), primaryColor);
		}
		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null) icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null) icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) tv.setTextColor(primaryColor);
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(primaryColor);
		icon = (ImageView)findViewById(R.id.stop);
		if (icon != null) icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	} // applyToolbarColor

	/**
	 * The three REQUEST_PERMISSION values are used both as storage permission request codes and as
	 * the type codes stored in pendingRequestCode; REQUEST_WRITE_SETTINGS marks the settings
	 * screen result. DIALOG values are the ids passed to showDialog.
	 */
	private static final int
		CONTEXT_MENU_GROUP_INFO          = 6,
		DIALOG_GETTING_TRACK_INFO        = 3,
		DIALOG_TRACK_INFO                = 2,
		REQUEST_WRITE_SETTINGS           = 50,
		REQUEST_PERMISSION_RINGTONE      = 1,
		REQUEST_PERMISSION_NOTIFICATION  = 2,
		REQUEST_PERMISSION_ALARM         = 3;

	/**
	 * File name sent with every load, expand and save request to the playlist manager.
	 */
	private static final String
		PLAYLIST_FILE_NAME = "Radio46205_playlist.json";

	/**
	 * Type 1, 2 or 4 as getSoundTypeName reads them. Checks run in order: external storage
	 * mounted, item present, not a live stream, and telephony for ringtones. SetRingtoneService
	 * then gets the item, the playlist folder and the type.
	 */
	private void setItemAsSound(int position, int type)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist != null)
		{
			if (playlist.isValidIndex(position)) item = playlist.getItem(position);
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && type == 1)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				ringtoneIntent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
				ringtoneIntent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				ringtoneIntent.putExtra("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
				startService(ringtoneIntent);
				return;
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		// Reached when the position is out of range or holds no item, for example a long-pressed
		// row that has left the list after a refresh.
		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}

	/**
	 * statusText is stored even when the view cannot be found yet, so the instance state still
	 * carries the title.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null) titleView = (TextView)findViewById(quavonix.british.radio.ws.R.id.track_title);
		if (titleView != null) titleView.setText(text);
	}

	/**
	 * Selects the index and plays it. The item must come from the RecyclerView's PlaylistAdapter,
	 * and nothing happens before the service has connected once. The list and index go in the
	 * TRACK_INDEX extra of a play intent.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) item = (AudioItem)adapter.getItem(index);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent =
				new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			playIntent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing titleView makes the next refreshPlaybackUi pull the now-playing text, since
			// it only sets the title while titleView is null.
			titleView = null;
			// If the connection was lost, it binds again with the same intent; otherwise the
			// controls are refreshed now.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Only 1, 2 and 4 are valid; any other type throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		switch(type)
		{
		case 1:
			return getString(R.string.ringtone);
		case 2:
			return getString(R.string.notification_sound);
		case 4:
			return getString(R.string.alarm_sound);
		default: throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Starts a full rebuild of the playlist from the track resource arrays. The expander's
	 * settings are built into a playlist and handed to the manager's static holder, and the EXPAND
	 * intent carries the resource ids and the file name. SAVE_AFTER_EXPANDING is set, and the
	 * result comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent =
			new Intent("quavonix.british.radio.ws.Radio46205.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio46205_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.name = "Radio46205/radio_playlist_306227_271569_46205";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist pl = expander.build();
		Radio46205_PlaylistManager.setCurrentPlaylist(pl);
		expandIntent.putExtra(
			"quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio46205_track_files);
		expandIntent.putExtra(
			"quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio46205_track_titles);
		expandIntent.putExtra(
			"quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio46205_track_descriptions);
		expandIntent.putExtra(
			"quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio46205_track_types);
		expandIntent.putExtra(
			"quavonix.british.radio.ws.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILE_NAME);
		expandIntent.putExtra(
			"quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// Starts the refresh animation now, or marks it for start once the menu exists.
		updateRefreshState();
	}

	/**
	 * Makes the adapter on first call and gives it the new list afterwards. It scrolls to the
	 * listIndex saved by savePlaybackState (0 if none) and then runs any auto-play.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio46205));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		SharedPreferences p = getPreferences(MODE_PRIVATE);
		if (p != null)
		{
			int listIndex = p.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null)
		{
			// Worked example: autoPlayTrack is 2 and the service is paused on this same list.
			// Nothing plays, so the user's paused position survives, but autoPlayTrack still goes
			// back to -1 and autoPlayPending to false.
			if (autoPlayTrack >= 0)
			{
				boolean sameAudio = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only if the service is stopped, or if it is paused on a
				// different playlist, so it does not override playback of this same list.
				if (audioService.isStopped() || (audioService.isPaused() && !sameAudio))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			if (autoPlayPending)
			{
				boolean sameAudio = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAudio))
					playTrack(0);
			}
			else
			    return;
			autoPlayPending = false;
		} // if
	} // refreshPlaylistView()

	/**
	 * A named preferences file for the shuffle and repeat modes. The list position uses the
	 * activity's private getPreferences file.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES_FILE, MODE_PRIVATE);
	}

	private static final String
		PREF_PLAYLIST_MODE = "PLAYLIST_MODE",
		PREF_REPEAT_MODE   = "REPEAT_MODE";

	private static final String AUDIO_ACTIVITY_PREFERENCES_FILE =
		"quavonix.british.radio.ws.AudioActivity";

	/**
	 * Priority order: the activity list's mode (null if that list has none), then the service's
	 * shuffle mode, then SEQUENTIAL when there is neither list nor service.
	 */
	private ShuffleMode getPlaylistMode()
	{
		ShuffleMode mode = null;
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else
			if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Writes the first fully visible row (0 when none is fully visible), the list's player state
	 * name and its current index to the activity's preferences. Nothing is written until the
	 * layout manager exists.
	 */
	private void savePlaybackState()
	{
		int listIndex = -1;
		if (layoutManager != null)
		{
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			SharedPreferences p = getPreferences(MODE_PRIVATE);
			if (p != null)
			{
				SharedPreferences.Editor ed = p.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				} // if
			} // if
		}
	} // savePlaybackState

	/**
	 * True when the service holds this same playlist, whether or not audio is playing right now.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean playing =
			audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
		return playing;
	}

	/**
	 * Before API 23 there is no separate write-settings permission, so it is always true there.
	 */
	private boolean canWriteSettings()
	{
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			hasPermission = Settings.System.canWrite(this);
		return hasPermission;
	}

	/**
	 * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no telephony; a missing
	 * manager still gives true.
	 */
	private boolean hasTelephony()
	{
		boolean found = true;
		android.telephony.TelephonyManager tm =
			(android.telephony.TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == android.telephony.TelephonyManager.PHONE_TYPE_NONE)
			found = false;
		return found;
	}

	/**
	 * Expanding the refresh item's action view shows the progress animation. Without the item the
	 * request is kept in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void updateRefreshState()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Also clears any deferred start, so an expansion that has ended cannot begin the animation
	 * later.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless this list is in the service. The title is only set while titleView is
	 * uncached, and one position update is posted after 1000 ms; positionUpdater reposts itself
	 * after that.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (titleView == null) setTrackTitle(audioService.getNowPlayingText());
				int pos = audioService.getPosition();
				if (pos != -1)
					setTimeText(TimeFormatter.format(pos));
				else
					setTimeText("0:00");
				if (audioService.isPlaying())
				{
					if (timeView != null)
						timeView.postDelayed(positionUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayControls(audioService.isPlaying());
		}
	}

	/**
	 * The list goes into the manager's static holder before the request is sent, because the SAVE
	 * intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent saveIntent =
			new Intent("quavonix.british.radio.ws.Radio46205.PlaylistManager.action.SAVE", null,
			this, Radio46205_PlaylistManager.class);
		saveIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Radio46205_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Bundle keys used by onSaveInstanceState and onCreate; a key is read back only by the
	 * matching getter.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";

	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";

	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";

	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";

	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";

	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

	private static final String STATUS_TEXT_KEY = "StatusText";

	private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";

	private static final String NEEDS_REFRESH_ACTION_KEY = "NeedRefreshAction";

	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

	/**
	 * Read from the launch intent's extras, not from saved state.
	 */
	private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack"; 

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The content ad goes into contentAdLayout both here and at the end of onCreate.
		AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row no longer bound, are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for a row. The group id picks the action, and the item id carries
	 * the row position that onContextItemSelected reads. Nothing is added for a position outside
	 * the list.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check in setItemAsSound.
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio46205_activity_title);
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
		return styleHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * When the settings screen returns with write access granted, the ringtone flow resumes with
	 * the stored type and position, which goes on to the storage permission step. Without access
	 * the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRequestValue != -1)
					setRingtoneWithPermission(pendingRequestCode, pendingRequestValue);
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestValue = -1;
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
	 * Routes control button taps. Play sends the list's current index, or 0 with no list, and
	 * player type 3. Previous and next go to the service while it holds this list, and otherwise
	 * only move the selection in the local list and redraw the rows.
	 */
	public void onClick(View v)
	{
		if (v == null) return;
		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The activity's list goes into the service first, so the service plays from this
				// list even if it held another one.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", currentIndex);
				playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else
		if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else
		if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else
		if (id == R.id.prev)
		{
			if (isPlayingPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else
			{
				if (playlist != null)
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
		}
		else
		if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else
		if (id == R.id.indicator_shuffle)
		{
			// Anything other than SEQUENTIAL, including a null mode, counts as shuffled and turns
			// shuffle off. For example, a list with no mode set goes to SEQUENTIAL.
			ShuffleMode newMode, oldMode = getPlaylistMode();
			String msg;
			if (oldMode == ShuffleMode.SEQUENTIAL)
			{
				newMode = ShuffleMode.SHUFFLE;
				msg = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				newMode = ShuffleMode.SEQUENTIAL;
				msg = getString(R.string.audio_shuffle_is_off);
			}
			setPlaylistMode(newMode, msg); 
		}
		else
		if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, treating a missing list or mode as
			// OFF, and shows the matching toast.
			RepeatMode current = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
			String msg = null;
			switch(current)
			{
			case ALL_TRACKS:
				current = RepeatMode.OFF;
				msg = getString(R.string.repeat_is_off);
				break;
			case OFF:
				current = RepeatMode.ONE_TRACK;
				msg = getString(R.string.repeating_current_song);
				break;
			case ONE_TRACK:
				current = RepeatMode.ALL_TRACKS;
				msg = getString(R.string.repeating_all_songs);
				break;
			default:
				return;
			}
			setRepeatMode(current, msg);
		}
	}

	/**
	 * The menu item id is the row position; -1 falls through to the base class. Cases that break
	 * instead of returning still reach the final return true, so an entry for a disabled feature
	 * is consumed without doing anything.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);
		switch(item.getGroupId())
		{
		case 1: // Ringtone
			if (ringtoneAllowed)
			{
				if (canWriteSettings())
					setRingtoneWithPermission(REQUEST_PERMISSION_RINGTONE, position);
				else
					requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, position);
				return true;
			}
			break;
		case 2: // Notification sound
			if (notificationAllowed)
			{
				if (canWriteSettings())
					setRingtoneWithPermission(REQUEST_PERMISSION_NOTIFICATION, position);
				else
					requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, position);
				return true;
			}
			break;
		case 3: // Alarm sound
			if (alarmAllowed)
			{
				if (canWriteSettings())
					setRingtoneWithPermission(REQUEST_PERMISSION_ALARM, position);
				else
					requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, position);
				return true;
			}
			break;
		// Only records the item and opens the progress dialog; onPrepareDialog starts the metadata
		// fetch for it.
		case CONTEXT_MENU_GROUP_INFO:
			if (playlist != null)
			{
				AudioItem itemInfo = playlist.getItem(position);
				if (itemInfo != null)
				{
					itemInfo.type.isLiveStream();
					trackInfoItem = itemInfo;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		case 4: // Share
			if (shareAllowed)
			{
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem shareItem = playlist.getItem(position);
					if (shareItem != null)
					{
						String msg = describeItem(shareItem);
						// If the described text is empty, the share falls back to listening_to
						// with the app text.
						if (msg.length() == 0)
							msg = getString(R.string.listening_to, AppText.getText(this, themeIndex));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, msg);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null)
				{
					startActivity(intent);
					return true;
				}
			}
			break;
		// Only cacheable non-live items are downloaded. A connected cache service is called
		// directly; otherwise an intent starts AudioCacheService with AUTOPLAY false.
		case 12: // Download to cache
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
				{
					if (audioCacheService != null)
						audioCacheService.download(audioItem.uri);
					else
					{
						Intent cacheIntent = new Intent(
							"quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
					return true;
				}
			}
			break;
		case 13: // Cancel download
			if (playlist != null && audioCacheService != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					audioCacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;
		case 11: // Download and play when ready
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
				{
					// Each PendingIntent gets a new request code from RequestCodes, so the play
					// intent and the nested load intent do not replace earlier PendingIntents of
					// the same kind.
					int requestCode = RequestCodes.next();
					Playlist p = playlist;
					String title = audioItem.title;
					String location = audioItem.uri;
					Intent streamIntent = new Intent(
						"quavonix.british.radio.ws.audio.action.PLAY", null, this, AudioService.class);
					streamIntent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", position);
					streamIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
					if (p != null) streamIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_ID", p.id);
					streamIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio46205_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty())
						streamIntent.putExtra("quavonix.british.radio.ws.extra.TITLE", title);
					// The play intent carries a PendingIntent that reloads this playlist file from
					// the manager, together with the playlist id and manager prefix, and the cache
					// service receives the play intent with the download.
					Intent loadIntent = Radio46205_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
					PendingIntent loadPendingIntent =
						PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
					streamIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
					PendingIntent pendingIntent =
						PendingIntent.getService(this, requestCode, streamIntent, 0);
					if (pendingIntent != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(location, false, true, pendingIntent);
						}
						else
						{
							Intent cacheIntent = new Intent(
								"quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", true);
							cacheIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(cacheIntent);
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			break;
		// Pause and stop only act on the row that is the current item of this list while the
		// service holds it; other rows are consumed without effect.
		case 16: // Pause
			if (audioService != null && playlist != null)
			{
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;
			}
			break;
		case 17: // Stop
			if (audioService != null && playlist != null)
			{
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;
			}
			break;
		case 18: // Rewind
			if (audioService != null && playlist != null)
			{
				// For the current row, playback seeks to 0 and the cached progress is reset. For
				// any other row only the cached progress is reset, which needs the cache service.
				// Rows are redrawn only when something changed.
				boolean refresh = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setProgress2(playlist.getUri(position), 0);
					refresh = true;
				}
				else
				if (audioCacheService != null)
				{
					audioCacheService.setProgress2(playlist.getUri(position), 0);
					refresh = true;
				}
				if (refresh)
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
		// A connected cache service deletes the cached file directly; otherwise an intent sends
		// the DELETE action with the item's URI.
		case 19: // Delete cached file
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					if (audioCacheService != null)
						audioCacheService.deleteCached(audioItem.uri);
					else
					{
						Intent cacheIntent = new Intent(
							"quavonix.british.radio.ws.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
						startService(cacheIntent);
					}
					return true;
				}
			}
			break;
		case 14: // Play
		case 15: // Play stream
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		default:
			return super.onContextItemSelected(item);
		} // switch
		return true;
	} // onContextItemSelected

	/**
	 * Sets up the controls and the list, restores the track-info state from the bundle, and then
	 * gets a playlist. If the manager is idle it either asks it to load the saved file (expandable
	 * resources) or builds the list from the resources here.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		int activityTitleResId = quavonix.british.radio.ws.R.string.Radio46205_activity_title;
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(activityTitleResId);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		int viewId = quavonix.british.radio.ws.R.layout.radio_controls;
		if (stub != null)
		{
			// The ViewStub swaps itself for the radio_controls layout; the buttons inside it can
			// only be found after inflate.
			stub.setLayoutResource(viewId);
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) stub.setVisibility(View.GONE);
		}
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Set to true if changes made in content don't change the layout.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1) themeIndex = AppText.getDefaultResId(this);
		boolean showingTrackInfoCopy = false;
		// Restores the track-info state. A saved trackInfoItem means a lookup was in progress, and
		// it also counts as showing track info for the age choice below.
		if (savedInstanceState != null)
		{
			showingTrackInfoCopy = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = showingTrackInfoCopy;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (trackInfoItem != null) showingTrackInfoCopy = true;
			trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEEDS_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}
		Intent intent = getIntent();
		// The auto-play index is read only on a fresh start, so recreating the activity after
		// rotation does not start the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if (Radio46205_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio46205_track_types, R.array.Radio46205_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A maximum age of 0 when track info was showing, and 86400000 milliseconds (24
				// hours) otherwise.
				long maxAge = showingTrackInfo || showingTrackInfoCopy ? 0 : 86400000;
				loadPlaylist(maxAge);
			}
			else
			{
				// The playlist is not expandable, so build it directly from the resources.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.name = "Radio46205/radio_playlist_306227_271569_46205";
				PlaylistExpander trackExpander = expander.fromResources(this, R.array.Radio46205_track_files,
					R.array.Radio46205_track_titles,
					R.array.Radio46205_track_descriptions,
					R.array.Radio46205_track_types);
				trackExpander.expandMode = ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = RepeatMode.OFF;
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// Handle screen rotate/resize while loading or expanding.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio46205_track_types, R.array.Radio46205_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio46205_PlaylistManager.isExpanding(this))
				updateRefreshState();
		}
		// The hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager windowManager =
			(WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay(); 
		if (display != null) lastRotation = display.getRotation();
		// 0xffffffff makes applyToolbarColor take the text color from the toolbar theme.
		applyToolbarColor(0xffffffff);
	} // onCreate

	/**
	 * The track info dialog view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach it; closing with OK or cancel clears showingTrackInfo. The
	 * progress dialog's cancel stops the running metadata task, but only if one is in progress.
	 */
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
		case DIALOG_TRACK_INFO:
			AlertDialog.Builder builder;
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});
			return builder.create();
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog) {
					if (currentTask != null)
					{
						currentTask.cancel(true);
						currentTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return pd;
		default:
			return super.onCreateDialog(id);
		}
	} // onCreateDialog

	/**
	 * Share is pinned as an always-visible action or removed. The refresh entry is kept only for
	 * expandable playlists, and an animation that was deferred starts now that refreshMenuItem
	 * exists.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) updateRefreshState();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	} // onCreateOptionsMenu

	protected void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle entries set the mode but leave handled false, so the base class also sees them. A
	 * repeat entry with no playlist is also passed on. Refresh saves the scroll position before
	 * starting a new expansion.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) setRepeatMode(RepeatMode.ONE_TRACK, null);
			else handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) setRepeatMode(RepeatMode.OFF, null);
			else handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) setRepeatMode(RepeatMode.ALL_TRACKS, null);
			else handled = false;
			break;
		case R.id.share:
			String arg = "";
			// With a current track in the service, the share text is listening_to with the
			// now-playing text (skipped when it is the no-track message), followed by the item's
			// shareable URI after a space.
			if (audioService != null && audioService.hasCurrentTrack())
			{
				// Use track title, status text.
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0)
				{
					if (trackTitle.equals(getString(R.string.no_track)) == false)
						arg = getString(R.string.listening_to, trackTitle);
				}
				AudioItem curItem = audioService.getCurrentItem();
				if (curItem != null && curItem.hasShareableUri())
						arg += (arg.length() > 0 ? " " : "") + curItem.uri;
			}
			else
			if (playlist != null)
			{
				// Use the selected item.
				if (playlist.getCurrentIndex() != -1)
				{
					arg = describeItem(playlist.getCurrentItem());
				}
			}
			if (arg.length() == 0)
			{
				arg = getString(R.string.listening_to,
					AppText.getText(this, themeIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, arg);
			startActivity(intent);
			break;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			handled = false;
			break;
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item)) return true;
			return false;
		}
		return true;
	} // onOptionsItemSelected

	protected void onPause()
	{
		super.onPause();
		// The scroll position and current track go to preferences each time the activity leaves
		// the front.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each optional section (artist, album, year, status and description)
	 * shows its heading, divider and text only when the value is non-empty. For the progress
	 * dialog it starts the metadata lookup for trackInfoItem.
	 */
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
					tv.setText(
						(trackTitle == null || trackTitle.length() == 0) ?
						getString(R.string.track_has_no_title) : trackTitle);
				View caption = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist == null || trackArtist.length() == 0)
				{
					if (caption != null) caption.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				else
				{
					if (caption != null) caption.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				caption = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum == null || trackAlbum.length() == 0)
				{
					if (caption != null) caption.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				else
				{
					if (caption != null) caption.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				caption = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear == null || trackYear.length() == 0)
				{
					if (caption != null) caption.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				else
				{
					if (caption != null) caption.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				caption = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast == null || trackShoutcast.length() == 0)
				{
					if (caption != null) caption.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				else
				{
					if (caption != null) caption.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				caption = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription == null || trackDescription.length() == 0)
				{
					if (caption != null) caption.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				else
				{
					if (caption != null) caption.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackDescription);
						tv.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after the dialog has laid out its text;
						// an immediate scrollTo would have no content height to scroll within.
						final ScrollView scroll =
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) scroll.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				// A live stream whose URI last gave no metadata gets the empty result at once,
				// with no new request.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						trackInfoItem = item;
						ShoutcastMetadataTask.Listener callback = new ShoutcastMetadataTask.Listener()
						{
							@Override
							public void onMetadataLoaded(DownloadResult result)
							{
								// Remember a stream that returned no metadata.
								if (result == null || result == DownloadResult.empty()) lastBadHtml = item.uri;
								// The result goes to showTrackInfoDialog, which moves the dialog
								// work onto uiHandler.
								showTrackInfoDialog(item, result);
							}
						};
						ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
						currentTask = task;
						task.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfoDialog(item, DownloadResult.empty());
					}
				}
				else
				{
					trackInfoItem = item;
					// Tag lookups for non-live items first show the dialog with the item's own
					// fields. They then post the tag values, which run after that first post on
					// the same handler queue and overwrite the cleared artist, album and year
					// before showDialog prepares the dialog again.
					ShoutcastTreeTask.Listener callback = new ShoutcastTreeTask.Listener()
					{
						@Override
						public void onMetadataLoaded(final String title, final String album, final String artist, final String year)
						{
							showTrackInfoDialog(item, DownloadResult.empty());
							uiHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									// An empty or missing tag title keeps the item title set by
									// showTrackInfoDialog.
									if (title != null && title.length() > 0)
									{
										trackTitle = title;
									}
									trackAlbum = album;
									trackArtist = artist;
									trackYear = year;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					};
					String url;
					if (item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(callback);
						currentTask = task;
						try
						{
							url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets are read relative to the playlist folder; folder "music" and
							// URI "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder)) url = folder + "/" + url;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
							// Returns after starting the asset task, so the remote task below is
							// only for non-asset items.
							return;
						} catch (IOException e)
						{
							// If the asset cannot be opened, the task is dropped and the dialog
							// opens with the item's own fields.
							e.printStackTrace();
							currentTask = null;
							trackInfoItem = null;
							if (uiHandler != null) uiHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfoDialog(item, DownloadResult.empty());
								}
							});
							return;
						}
					}
					RemoteMetadataTask task = new RemoteMetadataTask(callback);
					currentTask = task;
					task.execute(new String[] { item.uri });
				} // if
			}
			else
			{
				// trackInfoItem is null, for example after a dialog restore without a saved item;
				// the user gets an error toast instead of a dialog.
				if (uiHandler != null) uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(Radio46205.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				});
			}
			break;
		default:
			break;
		} // switch
	} // onPrepareDialog

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each code maps to its setItemAsSound type, as in setRingtoneWithPermission, using the
	 * position stored before the request. The pending request is cleared whatever the answer, and
	 * an empty grant array counts as a refusal.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
		case REQUEST_PERMISSION_RINGTONE:
			if (grantResults.length > 0)
			{
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(pendingRequestValue, 1);
			}
			break;
		case REQUEST_PERMISSION_NOTIFICATION:
			if (grantResults.length > 0)
			{
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(pendingRequestValue, 2);
			}
			break;
		case REQUEST_PERMISSION_ALARM:
			if (grantResults.length > 0)
			{
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(pendingRequestValue, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}

	/**
	 * Only for expandable playlists: an EXPANDED status triggers a new expansion and a SAVED one a
	 * reload with a maximum age of 86400000 milliseconds; other statuses do nothing.
	 */
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.onActivityRestart();
			PlaylistStatus status = Radio46205_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000);
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume()
	{
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The description's scroll offset is read from the live dialog view, so it is only updated
	 * while the dialog is showing. trackInfoItem is written only when a lookup is in progress.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
		outState.putBoolean(NEEDS_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Player type preference is read first, then the service is bound once (serviceBindRequested
	 * stops a second bind while one is pending). The three receivers are registered only if onStop
	 * has cleared them, and the controls are refreshed from whatever service state is known.
	 */
	protected void onStart()
	{
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound)
		{
			if (!serviceBindRequested)
			{
				serviceBindRequested = true;
				// The bind intent carries the START action and player type 3; BIND_AUTO_CREATE
				// creates the service if it is not running.
				Intent startIntent =
					new Intent("quavonix.british.radio.ws.audio.action.START", null,
					this, AudioService.class);
				startIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("quavonix.british.radio.ws.broadcast.STATE_CHANGED");
			intentFilter.addAction("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("quavonix.british.radio.ws.broadcast.POSITION_CHANGED");
			intentFilter.addAction("quavonix.british.radio.ws.broadcast.TRACK_CHANGED");
			intentFilter.addAction("quavonix.british.radio.ws.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("quavonix.british.radio.ws.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("quavonix.british.radio.ws.Radio46205.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("quavonix.british.radio.ws.Radio46205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("quavonix.british.radio.ws.Radio46205.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("quavonix.british.radio.ws.Radio46205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("quavonix.british.radio.ws.Radio46205.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache task, unbinds, unregisters the receivers and drops the cached title and
	 * seek bar views so they are looked up again after restart.
	 */
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && Radio46205_PlaylistManager.isSavingOrExpanding(this) == false)
			savePlaylist();
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound)
		{
			// Unbinding does not call onServiceDisconnected, so both binding flags are reset here
			// for the next onStart to bind again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A swatch of 0xffffffff leaves the controls' background alone; the foreground color goes to
	 * applyToolbarColor, which takes the same value as a request for the theme color.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int foregroundColor)
	{
		if (swatchColor != 0xffffffff)
		{
			this.swatchColor = swatchColor;	
			{
				LinearLayout v = (LinearLayout)findViewById(R.id.music_controls);
				if (v != null) v.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarColor(foregroundColor);
	}

	protected void onUserLeaveHint()
	{
	}

	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles the audio cache state of the playlist items in the background.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio46205 activity;

		final protected Object doInBackground(Object[] parms)
		{
			Playlist playlist = activity.playlist;
			boolean majorChanges = false;
			if (playlist != null && activity.audioCacheService != null)
			{
				boolean online = NetworkState.canUseCache();
				boolean wifi = NetworkState.canDownload();
				if (activity.audioService != null)
				{
					// When the service holds this playlist, its current item is the one that gets
					// the live player state; otherwise AudioItem.empty() stands in so no item
					// matches.
					boolean enumerateAlbum =
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem nomad = enumerateAlbum ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for(int i=0; i<itemCount; i++)
					{
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isNomad = item.matches(nomad);
							if (activity.audioCacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A complete record keeps its flag only while the cache can be
								// used and its file exists; otherwise it is marked incomplete. A
								// DOWNLOADED but incomplete record becomes complete under the same
								// test, or goes back to NONE.
								if (cacheItem.complete)
								{
									// Clear the cached flag if the file is gone.
									if (!(online && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setComplete(url, false);
										majorChanges = true;
									}
								}
								else
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (online && activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setComplete(url, true);
									else
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									majorChanges = true;
								}
								// Queued downloads start only when downloads are allowed and the
								// item is cacheable and not live.
								CacheItem.CacheState currentState = cacheItem.state;
								if (wifi && currentState == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.audioCacheService.download(item.uri);
								}
								else
								if ((currentState == CacheItem.CacheState.PLAYING ||
									currentState == CacheItem.CacheState.STREAMING) &&
									(!enumerateAlbum || !isNomad))
								{
									// Any other item still marked PLAYING or STREAMING is set to
									// STOPPED, so only one row shows as active.
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									majorChanges = true;
								}
							}
							// Mark the current item with the player's state.
							if (enumerateAlbum && isNomad)
							{
								// The current item takes STREAMING, PLAYING or PAUSED from the
								// service. In any other state, continue skips it without counting
								// a change.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
								else
								if (activity.audioService.isPaused())
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								else
										continue;
								majorChanges = true;
							} // if
						} // item != null
					} // for
				}
				else
				{
					// With no service connected, only the complete and downloaded records are
					// checked against the files; player states are left as they are.
					int itemCount = activity.playlist.size();
					for(int i=0; i<itemCount; i++)
					{
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.audioCacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.complete)
								{
									if (online && activity.cachedFileExists(cacheItem.fileName))
										continue;
									activity.audioCacheService.setComplete(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (online && activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setComplete(url, true);
									else
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								majorChanges = true;
							}
						}
					}
				}
			}
			// Boxed because the raw AsyncTask passes results as Object.
			return new Boolean(majorChanges);
		} // doInBackground

		protected final void onCancelled()
		{
		}

		final protected void onPostExecute(Object result)
		{
			boolean majorChanges = ((Boolean)result).booleanValue();
			// Rows are redrawn only if the task was not cancelled, something changed and the list
			// view still exists.
			if (!isCancelled() && majorChanges && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

	} // class CacheSyncTask

} // class Radio46205
