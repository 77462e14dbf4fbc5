/*
 * An Android activity that plays a radio playlist shown in a RecyclerView, with play, pause, stop,
 * previous, next, shuffle and repeat controls. Playback runs in AudioService, which is bound in
 * onStart, unbound in onStop and driven by intents; its state comes back through local broadcasts
 * handled by AudioServiceReceiver. The playlist is either built at once from resource arrays or
 * loaded, expanded and saved by Radio46269_PlaylistManager, whose replies arrive at
 * PlaylistManagerReceiver and replace the playlist field. Context menu items open a track info
 * dialog filled by metadata tasks, set a track as ringtone, notification or alarm sound after a
 * two-step permission flow, share a track, or drive AudioCacheService.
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
 * Acts as the click listener for the transport buttons and as the row-click and context-menu
 * callback for PlaylistAdapter, so every user action on the list or the controls comes back into
 * this class.
 */
public class Radio46269 extends AndromoActivity implements View.OnClickListener,
                                                               PlaylistAdapter.ItemClickListener
                                                             , PlaylistAdapter.ContextMenuListener
{
    private static boolean    enabledByDefault           =  true;
    // Class variables
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    // Private instance variables
    private String statusText;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType        playerType                 = PlayerType.STREAM;
    private Toast             toast                      = null;
    private AudioService      audioService;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 meaning none. It is read only
     * on a fresh launch, so a recreated activity starts at -1. Whichever of onServiceConnected or
     * refreshPlaylistView first has both a playlist and a service consumes it and puts it back to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, the first track is played once both a playlist and the service are present;
     * onServiceConnected and refreshPlaylistView clear it after acting.
     */
    private boolean           playFirstOnLoad;
    /**
     * Set by audioConnection when the binding completes and cleared on disconnect or in onStop;
     * onStart and playTrack use it, with serviceStarting, to avoid binding twice.
     */
    private boolean           serviceBound               = false;
    /**
     * True from the moment bindService is called until onStop unbinds, so a second onStart before
     * the connection arrives does not bind again.
     */
    private boolean           serviceStarting            = false;
    /**
     * These flags decide which context menu entries onCreateContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private int toolbarColor;
    private boolean titleVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here by
     * the metadata callbacks run on the UI thread, where dialogs may be shown.
     */
    private final Handler     handler                    = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected LinearLayoutManager layoutManager;
    private ImageButton stopButton;
    /**
     * -1 means not yet set; onCreate fills it from AppText.getDefaultResId, and both share paths
     * pass it to AppText.getText to get the application name used as fallback share text.
     */
    int accentColor = -1;
    /**
     * True when the track arrays need expansion, which sends the playlist through the manager's
     * load, expand and save actions instead of building it in onCreate. Saved and restored across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask     cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * The refresh action, kept only while needRefresh holds; it is null before the menu exists and
     * after onStop, so every use checks for null.
     */
    private MenuItem          refreshMenuItem;
    /**
     * Records a refresh spinner that was requested before the menu was built; onCreateOptionsMenu
     * starts the spinner when it sees this set.
     */
    private boolean           refreshSpinning;
    /**
     * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes it when
     * false.
     */
    private boolean           needRefresh;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and set back to null in onStop, so null also means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver  ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Replaced by applyThemeColor, which keeps this starting value only when it receives -1 and no
     * toolbar theme attribute resolves.
     */
    private int themeColor                               = -536870913;
    private int themeColorAlt                            = -536870913;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private View trackInfoView;
    private SeekBar seekBar;
    /**
     * The context menu group (1 ringtone, 2 notification, 3 alarm) of a ringtone request waiting
     * on a permission, or -1 for none. Both pending fields are reset to -1 after every permission
     * answer.
     */
    private int pendingPermissionRequestCode             = -1;
    /**
     * Despite its name this holds the playlist position chosen from the context menu (the item
     * id), not a RingtoneManager type; setRingtone receives it as the position.
     */
    private int pendingRingtoneType                      = -1;
    /**
     * The track info fields feed dialog 2 through onPrepareDialog and are saved in
     * onSaveInstanceState and restored in onCreate, so an open dialog shows the same text after
     * rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being fetched. It is non-null while progress dialog 3 is up,
     * saved as a parcelable, and a restored value forces an immediate playlist load in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Whichever metadata task is running (stream, asset or remote), kept so that cancelling the
     * progress dialog or destroying the activity can cancel it.
     */
    ShoutcastTreeTask trackInfoTask;
    /**
     * Address of the last stream whose status lookup failed with a recorded error code; isNewUrl
     * skips a new lookup for it. volatile makes a write by the stream callback visible to
     * whichever thread reads it next.
     */
    volatile String lastBadUrl;
    /**
     * True while dialog 2 is on screen; both dismiss paths of that dialog clear it.
     */
    boolean showingTrackInfo;
    /**
     * Set when a configuration change retains the activity and cleared in onPause.
     */
    private boolean activityRetained;
    /**
     * Track the binding of AudioCacheService through cacheConnection; a disconnect clears both.
     */
    private boolean cacheBound;
    private PlaylistLoader cacheState;

    /**
     * Sets up the controls and list, restores saved state, and then gets a playlist in one of
     * three ways: a load request to the manager (expandable playlist, manager idle), a playlist
     * built from resource arrays at once (not expandable), or waiting for the result of work the
     * manager is already doing. The service is not bound yet here, so any playback waits for
     * onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set the Title Bar
        setToolbarTitle(R.string.Radio46269_activity_title);

        // The transport controls are inflated from radio_controls into the music_controls stub
        // before any findViewById for the buttons runs.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of View.NO_ID leaves the inflated root's own id in place, so later
            // findViewById calls for the controls still match.
            stub.setInflatedId(View.NO_ID);
            View v2 = stub.inflate();
            if (v2 == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up our controls and event handlers...
        if (playButton == null) {
            // Each button is looked up only while its field is null and wired only when found, so
            // a layout without one of these buttons still works.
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // A vertical linear layout; savePlaybackState and refreshPlaylistView later read and
        // restore its first visible position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once; -1 is the unset marker.
        if (accentColor == -1) {
            accentColor = AppText.getDefaultResId(this);
        }
        boolean refresh;
        // refresh starts as the saved "ShowingTrackInfo" flag and is forced true when a track info
        // fetch was in progress; either case later makes the playlist load accept no cached age.
        if (savedInstanceState != null) {
            // Restore the track info dialog
            refresh = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = refresh;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                refresh = true;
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
            // Restoring these three keeps the refresh spinner, the refresh action and the
            // expandable mode as they were before recreation.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            refresh = false;
        }
        Intent intent = getIntent();
        // The launch extras are read only on a fresh start; after recreation autoPlayTrack stays
        // -1 so the track is not started a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;
        // When the manager is idle this activity starts the work itself; otherwise it only
        // restores flags and waits for the manager's broadcast, which the receiver registered in
        // onStart will get.
        if (!Radio46269_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio46269_track_types, R.array.Radio46269_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Accept a cached playlist up to a day old unless track info is being restored
                long cacheDelay = 86400000L;
                // Example: a restored activity that was fetching track info has refresh true, so
                // cacheDelay becomes 0 and loadPlaylist(0) is sent instead of
                // loadPlaylist(86400000).
                if (showingTrackInfo || refresh) {
                    cacheDelay = 0;
                }
                loadPlaylist(cacheDelay);
            }
            else {
                // Create a preexpanded playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same name, modes and owner are set in expandPlaylist, so a playlist built
                // here and one expanded by the manager carry matching identity fields.
                expander.name = "Radio46269/radio_playlist_306227_271569_46269";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Radio46269_track_files,
                        R.array.Radio46269_track_titles,
                        R.array.Radio46269_track_descriptions,
                        R.array.Radio46269_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                // The playlist is complete at this point, so the list is filled at once; autoplay
                // still waits because audioService is null until the binding completes.
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio46269_track_types, R.array.Radio46269_track_files);
                // On a fresh start the flags are computed here; after recreation they were already
                // restored from the bundle above.
                needRefresh = playlistExpandable;
            }
            // Starts the refresh spinner, or marks it for onCreateOptionsMenu, while the manager
            // is expanding.
            if (Radio46269_PlaylistManager.isExpanding(this)) {
                updateRefreshState();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to derive the control colour from the toolbar theme;
        // onToolbarSwatchReady may apply a swatch colour later.
        applyThemeColor(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio46269_activity_title);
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

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now granted, the saved ringtone request
     * continues to the storage permission step; if not, it is dropped. The result is always passed
     * to the superclass too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingPermissionRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingPermissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 come from setRingtoneWithPermission and map to ringtone, notification and
     * alarm. A refused or cancelled request gives an empty or denied result and nothing is set.
     * Any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Runs for every request code, so a pending ringtone request never survives one permission
        // answer.
        pendingPermissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop need a bound service and are
     * ignored without one; previous and next fall back to moving the local playlist cursor when
     * the service is not playing this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this activity's playlist before every play, so play
                    // always continues from this list even if the service held another one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Starts at the playlist's current index, or index 0 when there is no
                    // playlist.
                    playIntent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Only when the service holds this same playlist does the service change tracks;
                // otherwise the local cursor moves and the rows are redrawn so the highlight
                // follows.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // getPlaylistMode reads the playlist's mode, then the service's, then falls back
                // to SEQUENTIAL. SEQUENTIAL turns shuffle on; any other value, including SHUFFLE,
                // turns it off.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    final String msg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
                }
                else {
                    final String msg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap moves the current repeat mode on to the next one: off, one track, all
                // tracks, then off again.
                Playlist.RepeatMode repeatMode =
                        playlist != null ? playlist.repeatMode : getRepeatMode();
                // Without a playlist getRepeatMode gives OFF, so the first tap then selects
                // ONE_TRACK.
                switch (repeatMode) {
                    case OFF:
                        final String currentSong = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, currentSong);
                        break;
                    case ONE_TRACK:
                        final String allSongs = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, allSongs);
                        break;
                    case ALL_TRACKS:
                        final String off = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, off);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave result false are passed on to the superclass as well; the shuffle items
        // do this even after they are handled here.
        boolean result = true;
        final int id = item.getItemId();
        switch (id) {
            case R.id.share:
            {
                String text = "";
                // Share text is chosen in order: the service's now-playing text plus the shareable
                // uri of its current item; else the formatted text of the playlist's current item;
                // else the listening_to text built from the application name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached only when the service has no current track or is not bound, and the
                    // playlist has a selected item (index other than -1).
                    AudioItem item2 = playlist.getCurrentItem();
                    text = getListeningText(item2);
                }
                if (text.length() == 0) {
                    String appName = AppText.getText(this, accentColor);
                    text = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            // Only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = false;
                }
                break;
            // The list position and playback state are saved before the expansion replaces the
            // playlist; expandPlaylist also starts the refresh spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            default:
                result = false;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    // Our ItemClickListener implementation, invoked when a playlist
    // row is clicked
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to an adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry encodes the action and the item id carries the playlist position,
     * which onContextItemSelected reads back as id. Nothing is added for a null playlist or an
     * invalid position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int which) {
        if (playlist != null) {
            if (playlist.isValidIndex(which)) {
                AudioItem item = playlist.getItem(which);
                if (item != null) {
                    final String prompt = item.title;
                    menu.setHeaderTitle(prompt);
                    // Group 6 opens the track info dialog; it is offered only when the playlist
                    // gives an item for this position.
                    menu.add(6, which, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone also needs telephony; hasPhoneService is false only on a device whose
                // phone type is PHONE_TYPE_NONE.
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(1, which, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, which, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, which, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, which, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id is the playlist position and the group id selects the action; an id of -1 and
     * unknown groups go to the superclass. Every handled group returns true, whether or not its
     * action could run.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 first need the write-settings permission: with it they go on to
                // the storage permission step, without it the user is asked to open the settings
                // screen, and the request is kept pending meanwhile.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                // Shares the chosen row rather than the track now playing; with no playlist or no
                // item only an error toast appears.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String text = getListeningText(audioItem);
                                if (text.length() == 0) {
                                    String appName = AppText.getText(this, accentColor);
                                    text = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and shows progress dialog 3; the fetch itself starts in
                // onPrepareDialog for id 3.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // onPrepareDialog reads the item from this field, so it must be set
                            // before showDialog(3).
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a cacheable, non-live track and plays it when done. A play intent
                // carrying the track index, playlist id, manager prefix, title and a second
                // pending intent that reloads the saved playlist file is wrapped into a
                // PendingIntent for the cache service.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // The cache service gets a PendingIntent so it can start playback
                            // itself once the download is ready.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("quavonix.british.radio.ws.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", id);
                            playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio46269_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("quavonix.british.radio.ws.extra.TITLE", title);
                            }
                            // The nested load intent lets the play request bring back the saved
                            // playlist from "Radio46269_playlist.json".
                            Intent loadIntent = Radio46269_PlaylistManager.createLoadIntent(this,
                                    "Radio46269_playlist.json");
                            playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // With a bound cache service the download is queued directly;
                                // otherwise an explicit DOWNLOAD intent with AUTOPLAY true and the
                                // pending play intent starts the service.
                                if (cacheService != null) {
                                    cacheService.queueDownload(audioItem.uri, false, true,
                                            pendingIntent);
                                }
                                else {
                                    Intent intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", true);
                                    intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Starts a download without autoplay, through the bound service or a DOWNLOAD
                // intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling works only through a bound cache service; without one nothing
                // happens.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Both groups play the track at this position, as a row click does.
                case 14:
                case 15:
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and the following stop act only when the service holds this
                        // playlist and this position is its current track.
                        boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id);
                        if (sameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id);
                        if (sameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Rewinds a track: when it is the service's current one, playback seeks to 0 and
                // the stored cache progress is reset; for another track only the stored progress
                // is reset, and only with a bound cache service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id);
                        if (sameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(id), 0);
                            }
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(id), 0);
                            sameTrack = true;
                        }
                        // sameTrack here means that something was reset, so the rows are redrawn
                        // to show the new progress.
                        if (sameTrack) {
                            // The rows show position state, so refresh them
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        // Any handled group returns true even when its action did nothing.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled the share item is always shown in the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // A spinner requested before the menu existed (refreshSpinning) is started as soon as the
        // refresh item is found.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshState();
            }
        }
        else { // remove refresh action
            // With no refresh action the field is cleared, so updateRefreshState only records a
            // wish and stopRefreshAnimation only clears the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds the audio service and registers the three local receivers; onStop undoes each of
     * these, so a started activity always owns one binding and one registration of each receiver.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The START intent with BIND_AUTO_CREATE creates the service if needed; the connection
        // result arrives in audioConnection.onServiceConnected.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("quavonix.british.radio.ws.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered through LocalBroadcastManager, so only broadcasts sent inside this
        // application reach these receivers.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("quavonix.british.radio.ws.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.british.radio.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("quavonix.british.radio.ws.Radio46269.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.british.radio.ws.Radio46269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.british.radio.ws.Radio46269.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.british.radio.ws.Radio46269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.british.radio.ws.Radio46269.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // On the first start audioService is still null and this does nothing; after a restart the
        // field still holds the earlier service reference, because onStop unbinds without clearing
        // it.
        syncPlaybackUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the first fully visible row and the playback state whenever the activity leaves
        // the foreground.
        savePlaybackState();
        activityRetained = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart: an EXPANDED status runs the
        // expansion again, and a SAVED status reloads the file if it is less than a day old.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio46269_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is handed to the manager to save unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio46269_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both binding flags, so the next onStart binds afresh.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clear UI references and stop the progress indicator, if any
        trackTitleView = null;
        // The cached title and seek bar views are dropped so the next access looks them up again,
        // and syncPlaybackUi refreshes the title because trackTitleView is null.
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means no primary colour; then the controls keep their background and only the accent
        // is applied.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout llLinearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (llLinearLayout != null) {
                llLinearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(accentColor);
    }

    /**
     * Writes the keys that onCreate restores; the dialog's scroll offset is captured from the live
     * view only while the track info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Dialog 2 is the track info sheet and dialog 3 the indeterminate progress shown while it is
     * fetched. A managed dialog is created here only the first time its id is shown, until
     * removeDialog discards it, while onPrepareDialog runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                {
                    LayoutInflater li = LayoutInflater.from(this);
                    // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                    // inflated views.
                    trackInfoView = li.inflate(R.layout.audio_track_info, null /*no parent*/);
                    return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dlginterface, int i) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dlginterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                }
            // Cancelling the progress dialog stops the fetch only when a task is running;
            // removeDialog(3) then makes the next request build a fresh dialog.
            case 3:
                {
                    ProgressDialog pd = new ProgressDialog(this);
                    pd.setMessage(getString(R.string.getting_track_info));
                    pd.setIndeterminate(true);
                    pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // If the dialog is cancelled, we need to cancel the download and
                            // clean up what we were doing
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return pd;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2 it copies the stored track info into the views; for dialog 3 it starts the
     * fetch that will later show dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog boxedDialog) {
        super.onPrepareDialog(id, boxedDialog);
        switch(id) {
            case 2:
                // Each section (artist, album, year, stream status, description) is shown with its
                // heading and divider when its text is non-empty, and all three views are hidden
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tvTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tvTitleText != null){
                        // An empty or null title is replaced with the track_has_no_title text.
                        tvTitleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView tvArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (tvArtistText != null) {
                            tvArtistText.setText(trackInfoArtist);
                            tvArtistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (tvArtistText != null) {
                            tvArtistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView tvAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (tvAlbumText != null) {
                            tvAlbumText.setText(trackInfoAlbum);
                            tvAlbumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (tvAlbumText != null) {
                            tvAlbumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView tvYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (tvYearText != null) {
                            tvYearText.setText(trackInfoYear);
                            tvYearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (tvYearText != null) {
                            tvYearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView tvShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (tvShoutcastText != null) {
                            tvShoutcastText.setText(trackInfoShoutcast);
                            tvShoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (tvShoutcastText != null) {
                            tvShoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView tvDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (tvDescriptionText != null) {
                            tvDescriptionText.setText(trackInfoDescription);
                            tvDescriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting the scroll runs it after the view is laid out, so the
                                // restored offset from trackInfoScrollY is applied; it is restored
                                // only when there is a description.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {scrollView.scrollTo(0, trackInfoScrollY);}
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (tvDescriptionText != null) {
                            tvDescriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // The item put in pendingItem by the context menu; without one a reset runnable
                // closes the progress dialog and shows an error toast.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams get a server status lookup unless the address matches
                    // lastBadUrl, in which case the dialog opens at once with an empty result; a
                    // null address also takes this direct path.
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            StreamCallback streamCallback = new StreamCallback(this, item);
                            ShoutcastMetadataTask streamTask = new ShoutcastMetadataTask(streamCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                        else {
                            // Just show dialog
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        // Tracks stored as app assets are read through an AssetFileDescriptor;
                        // other tracks go to RemoteMetadataTask with their uri.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String url = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder opens the uri as given.
                                String path = audioFolder != null && !"".equals(audioFolder) ?
                                        audioFolder + "/" + url : url;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(afd);
                            }
                            catch(IOException x) {
                                // When the asset cannot be opened the fetch is abandoned and the
                                // fallback shows the dialog with only the item's own title and
                                // description.
                                x.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallback(this, item));
                                }
                            }
                        }
                        else {
                            RemoteMetadataTask contentTask = new RemoteMetadataTask(callback);
                            trackInfoTask = contentTask;
                            contentTask.execute(item.uri);
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new TrackInfoReset(this));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels a running metadata fetch so it cannot deliver to this activity after it is gone.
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

    /**
     * Places the content ad again once the delayed ad load has finished.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED replace the activity's playlist with the
     * one the manager holds, NOT_LOADED starts an expansion, and an expansion error or finish
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {@Override
    public void onReceive(Context context, Intent intent)
    {final String action = intent.getAction();
        if ("quavonix.british.radio.ws.Radio46269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Computed before the playlist field is replaced: true when the service has no
            // playlist or holds the same playlist as the one being replaced.
            boolean syncIt = Radio46269.this.audioService != null && (Radio46269.this.audioService.getPlaylist() == null || Radio46269.this.audioService.getPlaylist().isSamePlaylist(Radio46269.this.playlist));
            // Taken before the replacement, so the shuffle default still comes from the old
            // playlist or the service.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = Radio46269.this.getPlaylistMode();
            // getCurrentPlaylist hands over the playlist held by the manager. Nothing changes if it
            // returns null.
            Playlist loadedPlaylist = Radio46269_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
                Radio46269.this.playlist = loadedPlaylist;
                // A loaded playlist keeps its own saved modes; only missing ones are filled in.
                if (Radio46269.this.playlist.repeatMode == null)
                {
                    Radio46269.this.playlist.repeatMode = repeatMode;
                }
                if (Radio46269.this.playlist.shuffleMode == null)
                {
                    Radio46269.this.playlist.shuffleMode = shuffleMode;
                }
                // The playlist field already holds the new playlist here, which
                // syncServicePlaylist relies on when it compares the service's playlist with it.
                syncServicePlaylist(Radio46269.this.playlist);
                refreshPlaylistView();
                // The loaded playlist, with any filled-in modes, is saved back through the
                // manager.
                savePlaylist();
                if (syncIt) {
                    Radio46269.this.audioService.setPlaylist(Radio46269.this.playlist);
                    Radio46269.this.audioService.playerType = 3;
                }
                syncPlaybackUi();
                if (Radio46269.this.audioService != null && Radio46269.this.isPlaybackActive() &&
                        Radio46269.this.audioService.getState() == AudioService.PlayerState.Paused) {
                    if (Radio46269.this.blinker != null) {
                        Radio46269.this.blinker.stop();
                    }
                }
            }
        }
        else if ("quavonix.british.radio.ws.Radio46269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // The saved file was missing or too old, so the playlist is rebuilt from the track
            // arrays.
            Radio46269.this.expandPlaylist();
        }
        else if ("quavonix.british.radio.ws.Radio46269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // The expanded playlist gets the current repeat and shuffle modes
            boolean syncIt = Radio46269.this.audioService != null && (Radio46269.this.audioService.getPlaylist() == null || Radio46269.this.audioService.getPlaylist().isSamePlaylist(Radio46269.this.playlist));
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = Radio46269.this.getPlaylistMode();
            // Unlike a load, an expansion always takes the current repeat and shuffle modes, since
            // a freshly expanded playlist carries no modes of its own.
            Playlist expandedPlaylist = Radio46269_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null)
            {
                Radio46269.this.playlist = expandedPlaylist;
                Radio46269.this.playlist.repeatMode = repeatMode;
                Radio46269.this.playlist.shuffleMode = shuffleMode;
                syncServicePlaylist(Radio46269.this.playlist);
                refreshPlaylistView();
                if (syncIt) {
                    Radio46269.this.audioService.setPlaylist(Radio46269.this.playlist);
                    Radio46269.this.audioService.playerType = 3;
                }
            }
            // We aren't expanding anymore, so stop the refresh indicator.
            stopRefreshAnimation();
        }
        else if ("quavonix.british.radio.ws.Radio46269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        }
        else if ("quavonix.british.radio.ws.Radio46269.PlaylistManager.broadcast.ERROR".equals(action))
        {
            // The status string is turned into a PlaylistStatus by valueOf, so only exact constant
            // names are expected here.
            final String status = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS");
            if (status != null)
            {
                switch(PlaylistStatus.valueOf(status))
                {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        Radio46269.this.stopRefreshAnimation();
                        break;
                    default:
                        break;
                }
            }
        }
    }
    }

    /**
     * Builds share text for one item. Example: title "Intro", album "Live", artist "Band" and no
     * year give "Intro (Live, Band)", then a space and the uri when it is shareable. With no title
     * the uri alone is used. The result is then formatted into the listening_to string.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis holds album, artist and year in that order, comma separated, and
                // is added only when at least one of them is non-empty.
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
                    }
                    else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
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
            }
            else {
                // Without a title the uri stands alone, whether or not it is shareable; with
                // neither, the text stays empty before formatting.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Applies the service's broadcasts to the controls, the title, the elapsed time and the list
     * rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Broadcasts are ignored while the service is unbound or playing a different playlist,
            // so another activity's playback does not change these controls.
            if (!Radio46269.this.isPlaybackActive()) {
                return;
            }
            if ("quavonix.british.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("quavonix.british.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 0);
                // The state extra is turned into a PlayerState by valueOf, so it must hold an
                // exact constant name.
                switch(AudioService.PlayerState.valueOf(state))
                {
                    case Stopped:
                        // Reset the seek bar and the elapsed time view
                        if (seekBar == null) {
                            // The stop handler looks the seek bar up again after onStop has
                            // cleared it; the other states use the field as it is.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // After a stop the elapsed-time view is made visible and the blinker is
                        // started.
                        if (Radio46269.this.blinker != null && Radio46269.this.timeCurrentView != null) {
                            Radio46269.this.blinker.start();
                            Radio46269.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked after a stop unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))){
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null){
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopping the blinker while paused leaves the elapsed-time view as it was.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    // syncPlaybackUi refreshes the time and schedules positionUpdater once per
                    // second while playing.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows, which show per-track playback state.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("quavonix.british.radio.ws.broadcast.POSITION_CHANGED".equals(action))
            {

                // The position extra defaults to 0 and is formatted by TimeFormatter for the time
                // view; the seek bar is moved only when it exists.
                if (seekBar != null) {
                    int position = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text shows no_track; a non-empty text is blanked instead
                // when the service has stopped and the title does not already read no_track.
                String title = intent.getStringExtra("quavonix.british.radio.ws.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                // Clear the text if the service has stopped.
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))){
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("quavonix.british.radio.ws.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("quavonix.british.radio.ws.broadcast.ERROR".equals(action))
            {
                // Service error messages are shown in the title line; a broadcast without a
                // message changes nothing.
                String errorMessage = intent.getStringExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reconciles the cache service's records with the current playlist on a background thread and
     * returns TRUE when any record changed, so onPostExecute redraws the rows only when needed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Every step reads through this reference, so it must be set before execute.
         */
        Radio46269 activity;

        @Override
        protected final Object doInBackground(Object aobj[])
        {
            Playlist currentPlaylist = activity.playlist;
            boolean flag = false;
            // Nothing is checked without both a playlist and a bound cache service, and FALSE is
            // returned.
            if (currentPlaylist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audiocacheservice = activity.cacheService;
                }
            }
            else {
                // NetworkState.canUseCache() gates whether files on disk count as cached: when it
                // is false, every complete entry is marked incomplete and every downloaded one is
                // reset to NONE.
                boolean wifi = NetworkState.canUseCache();
                boolean canDownload = NetworkState.canDownload();
                int size;
                if (activity.audioService != null) {
                    // Playback states are only applied when the service is playing this same
                    // playlist; otherwise AudioItem.empty() is used as the current item.
                    boolean sameTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (sameTrack) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            // Marks the row that is the service's current track.
                            boolean isNowPlayingTrack = audioItem.matches(currentItem);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.complete) {
                                    if (!(wifi && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setComplete(url, false);
                                        flag = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry that is not yet complete becomes complete
                                    // when its file exists and the cache may be used, and is reset
                                    // to NONE otherwise; either way the rows need a redraw.
                                    if (wifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    flag = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry is downloaded only when
                                // NetworkState.canDownload() allows it and the track is cacheable
                                // and not a live stream.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                                 cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current one is stale and becomes STOPPED.
                                    if (!sameTrack || !isNowPlayingTrack) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        flag = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING from the service, or
                            // PAUSED; a stopped service leaves its record as it is.
                            if (sameTrack && isNowPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    flag = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    flag = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file presence checks run; queued
                    // downloads and playback marks are left alone.
                    size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.complete) {
                                    if (!(wifi && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setComplete(url, false);
                                        flag = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    flag = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so the untyped AsyncTask can return it; onPostExecute unboxes it.
            return new Boolean(flag);
        }

        @Override
        protected final void onCancelled()
        {}

        @Override
        protected final void onPostExecute(Object aobj)
        {
            Boolean boolobj = (Boolean)aobj;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && boolobj && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }



    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("quavonix.british.radio.ws.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    /**
     * Convenience method to save playlist without worrying about details
     */
    private void savePlaylist() {
        // The playlist travels through the manager's static current playlist rather than the
        // intent, which names only the file.
        Intent intent = new Intent("quavonix.british.radio.ws.Radio46269.PlaylistManager.action.SAVE", null, this,
                Radio46269_PlaylistManager.class);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME",
                "Radio46269_playlist.json");
        // Set before startService so the playlist is in place when the manager handles the SAVE
        // action.
        Radio46269_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Convenience method to launch the expansion of the playlist from its
     * track resources.
     */
    private void expandPlaylist() {
        // The application context is used for the intent, so the request is not tied to this
        // activity instance.
        Intent intent = new Intent("quavonix.british.radio.ws.Radio46269.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio46269_PlaylistManager.class);
        // This playlist has only a name, modes and owner class; the manager expands it from the
        // four resource array ids put in the intent, saves it afterwards, and replies with
        // PLAYLIST_EXPANDED or an ERROR broadcast.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio46269/radio_playlist_306227_271569_46269";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist temporary = expander.build();
        Radio46269_PlaylistManager.setCurrentPlaylist(temporary);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio46269_track_files);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio46269_track_titles);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio46269_track_descriptions);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio46269_track_types);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME",
                "Radio46269_playlist.json");
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the spinner now, or records it for onCreateOptionsMenu if the menu is not built
        // yet.
        updateRefreshState();
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Without the item only
     * refreshSpinning is set, and onCreateOptionsMenu calls this again once the item exists.
     */
    private void updateRefreshState() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            // The menu item will be set up by onCreateOptionsMenu
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view when the item exists and always clears the pending flag, so a
     * later menu rebuild does not start the spinner again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }



    /**
     * Convenience method to limit our exposure to the actual play event
     */
    private void playTrack(int which) {
        // The local cursor moves even when playback cannot start, so the list highlight follows
        // the request.
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }
        // The item is read from the adapter, so a position outside its range gives no item and
        // nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item =
                adapter != null ? (AudioItem)adapter.getItem(which) : null;
        // Playback needs a bound service; the service is given this playlist with autoplay off and
        // then started with the chosen index.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", which);
            startService(intent);
            // Clearing the view makes syncPlaybackUi set the title again, because it writes the
            // title only when this field is null.
            trackTitleView = null;
            // Without a binding the play intent itself is used to bind; onServiceConnected will
            // then sync the controls.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Receives the bound AudioService, reconciles its playlist with this activity's one, and runs
     * any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service object; get() gives the instance used
            // for all later direct calls.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            // When the service is already paused on this playlist, the blinker is stopped.
            if (audioService != null && isPlaybackActive()) {
                AudioService.PlayerState state = audioService.getState();
                if (state == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }
            // If the service is bound, make sure our playlist reference and service
            // playlist reference (if any) are the same.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist. When both hold the same playlist, the
                // activity adopts the service's instance and hands it to the adapter, so both
                // share one cursor. A different playlist in the service is left playing.
                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Example: launched with AutoPlayTrack 2, track 2 plays as soon as the service
                // connects and the marker goes back to -1; autoplay here needs a playlist.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                }
                else if (playFirstOnLoad) {
                    playTrack(0 /*first*/);
                    playFirstOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    /**
     * On connection the service switches to the shared "audio_cache.dat" file and then merges this
     * activity's own "Radio46269_cache.dat" into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadAndMerge("Radio46269_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheState = null;
        }
    };

    /**
     * Convenience method to remember the list position and playback state.
     */
    private void savePlaybackState() {
        // The first fully visible row is stored as "listIndex", and -1 (no fully visible row) is
        // stored as 0. Playback state and current track are added only when a playlist exists.
        if (layoutManager != null) {
            int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastIndex == -1) {
                lastIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());

                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // pauses further.
                    editor.commit();
                }
            }
        }

    }

    /**
     * Convenience method that puts the current playlist into the list view
     * and starts any pending playback.
     */
    private void refreshPlaylistView() {
        // Attaches the playlist to the list, restores the saved scroll position, and starts
        // pending autoplay when the service is free.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later playlists are swapped into the same adapter.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(
                            this, // context
                            this, // itemClickListener
                            this, // contextMenuCreator
                            playlist,
                            R.layout.audio_list_row_radio46269);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row stored by savePlaybackState, or row 0 when none was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int recyclerIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(recyclerIndex);
            }
        }
        // Start playback when the service is idle, or paused on another playlist.
        if (playlist != null && audioService != null) {
            // Autoplay runs only when the service is stopped or paused on another playlist.
            // Example: service paused on this same playlist means the request is dropped, so the
            // paused session is not replaced. The marker is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending first-track request nothing more is done, and playFirstOnLoad
                // is left unchanged.
                if (!playFirstOnLoad) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0 /*first*/);
                }
            }
            playFirstOnLoad = false;
        }

    }

    /**
     * Convenience method to return the preferences used for the playlist modes
     */
    private SharedPreferences getPrefs() {
        // Holds the persisted "PLAYLIST_MODE" and "REPEAT_MODE" values written by setShuffleMode
        // and setRepeatMode.
        return getSharedPreferences("quavonix.british.radio.ws.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Convenience method that returns the default playlist mode
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Returns the playlist's shuffle mode when there is a playlist, even if that mode is null;
        // otherwise the service's mode; otherwise SEQUENTIAL.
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

    /**
     * Convenience method that returns the default repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The repeat default used for new and loaded playlists is OFF.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * An argument of -1 derives the colour from the toolbar theme's text colour; any other value
     * is used as given. The secondary colour is then derived from the same theme, and play, pause
     * and stop are tinted while the title and time are coloured.
     */
    private void applyThemeColor(int accentColor) {
        if (accentColor == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getToolbarColors(this, themeResId));
                themeColor = accentColor;
            }
        }
        else {
            themeColor = accentColor;
        }
        // Without a resolvable toolbar theme the secondary colour equals the primary one.
        themeColorAlt = themeColor;
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeColorAlt = ThemeUtils.getSecondaryTextColor(ThemeUtils.getToolbarColors(this, themeResId), themeColor);
        }
        ImageView ivIcon = (ImageView) findViewById(R.id.play);
        if (ivIcon != null) {
            int colorToUse = themeColor;
            ivIcon.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
        ImageView pivIcon = (ImageView) findViewById(R.id.pause);
        if (pivIcon != null) {
            int colorToUse = themeColor;
            pivIcon.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
        TextView tvTitle = (TextView) findViewById(R.id.track_title);
        if (tvTitle != null) {
            int colorToUse = themeColor;
            tvTitle.setTextColor(colorToUse);
        }
        TextView tvCurrent = (TextView) findViewById(R.id.time_current);
        if (tvCurrent != null) {
            int colorToUse = themeColor;
            tvCurrent.setTextColor(colorToUse);
        }
        ImageView sivIcon = (ImageView) findViewById(R.id.stop);
        if (sivIcon != null) {
            int colorToUse = themeColor;
            sivIcon.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The time view is looked up once and cached; a missing view makes this a no-op.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Convenience method to display a string in our main textview or TrackTitle
     */
    private void setTrackTitle(String title) {
        // The text is stored before the view is touched, so it survives in statusText and the
        // saved state even when no title view exists.
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Convenience method to pick up label for ringtone, notification sound, etc.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its display label; any other value throws
        // IllegalArgumentException.
        int id = -1;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(id);
    }

    /**
     * Convenience method to update the play and pause buttons
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only while playing and while the service holds this playlist; in every
        // other case play is shown, so one button is visible and the other gone.
        boolean showPause = isPlaying && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Convenience method to set the shuffle mode of playlist, service and
     * application default, and put up a fleeting toast
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is written to the local playlist, the service's playlist and the preferences,
        // and a toast is shown only for a non-empty message.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // And persistent storage for default next activation
        SharedPreferences prefs = getPrefs();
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

    /**
     * Convenience method to set the repeat mode of playlist, service and
     * application default, and put up a fleeting toast
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Repeat mode goes through the service's setter and onto the local playlist, then into
        // preferences.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // And persistent storage for default next activation
        SharedPreferences prefs = getPrefs();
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
     * Convenience method to set the ringtone with permission.
     * In Android version Marshmallow (and above), permission need to be granted by user.
     */
    private void setRingtoneWithPermission(final int requestCode, final int which) {
        // Second permission step: storage access. The request is recorded as pending first so the
        // dialog buttons and onRequestPermissionsResult can finish it.
        pendingPermissionRequestCode = requestCode;
        pendingRingtoneType = which;
        final int myPermissionWriteExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (myPermissionWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the user confirms in a dialog before the system
            // request; declining or cancelling drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                switch(buttonId) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The pending group code (1, 2 or 3) is the request code,
                                        // so onRequestPermissionsResult can pick the ringtone type
                                        // from it.
                                        ActivityCompat.requestPermissions(Radio46269.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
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
            else {
                // Permission has not been granted and must be requested.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Here we have permission and can proceed accordingly
            switch(requestCode) {
                case 1: {
                    setRingtone(which, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(which, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(which, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            // With permission already granted the ringtone is set at once and nothing stays
            // pending.
            pendingPermissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * First permission step: asks the user to open the system write-settings screen for this
     * package; the answer comes back in onActivityResult under code 50, and declining or
     * cancelling drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int which) {
        pendingPermissionRequestCode = requestCode;
        pendingRingtoneType = which;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch(buttonId) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:quavonix.british.radio.ws"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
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
     * Convenience method to load the saved playlist if it is not older than maxAge
     */
    private void loadPlaylist(long maxAge) {
        // The manager loads the file if it is not older than maxAge milliseconds and replies with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("quavonix.british.radio.ws.Radio46269.PlaylistManager.action.LOAD", null,
                this, Radio46269_PlaylistManager.class);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio46269_playlist.json");
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Convenience method to show a message with OK and Cancel buttons.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the button id it receives.
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Convenience method to pop up a short toast message, reusing one Toast.
     */
    private void showToast(String msg) {
        // One Toast is reused, so quick successive messages replace the text instead of queueing
        // several toasts.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Convenience method to handle set ringtone, notification sound, etc.
     */
    private void setRingtone(int position, int ringtoneType) {
        // Refuses when external storage is not mounted, for live streams, and for ringtones on a
        // device without telephony; otherwise SetRingtoneService receives the item, the playlist
        // folder and the type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // position is the playlist index stored by the context menu; an invalid index gives a
            // null item and an error toast.
            AudioItem item = playlist != null && playlist.isValidIndex(position) ?
                    playlist.getItem(position) : null;
            if (playlist != null) {
                if (item != null) {
                    // Can't set for live streams!
                    if (item.type.isLiveStream()) {
                        final String message =
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType));
                        Toast t = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        t.show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast t = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        t.show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast t = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    t.show();
                }
            }
            else {
                Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                t.show();
            }
        }
        else
        {
            final String message =
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType));
            Toast t = Toast.makeText(this, message, Toast.LENGTH_LONG);
            t.show();
        }

    }

    /**
     * Clears the pending request and shows the track info dialog on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clearing the task and the pending item at once stops a second result for the same
        // request from being treated as pending.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posted to the main-thread handler so the dialogs are changed on the UI thread: the
            // progress dialog is removed, the fields are filled, and dialog 2 opens scrolled to
            // the top.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    populateTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Fills the track info fields from the item and, for streams, the server status.
     */
    private void populateTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastText;
        // A result that is null or equal to DownloadResult.empty() shows only the item's title and
        // description.
        if (result != null && result != DownloadResult.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Radio One" and song title "News" give "Radio One", a blank
            // line, then "News"; an empty song title leaves the item title alone.
            trackInfoTitle = result.getSongTitle().length() > 0 ?
                    item.title + separator + separator + result.getSongTitle() : item.title;
            // Five lines built from the result: online or offline from status (non-zero means
            // online), current and unique listeners, peak, maximum and bitrate, joined by the
            // platform line separator.
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            result.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            result.bitrate)).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null address that differs from the last one recorded as failing; a null
     * address is never new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Needs a bound cache service and a non-empty name, and checks the file at the path the
     * service resolves for that name.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives the service the new playlist while keeping its current track selected. Both
        // callers assign the new playlist to the field first, so playlist and newPlaylist are the
        // same object here.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service holds a playlist that differs from this one and is not the same
                // playlist either, the service is left as it is and nothing is handed over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it still points at the item the
                    // service is playing.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.isSame(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Example: the service's cursor is 4 but its current item now sits at
                            // 6 in the new list; indexOf, or indexOfUri as fallback, finds 6 and
                            // that becomes the current index.
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new playlist's cursor unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist records the service's player state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * True only when a service is bound and holds the same playlist as this activity; most UI
     * updates are gated on it.
     */
    private boolean isPlaybackActive()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no write-settings permission to ask for, so this is true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Brings the controls in line with the service when it is playing this playlist: title,
     * elapsed time, play or pause button, and a position update one second later while playing.
     */
    private void syncPlaybackUi()
    {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasCurrentTrack()) {
                // The title is read from the service only when no title view is cached, such as
                // after onStop or playTrack cleared it.
                if (trackTitleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                int position = audioService.getPosition();
                String time = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(time);
                // Each call posts a fresh positionUpdater one second ahead, which then keeps
                // rescheduling itself while playback lasts.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(positionUpdater, 1000);

                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Toggles the elapsed time view while playback is paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run flips the elapsed-time view between visible and invisible using
            // titleVisible; the state receivers start and stop it.
            if (timeCurrentView != null) {
                if (titleVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Pushes the service position into the seek bar and time view and reposts itself one second
     * later for as long as the service is playing. A position of -1 shows "0:00".
     */
    private Runnable positionUpdater = new Runnable()
    {@Override
    public void run()
    {
        if (audioService != null) {
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }

            else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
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
     * A missing TelephonyManager counts as having phone service; PHONE_TYPE_NONE does not.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Callback for a stream info download on an item. It records the address of a stream that
     * gave no status on the activity and hands the result back to it.
     */
    static final class StreamCallback implements ShoutcastMetadataTask.Listener
    {
        /**
         * Holds the activity and the requested item so results can be handed back to that
         * activity.
         */
        final  Radio46269 outer;
        final  quavonix.british.radio.ws.AudioItem item;

        StreamCallback(Radio46269 radio46269, quavonix.british.radio.ws.AudioItem audioItem)
        {
        	super();
            outer = radio46269;
            item = audioItem;
        }

    	@Override
    	public final void onFailure(String s, int i)
    	{
    		// Only failure codes -3 and -1 record the address as bad, making isNewUrl skip later
    		// lookups for it; other codes are ignored.
    		switch (i) {
    			case -3:
    		    case -1:
    				outer.lastBadUrl = s;
    				break;		
    		}
    	}

        @Override
        public final void onMetadataLoaded(DownloadResult downloadResult)
        {
            // A loaded status goes through showTrackInfo, which switches to the UI thread before
            // touching dialogs.
            outer.showTrackInfo(item, downloadResult);
        }
    }

    /**
     * Receives tag results for a file track and shows them at once in dialog 2, replacing the
     * progress dialog.
     */
    static final class TrackInfoCallback implements ShoutcastTreeTask.Listener
    {
        final  Radio46269 outer;
        final  quavonix.british.radio.ws.AudioItem item;

        TrackInfoCallback(Radio46269 radio46269, quavonix.british.radio.ws.AudioItem audioItem)
        {
        	super();
            outer = radio46269;
            item = audioItem;
        }

        /**
         * The title always comes from the playlist item, not from the tags.
         */
        @Override
        public final void onMetadataLoaded(String title, String album, String artist, String year) {
        	outer.removeDialog(3);
            outer.trackInfoTask = null;
            outer.trackInfoTitle = item.title;
            // No tags still show the dialog, with the artist, album and year left blank.
            if (album != null || artist != null || year != null) {
                // When any tag is present all three are copied, so the missing ones stay null and
                // onPrepareDialog hides their sections.
                outer.trackInfoArtist = artist;
                outer.trackInfoAlbum = album;
                outer.trackInfoYear = year;
            } else {
            	outer.trackInfoArtist = "";
            	outer.trackInfoAlbum = "";
            	outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.pendingItem = null;
            outer.showDialog(2);	
        }
    }

    /**
     * Posted when an asset cannot be opened: closes the progress dialog and shows dialog 2 with
     * the item's own title and description and no tag sections.
     */
    static final class TrackInfoFallback implements Runnable
    {
        final  Radio46269 outer;
        final  quavonix.british.radio.ws.AudioItem item;

        TrackInfoFallback(Radio46269 radio46269, quavonix.british.radio.ws.AudioItem audioItem)
        {
        	super();
            outer = radio46269;
            item = audioItem;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            outer.trackInfoTask = null;
            outer.pendingItem = null;
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pending item: it closes the progress dialog and
     * reports the failure.
     */
    static final class TrackInfoReset implements Runnable
    {

        final  Radio46269 outer;

        TrackInfoReset(Radio46269 radio46269)
        {
        	super();
            outer = radio46269;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
