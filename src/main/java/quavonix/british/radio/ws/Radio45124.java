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
 * Plays audio items with a controller for the playback
 */
public class Radio45124 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean firstRun = true;
    int appId = -1;
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private int toolbarColor;
    private int accentColor = -536870913;
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem gettingTrackItem;
    ShoutcastTreeTask pendingTask;
    volatile String lastBadHtml;
    private boolean retainingInstance;


    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    private boolean refreshAvailable;
    boolean showingTrackInfo;
    private Playlist playlist;
    private TextView trackTitleView;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlaylistLoader pendingAudioOperation;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private String statusText;
    private PlayerType streamType = PlayerType.STREAM;

    private Toast toast = null;
    private int themeColor = -536870913;
    private boolean audioBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean progressVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private boolean playlistExpandable;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Radio45124_activity_title);

        ViewStub stubMusicControls = (ViewStub) findViewById(R.id.music_controls);
        if (stubMusicControls != null) {
            stubMusicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root ID, so later lookups by
            // R.id.music_controls still find the controls container.
            stubMusicControls.setInflatedId(View.NO_ID);
            if (stubMusicControls.inflate() == null) {
                stubMusicControls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if still null. updatePlayControls and applyToolbarColors
        // repeat the lookup later, so a missing view is tolerated everywhere.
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

        // Set the playlist view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when the adapter contents
        // change. The playlist is refreshed through notifyDataSetChanged throughout this class.
        playlistView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);

        // Connect the layout manager to the playlist view
        playlistView.setLayoutManager(layoutManager);

        // Save the application ID
        if (appId == -1) {
            appId = AppText.getDefaultResId(this);
        }

        // Load settings from the instance state
        boolean canUseCachedPlaylist = false;
        // Saved state exists only after recreation, for example after a rotation. A fresh launch
        // uses the field defaults, so showingTrackInfo starts false and no cached-track shortcut
        // applies.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState exactly. A
            // mismatch silently loses the remembered bad stream.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A pending track-info request survives recreation. Its presence later forces a fresh
            // playlist load with max age 0.
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                canUseCachedPlaylist = true;
            }

            // Load the track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The status text is pushed to the title view at once, so the controls show the last
            // "now playing" line before the audio service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Load the refresh state
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get data from the intent
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no auto-play request. Values of 0 or more are consumed once the service
            // connects or the playlist view refreshes, and then reset to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is never requested from onCreate; only an explicit
        // AutoPlayTrack index triggers playback.
        autoPlayPending = false;

        // If the playlist manager isn't already loading or expanding the playlist...
        if (!Radio45124_PlaylistManager.isLoadingOrExpanding(this)) {
            // Is the playlist expandable?
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio45124_track_types, R.array.Radio45124_track_files);

            // ... With an expandable playlist...
            if (playlistExpandable) {
                refreshAvailable = true;

                // Accept a cached playlist up to a day old, unless track info is being shown or fetched
                long searchAge = (!showingTrackInfo && !canUseCachedPlaylist) ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylist(searchAge);
            } else {
                // ... With a non-expandable playlist: build it directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio45124/radio_playlist_306227_271569_45124";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
                        R.array.Radio45124_track_files,
                        R.array.Radio45124_track_titles,
                        R.array.Radio45124_track_descriptions,
                        R.array.Radio45124_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaylistMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The playlist ID is the activity class name. isSamePlaylist comparisons with the
                // service playlist depend on this value staying stable.
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();

                refreshPlaylistView();
            }
        } else {
            // ... Else if a load or expansion is currently in progress, update the UI. If we just
            // came from a configuration change, set the UI to how we expect it to look in the end
            if (savedInstanceState == null) {
                refreshAvailable = Playlist.isExpandable(this, R.array.Radio45124_track_types, R.array.Radio45124_track_files);
                playlistExpandable = refreshAvailable;
            }

            // Start the progress UI
            if (Radio45124_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Route the volume keys to music playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layoutAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, layoutAdContainer);
        // Record the current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Color the playlist player user interface
        applyToolbarColors(-1);

    }

    // Build the text for the "Now playing: " status, which can be used in things like notifications
    // and in the "share" text
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        // If we have a valid title...
        if (null != item) {
            // With no title the text falls back to the raw URI, and the shareable-URI rule is not
            // consulted on that path.
            if (null != item.title && item.title.length() > 0) {
                // If we have the other details that make up the text
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasYear = null != year && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = item.title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = item.title;
                }

                // Append the URI if it should be shared
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (null != item.uri && item.uri.length() > 0) {
                // Fall back to the URI
                text = item.uri;
            }
        }

        // Append the playback status and return the value
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks for storage write permission before handing a track to the ringtone service.
     * requestCode must be 1 (ringtone), 2 (notification) or 3 (alarm); any other value still
     * clears the pending state but sets nothing.
     */
    private void requestRingtoneSet(int requestCode, int trackIndex) {
        // The code and index are stored first, because the dialog buttons and
        // onRequestPermissionsResult read them back later rather than taking them as arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the app explains the request in its own
            // dialog first. Only the positive button goes on to the system permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This uses pendingRequestCode, not the requestCode argument, so
                                // the value the result callback sees is whatever is pending when
                                // the button is pressed.
                                ActivityCompat.requestPermissions(Radio45124.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button and any other button abandon the request, so
                                // a later permission result finds no track to act on.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The user cancelled the request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        onClickListener,
                        onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            int ringtoneType;
            switch (requestCode) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFile(trackIndex, ringtoneType);
                    break;

                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFile(trackIndex, ringtoneType);
                    break;

                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtoneFile(trackIndex, ringtoneType);
                    break;
            }
            // When permission is already held, the ringtone is set at once and the pending state
            // is cleared straight away. Nothing waits for a callback on this path.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the cached JSON playlist. A cache older than
     * desiredMaxAgeMillis should lead to PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long desiredMaxAgeMillis) {
        Intent serviceIntent = new Intent(
                "quavonix.british.radio.ws.Radio45124.PlaylistManager.action.LOAD",
                null,
                this,
                Radio45124_PlaylistManager.class);
        // This filename must stay the same as the one used by savePlaylist, expandPlaylist and the
        // auto-play load intent, or loads and saves will use different files.
        serviceIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45124_playlist.json");
        serviceIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", desiredMaxAgeMillis);
        startService(serviceIntent);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                // Set the Yes button
                .setPositiveButton(android.R.string.ok, onClickListener)

                // Set the No button
                .setNegativeButton(android.R.string.cancel, onClickListener)

                // Cancelled
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Called from a background task listener. The task fields are cleared at once, but all UI work
     * is posted to the handler so it runs on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The task is finished
        pendingTask = null;
        gettingTrackItem = null;

        // Run on the UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the "Please wait" dialog
                    removeDialog(3);

                    // Generate the info text
                    String infoText;
                    String infoTitle;
                    // DownloadResult.empty() is compared by identity, so only that exact sentinel
                    // object counts as "no information". Any other result shows the listener
                    // statistics.
                    if (null != result && result != DownloadResult.empty()) {
                        // Build the Shoutcast status text
                        String newLineCharacters = System.getProperty("line.separator");
                        // With a song title the dialog title becomes two lines, the station title,
                        // a blank line, then the song, for example "Radio\n\nSong".
                        infoTitle = (result.getSongTitle().length() > 0 ? item.title + newLineCharacters + newLineCharacters + result.getSongTitle() : item.title);
                        // Status 0 is reported as offline; any other status is reported as online.
                        infoText = getString(result.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + newLineCharacters
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLineCharacters
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLineCharacters
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + newLineCharacters
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        infoTitle = item.title;
                        infoText = "";
                    }

                    trackInfoTitle = infoTitle;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = infoText;
                    trackInfoDescription = item.description;
                    // The scroll position is reset to 0 for each new result. Only a recreation
                    // while the dialog is open restores a non-zero position.
                    trackInfoScrollY = 0;

                    // Set the "showing track info" value to true (this keeps the dialog from disappearing
                    // if the device is rotated while the dialog is shown)
                    showingTrackInfo = true;

                    // Show the dialog
                    showDialog(2);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity playlist and to the service's playlist object,
     * which can be a different object. It is then saved under PLAYLIST_MODE so it persists across
     * runs.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Set the shuffle mode
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist playlistOnService = (null == audioService) ? null : audioService.getPlaylist();
        if (null != playlistOnService) {
            playlistOnService.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (null != prefs) {
            SharedPreferences.Editor edit = prefs.edit();
            if (null != edit) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously on the calling thread, which here is the UI
                // thread.
                edit.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service first, then to the local playlist, then to REPEAT_MODE
     * in the preferences. A null or empty message suppresses the toast, which the options menu
     * relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Set the repeat mode
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (null != prefs) {
            SharedPreferences.Editor edit = prefs.edit();
            if (null != edit) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns true only for a non-null URI that differs from the last stream that returned no
     * information. This stops repeated Shoutcast queries for a stream known to be empty.
     */
    private boolean isNewTrackInfo(String urlString) {
        return urlString != null && !urlString.equals(lastBadHtml);
    }

    /**
     * Play and pause are mutually exclusive: pause shows only when playback is both running and on
     * this activity's playlist. Otherwise play shows.
     */
    private void updatePlayControls(boolean playing) {
        // Get the player state
        boolean playerIsCurrent = playing && isCurrentPlaylistPlaying();

        // Update the play/pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playerIsCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playerIsCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the system "modify system settings" screen for this package. The result comes back in
     * onActivityResult under request code 50. The same pending fields are shared with the storage
     * permission flow.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI is fixed here rather than taken from the context, so it
                        // has to change if the application ID changes, or the settings screen will
                        // open for a different package.
                        intent.setData(Uri.parse("package:quavonix.british.radio.ws"));
                        // Request code 50 must match the case in onActivityResult, or the ringtone
                        // request is never resumed.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Dismiss the dialog
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The user cancelled the request
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                onClickListener,
                onCancelListener);
    }

    /**
     * Show a toast
     */
    private void showToast(String message) {
        // If we have a message
        if (null != message && message.length() > 0) {
            // Create the toast if necessary
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // If there's a toast, update and show it
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String timeString) {
        // Get the view
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        // Update the view
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * Colours the control icons and text. primaryColor -1 means "use the toolbar theme". If that
     * theme attribute does not resolve, the earlier accentColor is kept.
     */
    private void applyToolbarColors(int primaryColor) {
        // Set the accent color
        if (primaryColor == -1) {
            // Get the resource ID for the toolbar theme
            int resourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                // Use the text color of the toolbar theme
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getToolbarColors(this, resourceId));
                accentColor = primaryColor;
            }
        } else {
            // Use the primary color
            accentColor = primaryColor;
        }

        // Initialize the theme color
        themeColor = accentColor;
        int themeResourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            themeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getToolbarColors(this, themeResourceId), accentColor);
        }

        // Tint the play/pause/stop icons
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (null != trackTitleTextView) {
            trackTitleTextView.setTextColor(accentColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (null != currentTimeTextView) {
            currentTimeTextView.setTextColor(accentColor);
        }
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands one track to SetRingtoneService. The checks run in this order: external storage
     * mounted, playlist present, valid index, not a live stream, and, for TYPE_RINGTONE only,
     * phone service present. Each failed check shows a long toast and sends nothing.
     */
    private void setRingtoneFile(int trackIndex, int ringtoneType) {
        // If external storage is not ready or available: tell the user the ringtone cannot be set
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            // Get the track information from the playlist
            AudioItem item = null;
            if (null != playlist) {
                // An index outside the playlist leaves item null, and that ends in the "could not
                // get selected item" toast, not an exception.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
            } else {
                // Report the error
                Toast.makeText(Radio45124.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (null != item) {
                // If this is a streaming item:
                if (item.type.isLiveStream()) {
                    // Warn the user
                    Toast.makeText(Radio45124.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // If there is no phone service and the ringtone type is RINGTONE:
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Warn the user
                        Toast.makeText(Radio45124.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Create an intent to pass to the service
                        Intent serviceIntent = new Intent(Radio45124.this, SetRingtoneService.class);
                        serviceIntent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder travels with the item so the service can resolve
                        // asset-relative URIs. The playlist is known to be non-null here because
                        // the null case returned earlier.
                        serviceIntent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                }
            } else {
                Toast.makeText(Radio45124.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            // Warn the user
            Toast.makeText(Radio45124.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Get the display name of a ringtone type
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Every title change also updates statusText, so the text saved in the bundle always matches
     * what was last shown.
     */
    private void setTrackTitle(String title) {
        // Save the title
        statusText = title;

        // Set the title view
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Selecting the index on the playlist comes before the service call, so the service starts on
     * the same track the list shows.
     */
    private void playTrack(int index) {
        // Select the track in the playlist
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }

        // Get the track item
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The item is read through the adapter. If no adapter is set yet, nothing plays, even
        // though the playlist index has already moved.
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (null != item && null != audioService) {
            // Start the player service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Player type 3 with caching disabled is applied before every start request from this
            // activity, so it must precede startService.
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the cached title view makes updatePlaybackUi look it up again and refresh
            // the "now playing" text.
            trackTitleView = null;

            // If the service isn't bound yet:
            if (!audioBound) {
                // Bind to the service
                bindRequested = true;
                bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                // Otherwise update the playback UI
                updatePlaybackUi();
            }
        }
    }

    /**
     * On connect this adopts the service's playlist when both describe the same list, so the
     * activity and the service then share one object and one current index.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get a reference to the service
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service by reference. If that reference has been cleared,
            // audioService is null, and the null checks below skip all playlist work.
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;
            updatePlaybackUi();

            // If this is the current playlist and we're paused, start the UI updater
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (progressUpdater != null) {
                    progressUpdater.start();
                }
            }
            if (null != playlist && null != audioService) {
                Playlist playlistOnService = audioService.getPlaylist();
                // An empty or missing service playlist is replaced with the activity's playlist. A
                // different non-empty playlist on the service is left in place.
                if (null == playlistOnService || 0 == playlistOnService.size()) {
                    // Set the playlist on the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Use the service playlist
                    if (playlist.isSamePlaylist(playlistOnService)) {
                        // It is the same as the playlist displayed in this activity. Use it instead
                        playlist = playlistOnService;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(playlistOnService);
                        }
                    }
                }

                // If a track to auto-play is set: play that track
                if (autoPlayTrack >= 0) {
                    // Start playing the desired track and clear the auto-play information
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Play the first track and clear the auto-play pending flag
                    playTrack(0);
                    autoPlayPending = false;

                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy
        // nulls it.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clear our reference to the service
            audioBound = false;
        }
    };

    /**
     * The cache service connection sets the shared cache index file and the per-playlist data file
     * as soon as it binds. Downloads started earlier may not see these files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get a reference to the service
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Set the cache data file
            cacheService.switchCache("audio_cache.dat");

            // Set the playlist file
            cacheService.loadAndMerge("Radio45124_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clear our reference to the service
            cacheBound = false;
            // Losing the cache service drops any pending audio operation.
            pendingAudioOperation = null;
        }
    };

    // Blink the current time while playback is paused
    private Blinker progressUpdater = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    // Update the seek bar progress
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Set the current position
                    int ms = audioService.getPosition();
                    // A position of -1 means none is known. The seek bar is still set to -1 in
                    // that case, and the text shows "0:00".
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setCurrentTimeText(TimeFormatter.format(ms));
                    } else {
                        seekBar.setProgress(ms);
                        setCurrentTimeText("0:00");
                    }

                    // If we're still playing...
                    if (audioService.isPlaying()) {
                        // Continue updating the progress
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    // Set the current position
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        setCurrentTimeText(TimeFormatter.format(ms));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    // If we're still playing...
                    if (audioService.isPlaying()) {
                        // Continue updating the progress
                        timeCurrentView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles cache state with the playlist on a background thread. It returns true when any
     * cache entry changed, so the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio45124 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without both a playlist and a cache service nothing is checked, and the result is
            // false.
            if (null != activity.playlist && null != activity.cacheService) {
                // Get the cache preferences
                boolean keepForever = NetworkState.canUseCache();
                boolean wifiOnly = NetworkState.canDownload();

                // If the audio service is not currently running:
                if (null == activity.audioService) {
                    // Loop through all the tracks in the playlist
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass so onStop can end it early. A
                    // cancelled task never updates the list.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        // Get the next track
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            // Get the URI
                            String uri = item.uri;

                            // If the URI is cached:
                            if (activity.cacheService.isTracked(uri)) {
                                // Get the cache item
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // If the item is marked to be kept:
                                if (cacheItem.complete) {
                                    // If the file can be kept and exists: nothing to do
                                    if (keepForever && (null != activity.cacheService && null != cacheItem.fileName && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        continue;
                                    }

                                    // Quit keeping the file
                                    activity.cacheService.setComplete(uri, false);
                                } else {
                                    // If the item isn't downloaded: nothing to do
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    // If we can keep the file and the file exists:
                                    if (keepForever && (null != activity.cacheService && null != cacheItem.fileName && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        // Keep the file
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        // Remove the file from the cache
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                } else
                // Get the current track
                {
                    // Check whether the service is playing this playlist
                    boolean uiAudioEquivalent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist, so no
                    // item in this list matches as current.
                    AudioItem service = uiAudioEquivalent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Loop through all the tracks in the playlist
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        // Get the next track
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            // Get the URI and flag indicating whether this is the current track
                            String uri = item.uri;
                            boolean current = item.matches(service);

                            // If the URI is cached:
                            if (activity.cacheService.isTracked(uri)) {
                                // Get the cache item
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // If the item is marked to be kept:
                                if (cacheItem.complete) {
                                    // If the file can't be kept or doesn't exist:
                                    if (!(keepForever && (null != activity.cacheService && null != cacheItem.fileName && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()))) {
                                        // Quit keeping the file
                                        activity.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // If the item is downloaded:
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // If we can keep the file and the file exists:
                                        if (keepForever && (null != activity.cacheService && null != cacheItem.fileName && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                            // Keep the file
                                            activity.cacheService.setComplete(uri, true);
                                        } else {
                                            // Remove the file from the cache
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // If the item is queued:
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are only downloaded while on Wi-Fi, and never for
                                // live streams or items that cannot be downloaded.
                                if (wifiOnly && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Download the queued file
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!uiAudioEquivalent || !current)) {
                                    // If the track is playing or streaming but isn't the current track:

                                    // Set the appropriate cache state for the track
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // If the playlist UI is attached to the same object:
                            if (uiAudioEquivalent && current) {
                                // Set the appropriate cache state for the current track
                                CacheItem.CacheState i1;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        i1 = CacheItem.CacheState.STREAMING;
                                    } else {
                                        i1 = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    i1 = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Nothing to do
                                    continue;
                                }

                                // Use the chosen cache state
                                activity.cacheService.setStatus(uri, i1);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            // If there's no cache service:
            {
                if (null != activity.playlist) {
                    AudioCacheService service = activity.cacheService;
                }
            }

            // The Boolean is cast back in onPostExecute, which is where the list is redrawn on the
            // main thread.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (null != activity.playlistView) {
                    RecyclerView.Adapter playlistAdapter = activity.playlistView.getAdapter();
                    if (null != playlistAdapter) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the position
        savePlaylistState();

        // Clear the retained instance flag
        retainingInstance = false;
    }

    /**
     * Sets or swaps the adapter, restores the saved scroll position, and then handles any pending
     * auto-play. Auto-play needs both a playlist and a bound service.
     */
    private void refreshPlaylistView() {
        // If there isn't a playlist view: return
        if (null == playlistView) {
            return;
        }

        // If the playlist view was just created: set the adapter
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio45124));
        } else
        // Otherwise set the playlist on the adapter
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        // Get the playlist list position and connect it to the list view
        SharedPreferences preferences = getPreferences(0);
        if (null != preferences) {
            // listIndex comes from the activity's own preferences file, not from the shared audio
            // preferences.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playing a track if necessary
        if (null != playlist && null != audioService) {
            // Handle auto-play
            if (autoPlayTrack >= 0) {
                // If the player is stopped, or paused on another playlist:
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play never interrupts playback on this playlist. It starts only when the
                // player is stopped, or paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    // Start playing the desired track
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when playback was not started, so it is
                // tried only once.
                autoPlayTrack = -1;
            } else
            // Handle auto-play-pending
            {
                // If auto-play is not pending: return
                if (!autoPlayPending) {
                    return;
                }

                // If the player is stopped, or paused on another playlist:
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    // Start playing the first track
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Get the audio preferences
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("quavonix.british.radio.ws.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Declare the shuffle mode
        Playlist.ShuffleMode mode = null;

        // If no default mode is set:
        if (null == mode) {
            // Get the shuffle mode from the playlist or the service
            if (null != playlist) {
                return playlist.shuffleMode;
            }
            if (null != audioService) {
                return audioService.getShuffleMode();
            }

            // Set the shuffle mode to sequential
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        // Return the mode
        return mode;
    }

    /**
     * The first fully visible row is saved; NO_POSITION (nothing fully visible) is stored as 0.
     * The player state and current track are saved only when a playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Get the index of the first visible list item
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Get the preferences
            SharedPreferences preferences = getPreferences(0);
            if (null != preferences) {
                // Get the editor
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {
                    editor.putInt("listIndex", listIndex);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Commit the changes
                    editor.commit();
                }
            }
        }
    }

    /**
     * "Playing" here means the service holds the same playlist, whatever its state. It returns
     * false when either side is missing.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean currentPlaylist = false;
        if (null != audioService && null != playlist) {
            currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return currentPlaylist;
    }

    // Check for the WRITE_SETTINGS permission, which is required to set the ringtone
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Determine if the current device has cellular phone service
     */
    private boolean hasPhoneService() {
        // Declare and set the return value
        boolean hasPhoneService = true;

        // If the telephony manager is available:
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (null != telephonyManager) {
            // Determine whether the phone type is set to "none"
            int phoneType = telephonyManager.getPhoneType();
            hasPhoneService = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        // Return the value
        return hasPhoneService;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle the current request code
        switch (requestCode) {
            case 50:
                // If the requested permission was granted: try to set the ringtone again
                if (canWriteSettings()) {
                    // Both pending values must still be set; a cancel or a refusal in the dialog
                    // resets them to -1, and then nothing is retried.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // This re-enters requestRingtoneSet, so the storage permission check runs
                        // again. The flow can therefore chain from write-settings to storage
                        // permission before the ringtone is set.
                        requestRingtoneSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // The user didn't grant the permission
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Negative indexes, for example from a row that is no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        // If the user hasn't clicked on a valid index, leave
        if (index < 0) {
            return;
        }

        // Play the specified file
        playTrack(index);
        getEventForAnalytics();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Build the menu for this item
        if (null != playlist && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (null != item) {
                // Set the title
                menu.setHeaderTitle(item.title);
                // The menu group ID encodes the action and the item ID carries the track index,
                // which onContextItemSelected decodes.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                // Set the title
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add menu items
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // Declare and load the return value
        boolean returnValue = true;
        boolean logEvent = false;

        // If the item has an index:
        int index = aItem.getItemId();
        if (index != -1) {
            // Handle each menu group
            int groupId = aItem.getGroupId();
            switch (groupId) {
                // Play the track after it's downloaded to the device
                case 11: {
                    if (null != playlist) {
                        // Get the item
                        AudioItem item = playlist.getItem(index);

                        // If this is a downloadable file and not a live stream:
                        if (null != item && item.isCacheable() && !item.type.isLiveStream()) {
                            // Generate a unique ID for the auto-play operation and provide it to the service
                            final int autoPlayId = RequestCodes.next();
                            Playlist currentPlaylist = playlist;

                            // Get the track title
                            String trackTitle = item.title;

                            // Create the auto-play intent to play the local track
                            Intent autoPlayIntent = new Intent("quavonix.british.radio.ws.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
                            if (null != currentPlaylist) {
                                autoPlayIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoPlayIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio45124_PlaylistManager.getActionPrefix());
                            if (null != trackTitle && !trackTitle.isEmpty()) {
                                autoPlayIntent.putExtra("quavonix.british.radio.ws.extra.TITLE", trackTitle);
                            }

                            // Create the service pending intent
                            Intent loadIntent = Radio45124_PlaylistManager.createLoadIntent(this, "Radio45124_playlist.json");
                            autoPlayIntent.putExtra(
                                    "quavonix.british.radio.ws.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            RequestCodes.next(),
                                            loadIntent,
                                            0));
                            PendingIntent servicePendingIntent = PendingIntent.getService(
                                    this,
                                    autoPlayId,
                                    autoPlayIntent,
                                    0);

                            // If the pending intent is available:
                            if (servicePendingIntent != null) {
                                // If a caching service is available:
                                if (null != cacheService) {
                                    // It will issue the intent to the audio service after the file has
                                    // completed downloading
                                    cacheService.queueDownload(item.uri, false, true, servicePendingIntent);
                                } else {
                                    // If a caching service is NOT available:
                                    // Queue the download. When it completes, playback will automatically start
                                    Intent queueIntent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", item.uri);
                                    queueIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", true);
                                    queueIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT", servicePendingIntent);
                                    startService(queueIntent);
                                }
                                logEvent = true;
                            } else {
                                // Warn the user
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Get the track information
                case 6: {
                    if (null != playlist) {
                        AudioItem item = playlist.getItem(index);
                        if (null != item) {
                            if (item.type.isLiveStream()) {
                                // Set the item
                                gettingTrackItem = item;
                                // Go about the business of getting the track information
                                showDialog(3);
                            } else {
                                // Set the item
                                gettingTrackItem = item;

                                // Go about the business of getting the track information
                                showDialog(3);
                            }
                        }
                    }
                    break;
                }

                // Each sound type checks its allowed flag, then write-settings permission, then
                // storage permission, before setRingtoneFile runs.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }

                case 14:
                case 15: {
                    playTrack(index);
                    logEvent = true;
                    break;
                }

                case 4: {
                    if (shareAllowed) {
                        // Set the default text to use for the Share intent
                        Intent shareIntent = null;
                        int errorDescription = 0;
                        if (null != playlist) {
                            // If the item index is valid: set the intent
                            AudioItem item = playlist.getItem(index);
                            if (null != item) {
                                // Create the share text
                                String shareText = buildNowPlayingText(item);

                                // If the share text is blank:
                                if (shareText.length() == 0) {
                                    // Build the default share text
                                    shareText = getString(R.string.listening_to, AppText.getText(this, appId));
                                }

                                // Create the share intent
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                errorDescription = R.string.error_could_not_get_selected_item;
                            }

                        } else {
                            // Warn the user that the track could not be shared
                            errorDescription = R.string.error_no_playlist;
                        }

                        // Share the track
                        if (null != shareIntent) {
                            // Launch the activity using the generated intent
                            startActivity(shareIntent);
                        } else {
                            // Warn the user that the track could not be shared
                            Toast.makeText(this, errorDescription, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case 17: {
                    // If the selected track is being played by the service: stop it
                    if (null != audioService && null != playlist &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Stop playing
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                case 16: {
                    // If the selected track is being played by the service: pause it
                    if (null != audioService && null != playlist &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Pause playing
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                // Restarting resets both the live position (when this track is playing) and the
                // saved cache position. When neither is possible the list is not redrawn.
                case 18: {
                    // Start the track over
                    if (null != audioService && null != playlist) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // The service is playing this track
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // Set the start position to the beginning
                            audioService.seekTo(0);

                            // If the cache manager is available: reset the saved position
                            if (null != cacheService) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (null != cacheService) {
                            // Reset the saved position
                            cacheService.setProgress2(playlist.getUri(index), 0);
                            changed = true;
                        }

                        // Notify the view adapter that the playlist contents have changed
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Download the file to local storage
                case 12: {
                    if (null != playlist) {
                        AudioItem item = playlist.getItem(index);

                        // If this is a downloadable file and not a live stream:
                        if (null != item && item.isCacheable() && !item.type.isLiveStream()) {
                            // If a downloading and caching service is available:
                            if (null != cacheService) {
                                cacheService.download(item.uri);
                            } else {
                                // Queue the download
                                Intent intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", item.uri);
                                intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                // Stop downloading the file
                case 13: {
                    if (null != playlist && null != cacheService) {
                        AudioItem item = playlist.getItem(index);
                        if (null != item) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }

                    break;
                }

                // Delete the file from local storage
                case 19: {
                    if (null != playlist) {
                        AudioItem item = playlist.getItem(index);
                        if (null != item) {
                            // If a downloading and caching service is available:
                            if (null != cacheService) {
                                cacheService.deleteCached(item.uri);
                            } else {
                                // Queue the deletion
                                Intent intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                default: {
                    returnValue = super.onContextItemSelected(aItem);
                    break;
                }
            }
            if (logEvent) {
                getEventForAnalytics();
                getActivityTitleForAnalytics();
            }
        } else {
            returnValue = super.onContextItemSelected(aItem);
        }

        return returnValue;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The track info dialog
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can fill in
                // the fields and read the scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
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

            // The "Please wait" dialog
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the wait dialog cancels the running task. After this, the task's
                // listener may still run and post a second removeDialog.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the running task
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            gettingTrackItem = null;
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fill in the track info dialog
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                // The scroll position is restored only when the description is shown, and it is
                // posted so it applies after layout.
                if (showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                    // Restore the scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
        } else if (id == 3) {
            // Start getting the track information
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream already known to give no information is shown at once with the
                    // none() result instead of being queried again.
                    if (isNewTrackInfo(item.uri)) {
                        gettingTrackItem = item;
                        ShoutcastMetadataTask.Listener streamListener = new ShoutcastMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(DownloadResult result) {
                                // Remember a stream that has no information
                                if (result == null || result == DownloadResult.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        };
                        ShoutcastMetadataTask streamTask = new ShoutcastMetadataTask(streamListener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                gettingTrackItem = item;
                ShoutcastTreeTask.Listener fileListener = new ShoutcastTreeTask.Listener() {
                    @Override
                    public void onMetadataLoaded(final String title, final String album, final String artist, final String year) {
                        // The task is finished
                        pendingTask = null;
                        gettingTrackItem = null;

                        // Run on the UI thread
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Dismiss the "Please wait" dialog
                                    removeDialog(3);

                                    trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are opened through the asset manager, relative to the playlist
                // folder when there is one. For example, folder "music" and uri "a.mp3" give
                // "music/a.mp3".
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Dismiss the "Please wait" dialog
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteMetadataTask urlTask = new RemoteMetadataTask(fileListener);
                pendingTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the dialog is dismissed on the next loop pass, because it
            // cannot be removed while it is still being prepared.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing to get: dismiss the "Please wait" dialog
                        removeDialog(3);
                    }
                });
            }
        }
    }

    // Show or hide one field of the track info dialog. Returns whether the text was shown
    private boolean showTrackInfoField(int headingId, int lineId, int textId, String text) {
        View headingView = trackInfoView.findViewById(headingId);
        View lineView = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        boolean hasText = text != null && text.length() > 0;
        int visibility = hasText ? View.VISIBLE : View.GONE;
        if (headingView != null) {
            headingView.setVisibility(visibility);
        }
        if (lineView != null) {
            lineView.setVisibility(visibility);
        }
        if (textView != null) {
            if (hasText) {
                textView.setText(text);
            }
            textView.setVisibility(visibility);
        }
        return hasText && textView != null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancel the track info task
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or save the expandable playlist as needed
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio45124_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // 24 * 60 * 60 * 1000 ms is one day, the same limit onCreate uses.
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag the activity as retained
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Implementation of OnClickListener
     */
    @Override
    public void onClick(View v) {

        // Handle each view appropriately
        if (null != v) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);

                    getEventForAnalytics();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.stop) {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.prev) {
                // If the service is playing this playlist:
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                // If the service is not playing this playlist:
                {
                    if (null != playlist) {
                        // Select the previous track
                        playlist.previous();

                        // Get the adapter associated with the list view
                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        // If the adapter was retrieved successfully:
                        if (null != adapter) {
                            // Inform the adapter that the data set has changed
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Tell the user there's no playlist
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.next) {
                // If the service is playing this playlist:
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                // If the service is not playing this playlist:
                {
                    if (null != playlist) {
                        // Select the next track
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        // Get the adapter associated with the list view
                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        // If the adapter was retrieved successfully:
                        if (null != adapter) {
                            // Inform the adapter that the data set has changed
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Tell the user there's no playlist
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else
            // If the play mode indicator is clicked:
            if (viewId == R.id.indicator_shuffle) {
                // Toggle the shuffle mode
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else
            // If the loop mode indicator is clicked:
            if (viewId == R.id.indicator_repeat) {
                // Set the next repeat mode
                Playlist.RepeatMode nextRepeatMode;
                switch (null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        nextRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(nextRepeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        nextRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(nextRepeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        nextRepeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(nextRepeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show the share item if it's available
        if (shareVisible) {
            // Get the share menu item and...
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (null != shareMenuItem) {
                // Show it in the action bar
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Show the "share" action
                if (null != shareMenuItem) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share menu item
            menu.removeItem(R.id.share);
        }

        // If we need to display a "Refresh" menu item
        if (refreshAvailable) {
            // Save the refresh menu item
            refreshItem = menu.findItem(R.id.refresh);

            // If we need to start refreshing
            if (refreshAnimating) {
                // Show the refresh spinner animation
                startRefreshSpinner();
            }
        } else {
            // Get the refresh menu item and remove it from the menu
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        boolean returnValue = false;

        // Handle each menu item
        switch (aItem.getItemId()) {
            case R.id.goto_current_track: {
                // Inform the user that no track is selected
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                returnValue = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (null != playlist) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    returnValue = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (null != playlist) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    returnValue = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (null != playlist) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    returnValue = true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            }

            case R.id.share: {
                // Build a string representing the currently playing song
                String prefix = "";
                if (null != audioService && audioService.hasCurrentTrack()) {
                    // Add the title
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        prefix = getString(R.string.listening_to, title);
                    }

                    // Append the URI if it should be shared
                    AudioItem item = audioService.getCurrentItem();
                    if (null != item && item.hasShareableUri()) {
                        if (prefix.length() > 0) {
                            prefix += " ";
                        }
                        prefix += item.uri;
                    }
                } else {
                    if (null != playlist && playlist.getCurrentIndex() != -1) {
                        AudioItem item = playlist.getCurrentItem();
                        prefix = buildNowPlayingText(item);
                    }
                }

                // Build the share text
                String shareText = prefix;
                // Empty share text falls back to "listening to" with the app name, so the share
                // intent always carries text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppText.getText(this, appId));
                }

                // Create the share intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                // Launch the activity using the generated intent
                startActivity(intent);
                returnValue = true;
                break;
            }

            case R.id.refresh: {
                // Save the list position
                savePlaylistState();

                // Expand the playlist. When it's complete: it is loaded
                expandPlaylist();

                getEventForAnalytics();
                getActivityTitleForAnalytics();
                returnValue = true;
                break;
            }

            case R.id.stop: {
                if (null != audioService) {
                    // Stop the player
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                returnValue = true;
                break;
            }

            default: {
                break;
            }
        }

        // Let the parent handle anything not handled here
        if (!returnValue) {
            returnValue = super.onOptionsItemSelected(aItem);
        }

        return returnValue;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFile(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFile(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFile(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared whether the permission was granted or not, and also for
        // codes this activity does not own. A second permission request must not be started before
        // this callback arrives.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Ask the playlist manager to expand the playlist
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "quavonix.british.radio.ws.Radio45124.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio45124_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This storage prefix must match the one in onCreate, or expanded and resource-built
        // playlists will store their data apart.
        expander.name = "Radio45124/radio_playlist_306227_271569_45124";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // Pass the playlist using the static setter
        Radio45124_PlaylistManager.setCurrentPlaylist(expander.build());

        // Set the resource and file information in the intent
        serviceIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio45124_track_files);
        serviceIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio45124_track_titles);
        serviceIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio45124_track_descriptions);
        serviceIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio45124_track_types);
        serviceIntent.putExtra(
                "quavonix.british.radio.ws.PlaylistManager.extra.FILENAME",
                "Radio45124_playlist.json");

        // Save after expanding
        serviceIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service
        startService(serviceIntent);

        // Start the progress UI
        startRefreshSpinner();
    }

    // Stop the "Refresh" spinner, which provides feedback to the user that we're doing something
    private void stopRefreshSpinner() {
        if (null != refreshItem) {
            // Stop the refresh animation
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    // Start the "Refresh" spinner, which provides feedback to the user that we're doing something
    private void startRefreshSpinner() {
        if (null != refreshItem) {
            // Show the refresh animation
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // Change the control layer color when the toolbar changes
        if (primaryColor != -1) {
            // Set the toolbar color
            toolbarColor = primaryColor;

            // Set the play controls color
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Color the playlist player user interface
        applyToolbarColors(accentColor);
    }

    private static String getEventForAnalytics() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio45124_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the track being retrieved information
        if (null != gettingTrackItem) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        // The key "LastBad7Html" must match the key read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);

        // Save the track info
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


        // Save the refresh state
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);

        // Save whether the playlist is expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type
        streamType = PodcastPreferences.getPlayerType(this);

        // If the service isn't bound or being bound:
        if (!audioBound && !bindRequested) {

            // Bind to the service
            bindRequested = true;
            Intent serviceIntent = new Intent("quavonix.british.radio.ws.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);

        }

        // Register for audio state changes
        if (null == audioReceiver) {
            // Add the filters
            IntentFilter filter = new IntentFilter("quavonix.british.radio.ws.broadcast.STATE_CHANGED");
            filter.addAction("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.british.radio.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.british.radio.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.british.radio.ws.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register to hear back from the ringtone service
        if (null == ringtoneReceiver) {
            // Add the filters
            IntentFilter filter = new IntentFilter("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.british.radio.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register to hear back from the playlist manager
        if (null == playlistReceiver) {
            // Add the filters
            IntentFilter filter = new IntentFilter("quavonix.british.radio.ws.Radio45124.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.british.radio.ws.Radio45124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.british.radio.ws.Radio45124.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.british.radio.ws.Radio45124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.british.radio.ws.Radio45124.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the playback UI
        updatePlaybackUi();
    }

    /**
     * Does nothing unless the service holds this playlist. A position of -1 is shown as "0:00",
     * and the 1-second position updates start only while the service is playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            // Update the seekbar and "now playing" text
            if (audioService.hasCurrentTrack()) {
                // Update the track title
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Update the time view with the current position
                int ms = audioService.getPosition();
                String timeString = "0:00";
                if (ms != -1) {
                    timeString = TimeFormatter.format(ms);
                }
                setCurrentTimeText(timeString);

                // If we're still playing: update the progress
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(positionUpdater, 1000);
                }
            } else {
                // Update the time UI
                setCurrentTimeText("0:00");
            }

            // Update the play icon
            updatePlayControls(audioService.isPlaying());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // If the playlist is expandable and the manager isn't already saving or expanding it...
        if (playlistExpandable && !Radio45124_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache sync task if it's running
        if (null != cacheSyncTask) {
            // The cache sync task is cancelled so it cannot update the adapter after the activity
            // stops.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // If the service is currently bound...
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        // Unregister for audio state changes
        if (audioReceiver != null) {
            // Unregister
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Stop listening for messages from the ringtone service
        if (ringtoneReceiver != null) {
            // Unregister
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop listening for playlist manager messages
        if (playlistReceiver != null) {
            // Unregister
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release the track title view
        trackTitleView = null;

        // Release the seeker
        seekBar = null;

        // Stop the progress animation
        stopRefreshSpinner();
    }

    private void savePlaylist() {
        // Save the playlist
        Intent serviceIntent = new Intent(
                "quavonix.british.radio.ws.Radio45124.PlaylistManager.action.SAVE",
                null,
                this,
                Radio45124_PlaylistManager.class);
        serviceIntent.putExtra(
                "quavonix.british.radio.ws.PlaylistManager.extra.FILENAME",
                "Radio45124_playlist.json");

        // Use the static setter to set the activity's playlist on the service
        Radio45124_PlaylistManager.setCurrentPlaylist(playlist);

        // Start the service
        startService(serviceIntent);
    }

    // Keep the service playlist in sync with a newly loaded playlist
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (null != audioService && null != loadedPlaylist) {
            Playlist backgroundPlaylist = audioService.getPlaylist();
            if (null != backgroundPlaylist) {
                Playlist.isLoggingEnabled();

                // If the service playlist doesn't match the UI's playlist:
                if (!backgroundPlaylist.isEqualTo(playlist)) {
                    // If they aren't the same playlist: leave the service alone
                    if (!backgroundPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // Get the current track from the service
                    int index = backgroundPlaylist.getCurrentIndex();

                    // If the service doesn't have a matching current track, look up the
                    // currently playing item in the new playlist
                    if (index == -1 || !AudioItem.isSame(
                            backgroundPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            // Search by item
                            index = loadedPlaylist.indexOf(currentItem);

                            // If the item wasn't found as an object: try using its URI
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // If the index is valid: set the selected track
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // Use the service's player state
                loadedPlaylist.playerState = audioService.getState();
            }

            // Set the service playlist
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Updates the controls from the service's state broadcasts. Broadcasts are ignored unless the
     * service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the intent action
            String action = intent.getAction();

            // If this is not from the current playlist: ignore it
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // If there's a new state:
            if ("quavonix.british.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                // Toggle the play icon
                String playerStateString = intent.getStringExtra("quavonix.british.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a known PlayerState name, so
                // the service must always send a valid name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateString);
                switch (playerState) {
                    // Handle preparing-to-play
                    case Preparing: {
                        // Set the track title
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        // Change the play icons
                        updatePlayControls(true);

                        // Stop blinking the time
                        if (progressUpdater != null && timeCurrentView != null) {
                            progressUpdater.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Update the progress controls
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Handle playing
                    case Playing: {
                        // Change the play icons
                        updatePlaybackUi();
                        updatePlayControls(true);

                        if (progressUpdater != null && timeCurrentView != null) {
                            progressUpdater.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Handle paused
                    case Paused: {
                        // Change the play/pause icon
                        updatePlayControls(false);

                        // Blink the time
                        if (progressUpdater != null) {
                            progressUpdater.start();
                        }
                        break;
                    }

                    // Handle stopped
                    case Stopped: {
                        // Reset the seek bar
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        // Change the play icons
                        updatePlayControls(false);

                        // Stop blinking the time
                        if (progressUpdater != null && timeCurrentView != null) {
                            progressUpdater.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear the status text
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // Update the adapter
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }

            } else
            // If there's a new seek position:
            if ("quavonix.british.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Get the seek position
                    final int seekPosition = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);

                    // Update the seek
                    seekBar.setProgress(seekPosition);

                    // Format and set the text
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeString);
                } else {
                    // Update the time only
                    // Get the seek position
                    final int seekPosition = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);

                    // Format and set the text
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeString);
                }

            } else
            // If there's new "Now Playing" text:
            if ("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("quavonix.british.radio.ws.extra.NOW_PLAYING_TEXT");

                // Check to see if nothing is playing
                if (null == nowPlaying || nowPlaying.length() == 0) {
                    // Set the status text to "nothing's playing"
                    nowPlaying = getString(R.string.no_track);
                } else
                // If the audio service is stopped and a status is shown: clear the text
                if (null != audioService && audioService.getState() == AudioService.PlayerState.Stopped &&
                        null != statusText && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                // Update the heading
                setTrackTitle(nowPlaying);
            } else
            // If there's a change in an error condition:
            if ("quavonix.british.radio.ws.broadcast.ERROR".equals(action)) {
                // Set the status message
                String statusMessage = intent.getStringExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE");
                if (null != statusMessage) {
                    setTrackTitle(statusMessage);
                }
            }
        }
    }

    /**
     * A class to receiving messages from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handle the result of the set operation; nothing is reported to the user
            String action = intent.getAction();
            if ("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The ringtone was set
            } else if ("quavonix.british.radio.ws.SetRingtoneService.ERROR".equals(action)) {
                // The ringtone couldn't be set
            }
        }
    }

    /**
     * Handles the playlist manager's results. A load or expansion replaces the activity playlist,
     * forces repeat OFF and the current shuffle mode, and then syncs the service and the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the intent action
            String action = intent.getAction();

            // If the playlist was loaded successfully:
            if ("quavonix.british.radio.ws.Radio45124.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before the playlist is replaced, so it compares against the
                // old list the service may have been playing.
                boolean audioServiceIsUiEquivalent =
                        (audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // Get the repeat mode and the shuffle mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Use the static getter to get the loaded playlist
                Playlist loadedPlaylist = Radio45124_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    // Set the loaded playlist on the activity
                    playlist = loadedPlaylist;

                    // Set the repeat mode
                    if (null == playlist.repeatMode) {
                        playlist.repeatMode = repeatMode;
                    }

                    // Set the shuffle mode
                    if (null == playlist.shuffleMode) {
                        playlist.shuffleMode = shuffleMode;
                    }

                    // Sync the service playlist with the new playlist
                    syncServicePlaylist(playlist);

                    // Update the playlist view
                    refreshPlaylistView();

                    // Save the playlist to disk
                    savePlaylist();

                    // If the audio service was using the UI's playlist:
                    if (audioServiceIsUiEquivalent) {
                        // Set the new playlist on the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the playback UI
                    updatePlaybackUi();

                    // If this is the current playlist and we're paused, start the UI updater
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (progressUpdater != null) {
                            progressUpdater.start();
                        }
                    }
                }
            } else
            // If the playlist wasn't loaded successfully: expand the playlist
            if ("quavonix.british.radio.ws.Radio45124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or stale load falls back to a full expansion, which also shows the
                // spinner.
                expandPlaylist();
            } else
            // If the playlist was expanded successfully:
            if ("quavonix.british.radio.ws.Radio45124.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioServiceIsUiEquivalent =
                        (audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // Get the repeat mode and the shuffle mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Use the static getter to get the expanded playlist
                Playlist loadedPlaylist = Radio45124_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    // Set the expanded playlist on the activity
                    playlist = loadedPlaylist;

                    // Set the repeat mode
                    playlist.repeatMode = repeatMode;

                    // Set the shuffle mode
                    playlist.shuffleMode = shuffleMode;

                    // Sync the service playlist with the new playlist
                    syncServicePlaylist(playlist);

                    // Update the playlist view. This may set and select the first track
                    refreshPlaylistView();

                    // If the audio service was using the UI's playlist:
                    if (audioServiceIsUiEquivalent) {
                        // Set the new playlist on the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stop the progress spinner
                stopRefreshSpinner();
            } else
            // If the playlist was saved successfully:
            if ("quavonix.british.radio.ws.Radio45124.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                // If it was an error:
                if ("quavonix.british.radio.ws.Radio45124.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // Get the actual error
                    String actualError = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS");
                    if (null != actualError) {
                        // Get the error type
                        PlaylistStatus status = PlaylistStatus.valueOf(actualError);
                        switch (status) {
                            case ERROR_EXPANDING:
                                // Stop the progress spinner
                                stopRefreshSpinner();
                                break;

                            case ERROR_SAVING:
                                break;

                            case ERROR_LOADING:
                                break;
                        }
                    }
                }
            }
        }
    }

}
