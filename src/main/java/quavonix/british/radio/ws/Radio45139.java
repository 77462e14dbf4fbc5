/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls that drive an
 * AudioService bound in onStart and unbound in onStop. A non-expandable playlist is built at once
 * from resource arrays; an expandable one is loaded, expanded and saved by
 * Radio45139_PlaylistManager, whose results come back as local broadcasts. Player state, position,
 * title and errors arrive through AudioServiceReceiver and are shown only while the service holds
 * this playlist. A per-track context menu fetches track info into a progress dialog and then an
 * info dialog, shares a track, or sets it as a sound once permissions allow.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so row taps reach onItemClick and row menus reach onCreateContextMenu
 * with the row index.
 */
public class Radio45139 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * One checker is shared by every instance; isParentReachable passes it this activity and the
     * key "material".
     */
    private static AndromoActivity.ParentChecker sharedBuilder = new AndromoActivity.ParentChecker();
    /**
     * The one file name used for loading, saving and expanding through the playlist manager, and
     * inside the reload intent built for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Radio45139_playlist.json";
    /**
     * Request codes 1, 2 and 3 each stand for one sound type, mapped in requestRingtonePermission
     * and onRequestPermissionsResult to ringtone, notification sound and alarm sound; the same
     * code is parked in pendingPermissionRequestCode while the write-settings screen is open.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_2 = 2;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_3 = 3;
    /**
     * Identifies the return from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * -1 means not yet set; onCreate fills it from AppText.getDefaultResId, and it is then passed
     * to AppText.getText to build the fallback share text.
     */
    int accentColor = -1;
    /**
     * -1 means no request is waiting. Both pending fields are set together when a sound request
     * starts and reset to -1 after a permission result, a dialog cancel or a refused
     * write-settings screen.
     */
    private int pendingPermissionRequestCode = -1;
    /**
     * Despite its name this holds the playlist index of the chosen track: onContextItemSelected
     * passes the index as the second argument of the request methods, and setAsRingtone receives
     * it as its index parameter.
     */
    private int pendingRingtoneType = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType preferredMode = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Kept between calls so showToast replaces the text of one toast instead of creating a new
     * toast per message.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both colours start at the same literal and are recomputed by applyThemeColors; only
     * defaultColor is applied to the control views.
     */
    private int defaultColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;
    // Service binding
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and reset in onStop together with serviceBound; with
     * serviceBound it stops onStart from binding a second time before the connection callback
     * arrives.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Set in onServiceConnected and nulled in onDestroy; onServiceDisconnected leaves it in place,
     * so it can outlive the binding.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection; while it is null, download and delete requests fall back to
     * starting AudioCacheService with an intent, and cancel requests are skipped.
     */
    private AudioCacheService audioCacheService;
    private PlaylistLoader cacheObserver;
    /**
     * These flags decide which context-menu entries are added and whether their handlers act; as
     * initialised, only sharing is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    // Playlist
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that must be expanded through the playlist
     * manager; it is saved in the instance state and gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the service and the playlist are ready; onCreate sets it
     * false and onServiceConnected or refreshAdapter clears it after use.
     */
    private boolean autoPlayOnConnect;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    // UI
    private boolean blinkState = false;
    /**
     * Last text passed to setTrackTitle; kept even when the title view is missing so it can be
     * saved under "StatusText" and shown again after recreation.
     */
    private String statusText;
    /**
     * Built on the thread that constructs the activity, so runnables posted from the metadata
     * listeners run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The inflated info dialog content, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, applied by a posted scrollTo in onPrepareDialog and reset
     * to 0 each time fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the info dialog (id 2); these fields are filled by fillTrackInfo and the tag
     * listener, saved in onSaveInstanceState and restored in onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; while non-null the progress dialog (id 3) is pending, and
     * it is parcelled under "GettingTrackInfo" so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; declared as ShoutcastTreeTask yet assigned ShoutcastMetadataTask,
     * AssetMetadataTask and RemoteMetadataTask instances, so those types are assignable to it. It
     * is cancelled in onDestroy or when the progress dialog is cancelled.
     */
    ShoutcastTreeTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata request returned null; isNewBadHtml compares
     * against it so a repeated info request for that stream skips the network.
     */
    volatile String lastBadHtml;
    /**
     * Rotation of the default display read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none, and it is reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Each receiver is registered in onStart and unregistered and nulled in onStop, so null means
     * not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu is not built yet or the refresh entry was
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh progress should show once refreshItem exists; saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu entry is kept; set when the playlist is expandable and saved as
     * "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * True while the info dialog should be open; both dialog buttons clear it, and a restored true
     * value makes onCreate pass a zero maximum age to loadPlaylist.
     */
    boolean showingTrackInfo;

    /**
     * Control views are found lazily by id; seekBar and trackTitleView are nulled in onStop, so
     * they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedBuilder.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The analytics title is the same string resource used as the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(quavonix.british.radio.ws.R.string.Radio45139_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Binding callbacks for the AudioService. On connect it syncs the controls, then reconciles
     * playlists: if the service already holds a non-empty playlist that is the same as ours, the
     * activity adopts the service's instance so both share one current index; if the service has
     * none or an empty one, ours is handed over. Any pending auto-play then runs once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceRef; the cast fixes the expected
            // service type.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the reconciliation below, so it compares against whichever playlist the
            // activity already holds.
            syncPlayerUi();
            // A paused service on this playlist is shown by blinking the elapsed time, as the
            // Paused broadcast would do.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                final Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // Adopting the service's object also replaces the adapter's playlist, so the
                    // list shows the service's selection.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        // Player type 3 is the value set on every path that hands this playlist to
                        // the service and is also sent as the PLAYER_TYPE extra.
                        audioService.playerType = 3;
                        // Auto-play is switched off on the service; starting playback is left to
                        // playTrack and the checks below.
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launch intent wins over autoPlayOnConnect; both are
                // cleared and the method returns so only one track starts.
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

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Callbacks for AudioCacheService: on connect it selects the shared cache file
     * "audio_cache.dat" and then calls loadAndMerge with this screen's own cache file, in that
     * order; on disconnect it clears cacheBound and cacheObserver.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio45139_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Blink driver used while paused: each tick flips the time view's visibility through
     * blinkState, and stopBlinking stops it and forces the view visible again.
     */
    private final Blinker progressTicker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays: -1 means no position and shows
     * "0:00", any other value is formatted by TimeFormatter. It reposts itself on the seek bar
     * when present, otherwise on the time view, and stops rescheduling as soon as the service
     * reports it is not playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the controls and list, restores saved state, then obtains a playlist: built directly
     * from resources when not expandable, or requested from the playlist manager, whose broadcast
     * fills it later. The service is not bound yet, so anything that needs audioService waits for
     * onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the local receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(quavonix.british.radio.ws.R.string.Radio45139_activity_title);

        final ViewStub stub = (ViewStub) findViewById(quavonix.british.radio.ws.R.id.music_controls);
        if (stub != null) {
            // Set target layout resource Id and inflate the controls
            stub.setLayoutResource(quavonix.british.radio.ws.R.layout.radio_controls);
            // An inflated id of View.NO_ID keeps the id the inflated layout declares for itself.
            stub.setInflatedId(View.NO_ID);
            final View inflatedView = stub.inflate();

            // If nothing is inflated the stub is set to GONE so it takes no space in the layout.
            if (inflatedView == null){
                stub.setVisibility(View.GONE);
            }
        }

        // Setup buttons
        if (playButton == null) {
            // Each button is found once and routed to onClick, which dispatches on the view id.
            playButton = (ImageButton) findViewById(quavonix.british.radio.ws.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(quavonix.british.radio.ws.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(quavonix.british.radio.ws.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Setup RecyclerView
        recyclerView = (RecyclerView) findViewById(quavonix.british.radio.ws.R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the unset value -1 is replaced, so a colour set earlier is kept.
        if (accentColor == -1) {
            accentColor = AppText.getDefaultResId(this);
        }
        // Set when the info dialog or its fetch must resume; its only effect here is a zero
        // maximum disk age below.
        boolean startTrackInfoTask = false;

        if (savedInstanceState != null) {
            // Restore track info display
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A restored open info dialog counts as resuming track info.
            if (showingTrackInfo) {
                startTrackInfoTask = true;
            }
            // The key matches the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Were we paused in the middle of getting track info?
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A restored pending item means the progress dialog was open; onPrepareDialog for id 3
            // restarts the fetch from it.
            if (pendingItem != null) {
                startTrackInfoTask = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Redisplays the last title at once instead of waiting for a broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored so onCreateOptionsMenu can show the refresh progress for a refresh that was
            // running.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreation after a rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayOnConnect = false;

        // When the manager is not loading, decide here whether to expand; when it is, the running
        // load reports through PlaylistManagerReceiver once onStart registers it.
        if (!Radio45139_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(Radio45139.this,
                    quavonix.british.radio.ws.R.array.Radio45139_track_types, quavonix.british.radio.ws.R.array.Radio45139_track_files);
            if (playlistExpandable) {
                // Expand and refresh the playlist!
                needRefresh = true; // show refresh action
                // Maximum age of the saved copy: 24 * 60 * 60 * 1000 = 86,400,000 ms on a normal
                // start, or 0 when the info dialog is open or being fetched.
                final long maxDiskAge = (!showingTrackInfo && !startTrackInfoTask) ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylist(maxDiskAge); // refresh if too old (allow disk copy to be up to 24 hours old)
            }
            else {
                // Non-expandable path: the playlist is built in memory from the files, titles,
                // descriptions and types arrays, with the same name and modes that expandPlaylist
                // uses. On a first start getShuffleMode finds no playlist and no service, so the
                // mode is SEQUENTIAL.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio45139.this);
                builder.name = "Radio45139/radio_playlist_306227_271569_45139";
                final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(Radio45139.this,
                        quavonix.british.radio.ws.R.array.Radio45139_track_files, quavonix.british.radio.ws.R.array.Radio45139_track_titles,
                        quavonix.british.radio.ws.R.array.Radio45139_track_descriptions, quavonix.british.radio.ws.R.array.Radio45139_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // Creates the adapter for the new playlist and restores the saved scroll position.
                refreshAdapter();
            }
        }
        else {
            // After recreation these flags come from the saved state; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(Radio45139.this,
                        quavonix.british.radio.ws.R.array.Radio45139_track_types, quavonix.british.radio.ws.R.array.Radio45139_track_files);
            }
            // An expansion already in progress gets its refresh progress shown again.
            if (Radio45139_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(Radio45139.this, (LinearLayout) findViewById(quavonix.british.radio.ws.R.id.contentAdLayout));

        // Detect current display rotation
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive colours from the toolbar theme; onToolbarSwatchReady
        // repeats this later with the swatch colour.
        applyThemeColors(-1);
    }

    /**
     * Binds the player service and registers the three local receivers; onStop undoes each step,
     * so they are set up again on every start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        preferredMode = PodcastPreferences.getPlayerType(this);

        // Binding only when neither bound nor binding prevents a second connection while the first
        // callback is still pending.
        if (!serviceBound && !serviceBinding) {
            // Start playback service if it isn't already running
            serviceBinding = true;
            // The bind intent carries the START action and player type 3.
            final Intent intent = new Intent("quavonix.british.radio.ws.audio.action.START", null, this, AudioService.class);
            intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, 1 /*Context.BIND_AUTO_CREATE*/);
        }

        // The receivers go through LocalBroadcastManager, so they only see broadcasts sent inside
        // this process; the null checks keep a receiver from being registered twice.
        if (audioServiceReceiver == null) {
            // listen for changes in playback
            final IntentFilter filter = new IntentFilter("quavonix.british.radio.ws.broadcast.STATE_CHANGED");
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
            // listen for events signalling that we set a ringtone
            final IntentFilter ringtoneFilter = new IntentFilter("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("quavonix.british.radio.ws.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // listen for events signalling that the playlist has been loaded, expanded or saved
            final IntentFilter playlistManagerFilter = new IntentFilter("quavonix.british.radio.ws.Radio45139.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("quavonix.british.radio.ws.Radio45139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("quavonix.british.radio.ws.Radio45139.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("quavonix.british.radio.ws.Radio45139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("quavonix.british.radio.ws.Radio45139.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Does nothing until the service is bound; onServiceConnected syncs again.
        syncPlayerUi();

    }

    /**
     * Only expandable playlists are reconciled here: the manager's stored status decides whether
     * the playlist is expanded again (EXPANDED) or reloaded with a 24-hour age limit (SAVED); any
     * other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            final PlaylistStatus status = Radio45139_PlaylistManager.readStatus(Radio45139.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Persists the scroll position, player state and current track so refreshAdapter can
        // restore them later.
        super.onPause();
        // Save adapter index
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds, unregisters the receivers, drops cached views and hides the refresh
     * progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio45139_PlaylistManager.isSaving(Radio45139.this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only happens once the connection has been delivered; both flags are then reset
        // so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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

        // Nulling these views makes setTrackTitle, syncPlayerUi and resetProgress look them up
        // again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Writes every key that onCreate reads back. The info dialog's scroll position is captured
     * from its ScrollView at this moment, so the dialog reopens at the same place after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is only written while a fetch is running; an absent key restores as
        // null.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View sv = trackInfoView.findViewById(quavonix.british.radio.ws.R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called to retain all non-config state information during a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // onPause clears this flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a running info fetch and drops pendingItem and audioService before the superclass
     * tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the list menu, then adjusts two entries: share is shown as an always-visible action
     * with a share icon when enabled, or removed; refresh is kept only while needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(quavonix.british.radio.ws.R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            // Handle share option
            MenuItem share = menu.findItem(quavonix.british.radio.ws.R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(quavonix.british.radio.ws.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Disabled - remove menu
            menu.removeItem(quavonix.british.radio.ws.R.id.share);
        }

        // refreshItem is captured for showRefreshAction and hideRefreshAction; a progress
        // requested before the menu existed (refreshSpinning) is shown now.
        if (needRefresh) {
            refreshItem = menu.findItem(quavonix.british.radio.ws.R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        }
        else {
            // With no refresh entry, showRefreshAction only records the request in
            // refreshSpinning.
            refreshItem = null;
            menu.removeItem(quavonix.british.radio.ws.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the player menu entries. Anything left unhandled, including the two shuffle entries,
     * which change the mode but do not set handled, goes to the superclass, and false is returned
     * only when the superclass also declines.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode newMode;
        Playlist.RepeatMode newRepeatMode;
        switch (item.getItemId()) {
            // There is no jump-to-track action here; the entry only shows a toast.
            case quavonix.british.radio.ws.R.id.goto_current_track:
                Toast.makeText(Radio45139.this, quavonix.british.radio.ws.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case quavonix.british.radio.ws.R.id.shuffle_mode_on:
                newMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(newMode, null);
                break;
            case quavonix.british.radio.ws.R.id.shuffle_mode_off:
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(newMode, null);
                break;
            // Repeat entries need a playlist; without one they fall through to the superclass.
            case quavonix.british.radio.ws.R.id.repeat_mode_off:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case quavonix.british.radio.ws.R.id.repeat_mode_single:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case quavonix.british.radio.ws.R.id.repeat_mode_all:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            // Saves the scroll state first so the list can return to it after the expanded
            // playlist arrives.
            case quavonix.british.radio.ws.R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share text prefers the service's now-playing text, skipping the "no track" text,
            // then appends the item's URI after a space when it is shareable. Example: text "Song"
            // with a shareable URI gives the listening_to string for "Song", a space, then the
            // URI.
            case quavonix.british.radio.ws.R.id.share:
                String shareString = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 && !status.equals(getString(quavonix.british.radio.ws.R.string.no_track))) {
                        shareString = getString(quavonix.british.radio.ws.R.string.listening_to, status);
                    }
                    final AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null) {
                        if (nowPlaying.hasShareableUri()) {
                            if (shareString.length() > 0) {
                                shareString += " ";
                            }
                            shareString += nowPlaying.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is formatted by
                    // getNowPlayingText.
                    AudioItem nowPlaying = playlist.getCurrentItem();
                    shareString = getNowPlayingText(nowPlaying);
                }
                // An empty result falls back to the listening_to string built from AppText and
                // accentColor.
                if (shareString.length() == 0) {
                    shareString = getString(quavonix.british.radio.ws.R.string.listening_to, AppText.getText(this, accentColor));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);
                handled = true;
                break;
            // Stop goes through startService with the service's own stop action rather than a
            // direct call.
            case quavonix.british.radio.ws.R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each entry uses the row index as its item id and a group id to choose the action in
     * onContextItemSelected: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
     * share. An invalid index adds no entries, and the ringtone entry also needs a device with
     * phone service.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int index) {
        // Show menu with title and other audio options
        if (playlist != null && playlist.isValidIndex(index)) {
            // A null item still gets a generic header but no track-info entry.
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, quavonix.british.radio.ws.R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(quavonix.british.radio.ws.R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, index, 0, quavonix.british.radio.ws.R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, index, 0, quavonix.british.radio.ws.R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, index, 0, quavonix.british.radio.ws.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, quavonix.british.radio.ws.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track index back from the item id and the action from the group id. Sound requests
     * pass the write-settings check and then the storage permission; the other groups play, pause,
     * stop, rewind, share, download, cancel or delete a track. Cases that cannot act break out and
     * still return true; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Handle context menu selection
        final int index = item.getItemId();
        // -1 is not a track index, so such items are left to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // pendingItem must be set before showDialog(3), because onPrepareDialog reads it to start
        // the fetch.
        if (groupId == 6) {
            // Track info
            if (this.playlist != null) {
                final AudioItem track = this.playlist.getItem(index);
                if (track != null) {
                    pendingItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent shareIntent;
        String shareString;
        boolean changed = false;
        switch (groupId) {
            // When WRITE_SETTINGS is already allowed the storage step runs now; otherwise the code
            // and index are parked and resumed from onActivityResult. The second argument is the
            // track index, not a sound type.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE, index);
                    }
                }
                return true;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_2, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_2, index);
                    }
                }
                return true;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_3, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_3, index);
                    }
                }
                return true;
            // Share uses getNowPlayingText for the chosen row; a null row or a missing playlist
            // shows a toast and sends nothing.
            case 4:
                if (shareAllowed) {
                    shareIntent = null;
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            shareString = getNowPlayingText(track);
                            if (shareString.length() == 0) {
                                // Fallback on default song share text
                                shareString = getString(quavonix.british.radio.ws.R.string.listening_to, AppText.getText(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                        }
                        else {
                            Toast.makeText(Radio45139.this, quavonix.british.radio.ws.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Radio45139.this, quavonix.british.radio.ws.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Share
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Download-and-play for a cacheable, non-live track: a PLAY PendingIntent carrying the
            // index, player type 3, playlist id, manager prefix, title and a nested PendingIntent
            // that reloads the playlist file is handed to the cache service to fire later. Each
            // PendingIntent takes its own RequestCodes.next() code so the system keeps them apart.
            case 11:
                // Download and play when ready
                if (this.playlist != null) {
                    final AudioItem track = this.playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        final int contextRequestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = track.title;

                        final Intent playIntent = new Intent("quavonix.british.radio.ws.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", index);
                        playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio45139_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("quavonix.british.radio.ws.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio45139_PlaylistManager.createLoadIntent(Radio45139.this, PLAYLIST_FILENAME);
                        playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        final PendingIntent pendingPlayIntent = PendingIntent.getService(this, contextRequestCode, playIntent, 0);

                        if (pendingPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                // Download it
                                audioCacheService.queueDownload(track.uri, false, true, pendingPlayIntent);
                            }
                            else {
                                // Download it
                                Intent cacheIntent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", track.uri); // item key is its stream URI
                                cacheIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when getService returned null.
                        Toast.makeText(Radio45139.this, quavonix.british.radio.ws.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Download without playback, under the same cacheable and non-live conditions; the
            // fallback intent sets AUTOPLAY false.
            case 12:
                // Download without playing
                if (this.playlist != null) {
                    final AudioItem track = this.playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", track.uri); // item key is its stream URI
                            cacheIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem track = this.playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track, so other rows cannot interrupt playback.
            case 16:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);

                    final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);

                    return true;
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);

                    final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);

                    return true;
                }
                break;
            // Rewind: the current track is seeked to 0 and its stored progress reset; for any
            // other row only the stored progress is reset, which needs the cache service. The list
            // is redrawn only when something changed.
            case 18:
                if (audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(this.playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(this.playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        final RecyclerView.Adapter _adapter = recyclerView.getAdapter();
                        if (_adapter != null) {
                            _adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly or through a DELETE intent keyed by the stream
            // URI.
            case 19:
                if (this.playlist != null) {
                    final AudioItem track = this.playlist.getItem(index);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(track.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("quavonix.british.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", track.uri); // item key is its stream URI
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Creates the two managed dialogs: 2 shows track info in the inflated audio_track_info view, 3
     * is the indeterminate progress shown while fetching. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case 2:
                // Inflate track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(quavonix.british.radio.ws.R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later save does not reopen the
                // dialog.
                dialog = new AlertDialog.Builder(this)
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
                break;
            case 3:
                // progress dialog
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(quavonix.british.radio.ws.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, drops pendingItem and removes dialog 3 so it is
                // built anew next time; with no task running nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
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
     * Runs each time a managed dialog is shown. For id 2 it copies the trackInfo fields into the
     * view; for id 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // A dialog restored while showingTrackInfo is false, or before its view exists, is left as
        // it is.
        if (id == 2) {
            if (!showingTrackInfo || (trackInfoView == null)) {
                // don't rebuild dialog_track_info
                return;
            }

            // Show song title in title bar
            TextView text = (TextView) trackInfoView.findViewById(quavonix.british.radio.ws.R.id.title_text);
            // A null or empty title shows the track_has_no_title text instead.
            if (text != null) {
                text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(quavonix.british.radio.ws.R.string.track_has_no_title));
            }
            // Populate info in views
            final View artistHeading = trackInfoView.findViewById(quavonix.british.radio.ws.R.id.artist_heading);
            // Artist, album, year, station and description each follow one rule: a non-empty value
            // shows its heading, divider line and text; a null or empty value hides all three with
            // GONE so no gap remains.
            final View artistLine = trackInfoView.findViewById(quavonix.british.radio.ws.R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(quavonix.british.radio.ws.R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            final View albumHeading = trackInfoView.findViewById(quavonix.british.radio.ws.R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(quavonix.british.radio.ws.R.id.album_line);
            text = (TextView) trackInfoView.findViewById(quavonix.british.radio.ws.R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            final View yearHeading = trackInfoView.findViewById(quavonix.british.radio.ws.R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(quavonix.british.radio.ws.R.id.year_line);
            text = (TextView) trackInfoView.findViewById(quavonix.british.radio.ws.R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            final View shoutcastHeading = trackInfoView.findViewById(quavonix.british.radio.ws.R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(quavonix.british.radio.ws.R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(quavonix.british.radio.ws.R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            final View descriptionHeading = trackInfoView.findViewById(quavonix.british.radio.ws.R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(quavonix.british.radio.ws.R.id.description_line);
            text = (TextView) trackInfoView.findViewById(quavonix.british.radio.ws.R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text is laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(quavonix.british.radio.ws.R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Start fetching the track info
            final AudioItem item = pendingItem;
            // Live streams ask the server for station metadata; other tracks read their tags, from
            // an asset or from a remote URI.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose last request gave nothing is not asked again; it shows an
                    // empty result at once.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        final ShoutcastMetadataTask.Listener callback = new ShoutcastMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(DownloadResult result) {
                                // A null result marks this URI so the next request skips the
                                // network; the dialog is still shown, with title and description
                                // only.
                                if (result == null) {
                                    // Remember the stream that returned no metadata
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        };
                        final ShoutcastMetadataTask streamTask = new ShoutcastMetadataTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else {
                        // Show dialog_track_info
                        showTrackInfo(item, DownloadResult.empty());
                    }
                }
                else {
                    // For files, the listener first shows the dialog with an empty result, which
                    // blanks artist, album and year, then posts the tag values. Both runnables go
                    // through uiHandler in order, so the tags overwrite the blanks and the second
                    // showDialog(2) prepares the dialog with them; a null or empty tag title keeps
                    // the track's own title.
                    pendingItem = item;
                    final ShoutcastTreeTask.Listener callback = new ShoutcastTreeTask.Listener() {
                        @Override
                        public void onMetadataLoaded(final String title, final String album, final String artist, final String year) {
                            showTrackInfo(item, DownloadResult.empty());
                            uiHandler.post(new Runnable() {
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
                    if (item.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            // Asset names are relative to the playlist folder when one is set:
                            // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            String assetName = item.uri;
                            final String assetFolder = playlist != null ? playlist.folder : null;
                            if ((assetFolder != null) && !"".equals(assetFolder))
                                assetName = assetFolder + "/" + assetName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            // Asset not found
                            trackInfoTask = null;
                            // A missing asset clears the fetch state and still shows the dialog,
                            // with title and description only.
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final RemoteMetadataTask streamTask = new RemoteMetadataTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (uiHandler != null) {
                // With nothing to fetch, the progress dialog is dismissed from a posted runnable
                // rather than during its own preparation.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3); // calls removeDialog() after UI is idle
                    }
                });
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(Radio45139.this, (LinearLayout) findViewById(quavonix.british.radio.ws.R.id.contentAdLayout));
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; with no failure recorded, every
     * non-null URI counts as new.
     */
    private boolean isNewBadHtml(final String newString) {
        final String safeOldString = lastBadHtml;
        return (newString != null) && !newString.equals(safeOldString);
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop need the bound service;
     * previous and next go to the service only while it holds this playlist, otherwise they move
     * the local selection; shuffle and repeat cycle their modes.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final Intent intent;
        final int viewId = view.getId();
        if (viewId == quavonix.british.radio.ws.R.id.play) {
            // The playlist is handed to the service before PLAY so the service plays from this
            // list; the index is the playlist's current one, or 0 without a playlist.
            if (audioService != null) {
                // Make sure notification starts the service
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // start playing based on current playlist
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == quavonix.british.radio.ws.R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == quavonix.british.radio.ws.R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == quavonix.british.radio.ws.R.id.prev) {
            // The service's previous action is used only while it holds this playlist; otherwise
            // only the list selection moves.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // Move selection back
                playlist.previous();

                final RecyclerView.Adapter _adapter = recyclerView.getAdapter();
                if (_adapter != null) {
                    _adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, quavonix.british.radio.ws.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == quavonix.british.radio.ws.R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // Advance selection
                playlist.next(Playlist.AdvanceReason.MANUAL);

                final RecyclerView.Adapter _adapter = recyclerView.getAdapter();
                if (_adapter != null) {
                    _adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, quavonix.british.radio.ws.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == quavonix.british.radio.ws.R.id.indicator_shuffle) {
            // Toggle shuffle state
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // SEQUENTIAL becomes SHUFFLE; any other value, including null, becomes SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(quavonix.british.radio.ws.R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(quavonix.british.radio.ws.R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == quavonix.british.radio.ws.R.id.indicator_repeat) {
            // Cycle repeat state
            final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(quavonix.british.radio.ws.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(quavonix.british.radio.ws.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(quavonix.british.radio.ws.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the row in the playlist, then, if the adapter has an item there and the service is
     * known, hands the playlist to the service and sends PLAY with the index. Without a service
     * the selection still moves but nothing plays. If the binding was lost it binds again with the
     * same play intent; otherwise the controls are synced at once.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            // Advance playlist
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if ((selectedItem != null) && audioService != null) {
            // Make sure notification starts the service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // start playing based on current playlist
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", position);
            startService(intent);

            // Reset title view so it is looked up again
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, 1 /*Context.BIND_AUTO_CREATE*/);
            }
            else {
                syncPlayerUi();
            }
        }
    }

    /**
     * Stores in this activity's private preferences the first fully visible row (0 when none is,
     * since the layout manager then returns -1) and, with a playlist, its player state name and
     * current index. commit writes synchronously, so the values are on disk before the activity
     * stops.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int storedPlaylistIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (storedPlaylistIndex == -1) {
                storedPlaylistIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", storedPlaylistIndex);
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
     * Brings the controls in line with the service when it holds this playlist: title, elapsed
     * time, the once-a-second progress loop and the play and pause buttons. The title is only read
     * from the service while trackTitleView is null, which is after onStop or playTrack reset it.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int safePosition = audioService.getPosition();
                setCurrentTimeText(safePosition != -1 ? TimeFormatter.format(safePosition) : "0:00");
                // The progress loop is only started while playing; progressRunnable stops itself
                // once playback ends.
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Wait until next whole second to sync with timer that
                    // is incrementing elapsed time secs.
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }

            else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * False when either side is missing; otherwise isSamePlaylist decides.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The pause button shows only while this playlist is playing and the play button otherwise, so
     * when both views exist exactly one is visible after each call; the stop button is not
     * touched.
     */
    private void updatePlayButtons(final boolean playing) {
        final boolean thisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(quavonix.british.radio.ws.R.id.play);
        }
        if (playButton != null) {
            // Play button only visible if this playlist is not actively playing
            playButton.setVisibility(thisPlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(quavonix.british.radio.ws.R.id.pause);
        }
        if (pauseButton != null) {
            // Pause button only visible if this playlist is actively playing
            pauseButton.setVisibility(thisPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Restores visibility because the blinker may stop while the time is hidden.
     */
    private void stopBlinking() {
        if (progressTicker != null && currentTimeView != null) {
            progressTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (progressTicker != null) {
            progressTicker.start();
        }
    }

    /**
     * Used on Stopped: zeroes the seek bar and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(quavonix.british.radio.ws.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(quavonix.british.radio.ws.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Resolves the name to a path through the cache service; false without the service or with a
     * null or empty name.
     */
    private boolean isCachedFileThere(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Applies player broadcasts to the controls, but only while the service holds this playlist;
     * broadcasts about other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("quavonix.british.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlayerState constant exactly, because valueOf throws
                // for any other string.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(intent.getStringExtra("quavonix.british.radio.ws.extra.STATE"));
                switch (state) {
                    // Preparing shows the new title and the pause button and zeroes the position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the position and buttons and clears the title unless it
                    // already shows the "no track" text.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(quavonix.british.radio.ws.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing re-syncs, which restarts the once-a-second progress loop.
                    case Playing:
                        syncPlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused blinks the elapsed time until a later state change stops it.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so they reflect the player state.
                final RecyclerView.Adapter _adapter = recyclerView.getAdapter();
                if (_adapter != null) {
                    _adapter.notifyDataSetChanged();
                }
            } else if ("quavonix.british.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0 when missing.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    final int position = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("quavonix.british.radio.ws.extra.NOW_PLAYING_TEXT"); // intent can return null
                // A null or empty text shows "no track"; a text that arrives while stopped is
                // blanked unless the current title is already "no track".
                if ((title != null) && (title.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(quavonix.british.radio.ws.R.string.no_track))) {
                        title = "";
                    }
                }
                else {
                    title = getString(quavonix.british.radio.ws.R.string.no_track);
                }
                setTrackTitle(title);
            } else if (!"quavonix.british.radio.ws.broadcast.TRACK_CHANGED".equals(action)
                    && "quavonix.british.radio.ws.broadcast.ERROR".equals(action)) {
                // ERROR replaces the title with the message when one is supplied.
                final String errorMessage = intent.getStringExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores its name under
     * "REPEAT_MODE" in the settings file; the toast appears only for a non-empty status, so menu
     * calls that pass null stay silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * Sets the shuffle mode on both the activity's playlist and the service's, which may be the
     * same object, and stores its name under "PLAYLIST_MODE"; a null or empty status shows no
     * toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String status) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with playback. The activity field must be set before execute, as doInBackground dereferences
     * it directly; onPostExecute redraws the list when any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio45139 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist currentList = activity.playlist;
            boolean dataChanged = false;

            if ((currentList != null) && (activity.audioCacheService != null)) {
                // Both network checks are read once per pass.
                final boolean streamingAllowed = NetworkState.canUseCache();
                final boolean downloadingAllowed = NetworkState.canDownload();

                if (activity.audioService != null) {
                    final boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The current item counts only when the service holds this playlist; otherwise
                    // an empty item is used for the matches test.
                    final AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int keyCount = activity.playlist.size();
                    // The loop checks isCancelled on every item so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < keyCount && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;
                            final boolean selected = item.matches(currentItem);
                            if (activity.audioCacheService.isTracked(key)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A complete record whose file is gone, or whose cache may not be
                                // used because canUseCache is false, becomes incomplete; a
                                // DOWNLOADED record becomes complete if its file exists and NONE
                                // otherwise.
                                if (cacheItem.complete) {
                                    // Check if the saved file is still there
                                    if (!(streamingAllowed && activity.isCachedFileThere(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(key, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if file is still there
                                    if (streamingAllowed && activity.isCachedFileThere(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(key, true); // keep file
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE); // waiting to be downloaded
                                    }
                                    dataChanged = true;
                                }

                                // Uses the state read before the updates above. QUEUED items
                                // restart their download when downloading is allowed; PLAYING or
                                // STREAMING items that are not the service's current track are set
                                // to STOPPED.
                                final CacheItem.CacheState oldState = cacheItem.state;
                                if (downloadingAllowed && (oldState == CacheItem.CacheState.QUEUED)) {
                                    // Restart the download
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (((oldState == CacheItem.CacheState.PLAYING) || (oldState == CacheItem.CacheState.STREAMING))
                                        && (!currentPlaylist || !selected)) {
                                    // Not current - turn it off!
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; in any other state its record is left
                            // alone.
                            if (currentPlaylist && selected) {
                                final CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    // Set playing state for caching service
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(key, newState);
                                dataChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run: complete records keep their
                    // state when the file can be used, DOWNLOADED ones become complete or NONE.
                    final int keyCount = activity.playlist.size();
                    for (int i = 0; i < keyCount && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;
                            if (activity.audioCacheService.isTracked(key)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.complete) {
                                    // Check if the saved file is still there
                                    if (streamingAllowed && activity.isCachedFileThere(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(key, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // Check if file is still there
                                    if (streamingAllowed && activity.isCachedFileThere(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(key, true); // keep file
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE); // waiting to be downloaded
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                final AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed so it can travel through the raw AsyncTask result.
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean dataChanged = (Boolean) result;
            // A cancelled task leaves the list alone even if records changed.
            if (!isCancelled() && dataChanged && (activity.recyclerView != null)) {
                final RecyclerView.Adapter _adapter = activity.recyclerView.getAdapter();
                if (_adapter != null) {
                    _adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the text first, so it is saved even before the title view exists, then shows it in
     * the lazily found view.
     */
    private void setTrackTitle(final String safeTitle) {
        statusText = safeTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(quavonix.british.radio.ws.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(safeTitle);
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the track it is on.
     * If the service's playlist differs in content from the field playlist but has the same
     * identity as the new one, its current index is carried across; a service playlist of another
     * identity is left in place. When the service has a playlist, its player state is copied to
     * the new one.
     */
    private void updateServicePlaylist(final Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist pl = audioService.getPlaylist();
            if (pl != null) {
                Playlist.isLoggingEnabled();
                if (!pl.isEqualTo(playlist)) {
                    if (!pl.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Only update back if track still matches
                    int newIndex = pl.getCurrentIndex();
                    // The old index is kept only if it still points at the service's current item;
                    // otherwise the item is looked up in the new playlist, first as an item and
                    // then by URI, or -1 when there is none.
                    if ((newIndex == -1) || !AudioItem.isSame(pl.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            newIndex = newPlaylist.indexOf(selectedItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(selectedItem.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives the playlist manager's results and installs the resulting playlist; loaded and
     * expanded playlists update the service and the adapter, and loaded ones are also saved back.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("quavonix.british.radio.ws.Radio45139.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // update view
                final boolean currentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Computed before the field is replaced, so it tests whether the service holds the
                // old playlist or none; getShuffleMode on the next line likewise reads the old
                // playlist.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Store new playlist
                final Playlist newPlaylist = Radio45139_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Modes missing from the loaded file are filled with OFF and the previous
                    // shuffle mode, and savePlaylist writes the completed playlist back.
                    if (playlist.repeatMode == null) {
                        playlist.repeatMode = repeatMode;
                    }
                    if (playlist.shuffleMode == null) {
                        playlist.shuffleMode = shuffleMode;
                    }
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();

                    // if current audio service is pointing at this playlist,
                    // reassign it so it gets the playlist events
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("quavonix.british.radio.ws.Radio45139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced nothing falls back to a fresh expansion.
                expandPlaylist();
            }
            else if ("quavonix.british.radio.ws.Radio45139.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update view
                final boolean currentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Store new playlist
                final Playlist newPlaylist = Radio45139_PlaylistManager.getCurrentPlaylist();
                // An expanded playlist always gets repeat OFF and the previous shuffle mode; it is
                // not saved here because the expand request asked the manager to save after
                // expanding.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();

                    // If current audio service is pointing at this playlist,
                    // reassign it so it gets the playlist events
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the refresh progress whether or not a playlist came back.
                hideRefreshAction();
            }
            else if (!"quavonix.british.radio.ws.Radio45139.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "quavonix.british.radio.ws.Radio45139.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; an expansion error ends
                // the refresh progress, while save and load errors are ignored.
                final String stringStatus = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "quavonix.british.radio.ws.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Formats a track as its title, then album, artist and year in parentheses joined by ", " for
     * those present, then the URI when shareable. Example: title "Song", no album, artist "Band",
     * year "1999" gives "Song (Band, 1999)". A track without a title uses its URI. The result is
     * always passed through the listening_to string, even for a null item.
     */
    private String getNowPlayingText(final AudioItem item) {
        String status = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                status = item.title;
                final String localAlbum = item.album;
                final String localArtist = item.artist;
                final String localYear = item.year;
                final boolean hasAlbum = (localAlbum != null) && (localAlbum.length() > 0);
                final boolean hasArtist = (localArtist != null) && (localArtist.length() > 0);
                final boolean hasYear = (localYear != null) && (localYear.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    status += " (";
                    if (hasAlbum) {
                        status += localAlbum;
                        if (hasArtist) {
                            status += (", " + localArtist);
                        }
                        if (hasYear) {
                            status += (", " + localYear);
                        }
                    }
                    else {
                        if (hasArtist) {
                            status += localArtist;
                            if (hasYear) {
                                status += (", " + localYear);
                            }
                        }
                        else if (hasYear) {
                            status += localYear;
                        }
                    }
                    status += ")";
                }
                if (item.hasShareableUri()) {
                    if (status.length() > 0) {
                        status += (" ");
                    }
                    status += item.uri;
                }
            }
            else {
                // Unknown song (playing via URI?)
                final String defaultSong = item.uri;
                if ((defaultSong != null) && (defaultSong.length() > 0)) {
                    status = item.uri;
                }
            }
        }
        return getString(quavonix.british.radio.ws.R.string.listening_to, status);
    }

    /**
     * One private preferences file holds the repeat and shuffle settings.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("quavonix.british.radio.ws.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Takes the mode from the playlist if there is one, else from the service, else SEQUENTIAL; it
     * returns null when the playlist exists but has no mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            }
            else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * The SAVE intent carries only the file name, so the playlist is handed to the manager through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        // Save playlist
        final Intent saveIntent = new Intent("quavonix.british.radio.ws.Radio45139.PlaylistManager.action.SAVE", null, this, Radio45139_PlaylistManager.class);
        saveIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio45139_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with a playlist built with the same name and modes as the non-expandable
     * path, then sends EXPAND with the four resource array ids, the file name and a request to
     * save afterwards. The result arrives as PLAYLIST_EXPANDED, which also ends the refresh
     * progress shown here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("quavonix.british.radio.ws.Radio45139.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio45139_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio45139.this);
        builder.name = "Radio45139/radio_playlist_306227_271569_45139";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio45139_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID", quavonix.british.radio.ws.R.array.Radio45139_track_files);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID", quavonix.british.radio.ws.R.array.Radio45139_track_titles);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", quavonix.british.radio.ws.R.array.Radio45139_track_descriptions);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", quavonix.british.radio.ws.R.array.Radio45139_track_types);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show expanding icon
        showRefreshAction();
    }

    /**
     * Builds "radio_event" from the activity type.
     */
    private static String getAnalyticsEvent() {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Asks the manager to load the saved file, passing maxAgeMillis as MAX_AGE_MILLISECS; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent(
                "quavonix.british.radio.ws.Radio45139.PlaylistManager.action.LOAD", null, this,
                Radio45139_PlaylistManager.class);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use, and scrolls back to
     * the saved listIndex. Once the service is bound it runs any pending auto-play, but only when
     * the service is stopped or paused on another playlist, so a session on this playlist is not
     * restarted. The launch index is consumed whether or not it played.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter mediaPlayerAdapter = new PlaylistAdapter(this, this,
                    this, playlist, quavonix.british.radio.ws.R.layout.audio_list_row_radio45139);
            recyclerView.setAdapter(mediaPlayerAdapter);
        }
        else {
            final PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                final boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayOnConnect) {
                final boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing is pending, so autoPlayOnConnect keeps its value.
                return;
            }
            autoPlayOnConnect = false;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE means no
     * phone.
     */
    private boolean isPhoneAvailable() {
        final TelephonyManager tm = (TelephonyManager)Radio45139.this.getSystemService(Context.TELEPHONY_SERVICE);
        final boolean hasPhone = tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhone;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        final int res;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                res = quavonix.british.radio.ws.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = quavonix.british.radio.ws.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = quavonix.british.radio.ws.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(res);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and, for ringtones, that the device has a phone; each failure
     * shows its own toast. Otherwise SetRingtoneService receives the item, the playlist folder and
     * the type.
     */
    private void setAsRingtone(final int index, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Item is a stream
                        final String name = getRingtoneTypeName(ringtoneType);
                        final String msg = getString(quavonix.british.radio.ws.R.string.unable_to_set_live_stream, name);
                        Toast.makeText(Radio45139.this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // Phone is not available on wifi-only devices
                        Toast.makeText(Radio45139.this, quavonix.british.radio.ws.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(Radio45139.this, SetRingtoneService.class);
                    intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(Radio45139.this, quavonix.british.radio.ws.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(Radio45139.this, quavonix.british.radio.ws.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // No sdcard
        final String name = getRingtoneTypeName(ringtoneType);
        final String msg = getString(quavonix.british.radio.ws.R.string.unable_to_set_no_external_storage, name);
        Toast.makeText(Radio45139.this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * If the menu item is not built yet the request is kept in refreshSpinning and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * Clears the request flag even without a menu item, so a later menu build does not show
     * progress.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Below API 23 the write-settings grant does not exist, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * -1 takes the default colour from the toolbar theme's text colour, keeping the previous value
     * if the attribute does not resolve; any other value is used as is. The colour tints play,
     * pause and stop with SRC_IN, which keeps each icon's shape and replaces its colour, and
     * colours the title and time text.
     */
    private void applyThemeColors(final int safeAudioColor)
    {
        if (safeAudioColor == -1) {
            final int temp = ThemeUtils.resolveAttribute(this, quavonix.british.radio.ws.R.attr.toolbar_theme);
            if (temp != 0) {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.getToolbarColors(this, temp));
            }
        }
        else {
            defaultColor = safeAudioColor;
        }
        // activeColor falls back to defaultColor and becomes the theme's secondary text colour
        // when the attribute resolves.
        activeColor = defaultColor;
        final int temp = ThemeUtils.resolveAttribute(this, quavonix.british.radio.ws.R.attr.toolbar_theme);
        if (temp != 0) {
            activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getToolbarColors(this, temp), defaultColor);
        }
        final ImageView playView = (ImageView) findViewById(quavonix.british.radio.ws.R.id.play);
        if (playView != null) {
            playView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(quavonix.british.radio.ws.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(quavonix.british.radio.ws.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(defaultColor);
        }
        final TextView timeView = (TextView) findViewById(quavonix.british.radio.ws.R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(defaultColor);
        }
        final ImageView stopView = (ImageView) findViewById(quavonix.british.radio.ws.R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(quavonix.british.radio.ws.R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(quavonix.british.radio.ws.R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int safeAudioColor) {
        // A toolbar colour other than -1 becomes the background of the controls bar; the theme
        // colours are then reapplied with the given audio colour.
        if (toolbarColor != -1) {
            // Set user selected background color for now playing bar
            this.toolbarColor = toolbarColor;
            final LinearLayout controlsLayout = (LinearLayout) findViewById(quavonix.british.radio.ws.R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(safeAudioColor);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Return from the write-settings screen: if writing is now allowed and a request is
        // parked, it continues with the storage permission step using the same code and track
        // index; otherwise the parked request is dropped. Every result still reaches the
        // superclass.
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((this.pendingPermissionRequestCode != -1) && (this.pendingRingtoneType != -1)) {
                    this.requestRingtonePermission(this.pendingPermissionRequestCode, this.pendingRingtoneType);
                }
            }
            else {
                // Discard pending request
                this.pendingPermissionRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // Maps request codes 1, 2 and 3 to ringtone, notification and alarm and, on a grant, calls
        // setAsRingtone with the parked track index; a denial does nothing visible. The parked
        // request is cleared afterwards in every case, including codes handled by the superclass.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Parks the request and explains why write-settings access is needed; OK opens the system
     * screen for this package, whose return is handled in onActivityResult, while Cancel or
     * dismissing the dialog drops the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        this.pendingPermissionRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        showPermissionDialog(getString(quavonix.british.radio.ws.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:quavonix.british.radio.ws"));
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        break;
                    default:
                        Radio45139.this.pendingPermissionRequestCode = -1;
                        Radio45139.this.pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio45139.this.pendingPermissionRequestCode = -1;
                Radio45139.this.pendingRingtoneType = -1;
            }
        });
    }

    /**
     * With storage permission granted the sound is set at once and the parked request cleared.
     * Without it the system prompt is requested directly, or after an explanation dialog when the
     * platform says a rationale should be shown; the answer returns to onRequestPermissionsResult
     * with the same code.
     */
    private void requestRingtonePermission(final int requestCode, final int ringtoneType) {
        this.pendingPermissionRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;

        // Request appropriate permission (API >= 23)
        if (ContextCompat.checkSelfPermission(Radio45139.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio45139.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(quavonix.british.radio.ws.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio45139.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio45139.this.pendingPermissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio45139.this.pendingPermissionRequestCode = -1;
                                Radio45139.this.pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio45139.this.pendingPermissionRequestCode = -1;
                        Radio45139.this.pendingRingtoneType = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(Radio45139.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_2:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_3:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingPermissionRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Clears the fetch state at once, then on the UI thread removes the progress dialog, fills the
     * info fields, resets the scroll and opens dialog 2. Called from the metadata listeners and
     * after a missing asset.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With a real result, the title gains the stream's song title after two line separators, and
     * the station text lists status, current and unique listeners, peak, maximum and bitrate on
     * five lines; a status of 0 reads as offline. A null or empty result keeps the plain title and
     * no station text.
     */
    private void fillTrackInfo(final AudioItem item, final DownloadResult result) {
        final String shoutcastText;
        if ((result != null) && (result != DownloadResult.empty())) {
            final String lineSep = System.getProperty("line.separator");

            // Example: item title "Station" and song title "Tune" give "Station", a blank line,
            // then "Tune".
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            final String status = getString(result.status != 0 ? quavonix.british.radio.ws.R.string.metadata_status_online :
                    quavonix.british.radio.ws.R.string.metadata_status_offline);
            final String currentListeners = getString(quavonix.british.radio.ws.R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners);
            final String peakListeners = getString(quavonix.british.radio.ws.R.string.metadata_peak_listeners,
                    result.peakListeners);
            final String maxListeners = getString(quavonix.british.radio.ws.R.string.metadata_max_listeners,
                    result.maxListeners);
            final String bitrate = getString(quavonix.british.radio.ws.R.string.metadata_bitrate,
                    result.bitrate);
            // Build the text that shows the station header info
            shoutcastText = status + lineSep +
                    currentListeners + lineSep +
                    peakListeners + lineSep +
                    maxListeners + lineSep +
                    bitrate;
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked here; a file's tags are filled in afterwards by its
        // metadata listener.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
}
