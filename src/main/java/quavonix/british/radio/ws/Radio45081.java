/*
 * Runs a radio playlist screen: a RecyclerView of tracks above play, pause and stop controls, with
 * menus for sharing, repeat, shuffle, track info and setting a track as a sound. onCreate builds
 * the views and either asks Radio45081_PlaylistManager to load or expand the playlist or builds a
 * stream-only list from array resources. onStart binds AudioService and registers three local
 * receivers; onStop saves, unbinds and unregisters. The playlist field is shared with the bound
 * service, and manager results arrive as broadcasts that replace it. Track info is fetched by
 * background tasks behind a progress dialog, then shown in a second dialog.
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

public class Radio45081 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static final String FILENAME = "Radio45081_cache.dat";

    /**
     * Background colour handed to onToolbarSwatchReady, applied to the inflated music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; kept so it survives recreation under "StatusText" and so
     * the audio receiver can tell whether the bar already shows the no_track string.
     */
    private String statusText;
    /**
     * Null until onServiceConnected runs and again after onDestroy, so almost every use is
     * null-checked; onServiceDisconnected clears only serviceBound and leaves this reference in
     * place.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean serviceBound2;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a running sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState; stays
     * null until the track-info dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog; reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The title, album, artist, year, stream status and description fields below hold the contents
     * of the track-info dialog; they are filled by fillTrackInfo or the tag listener in
     * onPrepareDialog and saved in the instance state so the dialog can be rebuilt after rotation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up; it is saved as a
     * parcelable, so after recreation onPrepareDialog(3) can start the fetch again.
     */
    AudioItem gettingTrackItem;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result arrives.
     */
    ShoutcastTreeTask currentTask;
    /**
     * Uri compared by hasNewBadHtml to decide whether a live stream's status needs fetching; saved
     * and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track types and files resources describe a playlist that has to be expanded by
     * the playlist manager rather than built directly; gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to play once both the service and the playlist are ready; cleared
     * as soon as either refreshPlaylistView or onServiceConnected acts on it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; the shown code only
     * writes it.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu, null until onCreateOptionsMenu keeps it (only when
     * needRefresh), so spinner calls must tolerate its absence.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner start that arrived before the menu existed; onCreateOptionsMenu replays it
     * once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh entry stays in the options menu; true for expandable playlists
     * and carried over rotation.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is open; both dialog buttons clear it, and it is saved so a
     * recreated activity knows the dialog was showing.
     */
    boolean showingTrackInfo;
    /**
     * The activity's current playlist. It can become the very instance held by AudioService (see
     * onServiceConnected), so mode changes made here are then seen by the service as well.
     */
    private Playlist playlist;
    private PlaylistLoader cacheState;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet chosen; onCreate replaces it with AppText.getDefaultResId, and the share
     * actions pass it to AppText.getText for their fallback text.
     */
    int accentColor = -1;
    /**
     * Ringtone request kept across the permission dialog, the system settings screen and the
     * permission callback; -1 in either field means no request is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences in onStart; the intents in this class pass a fixed player type
     * of 3 instead.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Replaced in applyThemeColors by the explicit colour or the toolbar theme's text colour; used
     * to tint the control icons and texts.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound and serviceBinding together stop onStart from binding twice; onServiceConnected
     * sets the first, onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These three flags gate the ringtone, notification and alarm entries in onCreateContextMenu
     * and their handling in onContextItemSelected; with the values set here those entries are not
     * offered.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * Gates the share entry (group 4) in the context menu and its handler.
     */
    private boolean canShare = true;
    /**
     * When true the share item is pinned to the toolbar; when false it is removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Visibility applied on the next blinker tick; the runnable flips it after each use.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so dialog changes requested from task
     * callbacks are posted back to that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once and takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object; the null checks that follow
            // cover the case where get() yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service already paused on this same playlist resumes the blinking time display, so
            // the paused state is visible as soon as the screen reconnects.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches ours wins: the activity adopts that
                // instance so both sides share one current index and player state. An empty or
                // missing one is replaced by ours. A non-empty playlist from another list is left
                // alone, so the service keeps playing it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit start track beats the generic auto-play request; both flags are
                // cleared so the launch intent triggers playback once, and the early return skips
                // the second check.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection serviceConnection2 = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            serviceBound2 = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge(FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound2 = false;
            cacheState = null;
        }
    };

    // Toggles the time display on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run applies blinkVisible and then inverts it, so successive ticks from the
            // blinker alternate between shown and hidden time text.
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

    // Refreshes the playback position once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // A position of -1 means the service has none, so the time shows "0:00". The updater
            // reposts itself one second later only while the service reports playing, so pausing
            // or stopping ends the loop on its next tick.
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar the same update is applied to the time text only, and the
                // repost goes through timeCurrentView.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title followed by whichever of artist, album and year
     * are non-empty in brackets, joined by ", ". For title "Song", no artist, album "Hits" and
     * year "1999" the text is "Song (Hits, 1999)". A shareable uri is appended after a space; with
     * no title the uri alone is used. The result is wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String media_info = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String info = trackName + " (";
                    if (hasArtist) {
                        info = info + trackArtist;
                        if (hasAlbum) {
                            info = info + ", " + trackAlbum;
                        }
                        if (hasYear) {
                            info = info + ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        info = info + trackAlbum;
                        if (hasYear) {
                            info = info + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        info = info + trackYear;
                    }
                    trackName = info + ")";
                }
                media_info = item.hasShareableUri()
                        ? (trackName.length() > 0 ? trackName + " " : trackName) + item.uri
                        : trackName;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    media_info = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{media_info});
    }

    /**
     * Remembers the request first, because both the rationale dialog and the system permission
     * prompt finish asynchronously and need it later. Without storage write permission the menu
     * type (1, 2 or 3) is used as the permission request code so onRequestPermissionsResult can
     * tell which sound was asked for.
     */
    private void setAsSound(int ringtoneType, int itemIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE;
                            // anything but the positive button drops the pending request.
                            case -1:
                                ActivityCompat.requestPermissions(Radio45081.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                break;
                            case -2:
                            default:
                                Radio45081.this.pendingRingtoneType = -1;
                                Radio45081.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio45081.this.pendingRingtoneType = -1;
                        Radio45081.this.pendingItemIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
                return;
            }
        }
        // With permission already granted the menu type is mapped to the type getRingtoneTypeLabel
        // understands: 1 and 2 stay as they are and menu type 3 becomes 4, the alarm sound.
        switch (ringtoneType) {
            case 1:
                setRingtoneFromItem(itemIndex, 1);
                break;
            case 2:
                setRingtoneFromItem(itemIndex, 2);
                break;
            case 3:
                setRingtoneFromItem(itemIndex, 4);
                break;
        }
        // Cleared here because the request has been served; the permission paths returned earlier
        // so their pending values stay in place.
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis; the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("quavonix.british.radio.ws.Radio45081.PlaylistManager.action.LOAD",
                null, this, Radio45081_PlaylistManager.class);
        loadIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45081_playlist.json");
        loadIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The same click listener is attached to both buttons, so the listener tells them apart by its
     * which argument; cancelling by back or outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Clears the fetch state immediately, then posts the dialog work through the handler: the
     * progress dialog (id 3) is removed, the fields are filled, scroll is reset and the info
     * dialog (id 2) is shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        currentTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio45081.this.removeDialog(3);
                    fillTrackInfo(item, result);
                    Radio45081.this.trackInfoScrollY = 0;
                    Radio45081.this.showingTrackInfo = true;
                    Radio45081.this.showDialog(2);
                    Radio45081.this.hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on both the activity's and the service's playlist, which may be the
     * same object, and persists its name under "PLAYLIST_MODE" with a synchronous commit. A null
     * or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes through AudioService.setRepeatMode rather than a direct field write, then
     * onto the local playlist, and its name is persisted under "REPEAT_MODE" like the shuffle
     * mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * DownloadResult.empty() is compared by identity, so it acts as the "no stream metadata"
     * marker: with it, or with null, only the item's title is used and the status section stays
     * empty. Artist, album and year are blanked so onPrepareDialog hides those rows for streams.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastText;
        if (result != null && result != DownloadResult.empty()) {
            String newLine = System.getProperty("line.separator");
            // A non-empty song title is added below the station title after a blank line, for
            // example the item title, two line separators, then the current song.
            trackTitle = result.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + result.getSongTitle() : item.title;
            // A status of 0 is treated as offline and any other value as online.
            shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * The pause button is offered only when playing is reported and the service is on this
     * screen's playlist; a service playing another list shows the play button here. Buttons are
     * looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlaying2 = isPlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying2) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null every
     * non-null uri counts as new, and a null uri is never new.
     */
    private boolean hasNewBadHtml(String badHtml) {
        return badHtml != null && !badHtml.equals(this.lastBadHtml);
    }

    /**
     * Used on API 23 and later when the app may not write system settings. The positive button
     * opens the system's manage-write-settings screen for this package with request code 50;
     * onActivityResult rechecks the grant and resumes setAsSound with the saved type and index.
     */
    private void showWriteSettingsDialog(int ringtoneType, int itemIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:quavonix.british.radio.ws"));
                        Radio45081.this.startActivityForResult(intent, 50);
                        break;
                    case -2:
                    default:
                        Radio45081.this.pendingRingtoneType = -1;
                        Radio45081.this.pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio45081.this.pendingRingtoneType = -1;
                Radio45081.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Ignores null or empty text; the Toast is created once with empty text and its text swapped
     * on later calls.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Hands a freshly loaded playlist to the service without losing its playback place. If the
     * service's list is the one this screen showed, state carries over directly. If it is a
     * different copy of the same playlist, the current index is recovered. A service playing an
     * unrelated playlist is left untouched by the early return.
     */
    private void applyPlaylist(Playlist playlist) {
        if (this.audioService == null || playlist == null) {
            return;
        }
        Playlist oldPlaylist = this.audioService.getPlaylist();
        if (oldPlaylist != null) {
            Playlist.isLoggingEnabled();
            boolean isCurrentPlaylist = oldPlaylist.isEqualTo(this.playlist);
            if (!isCurrentPlaylist) {
                if (oldPlaylist.isSamePlaylist(playlist)) {
                    // The service's index is trusted only when the item there still matches the
                    // service's current item. Otherwise the current item is searched in the new
                    // list by item and then by uri: for example index 4 now holding another track,
                    // with the playing track found at 6, gives index 6.
                    int currentTrackIndex = oldPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.isSame(oldPlaylist.getItem(currentTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem lastLoaded = this.audioService.getCurrentItem();
                        currentTrackIndex = -1;
                        if (lastLoaded != null) {
                            currentTrackIndex = playlist.indexOf(lastLoaded);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = playlist.indexOfUri(lastLoaded.uri);
                            }
                        }
                    }
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                } else {
                    return;
                }
            }
            // The new list takes the service's player state so the list and controls show paused
            // or playing correctly.
            playlist.playerState = this.audioService.getState();
        }
        this.audioService.setPlaylist(playlist);
        this.audioService.playerType = 3;
    }

    /**
     * -1 means no explicit colour: the text colour is taken from the toolbar theme, and if that
     * attribute does not resolve the previous textColor stays. The secondary colour starts equal
     * to it and is refined from the same theme; the icons are tinted with SRC_IN so only their
     * shapes take the colour.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getToolbarColors(this, toolbarTheme));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        secondaryColor = this.textColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getToolbarColors(this, toolbarTheme), this.textColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.stop);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage must be mounted, a playlist must exist, the index must
     * hold an item, live streams are refused, and the phone ringtone (type 1) is refused on
     * devices without telephony. Only then is SetRingtoneService started with the item, the
     * playlist folder and the type; each failure shows its own toast.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeLabel(ringtoneType)}),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeLabel(ringtoneType)}),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up lazily and cached; a missing view makes the call a no-op.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the playlist's cursor first, so the list shows the chosen row even when nothing can
     * play. Playback needs an adapter item at that position and a bound service. trackTitleView is
     * cleared so that updatePlaybackUi, which sets the title only when that view is null, reloads
     * the now-playing text.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // When the service is not bound yet the same play intent is used to bind;
            // onServiceConnected then refreshes the UI, so the refresh here is skipped.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is recorded before the view is touched, so the text survives recreation even when
     * the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Accepts the ringtone types 1, 2 and 4; callers must pass the converted type, not the menu
     * type 3, which would throw.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The target playlist is handed to the manager through its static setCurrentPlaylist before
     * the service is started, together with the resource ids of the track arrays; the expanded
     * list is saved to the JSON file and reported by a PLAYLIST_EXPANDED broadcast, which stops
     * the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("quavonix.british.radio.ws.Radio45081.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio45081_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio45081/radio_playlist_306227_271569_45081";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getDefaultPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio45081_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio45081_track_files);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio45081_track_titles);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio45081_track_descriptions);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio45081_track_types);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45081_playlist.json");
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
     * scroll position saved under "listIndex". Auto-play runs only when the service is stopped, or
     * paused on another playlist, so a session already in progress here is not restarted.
     * Whichever auto-play request was set, both are cleared afterwards.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio45081));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    /**
     * A named preferences file, separate from the activity's own getPreferences file used for the
     * list position; it holds the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("quavonix.british.radio.ws.AudioActivity", 0);
    }

    /**
     * Priority is the playlist's own mode, then the service's, then SEQUENTIAL when neither a
     * playlist nor a service exists.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Falls back to OFF when there is no playlist or it has no repeat mode.
     */
    private Playlist.RepeatMode getDefaultRepeatMode() {
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Saves the first fully visible row, with -1 (no fully visible row) stored as 0, so
     * refreshPlaylistView can scroll back; the playlist's player state and current index are
     * stored with it.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", listIndex);
                if (playlist != null) {
                    edit.putString("playerState", playlist.playerState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * True when the service is bound and holds the same playlist as this screen, whatever its
     * player state; most UI updates are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Leaves the time text visible after stopping, so a blink does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 23 writing ringtone settings needs the user to grant WRITE_SETTINGS in system
     * settings; earlier versions allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device reporting phone type 0 (PHONE_TYPE_NONE) has no telephony; when no TelephonyManager
     * is returned the device is assumed to have it.
     */
    private boolean hasTelephony() {
        if ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE) != null) {
            return ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != 0;
        }
        return true;
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator; before the options
     * menu exists the request is stored in startProgressWhenReady instead.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is on this playlist. The title is reloaded only when
     * trackTitleView has been dropped, and the one-second progress loop is started when the
     * service is playing.
     */
    void updatePlaybackUi() {
        if (this.audioService != null && isPlayingCurrentPlaylist()) {
            if (!this.audioService.hasCurrentTrack()) {
                setTimeText("0:00");
            } else {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int seekPosition = this.audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Like expandPlaylist, the playlist travels to the manager through the static setter rather
     * than the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("quavonix.british.radio.ws.Radio45081.PlaylistManager.action.SAVE", null,
                this, Radio45081_PlaylistManager.class);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45081_playlist.json");
        Radio45081_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id picks the action, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone (also needs telephony), 2
     * notification sound, 3 alarm sound, 4 share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio45081_activity_title);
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
     * Uses the shared static checker with this activity and the "material" key.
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
     * Request code 50 comes back from the write-settings screen; if access is now granted the
     * saved request is replayed through setAsSound, which then checks storage permission,
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingItemIndex != -1) {
                    setAsSound(this.pendingRingtoneType, this.pendingItemIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts it at the current index, or 0 without a
     * playlist; pause and stop just send the service's actions.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves the track itself; otherwise only
                // the list's cursor moves and the rows are redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, announcing the new state in a toast.
                Playlist.ShuffleMode playlistMode = getDefaultPlaylistMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // announced in a toast.
                switch (getDefaultRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id carries the row position; -1 goes to the superclass. Group 6 starts a track-info
     * fetch; the other groups are dispatched below.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            if (group != 6) {
                Intent intent = null;
                int triggerCallback = 0;
                // The label matters: break groups leaves the outer switch and returns true without
                // the analytics calls, while a plain break inside the inner switch reaches those
                // calls before returning true.
                groups:
                switch (group) {
                    case 1:
                        // Groups 1 to 3 go straight to setAsSound when system settings can be
                        // written; otherwise the settings dialog asks first and the request
                        // resumes in onActivityResult.
                        if (canSetRingtone) {
                            if (canWriteSettings()) {
                                setAsSound(1, position);
                                return true;
                            }
                            showWriteSettingsDialog(1, position);
                            return true;
                        }
                        break;
                    case 2:
                        if (canSetNotificationSound) {
                            if (canWriteSettings()) {
                                setAsSound(2, position);
                                return true;
                            }
                            showWriteSettingsDialog(2, position);
                            return true;
                        }
                        break;
                    case 3:
                        if (canSetAlarmSound) {
                            if (canWriteSettings()) {
                                setAsSound(3, position);
                                return true;
                            }
                            showWriteSettingsDialog(3, position);
                            return true;
                        }
                        break;
                    case 4:
                        // Share builds the text from the selected item, falling back to the app
                        // text when it is empty, and opens the system share chooser with a
                        // plain-text SEND intent.
                        if (canShare) {
                            if (playlist != null) {
                                AudioItem item2 = playlist.getItem(position);
                                if (item2 != null) {
                                    String formatNowPlaying = formatNowPlaying(item2);
                                    if (formatNowPlaying.length() == 0) {
                                        formatNowPlaying = getString(R.string.listening_to, new Object[]{AppText.getText(this, accentColor)});
                                    }
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", formatNowPlaying);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (group) {
                            // Group 11 downloads a cacheable, non-live item and plays it when
                            // done, by handing a pending play intent to the cache service, bound
                            // or started.
                            case 11:
                                if (playlist != null) {
                                    AudioItem item3 = playlist.getItem(position);
                                    if (item3 != null && item3.isCacheable() && !item3.type.isLiveStream()) {
                                        // Each PendingIntent gets its own request code; with flags
                                        // 0 an intent matching an existing one by action and
                                        // component would reuse it with the old extras.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = item3.title;
                                        Intent playIntent = new Intent("quavonix.british.radio.ws.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", position);
                                        playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio45081_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("quavonix.british.radio.ws.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio45081_PlaylistManager.createLoadIntent(this,
                                                "Radio45081_playlist.json");
                                        // A second pending intent lets the playback side reload
                                        // this screen's saved playlist file, with its own fresh
                                        // request code.
                                        playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (playPendingIntent != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.queueDownload(item3.uri, false, true, playPendingIntent);
                                                break;
                                            }
                                            intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", item3.uri);
                                            intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", true);
                                            intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT", playPendingIntent);
                                            startService(intent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Group 12 only downloads: through the bound cache service if any,
                            // otherwise by starting it with AUTOPLAY false.
                            case 12:
                                if (playlist != null) {
                                    AudioItem item4 = playlist.getItem(position);
                                    if (item4 != null && item4.isCacheable() && !item4.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(item4.uri);
                                            return true;
                                        }
                                        intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", item4.uri);
                                        intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Group 13 cancels a download only through a bound cache service;
                            // without one nothing happens.
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem item5 = playlist.getItem(position);
                                    if (item5 != null) {
                                        audioCacheService.cancelDownload(item5.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                playTrackAt(position);
                                break;
                            // Pause (16) and stop (17) act only on the row the service is
                            // currently playing from this playlist.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break groups;
                            // Group 18 rewinds: the playing row is sought to 0, and the cache's
                            // stored progress for that uri is reset for any row; the list is
                            // redrawn when anything changed.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                                        }
                                        triggerCallback = 1;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                                        triggerCallback = 1;
                                    }
                                    if (triggerCallback != 0) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Group 19 deletes the cached file for the row, through the bound
                            // cache service or by starting it with the DELETE action.
                            case 19:
                                if (playlist != null) {
                                    AudioItem item6 = playlist.getItem(position);
                                    if (item6 != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCached(item6.uri);
                                            return true;
                                        }
                                        intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", item6.uri);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    gettingTrackItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: the broadcast manager must exist before onStart registers receivers, and the
     * controls stub must be inflated before the buttons are looked up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio45081_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the ViewStub's own id on the inflated layout, so
            // findViewById(R.id.music_controls) still works in onToolbarSwatchReady.
            musicControls.setInflatedId(View.NO_ID);
            // A failed inflation hides the stub so no empty control bar is left.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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

        // The recycler must be present in audio_main; it is used without a null check here and in
        // later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppText.getDefaultResId(this);
        }

        boolean refreshPlaylist;
        if (savedInstanceState != null) {
            // refreshPlaylist starts as "track info was showing" and becomes true also when a
            // fetch was in progress; either makes the playlist load below use a max age of 0
            // instead of a day.
            refreshPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = refreshPlaylist;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                refreshPlaylist = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            refreshPlaylist = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so rotation does not replay the requested
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is not already loading or expanding, an expandable playlist is loaded
        // from the saved file with a max age of 86400000 ms (24 hours), or 0 per refreshPlaylist.
        // When the manager is busy its result will arrive as a broadcast, so only expandability is
        // recomputed on a fresh start and the spinner shown if it is expanding.
        if (!Radio45081_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio45081_track_types, R.array.Radio45081_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !refreshPlaylist ? 86400000L : 0L);
            } else {
                // Streams only: build the playlist straight from the array resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio45081/radio_playlist_306227_271569_45081";
                Playlist.PlaylistExpander resources = expander.fromResources(this,
                        R.array.Radio45081_track_files, R.array.Radio45081_track_titles,
                        R.array.Radio45081_track_descriptions, R.array.Radio45081_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = getDefaultPlaylistMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio45081_track_types,
                        R.array.Radio45081_track_files);
            }
            if (Radio45081_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys control media volume
        // on this screen.
        setVolumeControlStream(3);
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 derives the text colour from the toolbar theme; onToolbarSwatchReady may apply a
        // different one later.
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the track-info dialog, id 3 the progress dialog shown while metadata is fetched.
     * Their contents are filled in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated once per dialog creation and kept, since onPrepareDialog and
                // onSaveInstanceState read the dialog's views through it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Radio45081.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio45081.this.showingTrackInfo = false;
                            }
                        }).create();
            // Cancelling the progress dialog cancels the running task and removes the dialog, so
            // the next showDialog(3) builds and prepares it afresh.
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (Radio45081.this.currentTask != null) {
                            Radio45081.this.currentTask.cancel(true);
                            Radio45081.this.currentTask = null;
                            Radio45081.this.gettingTrackItem = null;
                            Radio45081.this.removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the toolbar with a share icon; otherwise it is removed from
        // the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a spinner request made
        // before the menu existed is replayed now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a pending metadata fetch and drops the service reference so no later callback uses
     * it.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Refresh saves the current scroll position first, then re-expands the playlist from
            // resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // The shuffle options change the mode without a toast and then report unhandled, so
            // the item is passed on to the superclass too.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // The share text comes from the service's now-playing text unless that is the no_track
            // string, plus the current item's shareable uri after a space; without a current track
            // it uses the playlist's current item, and as a last resort the app text.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, new Object[]{trackName});
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, new Object[]{AppText.getText(this, accentColor)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(intent);
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saving the list position each time the screen leaves the foreground lets refreshPlaylistView
     * restore it later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog each section (heading, divider line and text) is shown only when its
        // value is non-empty and hidden otherwise; a missing title shows the track_has_no_title
        // string.
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is restored only when a description is shown, since
                        // it is what makes the dialog scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio45081.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
        } else if (id == 3) {
            // Nothing to fetch means the progress dialog is removed, posted so the removal happens
            // after this prepare call returns.
            final AudioItem item = this.gettingTrackItem;
            if (item != null) {
                // Live streams fetch stream status only when hasNewBadHtml reports the uri as new;
                // otherwise the info dialog opens at once with the empty result, which leaves the
                // status section hidden.
                if (item.type.isLiveStream()) {
                    if (hasNewBadHtml(item.uri)) {
                        this.gettingTrackItem = item;
                        ShoutcastMetadataTask.Listener shoutcastListener = new ShoutcastMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(DownloadResult result) {
                                showTrackInfo(item, result);
                            }
                        };
                        ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(shoutcastListener);
                        currentTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                this.gettingTrackItem = item;
                // Files are read for tags; a tag title wins over the item title, and the stream
                // status is blanked so that section is hidden.
                ShoutcastTreeTask.Listener tagListener = new ShoutcastTreeTask.Listener() {
                    @Override
                    public void onMetadataLoaded(String title, String album, String artist, String year) {
                        currentTask = null;
                        gettingTrackItem = null;
                        removeDialog(3);
                        trackTitle = title != null && title.length() > 0 ? title : item.title;
                        trackAlbum = album;
                        trackArtist = artist;
                        trackYear = year;
                        trackShoutcast = "";
                        trackDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                    currentTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist folder when one is set: folder "tracks"
                        // and uri "a.mp3" give "tracks/a.mp3", while a null or empty folder opens
                        // "a.mp3" directly.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        this.gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio45081.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item has its tags read from its uri by a remote task.
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(tagListener);
                currentTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio45081.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu types from setAsSound; a grant (0, PERMISSION_GRANTED)
     * runs the request, with type 3 mapped to alarm type 4. The pending request is cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on restart: an EXPANDED status expands again, a
     * SAVED status reloads the file with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio45081_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs during a configuration change, before the activity is destroyed.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from the live view before saving, so a rotated dialog
     * reopens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binding with BIND_AUTO_CREATE creates AudioService if needed; serviceBinding blocks a second
     * bind until onStop. The receivers are registered once each, mirroring onStop, and the final
     * refresh covers a service that is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            Intent intent;
            serviceBinding = true;

            intent = new Intent("quavonix.british.radio.ws.audio.action.START", null, this, AudioService.class);
            intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter;
            audioFilter = new IntentFilter("quavonix.british.radio.ws.broadcast.STATE_CHANGED");
            audioFilter.addAction("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("quavonix.british.radio.ws.broadcast.POSITION_CHANGED");
            audioFilter.addAction("quavonix.british.radio.ws.broadcast.TRACK_CHANGED");
            audioFilter.addAction("quavonix.british.radio.ws.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter;
            ringtoneFilter = new IntentFilter("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("quavonix.british.radio.ws.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter;
            playlistFilter = new IntentFilter("quavonix.british.radio.ws.Radio45081.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("quavonix.british.radio.ws.Radio45081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("quavonix.british.radio.ws.Radio45081.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("quavonix.british.radio.ws.Radio45081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("quavonix.british.radio.ws.Radio45081.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        updatePlaybackUi();
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding. Unbinding and
     * unregistering stop callbacks to a hidden screen; the seek bar and title views are dropped so
     * they are looked up again on return.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio45081_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch colour, so the control bar keeps its background; the text colours are
        // reapplied either way.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "quavonix.british.radio.ws.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager broadcasts and adopts the loaded or expanded playlist as this
     * screen's own.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist currentPlaylist;
            if ("quavonix.british.radio.ws.Radio45081.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, since it compares the service's list
                // with the old one: the service is resumed on the new list only if it had none or
                // was on this playlist.
                boolean resume = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                currentPlaylist = Radio45081_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // A loaded playlist keeps its own modes; only missing ones are taken from the
                    // previous playlist or defaults.
                    if (playlist.repeatMode == null) {
                        playlist.repeatMode = repeatMode;
                    }
                    if (playlist.shuffleMode == null) {
                        playlist.shuffleMode = shuffleMode;
                    }
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("quavonix.british.radio.ws.Radio45081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from resources; the result comes back
                // as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("quavonix.british.radio.ws.Radio45081.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resume = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                currentPlaylist = Radio45081_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // An expanded playlist always takes the previous repeat and shuffle modes,
                    // unlike a loaded one.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("quavonix.british.radio.ws.Radio45081.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("quavonix.british.radio.ws.Radio45081.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                String errorStatus = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes the UI, by stopping the spinner.
                    status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives AudioService broadcasts and updates the controls, but only while the service is on
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("quavonix.british.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("quavonix.british.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name. Preparing shows the pause
                // button and resets the time, Stopped clears the title unless it shows no_track,
                // Playing restarts the progress loop, and Paused starts blinking.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's indicator follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("quavonix.british.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra defaults to 0, shown as the start of the track.
                    int seekPosition = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("quavonix.british.radio.ws.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; a text arriving while the player is
                // stopped is blanked unless the title already shows no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED is excluded here, so it changes nothing; only an error message
            // replaces the title.
            if (!"quavonix.british.radio.ws.broadcast.TRACK_CHANGED".equals(action)
                    && "quavonix.british.radio.ws.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and the player's state in the
     * background, and redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        /**
         * The activity whose playlist and services the task reads; it must be set before the task
         * is executed.
         */
        Radio45081 activity;

        @Override
        protected final Boolean doInBackground(Object... objArr) {
            Boolean valueOf;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                valueOf = false;
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            } else {
                // Both network checks are made once per run, before the loop.
                boolean everEnableCaching = NetworkState.canUseCache();
                boolean everDownload = NetworkState.canDownload();
                boolean updated = false;
                if (activity.audioService != null) {
                    boolean match = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist a placeholder stands in for the
                    // current item, so no row is treated as the one playing.
                    AudioItem nowPlaying = match ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0; i < activity.playlist.size() && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String host = audioItem.uri;
                            boolean equals = audioItem.matches(nowPlaying);
                            if (activity.audioCacheService.isTracked(host)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(host);
                                // A record marked complete whose file is missing, or that cannot
                                // be checked because caching is unavailable, loses its complete
                                // flag.
                                if (cacheItem.complete) {
                                    boolean cached = false;
                                    if (everEnableCaching && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        cached = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (!cached) {
                                        activity.audioCacheService.setComplete(host, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = false;
                                    if (everEnableCaching && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        downloaded = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (downloaded) {
                                        activity.audioCacheService.setComplete(host, true);
                                    } else {
                                        activity.audioCacheService.setStatus(host, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are started when downloading is allowed, for
                                // cacheable non-live items.
                                if (everDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!match || !equals) {
                                        activity.audioCacheService.setStatus(host, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The item now playing gets STREAMING or PLAYING according to the
                            // service, or PAUSED when paused.
                            if (match && equals) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(host, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(host, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(host, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run; no play states are
                    // touched.
                    for (int i = 0; i < activity.playlist.size() && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String host = audioItem.uri;
                            if (activity.audioCacheService.isTracked(host)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(host);
                                boolean cached;
                                if (cacheItem.complete) {
                                    cached = false;
                                    if (everEnableCaching && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        cached = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (cached) {
                                        // A complete record with its file present needs no change.
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(host, false);
                                    updated = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cached = false;
                                    if (everEnableCaching && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        cached = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (cached) {
                                        activity.audioCacheService.setComplete(host, true);
                                    } else {
                                        activity.audioCacheService.setStatus(host, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                valueOf = updated;
            }
            // The result says whether any record changed, so onPostExecute redraws only then.
            return new Boolean(valueOf);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // Skips the redraw when the task was cancelled, nothing changed or the list view is
            // gone.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
