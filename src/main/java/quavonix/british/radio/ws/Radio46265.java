/*
 * Runs a radio playlist screen. It shows the stations in a RecyclerView, drives playback by
 * sending intents to AudioService while bound to it, and keeps the rows, buttons, seek bar and
 * elapsed time in step with the service's local broadcasts. The playlist is built straight from
 * resource arrays or, when expandable, comes from Radio46265_PlaylistManager, which loads, expands
 * and saves it as JSON and answers with broadcasts that PlaylistManagerReceiver installs into the
 * shared playlist field. onStart binds the service and registers the receivers; onStop undoes both
 * and saves the playlist, so the receivers only run between the two. Ringtone requests pass
 * through a write-settings screen and a storage permission prompt, carrying their target in
 * pendingPermissionType and pendingPermissionTrack. Track info chains a progress dialog (id 3), a
 * background metadata task and an info dialog (id 2).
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
 * Handles clicks on its own control buttons. Through the PlaylistAdapter it creates in
 * refreshPlaylistView, it also handles row taps and row context menus. All of these end in
 * playTrack, a service intent, or a local change to the playlist.
 */
public class Radio46265 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean isDefaultEnabled;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker;

    /**
     * Looked up lazily by resetProgress and dropped in onStop. While it is null, progressUpdater
     * and the position broadcast update only the time text.
     */
    private SeekBar seekBar;

    /**
     * Cached view that also acts as a flag: syncPlaybackUi rewrites the title only while this is
     * null. playTrack and onStop clear it so the now-playing text is read again on the next sync.
     */
    private TextView trackTitleView;
    /**
     * Found lazily by setTimeText and toggled visible or invisible by the pause blinker.
     */
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first runs with both a playlist and a service
     * consumes it and sets it back to -1.
     */
    private int autoPlayTrack;

    /**
     * -1 until onCreate replaces it with AppText.getDefaultResId. It is later handed to
     * AppText.getText to build the share text used when a track yields no description.
     */
    int accentColor;
    /**
     * Tint for the play, pause and stop icons and color of the title and time text.
     * applyToolbarColors overwrites the starting value.
     */
    private int themeColor;
    /**
     * Secondary text color derived from the toolbar theme and themeColor in applyToolbarColors.
     */
    private int controlsColor;

    /**
     * True from the moment bindService is requested until onStop unbinds. Together with
     * serviceBound it keeps onStart from binding a second time.
     */
    private boolean serviceBinding;
    /**
     * Set by cacheConnection. Cache actions check audioCacheService itself and fall back to
     * intents sent to AudioCacheService while it is null.
     */
    private boolean cacheServiceBound;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop. audioService is not
     * cleared on disconnect, so most code tests that reference for null rather than this flag.
     */
    private boolean serviceBound;

    /**
     * Gates the ringtone entry of the row context menu and its handler; the constructor leaves it
     * false, as it does for notification and alarm.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    /**
     * Gates the row share entry; true by default.
     */
    private boolean shareAllowed;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item.
     */
    private boolean shareMenuVisible;

    /**
     * Visibility to apply on the next blink tick; it flips after every tick, so the time text
     * alternates.
     */
    private boolean timeTextVisible;
    /**
     * True when the playlist is loaded, expanded and saved through Radio46265_PlaylistManager
     * rather than built straight from resources. It is kept across recreation in the state bundle.
     */
    private boolean playlistExpandable;
    /**
     * Asks the service connection or refreshPlaylistView to start track 0. onCreate sets it false,
     * and both consumers reset it after use.
     */
    private boolean refreshPlaylistOnStart;
    /**
     * Whether the options menu keeps its refresh item; set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * Remembers that refresh progress was requested before the options menu existed, so
     * onCreateOptionsMenu can show it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * True while the track info dialog should be visible. Its OK and cancel handlers clear it, and
     * it is saved in the state bundle.
     */
    boolean showingTrackInfo;
    /**
     * Refresh item whose action view shows progress. It is null before the menu is built or when
     * the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Playlist shown in the list. onServiceConnected may swap it for the service's own instance so
     * both share the current index and modes.
     */
    private Playlist playlist;
    private PlaylistLoader pendingRequest;
    /**
     * Service instance taken from the binder; only onDestroy resets it to null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private PlayerType playerType;
    private String statusText;

    private Toast toast;

    /**
     * Ringtone request carried across the write-settings screen, the storage permission prompt and
     * their callbacks; -1 in either field means nothing is pending.
     */
    private int pendingPermissionType;
    private int pendingPermissionTrack;

    /**
     * Registered in onStart and set back to null when unregistered in onStop, so each onStart
     * registers a fresh receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private int toolbarColor;

    /**
     * In-process broadcast bus on which all three receivers are registered and unregistered.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Content view of the track info dialog (id 2). onCreateDialog builds it, and onPrepareDialog
     * and onSaveInstanceState reuse it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. It is read from the dialog on save and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. populateTrackInfo and the metadata listeners fill
     * them, and they are restored from the state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; onPrepareDialog for dialog 3 reads it. A non-null
     * value is saved under GettingTrackInfo and restored by onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    ShoutcastTreeTask trackInfoTask;
    /**
     * Uri compared by isNewTrackHtml: a live stream equal to it skips the metadata download. It is
     * saved and restored under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * metadata task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    static
    {
        isDefaultEnabled = true;
        parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Fills the -1 sentinels: no accent color yet, no pending permission request, no autoplay
     * track and no known rotation.
     */
    public Radio46265()
    {
        accentColor = -1;
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
        // Replaced in onStart by the stored player type preference.
        playerType = PlayerType.STREAM;
        toast = null;
        // Both colors start at the same fixed value until applyToolbarColors replaces them.
        themeColor = -536870913;
        controlsColor = -536870913;
        serviceBinding = false;
        serviceBound = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareMenuVisible = true;
        timeTextVisible = false;
        displayRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Connection for AudioService. On connect it reconciles this screen's playlist with the one
     * the service already holds, then plays at most one queued track.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            // The binder must be a ServiceBinder. The service comes from its serviceRef, and the
            // null checks below cover a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            // Reconnecting while the service is paused on this playlist restarts the blinking
            // time.
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                startBlinking();
            if(playlist != null && audioService != null)
            {
                Playlist trackPlaylist = audioService.getPlaylist();
                // If the service already has tracks, its instance is adopted only when it is the
                // same playlist, so the rows show the service's current index. A different
                // playlist keeps playing untouched.
                if(trackPlaylist != null && trackPlaylist.size() != 0)
                {
                    if(playlist.isSamePlaylist(trackPlaylist))
                    {
                        playlist = trackPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(playlistadapter != null)
                            playlistadapter.setPlaylist(trackPlaylist);
                    }
                } else
                {
                    // The service has no playlist or an empty one, so it takes this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A queued autoplay track wins over refreshPlaylistOnStart, and the early return
                // means track 0 is not started afterwards.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPlaylistOnStart = false;
                    return;
                }
                if(refreshPlaylistOnStart)
                {
                    playTrack(0);
                    refreshPlaylistOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it first switches the service to
     * audio_cache.dat, then merges Radio46265_cache.dat into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio46265_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            cacheServiceBound = false;
            pendingRequest = null;
        }
    };

    // Blinks the elapsed time while playback is paused
    private Blinker timeBlinker = new Blinker(new Runnable() {

        public final void run()
        {
            if(timeCurrentView != null)
            {
                TextView textview = timeCurrentView;
                byte visibility;
                if(timeTextVisible)
                    visibility = View.VISIBLE;
                else
                    visibility = View.INVISIBLE;
                textview.setVisibility(visibility);
                timeTextVisible = !timeTextVisible;
            }
        }
    }
);

    /**
     * Reads the service position and updates the seek bar and time text. It reposts itself after
     * 1000 ms while the service is playing, so the chain ends once playback stops; syncPlaybackUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. The time reads 0:00, and the seek bar,
                    // which clamps progress to its range, shows 0.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                // Without a seek bar only the time text changes, and the repost goes through
                // timeCurrentView instead.
                int position = audioService.getPosition();
                if(position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                if(audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share line for one item: the title, then artist, album and year in parentheses
     * joined by ", ", then the uri when it is shareable, all inside the listening_to string.
     * Example: title Song, artist Band, no album, year 1999 and a shareable uri u give "Song
     * (Band, 1999) u". A missing title falls back to the uri alone, and a null item passes an
     * empty description into the same string.
     */
    private String buildTrackDescription(AudioItem item)
    {
        String description = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if(artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if(album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if(year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                // Parentheses are added only when at least one of the three parts is non-empty, so
                // a bare title stays bare.
                if(hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if(hasArtist)
                    {
                        title += artist;
                        if(hasAlbum)
                            title += ", " + album;
                        if(hasYear)
                            title = title + ", " + year;
                    } else
                    if(hasAlbum)
                    {
                        title += album;
                        if(hasYear)
                            title = title + ", " + year;
                    } else
                    if(hasYear)
                        title += year;
                    title += ")";
                }
                // A space separates the title part from the uri whenever the title part is
                // non-empty.
                if(item.hasShareableUri())
                {
                    if(title.length() > 0)
                        title = title + " ";
                    description = title + item.uri;
                } else
                {
                    description = title;
                }
            } else
            {
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                    description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the request, then checks the storage permission. If it is missing, it asks for
     * WRITE_EXTERNAL_STORAGE with the menu type as request code, so onRequestPermissionsResult
     * knows which sound to set. If it is already granted, it sets the sound at once and clears the
     * pending request.
     */
    private void setRingtoneWithPermission(int type, int track)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            // After an earlier denial the user first sees an explanation; only OK leads on to the
            // system prompt.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {

                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch(which)
                            {
                            // -1 is the positive (OK) button. The negative button and any other
                            // value abandon the request.
                            case -1:
                                ActivityCompat.requestPermissions(Radio46265.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingPermissionType);
                                break;

                            case -2:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                , new DialogInterface.OnCancelListener() {

                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                );
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, type);
            return;
        }
        // Menu types map to ringtone types 1 to 1, 2 to 2 and 3 to 4. Any other value sets nothing
        // but still clears the pending request.
        switch(type)
        {
        default:
            break;

        case 1:
            setRingtoneOfType(track, 1);
            break;

        case 2:
            setRingtoneOfType(track, 2);
            break;

        case 3:
            setRingtoneOfType(track, 4);
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
     * latter makes PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("quavonix.british.radio.ws.Radio46265.PlaylistManager.action.LOAD", null, this, Radio46265_PlaylistManager.class);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio46265_playlist.json");
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, so callers must switch on which. Dismissal by back or
     * outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener)
                .setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Entry point for metadata task results. It clears the running task and pending item at once,
     * so the state bundle stops recording a fetch in progress. Then, on the UI thread, it swaps
     * the progress dialog for the filled info dialog with its scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if(handler != null)
            handler.post(new Runnable() {

                public final void run()
                {
                    removeDialog(3);
                    populateTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackHtml(item.uri);
                }
            });
    }

    /**
     * With metadata, the title gains the stream's song title after a blank line, and a five-line
     * block is built: status, current and unique listeners, peak, maximum and bitrate. Example:
     * status 0 reads offline, and any other value reads online. A null result, or the shared empty
     * result (compared by reference), keeps only the item title and an empty block.
     */
    private void populateTrackInfo(AudioItem item, DownloadResult info)
    {
        String shoutcastText;
        if(info != null && info != DownloadResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if(info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            else
                trackInfoTitle = item.title;
            int statusRes;
            if(info.status != 0)
                statusRes = R.string.metadata_status_online;
            else
                statusRes = R.string.metadata_status_offline;
            shoutcastText = new StringBuilder().append(getString(statusRes)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared here; a file's tags are filled in afterwards by its
        // metadata listener.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The pause button shows only when show is true and the service's playlist is this one;
     * otherwise play shows. Each button is looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean show)
    {
        boolean showPause;
        if(show && isPlayingThisPlaylist())
            showPause = true;
        else
            showPause = false;
        ImageButton imagebutton = playButton;
        byte playVisibility;
        byte pauseVisibility;
        if(imagebutton == null)
            imagebutton = (ImageButton)findViewById(R.id.play);
        playButton = imagebutton;
        if(playButton != null)
        {
            imagebutton = playButton;
            if(showPause)
                playVisibility = View.GONE;
            else
                playVisibility = View.VISIBLE;
            imagebutton.setVisibility(playVisibility);
        }
        imagebutton = pauseButton;
        if(imagebutton == null)
            imagebutton = (ImageButton)findViewById(R.id.pause);
        pauseButton = imagebutton;
        if(pauseButton != null)
        {
            imagebutton = pauseButton;
            if(showPause)
                pauseVisibility = View.VISIBLE;
            else
                pauseVisibility = View.GONE;
            imagebutton.setVisibility(pauseVisibility);
        }
    }

    /**
     * False for a null uri or for the uri stored in lastBadHtml; onPrepareDialog uses it to decide
     * whether to download live-stream metadata.
     */
    private boolean isNewTrackHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service and a non-empty name whose path, as given by the cache
     * service, exists on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Explains the need for WRITE_SETTINGS, then on OK opens the system settings screen for this
     * package with request code 50. onActivityResult resumes the pending request from there.
     */
    private void requestWriteSettingsPermission(int type, int track)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:quavonix.british.radio.ws"));
                    startActivityForResult(intent, 50);
                    break;

                case -2:
                default:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
            }
        }
, new DialogInterface.OnCancelListener() {

            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
);
    }

    /**
     * Null or empty messages are dropped. One Toast is created lazily and reused, with only its
     * text changing between calls.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Writes the shuffle mode to this screen's playlist and to the service's playlist, which may
     * be the same object. It persists the mode's name under PLAYLIST_MODE with a synchronous
     * commit and toasts the message when one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shufflemode, String message)
    {
        if(playlist != null)
            playlist.shuffleMode = shufflemode;
        Playlist playlist1;
        if(audioService != null)
            playlist1 = audioService.getPlaylist();
        else
            playlist1 = null;
        if(playlist1 != null)
            playlist1.shuffleMode = shufflemode;
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern for repeat mode: the service setter, the playlist field, the REPEAT_MODE
     * preference and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Looks the view up once and caches it; a missing view makes this a no-op.
     */
    private void setTimeText(String text)
    {
        TextView textview = timeCurrentView;
        if(textview == null)
            textview = (TextView)findViewById(R.id.time_current);
        timeCurrentView = textview;
        if(timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * textColor -1 means derive the color from the toolbar_theme attribute; if that attribute does
     * not resolve, themeColor keeps its previous value. The result tints the three control icons
     * with SRC_IN and colors the title and time text.
     */
    private void applyToolbarColors(int textColor)
    {
        if(textColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getToolbarColors(this, toolbarTheme));
                themeColor = textColor;
            }
        } else
        {
            themeColor = textColor;
        }
        // controlsColor starts equal to themeColor and is replaced by the theme's secondary text
        // color when the theme resolves.
        controlsColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
            controlsColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getToolbarColors(this, toolbarTheme), themeColor);
        ImageView view = (ImageView)findViewById(R.id.play);
        if(view != null)
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.pause);
        if(view != null)
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView)findViewById(R.id.track_title);
        if(textview != null)
            textview.setTextColor(themeColor);
        textview = (TextView)findViewById(R.id.time_current);
        if(textview != null)
            textview.setTextColor(themeColor);
        view = (ImageView)findViewById(R.id.stop);
        if(view != null)
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Takes a ringtone type (1, 2 or 4), not a menu type, so 3 and any other value throw
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int nameRes;
        switch(type)
        {
        case 3:
        default:
            throw new IllegalArgumentException("Invalid type: " + type);

        case 1:
            nameRes = R.string.ringtone;
            break;

        case 2:
            nameRes = R.string.notification_sound;
            break;

        case 4:
            nameRes = R.string.alarm_sound;
            break;
        }
        return getString(nameRes);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for ringtones, that the device has a phone. Each failure
     * shows its own toast. Success hands the item, the playlist folder and the type to
     * SetRingtoneService.
     */
    private void setRingtoneOfType(int track, int ringtoneType)
    {
        if("mounted".equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem item = null;
                if(playlist.isValidIndex(track))
                    item = playlist.getItem(track);
                if(item != null)
                {
                    // Live streams cannot become sounds; the toast names which kind of sound was
                    // asked for.
                    if(item.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, new Object[] {
                            getRingtoneTypeName(ringtoneType)
                        });
                        ((Toast.makeText(this, message, Toast.LENGTH_LONG))).show();
                    } else
                    if(!hasCellularPhone() && ringtoneType == 1)
                    {
                        ((Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG))).show();
                    } else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else
                {
                    ((Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG))).show();
                }
            } else
            {
                ((Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG))).show();
            }
        } else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getRingtoneTypeName(ringtoneType)
            });
            ((Toast.makeText(this, message, Toast.LENGTH_LONG))).show();
        }
    }

    /**
     * statusText mirrors the title so it can be saved in the state bundle and compared against
     * no_track when playback stops.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        TextView textview = trackTitleView;
        if(textview == null)
            textview = (TextView)findViewById(R.id.track_title);
        trackTitleView = textview;
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Marks the track current. If the adapter has an item there and the service is known, it hands
     * the playlist over and starts the play action with TRACK_INDEX. When not yet bound it binds
     * and leaves the UI refresh to onServiceConnected; otherwise it refreshes at once. With no
     * service or no item, only the current index changes.
     */
    private void playTrack(int track)
    {
        if(playlist != null)
            playlist.setCurrentIndex(track);
        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioitem = null;
        if(playlistadapter != null)
            audioitem = (AudioItem)playlistadapter.getItem(track);
        if(audioitem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", track);
            startService(intent);
            // Forces the next syncPlaybackUi to fetch the new track's title.
            trackTitleView = null;
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * Hands the manager a playlist built by the expander, with this screen's fixed name and modes,
     * through the static setCurrentPlaylist. It then starts the EXPAND action with the four
     * resource array ids and asks for the result to be saved to the JSON file. PLAYLIST_EXPANDED
     * arrives later; refresh progress starts at once.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("quavonix.british.radio.ws.Radio46265.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio46265_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.name = "Radio46265/radio_playlist_306227_271569_46265";
        playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistexpander.shuffleMode = getPlaylistMode();
        playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistexpander.ownerClassName = getClass().getName();
        // Set before startService, so the playlist is in place when the EXPAND intent is handled.
        Radio46265_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio46265_track_files);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio46265_track_titles);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio46265_track_descriptions);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio46265_track_types);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio46265_playlist.json");
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It restores
     * the scroll position saved under listIndex, then runs any queued autoplay or
     * start-from-the-top request.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio46265));
        else
        {
            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter != null)
                playlistadapter.setPlaylist(playlist);
        }
        // Mode 0 is MODE_PRIVATE; this is the activity's own preference file, the same one
        // savePlaybackState writes.
        SharedPreferences sharedpreferences = getPreferences(0);
        if(sharedpreferences != null)
        {
            int listIndex = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: the track plays when the service is stopped, or when
                // it is paused on a different playlist, while a paused session of this playlist is
                // left alone. The autoplay index is consumed either way.
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // Without a pending refresh request nothing plays, and the flags stay as they are.
                if(!refreshPlaylistOnStart)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            refreshPlaylistOnStart = false;
        }
    }

    /**
     * Named shared preferences for the shuffle and repeat modes. They are separate from the
     * activity-private getPreferences(0) file that holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("quavonix.british.radio.ws.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The playlist's mode, else the service's, else SEQUENTIAL; the stored shuffle mode is
        // not read back here.
        Playlist.ShuffleMode shufflemode = null;
        if(shufflemode == null) {
            if (playlist != null) {
                shufflemode = playlist.shuffleMode;
            } else {
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
                if (audioService != null)
                    shufflemode = audioService.getShuffleMode();
            }
        }
        return shufflemode;
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0. It also saves
     * the player state name and current index when a playlist exists. Nothing is saved before the
     * layout manager exists.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1)
                listIndex = 0;
            SharedPreferences sharedpreferences = getPreferences(0);
            if(sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate for many UI updates and receivers: the service must exist and its playlist must match
     * this one by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Forces the time text visible after stopping, since the blinker may have left it hidden.
     */
    private void stopBlinking()
    {
        if(timeBlinker != null && timeCurrentView != null)
        {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * WRITE_SETTINGS needs a runtime check only from API 23, so earlier versions return true.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Only PHONE_TYPE_NONE (0) counts as no phone; a missing TelephonyManager is treated as having
     * one.
     */
    private boolean hasCellularPhone()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        boolean hasPhone;
        if(telephonymanager == null || telephonymanager.getPhoneType() != 0)
            hasPhone = true;
        else
            hasPhone = false;
        return hasPhone;
    }

    /**
     * Expanding the refresh item's action view shows progress. When the menu is not built yet, the
     * request is deferred through startProgressWhenReady.
     */
    private void updateRefreshMenu()
    {
        boolean startWhenReady;
        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else
        {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void resetProgress()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Collapses the progress view and drops any deferred request.
     */
    private void hideRefreshMenu()
    {
        if(refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the title, time, progress loop and buttons only while the service plays this
     * playlist. The title is fetched only when the title view cache is empty, and with no current
     * track the time reads 0:00.
     */
    private void syncPlaybackUi()
    {
        if(audioService != null && isPlayingThisPlaylist())
        {
            if(audioService.hasCurrentTrack())
            {
                if(trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String timeText;
                if(position != -1)
                    timeText = TimeFormatter.format(position);
                else
                    timeText = "0:00";
                setTimeText(timeText);
                if(audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            } else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the playlist through the manager's static slot, then starts the SAVE action for
     * the JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("quavonix.british.radio.ws.Radio46265.PlaylistManager.action.SAVE", null, this, Radio46265_PlaylistManager.class);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio46265_playlist.json");
        Radio46265_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if(timeBlinker != null)
            timeBlinker.start();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if(position < 0)
            return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id is the action and its item id is the row position;
     * onContextItemSelected decodes both. Track info appears only for a non-null item, the
     * ringtone entry also needs a phone, and an invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextmenu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioitem = playlist.getItem(position);
            if(audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneAllowed && hasCellularPhone())
                contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationAllowed)
                contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmAllowed)
                contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareAllowed)
                contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio46265_activity_title);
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
        // Candidate parent screens, read from a resource array.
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If the permission is now granted and
     * a request is pending, the request continues to the storage permission step; otherwise it is
     * dropped. Every result also reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
            } else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play restarts this playlist's current index through the service, or index 0 when there is no
     * playlist. Pause and stop forward the service's own actions. Previous and next go through the
     * service only when it is playing this playlist; otherwise they move this playlist's cursor
     * and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        int id = view.getId();
        if(id == R.id.play)
        {
            // Play does nothing before the service has connected.
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                Playlist playlist1 = playlist;
                int track = 0;
                if(playlist1 != null)
                    track = playlist.getCurrentIndex();
                intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", track);
                intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else
        if(id == R.id.pause)
        {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if(id == R.id.stop)
        {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if(id == R.id.prev)
        {
            // isPlayingThisPlaylist being true implies audioService is non-null here.
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else
            if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = (recyclerView.getAdapter());
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                ((Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG))).show();
            }
        } else
        if(id == R.id.next)
        {
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else
            if(playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = (recyclerView.getAdapter());
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(id == R.id.indicator_shuffle)
        {
            // Each tap toggles between sequential and shuffle.
            if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if(id == R.id.indicator_repeat)
        {
            // Each tap moves the playlist's current repeat mode on to the next.
            Playlist.RepeatMode repeatmode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatmode) {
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

    /**
     * Reverses the encoding from onCreateContextMenu: the item id is the track and the group id is
     * the action. Items with id -1 and unknown groups go to the base class, and every known group
     * returns true whether or not it acted.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int track = menuitem.getItemId();
        if(track == -1)
            return super.onContextItemSelected(menuitem);
        int action = menuitem.getGroupId();
        switch(action)
        {
        default:
            return super.onContextItemSelected(menuitem);

        // Stores the item and opens the progress dialog; that dialog's onPrepareDialog starts the
        // metadata fetch.
        case 6:
            if(playlist != null)
            {
                AudioItem audioitem1 = playlist.getItem(track);
                if(audioitem1 != null)
                {
                    audioitem1.type.isLiveStream();
                    pendingTrackItem = audioitem1;
                    showDialog(3);
                }
            }
            return true;

        // Ringtone, notification and alarm share one chain: write-settings access first, then the
        // storage permission. Each step resumes from pendingPermissionType and
        // pendingPermissionTrack.
        case 1:
            if(ringtoneAllowed)
            {
                if(canWriteSettings())
                    setRingtoneWithPermission(1, track);
                else
                    requestWriteSettingsPermission(1, track);
            }
            return true;

        case 2:
            if(notificationAllowed)
            {
                if(canWriteSettings())
                    setRingtoneWithPermission(2, track);
                else
                    requestWriteSettingsPermission(2, track);
            }
            return true;

        case 3:
            if(alarmAllowed)
            {
                if(canWriteSettings())
                    setRingtoneWithPermission(3, track);
                else
                    requestWriteSettingsPermission(3, track);
            }
            return true;

        // Shares the item's description as plain text, or the app text when the description is
        // empty. A missing playlist or item shows a toast and sends nothing.
        case 4:
            if(shareAllowed)
            {
                Intent intent = null;
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(track);
                    if(audioitem != null)
                    {
                        String description = buildTrackDescription(audioitem);
                        String shareText = description;
                        if(description.length() == 0)
                            shareText = getString(R.string.listening_to, AppText.getText(this, accentColor));
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    } else
                    {
                    	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(intent != null)
                {
                    startActivity(intent);
                    return true;
                }
            }
            return true;

        // Download-then-play for cacheable, non-live items. A PendingIntent for the PLAY action
        // carries the track, playlist id, manager prefix, title and a nested PendingIntent that
        // reloads the playlist. It goes to the cache service directly when bound, or inside a
        // DOWNLOAD intent otherwise.
        case 11:
            if(playlist != null)
            {
                AudioItem audioitem2 = playlist.getItem(track);
                if(audioitem2 != null && audioitem2.isCacheable() && !audioitem2.type.isLiveStream())
                {
                    // Fresh request codes keep each PendingIntent distinct, because PendingIntents
                    // that differ only in extras are otherwise matched and reused.
                    int requestCode = RequestCodes.next();
                    Playlist playlist1 = playlist;
                    String title = audioitem2.title;
                    Intent playIntent = new Intent("quavonix.british.radio.ws.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", track);
                    playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
                    if(playlist1 != null)
                        playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_ID", playlist1.id);
                    playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio46265_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty())
                        playIntent.putExtra("quavonix.british.radio.ws.extra.TITLE", title);
                    Intent loadIntent = Radio46265_PlaylistManager.createLoadIntent(this, "Radio46265_playlist.json");
                    playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if(pendingintent != null)
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.queueDownload(audioitem2.uri, false, true, pendingintent);
                        } else
                        {
                            Intent downloadIntent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioitem2.uri);
                            downloadIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT", pendingintent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    ((Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG))).show();
                    return true;
                }
            }
            return true;

        // Download only; when sent as an intent, AUTOPLAY is false.
        case 12:
            if(playlist != null)
            {
                AudioItem audioitem5 = playlist.getItem(track);
                if(audioitem5 != null && audioitem5.isCacheable() && !audioitem5.type.isLiveStream())
                {
                    if(audioCacheService != null)
                    {
                        audioCacheService.download(audioitem5.uri);
                        return true;
                    }
                    Intent downloadIntent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioitem5.uri);
                    downloadIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }
            return true;

        // Cancel needs a bound cache service, and it has no intent fallback.
        case 13:
            if(playlist != null && audioCacheService != null)
            {
                AudioItem audioitem6 = playlist.getItem(track);
                if(audioitem6 != null)
                {
                    audioCacheService.cancelDownload(audioitem6.uri);
                    return true;
                }
            }
            return true;

        case 14:
        case 15:
            playTrack(track);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            return true;

        // Pause and stop act only on the row that is current in the service's copy of this
        // playlist.
        case 16:
            if(audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                return true;
            }
            return true;

        case 17:
            if(audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                return true;
            }
            return true;

        // Resets saved progress to 0. The current track also seeks to 0, while other tracks only
        // have their cache progress cleared. Rows redraw only when something was reset.
        case 18:
            if(audioService != null && playlist != null)
            {
                int progressReset = 0;
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if(audioCacheService != null)
                        audioCacheService.setProgress2(playlist.getUri(track), 0);
                    progressReset = 1;
                } else
                if(audioCacheService != null)
                {
                    audioCacheService.setProgress2(playlist.getUri(track), 0);
                    progressReset = 1;
                }
                if(progressReset != 0)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            return true;

        // Deletes the cached file, directly when the cache service is bound, or else through a
        // DELETE intent.
        case 19:
            if(playlist != null)
            {
                AudioItem audioitem7 = playlist.getItem(track);
                if(audioitem7 != null)
                {
                    if(audioCacheService != null)
                    {
                        audioCacheService.deleteCached(audioitem7.uri);
                        return true;
                    }
                    Intent deleteIntent = new Intent("quavonix.british.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioitem7.uri);
                    startService(deleteIntent);
                    return true;
                }
            }
            return true;
        }
    }

    /**
     * Inflates the control bar into its stub and wires the buttons and the list. It restores
     * dialog and status state from the bundle and reads an autoplay request on fresh starts only.
     * Finally it picks the playlist source: the manager for expandable playlists unless one is
     * already loading, or resource arrays otherwise.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio46265_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the inflated view's own id, so findViewById(R.id.music_controls) still
            // finds it later.
            viewstub.setInflatedId(View.NO_ID);
            if(viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        ImageButton imagebutton = playButton;
        if(imagebutton == null)
            imagebutton = (ImageButton)findViewById(R.id.play);
        playButton = imagebutton;
        if(playButton != null)
            playButton.setOnClickListener(this);
        imagebutton = pauseButton;
        if(imagebutton == null)
            imagebutton = (ImageButton)findViewById(R.id.pause);
        pauseButton = imagebutton;
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        imagebutton = stopButton;
        if(imagebutton == null)
            imagebutton = (ImageButton)findViewById(R.id.stop);
        stopButton = imagebutton;
        if(stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        RecyclerView recyclerview = recyclerView;

        // setHasFixedSize lets the list skip re-measuring itself when rows change.
        recyclerview.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoActive;
        if(accentColor == -1)
            accentColor = AppText.getDefaultResId(this);
        // A restored bundle brings back the dialog fields, the status text (redrawn at once) and
        // the refresh flags.
        if(bundle != null)
        {
            trackInfoActive = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A fetch in progress counts as active track info, which makes the playlist load below
            // use a max age of 0.
            if(pendingTrackItem != null)
                trackInfoActive = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            trackInfoActive = false;
        }
        Intent intent = getIntent();
        // Only a fresh start reads the extra, so recreation does not queue the same autoplay
        // again.
        if(intent != null && bundle == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPlaylistOnStart = false;
        // While the manager is already loading, its broadcast will deliver the playlist, so no
        // second request is made.
        if(!Radio46265_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio46265_track_types, R.array.Radio46265_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge;
                // maxAge is 0 while track info is shown or being fetched, and a fixed larger age
                // otherwise.
                if(!showingTrackInfo && !trackInfoActive)
                    maxAge = 0x5265c00L;
                else
                    maxAge = 0L;
                loadPlaylist(maxAge);
            } else
            {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.name = "Radio46265/radio_playlist_306227_271569_46265";
                Playlist.PlaylistExpander playlistexpander1 = playlistexpander.fromResources(this, R.array.Radio46265_track_files,
                        R.array.Radio46265_track_titles, R.array.Radio46265_track_descriptions, R.array.Radio46265_track_types);
                playlistexpander1.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistexpander1.shuffleMode = getPlaylistMode();
                playlistexpander1.repeatMode = Playlist.RepeatMode.OFF;
                playlistexpander1.ownerClassName = getClass().getName();
                playlist = playlistexpander1.build();
                refreshPlaylistView();
            }
        } else
        {
            // A restored bundle already carries these flags, while a fresh start recomputes them.
            // An expansion in progress shows refresh progress.
            if(bundle == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio46265_track_types, R.array.Radio46265_track_files);
            }
            if(Radio46265_PlaylistManager.isExpanding(this))
                updateRefreshMenu();
        }
        // Hardware volume keys adjust audio stream 3 while this screen is in front.
        setVolumeControlStream(3);
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
        // Starts from theme colors; onToolbarSwatchReady may repaint later.
        applyToolbarColors(-1);
    }

    /**
     * Id 2 is the track info dialog, whose OK and cancel both clear showingTrackInfo. Id 3 is the
     * indeterminate progress dialog, whose cancel stops the metadata task. Other ids go to the
     * base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Object dialog = null;
        ProgressDialog progressdialog;
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(Radio46265.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Radio46265.this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialoginterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                }
        ).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        showingTrackInfo = false;
                    }
                }
        ).create();
                break;

            case 3:
                progressdialog = new ProgressDialog(Radio46265.this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                dialog = progressdialog;
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        // Cancel acts only while a task is running. removeDialog drops the managed
                        // dialog, so the next showDialog(3) builds it afresh.
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
        }
        return ((Dialog) (dialog != null ? ((Dialog) (dialog)) : super.onCreateDialog(id)));
    }

    /**
     * Pins the share item to the toolbar when allowed (2 is SHOW_AS_ACTION_ALWAYS). It keeps the
     * refresh item only when a refresh action is needed and replays any progress requested before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareMenuVisible)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                menuitem.setShowAsAction(2);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                updateRefreshMenu();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference before the base class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll state and re-expands the playlist. The shuffle items, and the
     * repeat items when there is no playlist, also reach the base class. Share prefers the
     * service's now-playing text plus a shareable uri, then the current playlist item, then the
     * app text.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        handled = true;
        switch(menuitem.getItemId())
        {
        default:
            handled = false;
            break;

        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                handled = false;
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                handled = false;
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else
            {
                handled = false;
            }
            break;

        case R.id.goto_current_track:
            ((Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG))).show();
            break;

        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            break;

        case R.id.share:
            Intent intent;
            String description = "";
            if(audioService != null && audioService.hasCurrentTrack())
            {
                String nowPlaying = audioService.getNowPlayingText();
                // The no_track placeholder leaves the description empty, so only a shareable uri
                // or the fallback is sent.
                if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    description = getString(R.string.listening_to, new Object[] {
                        nowPlaying
                    });
                AudioItem audioitem = audioService.getCurrentItem();
                if(audioitem != null && audioitem.hasShareableUri())
                {
                    if(description.length() > 0)
                        description += " ";
                    description = description + audioitem.uri;
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
                description = buildTrackDescription(playlist.getCurrentItem());
            String shareText = description;
            if(description.length() == 0)
                shareText = getString(R.string.listening_to, new Object[] {
                        AppText.getText(this, accentColor)
                });
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            break;
        }

        // Unhandled items and the mode items that set handled false still go to the base class.
        if(!handled && super.onOptionsItemSelected(menuitem))
        {
            return true;
        } else
        {
            return handled;
        }
    }

    /**
     * Persists the scroll and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each of artist, album, year, stream status and description shows its heading,
     * divider and text together, or hides all three when empty; the title falls back to
     * track_has_no_title. For dialog 3, it starts the metadata fetch for pendingTrackItem,
     * choosing the task by the kind of item.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            if(!showingTrackInfo || trackInfoView == null)
                return;
            TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
            if(textview != null)
            {
                String title;
                if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                    title = trackInfoTitle;
                else
                    title = getString(R.string.track_has_no_title);
                textview.setText(title);
            }
            View view = trackInfoView.findViewById(R.id.artist_heading);
            View view1 = trackInfoView.findViewById(R.id.artist_line);
            TextView textview1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if(view != null)
                    view.setVisibility(View.VISIBLE);
                if(view1 != null)
                    view1.setVisibility(View.VISIBLE);
                if(textview1 != null)
                {
                    textview1.setText(trackInfoArtist);
                    textview1.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(view != null)
                    view.setVisibility(View.GONE);
                if(view1 != null)
                    view1.setVisibility(View.GONE);
                if(textview1 != null)
                    textview1.setVisibility(View.GONE);
            }
            View view2 = trackInfoView.findViewById(R.id.album_heading);
            View view3 = trackInfoView.findViewById(R.id.album_line);
            TextView textview2 = (TextView) trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if(view2 != null)
                    view2.setVisibility(View.VISIBLE);
                if(view3 != null)
                    view3.setVisibility(View.VISIBLE);
                if(textview2 != null)
                {
                    textview2.setText(trackInfoAlbum);
                    textview2.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(view2 != null)
                    view2.setVisibility(View.GONE);
                if(view3 != null)
                    view3.setVisibility(View.GONE);
                if(textview2 != null)
                    textview2.setVisibility(View.GONE);
            }
            View view4 = trackInfoView.findViewById(R.id.year_heading);
            View view5 = trackInfoView.findViewById(R.id.year_line);
            TextView textview3 = (TextView) trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if(view4 != null)
                    view4.setVisibility(View.VISIBLE);
                if(view5 != null)
                    view5.setVisibility(View.VISIBLE);
                if(textview3 != null)
                {
                    textview3.setText(trackInfoYear);
                    textview3.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(view4 != null)
                    view4.setVisibility(View.GONE);
                if(view5 != null)
                    view5.setVisibility(View.GONE);
                if(textview3 != null)
                    textview3.setVisibility(View.GONE);
            }
            View view6 = trackInfoView.findViewById(R.id.shoutcast_heading);
            View view7 = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView textview4 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if(view6 != null)
                    view6.setVisibility(View.VISIBLE);
                if(view7 != null)
                    view7.setVisibility(View.VISIBLE);
                if(textview4 != null)
                {
                    textview4.setText(trackInfoShoutcast);
                    textview4.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(view6 != null)
                    view6.setVisibility(View.GONE);
                if(view7 != null)
                    view7.setVisibility(View.GONE);
                if(textview4 != null)
                    textview4.setVisibility(View.GONE);
            }
            View view8 = trackInfoView.findViewById(R.id.description_heading);
            View view9 = trackInfoView.findViewById(R.id.description_line);
            TextView textview5 = (TextView) trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if(view8 != null)
                    view8.setVisibility(View.VISIBLE);
                if(view9 != null)
                    view9.setVisibility(View.VISIBLE);
                if(textview5 != null)
                {
                    textview5.setText(trackInfoDescription);
                    textview5.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null)
                    {
                        scrollView.post(new Runnable() {

                            public final void run() {
                                // Posted so the scroll runs after the new text has been laid out.
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else
            {
                if(view8 != null)
                    view8.setVisibility(View.GONE);
                if(view9 != null)
                    view9.setVisibility(View.GONE);
                if(textview5 != null)
                    textview5.setVisibility(View.GONE);
            }
        } else
        if(id == 3)
        {
            final AudioItem audioitem = pendingTrackItem;
            if(audioitem != null)
            {
                // Live streams query stream metadata unless the uri matches lastBadHtml, in which
                // case the dialog opens at once without stream details.
                if(audioitem.type.isLiveStream())
                {
                    if(isNewTrackHtml(audioitem.uri))
                    {
                        pendingTrackItem = audioitem;
                        ShoutcastMetadataTask.Listener output = new ShoutcastMetadataTask.Listener() {
                            public final void onMetadataLoaded(DownloadResult result)
                            {
                                showTrackInfo(audioitem, result);
                            }
                        };
                        ShoutcastMetadataTask streaminfotask2 = new ShoutcastMetadataTask(output);
                        trackInfoTask = streaminfotask2;
                        streaminfotask2.execute(new String[] { audioitem.uri });
                        return;
                    }
                    showTrackInfo(audioitem, DownloadResult.empty());
                    return;
                }
                pendingTrackItem = audioitem;
                // For files, showTrackInfo posts its reset first and this listener posts the tag
                // values second. The handler runs them in that order, so the tags overwrite the
                // cleared fields and showDialog(2) re-runs onPrepareDialog with them.
                ShoutcastTreeTask.Listener output = new ShoutcastTreeTask.Listener() {
                    public final void onMetadataLoaded(final String title, final String album, final String artist, final String year)
                    {
                        showTrackInfo(audioitem, DownloadResult.empty());
                        handler.post(new Runnable() {

                            public final void run()
                            {
                                // An empty tag title keeps the item's own title; album, artist and
                                // year are taken as delivered.
                                if(title != null && title.length() > 0)
                                    trackInfoTitle = title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                showDialog(2);
                            }
                        });
                    }
                };
                if(audioitem.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(output);
                    trackInfoTask = assetTask;
                    try
                    {
                        String uri = audioitem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder music and uri a.mp3 open music/a.mp3, while a null or
                        // empty folder opens the uri as given.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException ioexception)
                    {
                        // When the asset cannot be opened, the fetch is abandoned and the progress
                        // dialog removed, and no info dialog opens.
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if(handler != null)
                        {
                            handler.post(new Runnable() {
                                public void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item has its tags read from its uri by RemoteMetadataTask.
                RemoteMetadataTask streaminfotask = new RemoteMetadataTask(output);
                trackInfoTask = streaminfotask;
                streaminfotask.execute(new String[] { audioitem.uri });
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed.
            if(handler != null)
            {
                handler.post(new Runnable() {
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu types that were passed as request codes. A grant (0) sets
     * the matching sound, mapping 3 to ringtone type 4. An empty result array, as from an
     * interrupted prompt, counts as denial, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setRingtoneOfType(pendingPermissionTrack, 1);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setRingtoneOfType(pendingPermissionTrack, 2);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setRingtoneOfType(pendingPermissionTrack, 4);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For expandable playlists, the manager's stored status decides the follow-up: EXPANDED
     * re-runs the expansion, SAVED reloads the JSON with the larger max age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus playliststatus = Radio46265_PlaylistManager.readStatus(this);
            if(playliststatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(0x5265c00L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is carried over a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here must match the one onCreate reads, including the spelling
     * LastBad7Html. The scroll offset is read from the dialog only while it is showing; otherwise
     * the key is omitted and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if(pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Reads the player type preference and binds to the service with the START action unless bound
     * or binding already. It registers each of the three local receivers only if not already
     * registered, then syncs the UI.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("quavonix.british.radio.ws.audio.action.START", null, this, AudioService.class);
            intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("quavonix.british.radio.ws.broadcast.STATE_CHANGED");
            intentfilter.addAction("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("quavonix.british.radio.ws.broadcast.POSITION_CHANGED");
            intentfilter.addAction("quavonix.british.radio.ws.broadcast.TRACK_CHANGED");
            intentfilter.addAction("quavonix.british.radio.ws.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("quavonix.british.radio.ws.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentfilter1);
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("quavonix.british.radio.ws.Radio46265.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("quavonix.british.radio.ws.Radio46265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("quavonix.british.radio.ws.Radio46265.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("quavonix.british.radio.ws.Radio46265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("quavonix.british.radio.ws.Radio46265.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentfilter2);
        }
        syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, and cancels the cache
     * sync. It unbinds, then unregisters and nulls the receivers so onStart can register them
     * again. Finally it drops cached views and hides refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Radio46265_PlaylistManager.isSaving(this))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    /**
     * color -1 means no swatch, so only the text colors change; otherwise the control bar also
     * takes the toolbar color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if(color != -1)
        {
            toolbarColor = color;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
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
     * Yields "radio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Receives AudioService broadcasts and ignores all of them unless the service is playing this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist())
                return;
            if("quavonix.british.radio.ws.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("quavonix.british.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant, since valueOf throws for null
                // or unknown names.
                AudioService.PlayerState playerstate = AudioService.PlayerState.valueOf(stateName);
                switch (playerstate)
                {
                default:
                    break;

                // Preparing already shows the pause button, refreshes the title and resets the
                // progress to 0.
                case Preparing:
                    if(audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // A stopped player clears the title unless it already reads no_track.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    syncPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                }
                // The rows redraw after every state change, including states with no case above.
                RecyclerView.Adapter adapter;
                adapter = (recyclerView.getAdapter());
                if(adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            } else if("quavonix.british.radio.ws.broadcast.POSITION_CHANGED".equals(action))
            {
                // Both branches show the new position as time text; only with a seek bar does the
                // bar move too.
                if(seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                    return;
                } else
                {
                    int seekPosition = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
            } else if("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("quavonix.british.radio.ws.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped, unless the title already reads no_track.
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                } else
                if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
                return;
            } else if("quavonix.british.radio.ws.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            } else if("quavonix.british.radio.ws.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title text; a missing message leaves the title as
                // it is.
                String errorMessage = intent.getStringExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                    return;
                }
			}
		}
    }

    /**
     * Receives SetRingtoneService's success and error broadcasts; both actions return without
     * changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                return;
            } else
            if("quavonix.british.radio.ws.SetRingtoneService.ERROR".equals(action))
            {
                return;
            }
        }
    }

    /**
     * Applies PlaylistManager results. A loaded or expanded playlist replaces this screen's
     * playlist, a missing saved playlist triggers expansion, and an expansion error ends the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            PlaylistStatus playliststatus1;
            String action;
            String statusName;
            action = intent.getAction();
            if("quavonix.british.radio.ws.Radio46265.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean replaceServicePlaylist;
                Playlist.RepeatMode repeatmode4;
                Playlist.ShuffleMode shufflemode2;
                Playlist playlist1;
                // Computed before playlist is replaced, because the check compares the service's
                // playlist with the old one. The service gets the new playlist only if it had none
                // or held this same playlist.
                if(audioService != null)
                {
                    Playlist playlist2 = audioService.getPlaylist();
                    if(playlist2 == null || playlist2.isSamePlaylist(playlist))
                        replaceServicePlaylist = true;
                    else
                        replaceServicePlaylist = false;
                } else
                {
                    replaceServicePlaylist = false;
                }
                // Repeat OFF is only a default for a loaded playlist that has no saved mode.
                repeatmode4 = Playlist.RepeatMode.OFF;
                shufflemode2 = getPlaylistMode();
                playlist1 = Radio46265_PlaylistManager.getCurrentPlaylist();
                if(playlist1 != null)
                {
                    // The adopted playlist keeps any saved modes; only missing ones get defaults.
                    playlist = playlist1;
                    if(playlist.repeatMode == null)
                        playlist.repeatMode = repeatmode4;
                    if(playlist.shuffleMode == null)
                        playlist.shuffleMode = shufflemode2;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The adopted playlist is written back to the JSON file.
                    savePlaylist();
                    if(replaceServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                        startBlinking();
                }
                return;
            } else if("quavonix.british.radio.ws.Radio46265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            } else
            if("quavonix.british.radio.ws.Radio46265.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean replaceServicePlaylist;
                Playlist.RepeatMode repeatmode3;
                Playlist.ShuffleMode shufflemode1;
                Playlist playlist3;
                if(audioService != null)
                {
                    Playlist playlist4 = audioService.getPlaylist();
                    if(playlist4 == null || playlist4.isSamePlaylist(playlist))
                        replaceServicePlaylist = true;
                    else
                        replaceServicePlaylist = false;
                } else
                {
                    replaceServicePlaylist = false;
                }
                repeatmode3 = Playlist.RepeatMode.OFF;
                shufflemode1 = getPlaylistMode();
                playlist3 = Radio46265_PlaylistManager.getCurrentPlaylist();
                if(playlist3 != null)
                {
                    // Unlike a load, expansion overwrites both modes: repeat OFF and the current
                    // shuffle mode. No save follows here, since the EXPAND request already asked
                    // for one, and the refresh progress ends.
                    playlist = playlist3;
                    playlist.repeatMode = repeatmode3;
                    playlist.shuffleMode = shufflemode1;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if(replaceServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshMenu();
                return;
            } else
            if("quavonix.british.radio.ws.Radio46265.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            } else
            if("quavonix.british.radio.ws.Radio46265.PlaylistManager.broadcast.ERROR".equals(action) && (statusName = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS")) != null)
            {
                playliststatus1 = PlaylistStatus.valueOf(statusName);
                switch (playliststatus1)
                {

                case ERROR_SAVING:
                case ERROR_LOADING:
                    break;

                case ERROR_EXPANDING:
                    hideRefreshMenu();
                    return;

                default:
                    return;
                }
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

    // Reconciles the cache states with the files on disk and the current playback
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The outer activity, captured at construction; the background loop reads its playlist and
         * services directly.
         */
        Radio46265 activity;

        /**
         * Reconciles each tracked playlist item's cache record with disk. Completed entries whose
         * file is gone, or whose storage is unusable, become incomplete, and DOWNLOADED entries
         * become complete or fall back to NONE. Queued cacheable non-live items start downloading
         * when the network allows, and stale PLAYING or STREAMING marks become STOPPED. The
         * service's current item then gets STREAMING, PLAYING or PAUSED, and the result reports
         * whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object aobj[])
        {
            Playlist playlist1 = activity.playlist;
            boolean changed = false;
            if(playlist1 != null && activity.audioCacheService != null)
            {
                boolean storageReady = NetworkState.canUseCache();
                boolean canDownload = NetworkState.canDownload();
                if(activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioitem;
                    // When the service plays another playlist, AudioItem.empty() serves as its
                    // current item, and samePlaylist being false keeps every row from being marked
                    // current.
                    if(samePlaylist)
                        audioitem = activity.audioService.getCurrentItem();
                    else
                        audioitem = AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for(int j = 0; j < trackCount && !isCancelled(); j++)
                    {
                        AudioItem audioitem2 = activity.playlist.getItem(j);
                        if(audioitem2 != null)
                        {
                            String uri = audioitem2.uri;
                            boolean isCurrentItem = audioitem2.matches(audioitem);
                            if(activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheitem = activity.audioCacheService.getItem(uri);
                                if(cacheitem.complete)
                                {
                                    if(!(storageReady && activity.cachedFileExists(cacheitem.fileName)))
                                    {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else
                                if(cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(storageReady && activity.cachedFileExists(cacheitem.fileName))
                                        activity.audioCacheService.setComplete(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cachestate = cacheitem.state;
                                if(canDownload && cachestate == CacheItem.CacheState.QUEUED)
                                {
                                    if(audioitem2.isCacheable() && !audioitem2.type.isLiveStream())
                                        activity.audioCacheService.download(audioitem2.uri);
                                } else
                                if((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentItem))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if(samePlaylist && isCurrentItem)
                            {
                                AudioCacheService audiocacheservice;
                                CacheItem.CacheState cachestatus;
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        audiocacheservice = activity.audioCacheService;
                                        cachestatus = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        audiocacheservice = activity.audioCacheService;
                                        cachestatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    // Neither playing nor paused: the current item's status is
                                    // left alone.
                                    if(!activity.audioService.isPaused())
                                        continue;
                                    audiocacheservice = activity.audioCacheService;
                                    cachestatus = CacheItem.CacheState.PAUSED;
                                }
                                audiocacheservice.setStatus(uri, cachestatus);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for(int j = 0; j < trackCount && !isCancelled(); j++)
                    {
                        AudioItem audioitem1 = activity.playlist.getItem(j);
                        if(audioitem1 != null)
                        {
                            String uri = audioitem1.uri;
                            if(activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheitem1 = activity.audioCacheService.getItem(uri);
                                if(cacheitem1.complete)
                                {
                                    if(storageReady && activity.cachedFileExists(cacheitem1.fileName))
                                        continue;
                                    activity.audioCacheService.setComplete(uri, false);
                                } else
                                {
                                    if(cacheitem1.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if(storageReady && activity.cachedFileExists(cacheitem1.fileName))
                                        activity.audioCacheService.setComplete(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null)
            {
                AudioCacheService audiocacheservice = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; the rows redraw only when the scan changed something and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean boolean1 = (Boolean)result;
            if(!isCancelled() && boolean1 && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        CacheSyncTask()
        {
            activity = Radio46265.this;
        }
    }

    /**
     * Makes the service hold the given playlist while keeping its place. If the service's copy is
     * the same playlist with different content, the current index moves to wherever the service's
     * current item now sits. A different playlist in the service is left untouched, and a missing
     * one is simply replaced.
     */
    private void syncServicePlaylist(Playlist playlist)
    {
        if(audioService != null && playlist != null)
        {
            Playlist playlist1 = audioService.getPlaylist();
            if(playlist1 != null)
            {
                Playlist.isLoggingEnabled();
                if(!playlist1.isEqualTo(this.playlist))
                {
                    if(!playlist1.isSamePlaylist(playlist))
                        return;
                    int index = playlist1.getCurrentIndex();
                    // The old index is kept when it still points at the service's current item;
                    // otherwise the item is searched by identity, then by uri. Example: an old
                    // index of -1 and the current item's uri now third in the list give index 2.
                    if(index == -1 || !AudioItem.isSame(playlist1.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if(audioitem != null)
                        {
                            index = playlist.indexOf(audioitem);
                            if(index == -1)
                                index = playlist.indexOfUri(audioitem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so an item that has vanished leaves the new
                    // playlist's own index.
                    if(playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // The player state is copied even when the contents are equal.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

}
