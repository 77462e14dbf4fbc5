/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * keeping the play and pause buttons, the elapsed time and the track title in step with that
 * service's local broadcasts. The playlist either comes back from Radio45131_PlaylistManager,
 * which loads, expands and saves it in the background and answers by broadcast, or is built right
 * away from resource arrays when it cannot be expanded. onStart binds the service and registers
 * the receivers, and onStop saves, unbinds and unregisters them, so the playlist and audioService
 * fields are shared state rewritten from many callbacks. A long press offers ringtone, share and
 * track-info actions; the track-info path fetches metadata in the background behind a progress
 * dialog.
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
 * Callbacks arrive from two sides: onClick serves the control buttons wired up in onCreate, while
 * onItemClick and onCreateContextMenu are called by the PlaylistAdapter, which refreshPlaylistView
 * builds with this activity passed in as its listeners.
 */
public class Radio45131 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable is
     * its only use here.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from AppText.getDefaultResId, and the share
     * actions use it for fallback text when nothing is playing.
     */
    int appId = -1;

    /**
     * Set in onCreate from Playlist.isExpandable or restored from saved state. It decides whether
     * the playlist goes through the playlist manager service, whether onStop saves it and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * Captured in onCreateOptionsMenu only when needRefreshAction is set, and null otherwise, so
     * showRefreshItem and hideRefreshItem test it before use.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show the refresh progress that arrived before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item entirely; it is set only for an
     * expandable playlist.
     */
    private boolean needRefreshAction;

    // Playlist of audio items
    private Playlist playlist;

    // Audio service
    private AudioService audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time while the first
     * connection is still pending; onStop clears it with serviceBound.
     */
    private boolean serviceBindingRequested = false;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * When set, the first track is played once the service and the playlist are both available;
     * onCreate clears it, and it is reset after each auto-play attempt.
     */
    private boolean pendingAutoPlay;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Set by the cache connection; the cache-dependent code paths test audioCacheService itself
     * rather than this flag.
     */
    private boolean cacheBound;

    // Set ringtone service
    private SetRingtoneReceiver setRingtoneReceiver;

    // Async task to get track info
    ShoutcastTreeTask trackInfoTask;

    // Async task to sync the audio cache with the playlist
    private CacheSyncTask cacheSyncTask;

    /**
     * True while the track-info dialog (id 2) is meant to be on screen; its OK and cancel handlers
     * clear it, onSaveInstanceState stores it, and onCreate uses it to pass a zero max age to
     * loadPlaylist.
     */
    boolean showingTrackInfo;

    /**
     * One Toast is kept and reused by showToast, so a quick series of messages replaces the shown
     * text instead of queueing separate toasts.
     */
    private Toast toast = null;
    /**
     * Both colors start at the same constant and are replaced by applyToolbarColors, which
     * onCreate calls with -1 and onToolbarSwatchReady calls again with the swatch value.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;

    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
     * reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields are the content of the info dialog. showTrackInfo,
     * TrackInfoTaskListener and AssetInfoErrorRunnable write them, onPrepareDialog reads them, and
     * they round-trip through the saved instance state so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while metadata for this item is being fetched. It is written before showDialog(3)
     * so onPrepareDialog knows what to fetch, and a restored non-null value makes onCreate treat
     * the screen as still waiting for track info.
     */
    AudioItem pendingTrackInfoItem;

    // Last stream URL for which track info was shown
    volatile String lastBadHtml;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
     * consumed once, by onServiceConnected or refreshPlaylistView, and reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * All receivers of this activity register here, so they hear only broadcasts sent inside this
     * app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view was not found; it is
     * saved across recreation and compared with R.string.no_track to decide whether a stopped
     * player should blank the title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * A ringtone request waiting on a permission dialog or the system settings screen; -1 means no
     * request, and each path that finishes, declines or cancels the request sets both fields back
     * to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;

    /**
     * These flags gate the context-menu actions and the share action-bar item; with their starting
     * values only the share entry is added, beside the track-info entry that every non-null item
     * gets.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Created on the thread that constructs the activity, which is the main thread, so the
     * runnables posted to it may touch views.
     */
    private final Handler handler = new Handler();

    private static boolean firstRun = true;

    /**
     * Screen rotation recorded once in onCreate from the default display.
     */
    private int lastRotation = -1;

    /**
     * Refresh the UI and install the playlist when the audio service is connected.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The binder carries a reference to the service; the null checks below cover the case
        // where that reference yields null. serviceBound is set before the UI refresh so later
        // calls see a bound state.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            // Cast the IBinder and get AudioService instance.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Update UI fields.
            refreshPlaybackUi();

            // Blink the time while paused.
            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Get service's playlist, or install local playlist if necessary.
            if (playlist != null && audioService != null) {
                // An empty or missing service playlist is replaced by this activity's playlist,
                // with auto-play off so installing it does not start sound by itself.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already plays the same playlist, its instance is adopted so
                    // the activity and the service share one current index and player state; a
                    // different playlist in the service is left untouched.
                    if (playlist.isSamePlaylist(servicePlaylist)) {

                        // Continue processing with the service's playlist.
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Update the UI.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // autoPlayTrack takes priority over pendingAutoPlay; both are cleared after use so
                // a reconnection does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    // Autoplay done.
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        // Only the flag is cleared; the audioService reference keeps its last value until
        // onDestroy sets it to null.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connect to audio cache service so we can track downloads.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // The two cache calls run in this order: the service is first switched to
        // "audio_cache.dat", then "Radio45131_cache.dat" is loaded and merged.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            // Cast the IBinder and get AudioCacheService instance.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Associate the audio cache service with the cache file
            // and load it into memory.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio45131_cache.dat");
        }

        // trackInfoLoader is dropped along with the binding.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    private PlaylistLoader trackInfoLoader;

    /**
     * Flag for blinking Current Time text.
     */
    private boolean timeVisible = false;

    /**
     * Handles hiding and showing the current time.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        // Each tick applies the current flag and then flips it, so with timeVisible false the
        // first tick hides the time and the second shows it again. Callers stop the blinker and
        // force the view visible when playback resumes or stops.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    private SeekBar seekBar;
    private TextView timeCurrentView;

    /**
     * Updates the SeekBar if a track is playing/paused and also schedules itself
     * to run again in 1 second.
     */
    private Runnable progressUpdater = new Runnable() {
        // The updater reposts itself one second later only while the service reports playing, so
        // pausing or stopping ends the loop. A position of -1 means the service has none; the seek
        // bar gets -1 and the time reads "0:00".
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar the time view both shows the time and carries the delayed
                    // repost.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Broadcast receiver for Set Ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Listens for the set-ringtone service's success and error actions registered in onStart;
         * neither action changes any state of the activity.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "quavonix.british.radio.ws.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Perform background audio caching.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Every read of playlist and service state goes through this reference, so it must be set
         * before the task is executed.
         */
        Radio45131 activity;

        /**
         * Reconciles each tracked playlist item's cache record with the files on disk and with
         * what the audio service is playing, and returns TRUE when any record changed so that
         * onPostExecute redraws the list. NetworkState.canUseCache gates whether a cached file
         * counts as present, and NetworkState.canDownload gates new downloads.
         */
        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist playlist = activity.playlist;
            boolean isItemsChanged = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheOnWiFi = NetworkState.canUseCache();
                boolean cacheOnMobile = NetworkState.canDownload();
                if (activity.audioService != null) {

                    // Audio service is running.
                    boolean variableItem = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem trackItem = variableItem ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop tests isCancelled on each item, so the cancel(true) in onStop ends
                    // it between items.
                    for (int iterator = 0; iterator < count && !isCancelled(); iterator++) {
                        AudioItem item = activity.playlist.getItem(iterator);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean itemIsTrackPlaying = item.matches(trackItem);
                            if (activity.audioCacheService.isTracked(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // A record marked complete whose file cannot be confirmed is
                                // marked incomplete again. A DOWNLOADED record that is not yet
                                // complete becomes complete if its file exists, or goes back to
                                // NONE if not.
                                boolean itemIsHeld = cacheItem.complete;
                                if (itemIsHeld) {
                                    boolean itemIsCached = cacheOnWiFi && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!itemIsCached) {
                                        activity.audioCacheService.setComplete(itemUri, false);
                                        isItemsChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean itemIsCached = cacheOnWiFi && activity.isCachedFileAvailable(cacheItem.fileName);
                                        if (itemIsCached) {
                                            activity.audioCacheService.setComplete(itemUri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        isItemsChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only when downloading is allowed,
                                // the item is cacheable and it is not a live stream. A PLAYING or
                                // STREAMING record for an item the service is not playing is reset
                                // to STOPPED.
                                if (cacheOnMobile && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!variableItem || !itemIsTrackPlaying)) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    isItemsChanged = true;
                                }
                            }
                            // The item the service is playing gets STREAMING or PLAYING depending
                            // on how the service plays it, or PAUSED; an item in any other service
                            // state keeps its record.
                            if (variableItem && itemIsTrackPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    isItemsChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    isItemsChanged = true;
                                }
                            }
                        }
                    }
                } else {

                    // Audio service is not running.
                    int count = activity.playlist.size();
                    // With no service, only the file-presence checks run, because there is no
                    // playing item to compare states with.
                    for (int iterator = 0; iterator < count && !isCancelled(); iterator++) {
                        AudioItem item = activity.playlist.getItem(iterator);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.isTracked(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                boolean itemIsHeld = cacheItem.complete;
                                if (itemIsHeld) {
                                    boolean itemIsCached = cacheOnWiFi && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!itemIsCached) {
                                        activity.audioCacheService.setComplete(itemUri, false);
                                        isItemsChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean itemIsCached = cacheOnWiFi && activity.isCachedFileAvailable(cacheItem.fileName);
                                        if (itemIsCached) {
                                            activity.audioCacheService.setComplete(itemUri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        isItemsChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(isItemsChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task or a run with no changes leaves the list
         * alone.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Broadcast receiver for AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver for audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service plays this activity's playlist, so events
         * for another playlist never change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaybackActive() == false) {
                return;
            }

            if ("quavonix.british.radio.ws.broadcast.STATE_CHANGED".equals(action)) {

                // Extract the player state.
                String stateName = intent.getStringExtra("quavonix.british.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlayerState constant exactly, since
                // Enum.valueOf throws for any other name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                // Update the UI.
                switch (state) {
                    // Preparing shows the new title, switches to the pause button and resets the
                    // progress to zero with the time shown steadily.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Update control buttons.
                        updatePlayButtons(true);

                        // Manage audio progress bar.
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // first. The title is blanked unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        // Update control buttons.
                        updatePlayButtons(false);

                        // Manage audio progress bar.
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Erase the track title from the status text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi restarts the one-second progress updater, which stopped
                    // itself when playback last ended.
                    case Playing:
                        // Show the track title and position.
                        refreshPlaybackUi();

                        // Force the play/pause UI to be updated.
                        updatePlayButtons(true);

                        // Manage audio progress bar.
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Pausing keeps the last time on screen and makes it blink.
                    case Paused:
                        // Force the play/pause UI to be updated.
                        updatePlayButtons(false);

                        // Manage audio progress bar.
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Notify adapter that something may have changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("quavonix.british.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, which shows as "0:00".
                    int seekPosition = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no-track string. For example, with the
                // service stopped and the title showing "Song A", a new non-empty text is replaced
                // by "" so the stopped player shows no title.
                String nowPlayingText = intent.getStringExtra("quavonix.british.radio.ws.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // The player is stopped, so clear the text.
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("quavonix.british.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("quavonix.british.radio.ws.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title in place.
                String message = intent.getStringExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Broadcast receiver for PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quavonix.british.radio.ws.Radio45131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's playlist with the previous one; a service with no playlist also
                // counts.
                boolean shouldContinuePlaying =
                        audioService != null
                                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // getPlaylistMode is also called before the replacement, so a freshly loaded
                // playlist without its own shuffle mode inherits the previous playlist's mode. On
                // load only missing modes are filled; on expansion both are overwritten.
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist freshPlaylist = Radio45131_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    if (playlist.repeatMode == null) {
                        playlist.repeatMode = repeatMode;
                    }
                    if (playlist.shuffleMode == null) {
                        playlist.shuffleMode = shuffleMode;
                    }

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    // A loaded playlist is saved back through the manager right away.
                    savePlaylist();

                    // Keep playing if we were playing.
                    if (shouldContinuePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // Blink the time while paused.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("quavonix.british.radio.ws.Radio45131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing saved to load, the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("quavonix.british.radio.ws.Radio45131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldContinuePlaying =
                        audioService != null
                                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist freshPlaylist = Radio45131_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Keep playing if we were playing.
                    if (shouldContinuePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress ends whether or not the manager supplied a playlist.
                hideRefreshItem();
            } else if ("quavonix.british.radio.ws.Radio45131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("quavonix.british.radio.ws.Radio45131.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error ends the refresh progress; load and save errors change
                // nothing. The status name must match a PlaylistStatus constant or valueOf throws.
                String playlistStatus = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hand the fresh playlist to the audio service, keeping the service's current track
     * selected in it when the service already plays a matching playlist.
     */
    private void syncWithServicePlaylist(Playlist freshPlaylist) {
        // Both callers assign the playlist field before calling, so playlist and freshPlaylist are
        // the same object here. When the service holds a different-looking playlist that is still
        // the same playlist, the service's current track is carried over: its stored index is kept
        // if it still points at the service's current item, otherwise the item is looked up in the
        // new list, first as an item and then by URI. For example, stored index 4 whose entry no
        // longer matches, with the item found at 2, makes 2 current. The fresh playlist then
        // replaces the service's.
        if (audioService != null && freshPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing some other playlist keeps it; nothing is handed over.
                    if (!servicePlaylist.isSamePlaylist(freshPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = freshPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = freshPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // A lookup that found nothing leaves -1, which isValidIndex rejects, so the
                    // fresh playlist keeps its own current index.
                    if (freshPlaylist.isValidIndex(currentTrack)) {
                        freshPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                freshPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(freshPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Play the specified track if it exists.
     *
     * @param trackPosition The track number.
     */
    private void playTrack(int trackPosition) {

        if (playlist != null) {
            // Indicate that we are playing this item.
            playlist.setCurrentIndex(trackPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackPosition) : null;

        if (audioItem != null && audioService != null) {
            // Send the new playlist and position to the service.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Now start playback.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", trackPosition);
            startService(intent);

            // Forget the old track title view.
            trackTitleView = null;

            // Bind to the service if necessary.
            if (serviceBound == false) {
                // When not yet bound, the same play intent is used to bind; the UI refresh then
                // happens in onServiceConnected.
                serviceBindingRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Update UI fields based on player state.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasCurrentTrack()) {
                // Set the track title if necessary.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Start the progress indicator updater.
                int currentPosition = audioService.getPosition();
                setTimeText((currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            // Show the correct play button icon based on current state.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Update the Play/Pause buttons based on the specified state.
     *
     * @param isPlaying If true, indicates the player is playing so update the
     *                  Play/Pause buttons accordingly.
     */
    private void updatePlayButtons(boolean isPlaying) {

        // A service playing another playlist always shows the play button here. Play and pause are
        // never visible together: one is GONE whenever the other is VISIBLE.
        isPlaying = isPlaying && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set the play time text.
     *
     * @param text The text to show.
     */
    private void setTimeText(String text) {
        // The view is found lazily and cached; onStop does not clear this cache.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Set the track title in the UI.
     *
     * @param title The now-playing text or message to display.
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the title view cannot be found, so saved state still
        // carries the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private TextView trackTitleView;

    /**
     * Saves the current list view index in preferences.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * Gate used throughout: true only when the service is set, a playlist exists and the service
     * plays that same playlist.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds share text from an item. For example, title "Song", album "A", artist "B" and no
     * genre give "Song (A, B)"; a shareable URI is then appended after a space, and an item
     * without a title falls back to its URI. The result is always passed through the listening_to
     * string format, with an empty argument for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Add album, artist and/or genre if present.
                String album = item.album;
                String artist = item.artist;
                String genre = item.genre;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                if (hasAlbum || hasArtist || hasGenre) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasGenre) {
                        title += genre;
                    }
                    title += ")";
                }

                // Append the URI when it should be shared.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            } else {
                // Handle case where there is no title.
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Get the default repeat mode for newly loaded playlists.
     *
     * @return The default repeat mode.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        // Every newly loaded or expanded playlist starts with repeat off.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Set the repeat mode and show a toast with the specified string (if non-null).
     *
     * @param toastString A message describing the change.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Get the shuffle mode for newly loaded playlists.
     *
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffle = null;

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Set the playlist mode (on or off) and show a toast with the specified string (if non-null).
     *
     * @param toastString A message describing the change.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffle, String toastString) {
        // The local playlist and the service's playlist may be two objects, so both are updated.
        // shuffle must be non-null because its name is stored under "PLAYLIST_MODE".
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }
        if (audioService != null) {
            Playlist clientPlaylist = audioService.getPlaylist();
            if (clientPlaylist != null) {
                clientPlaylist.shuffleMode = shuffle;
            }
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    private SharedPreferences getPrefs() {
        // Mode 0 is Context.MODE_PRIVATE; repeat and shuffle choices go to this named file,
        // separate from the per-activity preferences used for the list position.
        return getSharedPreferences("quavonix.british.radio.ws.AudioActivity", 0);
    }

    /**
     * Show a Toast with the specified message.
     *
     * @param toastString A message describing the change.
     */
    private void showToast(String toastString) {
        if (toastString != null && toastString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    /**
     * Play the clicked track.
     *
     * @param position is the selected item.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the -1 RecyclerView reports for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Set this item as the ringtone, notification sound or alarm sound.
     */
    private void setItemAsRingtone(int trackIndex, int ringtoneType) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) == false) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Double check that we got an item.
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream can't be used.
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // If wifi device setting ringtone, explain.
        if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            this.startService(intent);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private boolean canWriteSettings() {
        boolean canAccess = true;
        // Below API 23 write access is assumed; from 23 the system setting is asked.
        if (Build.VERSION.SDK_INT >= 23) {
            canAccess = Settings.System.canWrite(this);
        }
        return canAccess;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * False without a bound cache service or with a null or empty file name; otherwise the file
     * path from the cache service must exist on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; the
        // cancel listener covers dismissal by back press or outside touch.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pending request is stored first; OK opens the system write-settings screen for this
     * package under request code 50, which onActivityResult matches, while cancel or dismissal
     * clears it.
     */
    private void requestWriteSettingsPermission(int pendingRequestType, int pendingTrackIndex) {
        pendingRingtoneType = pendingRequestType;
        pendingTrackPosition = pendingTrackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionIntent.setData(Uri.parse("package:quavonix.british.radio.ws"));
                            startActivityForResult(permissionIntent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackPosition = -1;
                }
            });
    }

    /**
     * Storage permission is checked before anything is written; the permission request uses the
     * request type (1, 2 or 3) as its request code so onRequestPermissionsResult can map the
     * answer back. With permission already granted the ringtone is set at once and the pending
     * fields are cleared.
     */
    private void setRingtoneWithPermission(int requestType, int trackIndex) {
        pendingRingtoneType = requestType;
        pendingTrackPosition = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed, then request it.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from the field at click time, so it
                                    // is the type stored when this dialog was opened.
                                    ActivityCompat.requestPermissions(Radio45131.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackPosition = -1;
                        }
                    });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestType);
            return;
        }

        // Request types 1, 2 and 3 stand for ringtone, notification and alarm.
        switch (requestType) {
            case 1:
                setItemAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Show the Refresh menu item as in-progress. If the menu hasn't been
     * created yet, the operation is saved for later.
     */
    private void showRefreshItem() {
        boolean startLater = false;
        if (this.refreshItem != null) {
            // expandActionView shows the refresh item's expanded view; without a menu the request
            // is kept for onCreateOptionsMenu.
            MenuItemCompat.expandActionView(this.refreshItem);
        } else {
            startLater = true;
        }
        this.startProgressWhenReady = startLater;
    }

    /**
     * Show the Refresh menu item as idle.
     */
    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Ask the Playlist Manager service to save the playlist.
     */
    private void savePlaylist() {
        // The playlist is published through setCurrentPlaylist before the service starts, so the
        // save works on this activity's current playlist.
        Intent intent = new Intent("quavonix.british.radio.ws.Radio45131.PlaylistManager.action.SAVE", null, this, Radio45131_PlaylistManager.class);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45131_playlist.json");
        Radio45131_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ask the Playlist Manager service to load the saved playlist.
     *
     * @param maxAgeMillis The maximum age of the saved playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
        // PlaylistManagerReceiver.
        Intent intent = new Intent("quavonix.british.radio.ws.Radio45131.PlaylistManager.action.LOAD", null, this,
                Radio45131_PlaylistManager.class);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45131_playlist.json");
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Show the playlist in the list view and start a requested auto-play.
     */
    private void refreshPlaylistView() {
        // The adapter is created once and later only given the new playlist, which keeps the
        // RecyclerView's adapter instance stable.
        if (recyclerView == null) {
            return;
        }

        // Update the adapter on the list view.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio45131);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        // Auto-play a requested track.
        if (autoPlayTrack >= 0) {
            boolean compatible = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !compatible)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (pendingAutoPlay) {
            boolean compatible = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !compatible)) {
                playTrack(0);
            }
        } else {
            return;
        }
        pendingAutoPlay = false;
    }

    /**
     * Ask the Playlist Manager service to expand the playlist in the background,
     * and show the refresh item as in-progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("quavonix.british.radio.ws.Radio45131.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio45131_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio45131/radio_playlist_306227_271569_45131";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio45131_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio45131_track_files);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio45131_track_titles);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio45131_track_descriptions);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio45131_track_types);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45131_playlist.json");
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * Fill in the track info fields and show the track info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) creates a new one.
                    removeDialog(3);
                    String shoutcastInfo;
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = audioItem.title;
                        shoutcastInfo = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0
                            ? (audioItem.title + newline + newline + result.getSongTitle())
                            : audioItem.title;
                        shoutcastInfo = getString(
                            result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newline
                            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                            + newline
                            + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + newline
                            + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + newline
                            + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Return true if the specified URL differs from the last one.
     */
    private boolean hasNewBadHtml(String html) {
        // With lastBadHtml still null any non-null URL counts as new; onPrepareDialog uses this to
        // skip the fetch for the stream last recorded by StreamInfoTaskListener.onFailure.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int vId = view.getId();

        // Play pushes this playlist to the service and starts it at the current index, or 0
        // without a playlist; nothing happens before the service is connected.
        if (vId == R.id.play) {
            if (audioService != null) {
                // Update AudioService with the current playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // Tell service to start the player.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (vId == R.id.pause) {
            if (audioService != null) {
                // Pause the player.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (vId == R.id.stop) {
            if (audioService != null) {
                // Stop the player.
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (vId == R.id.prev) {
            // Previous and next go through the service only while it plays this playlist;
            // otherwise just the local current index moves and the list redraws, without sound.
            if (isPlaybackActive()) {
                // Play the previous track.
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (vId == R.id.next) {
            if (isPlaybackActive()) {
                // Play the next track.
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (vId == R.id.indicator_shuffle) {
            // Only SEQUENTIAL counts as off, so any other mode, including null, switches to
            // SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (vId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Each tap moves the playlist's current repeat mode on to the next.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen. The result code is ignored and the
        // permission is checked again; when granted, the stored request is replayed and may still
        // ask for storage permission.
        if (requestCode == 50) {
            boolean canAccess = canWriteSettings();
            if (canAccess) {
                // Do we have a ringtone to set?
                if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Initialize the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio45131_activity_title);

        int layoutToUse = R.layout.radio_controls;
        // setInflatedId(View.NO_ID) lets the inflated controls keep the id from their own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(layoutToUse);
            controlsStub.setInflatedId(View.NO_ID);
            View mainView = controlsStub.inflate();
            if (mainView == null) {
                controlsStub.setVisibility(View.GONE);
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

        // Look for the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppText.getDefaultResId(this);
        }

        // Restore saved state, including whether we were waiting for track info.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // The keys here must match those written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Examine the intent that started the activity, if there is one.
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation after rotation does not
        // replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the playlist manager isn't expanding the playlist, either load it
        // or build it right here.
        if (!Radio45131_PlaylistManager.isExpanding(this)) {
            // Set indicator for whether the refresh action item should be present.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio45131_track_types,
                R.array.Radio45131_track_files);

            // An expandable playlist goes through the manager service; a fixed one is built here
            // from the resource arrays and shown at once, with no broadcast round trip.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio45131/radio_playlist_306227_271569_45131";
                expander = expander.fromResources(this, R.array.Radio45131_track_files, R.array.Radio45131_track_titles, R.array.Radio45131_track_descriptions, R.array.Radio45131_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // Playlist manager is expanding the playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio45131_track_types, R.array.Radio45131_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio45131_PlaylistManager.isLoading(this)) {
                showRefreshItem();
            }
        }

        // Ensure that volume controls apply to music playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keep track of the screen rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Initialize the colors.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track-info dialog and id 3 the progress dialog shown while metadata loads;
        // both are managed dialogs, so onPrepareDialog runs before each showing.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the pending item, so
                // no info dialog follows; removeDialog forces a fresh dialog next time.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onUserLeaveHint() {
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
     * Create the context menu.
     *
     * @param menu  the menu.
     * @param index The index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // The menu item id carries the list index and the group id carries the action, which
        // onContextItemSelected decodes. The ringtone entry also needs telephony.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handle a context menu selection.
     *
     * @param item The selected menu item.
     * @return true if the menu item is handled locally.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Id -1 carries no list index and is passed to the base class. Any group below that breaks
        // out of the switch still returns true.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int menuItemGroupId = item.getGroupId();
        switch (menuItemGroupId) {

            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // Write-settings access is needed first; without it the system screen is
                        // opened and the request resumes in onActivityResult.
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareEnabled) {
                    // Share text comes from buildNowPlayingText, falling back to the app name
                    // text; a missing item or playlist shows a toast instead of sharing.
                    Intent intent = null;
                    String toastText = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppText.getText(this, appId));
                            }

                            // Launch activity to share now playing info.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            toastText = getString(R.string.error_could_not_get_selected_item);
                        }
                    } else {
                        toastText = getString(R.string.error_no_playlist);
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    } else if (toastText != null) {
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 6:
                // Show info about the track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The pending item is set before showDialog(3), because onPrepareDialog
                        // for that id starts the fetch from this field.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Get a request code for the PendingIntent that we will be creating.
                            int requestCode = RequestCodes.next();

                            Playlist playlist = this.playlist;

                            // Prepare an intent that can play this item.
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("quavonix.british.radio.ws.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio45131_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("quavonix.british.radio.ws.extra.TITLE", trackTitle);
                            }

                            // Create an intent to load the playlist.
                            Intent loadIntent = Radio45131_PlaylistManager.createLoadIntent(this, "Radio45131_playlist.json");
                            // The load intent lets whatever fires the play intent reload the saved
                            // playlist first.
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            // Convert the play intent into a PendingIntent.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {

                                // Have the cache service play this track when its download completes.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    downloadIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable()) {
                        // Plain download with no playback afterwards; live streams and
                        // non-cacheable items are skipped.
                        if (!audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause and stop act only on the row that is current in the playlist the service
                // is playing.
                if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(itemId)) {
                    break;
                }

                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // Pause the player.
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                return true;

            case 17:
                if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(itemId)) {
                    break;
                }

                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // Stop the player.
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                return true;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean didResetTrack = false;
                    // The current track of the playing playlist seeks to 0; other tracks only have
                    // their cached progress reset, which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        didResetTrack = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        didResetTrack = true;
                    }

                    // Update the adapter to refresh the display.
                    if (didResetTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // With the cache service bound the file is deleted directly; otherwise a
                        // DELETE intent carries the item's URI to the service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("quavonix.british.radio.ws.AudioCache.action.DELETE", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        deleteIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // By default, return true, indicating that we handled the menu event.
        return true;
    }

    /**
     * Create and inflate the options menu.
     *
     * @param menu The menu to inflate.
     * @return Whether the menu was created/handled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is always shown as an action; the inner null check repeats the outer one.
        if (shareMenuVisible) {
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

        // The refresh item exists only for expandable playlists; a progress request made before
        // the menu existed is replayed here.
        if (needRefreshAction) {
            // Pick up the Refresh menu item for use by the progress indicator.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            // No Refresh action.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is placed again once the delayed ad load completes.
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and the service reference dropped so no callback after
        // destruction finds a live service through this activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called whenever a menu option in the action bar is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Shuffle choices set handled false, so the base class also receives them after the mode
        // is changed.
        boolean handled = true;
        switch (menuItem.getItemId()) {

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Handle "Share" item on the menu bar.
            case R.id.share: {
                // Send intent with whatever is now playing.
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppText.getText(this, appId));
                }

                // Launch activity to share now playing info.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }
            case R.id.refresh: {
                // The list position is saved first so the view returns to it when the expanded
                // playlist is shown.
                saveListIndex();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        if (handled == false) {
            handled = super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        // Saving the list position here means refreshPlaylistView restores it on the next visit.
        super.onPause();

        // Save the current position of the list view.
        saveListIndex();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing of a managed dialog. For id 2 each section's heading, line and
        // text are shown only when its field is non-empty; for id 3 every showing starts a new
        // fetch.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String description = trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(description);
                }
                View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabelView != null) {
                        artistLabelView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabelView != null) {
                        artistLabelView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabelView != null) {
                        albumLabelView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabelView != null) {
                        albumLabelView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabelView != null) {
                        yearLabelView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabelView != null) {
                        yearLabelView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabelView != null) {
                        shoutcastLabelView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabelView != null) {
                        shoutcastLabelView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabelView != null) {
                        descriptionLabelView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the text is laid out, restoring the
                        // position saved in onSaveInstanceState.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionLabelView != null) {
                        descriptionLabelView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                return;
            }
            case 3: {
                AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // Live streams fetch stream metadata unless the address was last recorded as
                    // failing, in which case the dialog shows at once with an empty result.
                    if (audioItem.type.isLiveStream()) {

                        // Fetch the stream's metadata unless this stream was the last one shown.
                        if (hasNewBadHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            StreamInfoTaskListener streamListener = new StreamInfoTaskListener(this, audioItem);
                            ShoutcastMetadataTask streamInfoTask = new ShoutcastMetadataTask(streamListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, DownloadResult.empty());
                        return;
                    }

                    pendingTrackInfoItem = audioItem;
                    TrackInfoTaskListener infoListener = new TrackInfoTaskListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        // Read the track info from the bundled asset.
                        AssetMetadataTask assetInfoTask = new AssetMetadataTask(infoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are opened under the playlist's folder when it is set, for
                            // example folder "music" and URI "a.mp3" give "music/a.mp3". Failure
                            // to open shows the dialog with only the title and description.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AssetInfoErrorRunnable(this, audioItem));
                            }
                            return;
                        }
                    }

                    // Read the track info from the remote file.
                    RemoteMetadataTask remoteInfoTask = new RemoteMetadataTask(infoListener);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{audioItem.uri});
                    return;
                }
                // No pending item means nothing to fetch, so the progress dialog is removed and a
                // toast explains.
                if (handler != null) {
                    handler.post(new NoTrackInfoRunnable(this));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request codes 1, 2 and 3 match the types passed to setRingtoneWithPermission. An
                // empty result array, as from an interrupted request, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Save file permission was granted, so set ringtone now.
                    setItemAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Save file permission was granted, so set notification sound now.
                    setItemAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Save file permission was granted, so set alarm sound now.
                    setItemAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Either way, reset the pending variables.
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending item is stored, so the key is absent when no fetch runs.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the info dialog is up; otherwise the last stored
        // value is written.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start rereads the player type, binds the service once and registers each receiver
        // once; the null checks prevent double registration, and onStop undoes each step.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBindingRequested) {
            serviceBindingRequested = true;
            // The binding intent carries the START action and player type 3.
            Intent intent = new Intent("quavonix.british.radio.ws.audio.action.START", null, this, AudioService.class);
            intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.british.radio.ws.broadcast.STATE_CHANGED");
            filter.addAction("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.british.radio.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.british.radio.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.british.radio.ws.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.british.radio.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.british.radio.ws.Radio45131.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.british.radio.ws.Radio45131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.british.radio.ws.Radio45131.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.british.radio.ws.Radio45131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.british.radio.ws.Radio45131.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Until the service connects, isPlaybackActive is false for a fresh service reference and
        // this call changes nothing.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving.
        if (playlistExpandable && !Radio45131_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both binding flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindingRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached title and seek bar views are dropped so they are looked up again after restart;
        // hideRefreshItem also clears any deferred refresh progress.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio45131_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or re-expand an expandable playlist.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio45131_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" argument.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int colorRed, int colorGreen) {
        // A swatch color of -1 leaves the controls background alone; colorGreen is passed on for
        // the text and icon tint.
        if (colorRed != -1) {
            this.toolbarColor = colorRed;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(colorGreen);
    }

    /**
     * With -1 the primary color comes from the toolbar theme's text color when the theme attribute
     * resolves, and otherwise keeps its previous value. The secondary color starts equal to the
     * primary one and is recomputed from the theme when possible. Play, pause, stop, the title and
     * the time are tinted with the primary color.
     */
    private void applyToolbarColors(int colorGreen) {

        // Set primary and secondary toolbar colors.
        if (colorGreen == -1) {
            // Pick a color based on the toolbar theme.
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getToolbarColors(this, toolbarTheme));
            }
        } else {
            this.primaryColor = colorGreen;
        }
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getToolbarColors(this, toolbarTheme), this.primaryColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getAnalyticsEvent() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Ties a stream metadata fetch to the activity and item it was started for.
     */
    static final class StreamInfoTaskListener implements ShoutcastMetadataTask.Listener {
    	final Radio45131 radio;
    	final AudioItem item;

    	StreamInfoTaskListener(Radio45131 radio, AudioItem item) {
    		this.radio = radio;
    		this.item = item;
    	}

    	/**
    	 * A recorded address makes hasNewBadHtml false for that stream, so the next info request
    	 * skips the fetch and shows the item without stream data.
    	 */
    	@Override
    	public final void onFailure(String s, int status) {
    		// Only statuses -3 and -1 record the stream's address; every other failure is ignored.
    		if (status != -3 && status != -1) {
    			return;
    		}
    		radio.lastBadHtml = s;
    	}

    	@Override
    	public final void onMetadataLoaded(DownloadResult result) {
    		// showTrackInfo clears the task fields and shows the dialog on the main thread.
    		radio.showTrackInfo(item, result);
    	}
    }

    static final class TrackInfoTaskListener implements ShoutcastTreeTask.Listener {
    	final Radio45131 radio;
    	final AudioItem item;

    	TrackInfoTaskListener(Radio45131 radio, AudioItem item) {
    		this.radio = radio;
    		this.item = item;
    	}

    	/**
    	 * Closes the progress dialog and fills the info fields; the title comes from the playlist
    	 * item. For example, album "X" with a null artist and year stores those nulls, and
    	 * onPrepareDialog then hides the artist and year sections.
    	 */
    	@Override
    	public final void onMetadataLoaded(String title, String album, String artist, String year) {
    		radio.removeDialog(3);
    		radio.trackInfoTask = null;
    		radio.trackInfoTitle = item.title;
    		if (album != null || artist != null || year != null) {
    			radio.trackInfoArtist = artist;
    			radio.trackInfoAlbum = album;
    			radio.trackInfoYear = year;
    		} else {
    			// With no tags, the artist, album and year are cleared so values from an earlier
    			// track do not show.
    			radio.trackInfoArtist = "";
    			radio.trackInfoAlbum = "";
    			radio.trackInfoYear = "";
    		}
    		radio.trackInfoShoutcast = "";
    		radio.trackInfoDescription = item.description;
    		radio.trackInfoScrollY = 0;
    		radio.showingTrackInfo = true;
    		radio.pendingTrackInfoItem = null;
    		radio.showDialog(2);
    	}
    }

    /**
     * Posted when the asset file cannot be opened: the dialog still shows, with only the item
     * title and description.
     */
    static final class AssetInfoErrorRunnable implements Runnable {
    	final Radio45131 radio;
    	final AudioItem item;

    	AssetInfoErrorRunnable(Radio45131 radio, AudioItem item) {
    		this.radio = radio;
    		this.item = item;
    	}

    	@Override
    	public final void run() {
    		radio.removeDialog(3);
    		radio.trackInfoTask = null;
    		radio.pendingTrackInfoItem = null;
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

    /**
     * Posted when the progress dialog is prepared with no pending item; it removes that dialog and
     * shows a long toast.
     */
    static final class NoTrackInfoRunnable implements Runnable {
    	final Radio45131 radio;

    	NoTrackInfoRunnable(Radio45131 radio) {
    		this.radio = radio;
    	}

    	@Override
    	public final void run() {
    		radio.removeDialog(3);
    		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
    				.show();
    	}
    }
}
