/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and plays it
 * through a bound AudioService while an AudioCacheService tracks downloaded copies of tracks. The
 * playlist is built straight from resource arrays, or is loaded or expanded by
 * Radio45102_PlaylistManager in response to intents. The results come back as local broadcasts
 * that replace the shared `playlist` field and hand it to the service. Most UI updates first check
 * isPlaylistActive, so the controls react only when the service is playing this activity's
 * playlist. The lifecycle has a fixed order: onStart binds the audio service and registers the
 * receivers, and onStop saves, unbinds and unregisters them. A requested autoplay waits in
 * autoPlayTrack or startPlayPending until the service connects or a playlist arrives.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.ContextCompat;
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
 * listener that PlaylistAdapter calls with a track index.
 */
public class Radio45102 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean androidLollipopOrAbove = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false at the next onPause.
     */
    private boolean configChanging;

    /**
     * Refresh menu item whose action view acts as the progress indicator; it stays null until
     * onCreateOptionsMenu runs, and also when the refresh item is removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to start the refresh animation that came before refreshItem existed;
     * onCreateOptionsMenu consumes it, and it is saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * When true, the first track is played once both the service and a playlist are available (in
     * onServiceConnected or refreshPlaylistView), and the flag is then cleared.
     */
    private boolean startPlayPending;
    /**
     * The activity's current playlist; it is replaced by the service's copy on connect and by the
     * manager's playlist on a load or expand broadcast.
     */
    private Playlist playlist;
    private boolean playlistExpandable;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingLoader;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Taken from the binder in onServiceConnected; it stays null until then and is cleared in
     * onDestroy.
     */
    private AudioService audioService;
    private TextView trackTitleView;
    private boolean serviceBound = false;
    /**
     * Marks a bind that is in flight, so onStart and playTrack don't issue a second bindService
     * before the connection callback arrives.
     */
    private boolean serviceBinding = false;
    /**
     * Each receiver is non-null only while it is registered, from onStart until onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Flipped on every blinker tick so the time label alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; background metadata callbacks post their UI
     * work through it.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean shareMenuEnabled = true;
    private boolean shareEnabled = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * True while the track info dialog (id 2) is meant to be visible; saved in the bundle so the
     * dialog's content can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Item whose info is being fetched behind progress dialog 3; it is cleared when the fetch ends
     * or is cancelled.
     */
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoTitle;
    /**
     * URI compared by isNewTrackHtml; a live stream whose URI equals it skips the metadata
     * download. Declared volatile because it is read from callbacks as well as the UI thread.
     */
    volatile String lastBadHtml;
    ShoutcastTreeTask trackInfoTask;
    /**
     * Last text shown as the track title; the receivers compare it with the no_track placeholder,
     * and it is restored from the bundle.
     */
    private String statusText;
    /**
     * Holds the sound type of a pending ringtone, notification or alarm request across the
     * permission dialogs and the system settings screen; every path that ends the flow resets it
     * to REQUEST_NONE.
     */
    private int permissionRequestCode = REQUEST_NONE;
    /**
     * Track index that goes with permissionRequestCode; NO_TRACK when no request is pending.
     */
    private int pendingTrackIndex = NO_TRACK;
    /**
     * Tint for the control icons and texts; applyToolbarTheme overwrites both of these colors.
     */
    private int controlColor = -536870913;
    private int activeControlColor = -536870913;
    private int toolbarColor;
    /**
     * Stays NO_COLOR until onCreate fills it from AppText.getDefaultResId; share texts use it as
     * the fallback app text.
     */
    int themeColor = NO_COLOR;
    /**
     * One reused Toast, so repeated mode toggles replace the message rather than stacking toasts.
     */
    private Toast toast = null;

    private static final int REQUEST_NONE = -1;
    /**
     * Codes 1 to 3 serve both as sound types and as runtime permission request codes, so
     * onRequestPermissionsResult can tell which sound the grant was for.
     */
    private static final int REQUEST_SETWRITE_RINGTONE = 1;
    private static final int REQUEST_SETWRITE_NOTIFICATION = 2;
    private static final int REQUEST_SETWRITE_ALARM = 3;
    /**
     * Activity result code for the system write-settings screen; it is kept apart from the 1 to 3
     * range.
     */
    private static final int REQUEST_SETTINGS = 50;
    private static final int NO_COLOR = -1;
    private static final int NO_TRACK = -1;

    private int lastRotation = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra; -1 means no autoplay. It is consumed
     * once, by the service connection or by refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio45102_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material"); //$NON-NLS-1$
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Connection for AudioService; the binder carries a reference to the service instance.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() may return null, which is why the code below checks audioService
            // for null even though serviceBound is set to true.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is synced before the playlist is compared, so the controls reflect whatever
            // the service is doing right now.
            syncPlaybackUi();

            // A paused service starts the blinker, so the frozen time label flashes.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two playlists: an idle service takes ours, a service holding the same
            // playlist gives us its copy so both share one object and one current index, and a
            // service on a different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceListOrCopy = audioService.getPlaylist();
                if (serviceListOrCopy == null || serviceListOrCopy.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceListOrCopy)) {
                    // Adopting the service's object keeps current-index changes made by the
                    // service visible to the adapter without copying.
                    playlist = serviceListOrCopy; // switch to service copy
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceListOrCopy);
                    }
                }

                // An explicit autoplay index wins over the generic play-first request, and both
                // are cleared so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayPending = false;
                } else if (startPlayPending) {
                    playTrack(0);
                    startPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * True only when the service is set and its playlist is identified as this activity's playlist
     * by isSamePlaylist; for example, when the service plays another activity's list, this returns
     * false and the controls here ignore it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Connection for AudioCacheService; serviceRef.get() may return null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, then the file named after this activity is
            // merged into it, so its entries land in the active cache.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio45102_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A pending loader is dropped together with the connection.
            pendingLoader = null;
        }
    };

    /**
     * Each tick sets visibility from blinkVisible and then flips it, so consecutive ticks
     * alternate between visible and invisible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                int visibility = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Named preferences file for the repeat and shuffle modes; scroll position and playback state
     * go into the activity-private getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("quavonix.british.radio.ws.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * First stage of setting a sound when the app may not write system settings: it records the
     * request and asks the user, and OK opens the system screen for this package. onActivityResult
     * then continues with the same recorded values.
     */
    private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {

        permissionRequestCode = soundType;
        pendingTrackIndex = trackIndex;

        // showPermissionDialog routes both OK and Cancel to this listener, so `which` is what
        // tells them apart.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {

                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "quavonix.british.radio.ws"));
                        // REQUEST_SETTINGS brings the return into onActivityResult, where
                        // canWriteSettings is checked again.
                        startActivityForResult(intent, REQUEST_SETTINGS);
                    break;
                default:
                    // Cancel or any button other than OK abandons the request.
                    permissionRequestCode = REQUEST_NONE;
                    pendingTrackIndex = NO_TRACK;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = REQUEST_NONE;
                pendingTrackIndex = NO_TRACK;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != REQUEST_NONE && pendingTrackIndex != NO_TRACK)
                    requestSoundPermission(permissionRequestCode, pendingTrackIndex);
            } else {
                permissionRequestCode = REQUEST_NONE;
                pendingTrackIndex = NO_TRACK;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second stage: makes sure external storage can be written, then calls setAsSound with the
     * matching RingtoneManager type. When the permission is missing, the sound type is used as the
     * request code, so onRequestPermissionsResult knows which sound to set.
     */
    private void requestSoundPermission(final int soundType, final int trackIndex) {

        permissionRequestCode = soundType;
        pendingTrackIndex = trackIndex;

        // The permission check comes before anything else, because setAsSound runs only once this
        // permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When Android says a rationale should be shown, the user sees an explanation first,
            // and the system request follows only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestCode holds the same value as soundType here,
                                // since it was assigned at the top of this method.
                                ActivityCompat.requestPermissions(Radio45102.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            break;
                        default:
                            permissionRequestCode = REQUEST_NONE;
                            pendingTrackIndex = NO_TRACK;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = REQUEST_NONE;
                        pendingTrackIndex = NO_TRACK;
                    }
                });
            } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {

            // Any soundType outside 1 to 3 matches no case, so nothing is set, but the pending
            // state is still cleared below.
            switch (soundType) {
            case REQUEST_SETWRITE_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SETWRITE_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SETWRITE_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            permissionRequestCode = REQUEST_NONE;
            pendingTrackIndex = NO_TRACK;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent;
        AudioItem audioItem;

        int trackIndex = item.getItemId();
        // An id of -1 marks an item that is not tied to a track, so it goes to the base class.
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
        // Groups 1 to 3 set a system sound: if settings can already be written, the flow skips to
        // the storage permission stage, otherwise it starts with the write-settings request.
        case 1:
            if (!ringtoneEnabled)
                break;

            if (canWriteSettings()) {
                    requestSoundPermission(REQUEST_SETWRITE_RINGTONE, trackIndex);
            } else {
                requestWriteSettingsPermission(REQUEST_SETWRITE_RINGTONE, trackIndex);
            }
            return true;

        case 2:
            if (!notificationEnabled)
                break;

            if (canWriteSettings()) {
                    requestSoundPermission(REQUEST_SETWRITE_NOTIFICATION, trackIndex);
            } else {
                requestWriteSettingsPermission(REQUEST_SETWRITE_NOTIFICATION, trackIndex);
            }
            return true;

        case 3:
            if (!alarmEnabled)
                break;

            if (canWriteSettings()) {
                    requestSoundPermission(REQUEST_SETWRITE_ALARM, trackIndex);
            } else {
                requestWriteSettingsPermission(REQUEST_SETWRITE_ALARM, trackIndex);
            }
            return true;

        // Shares the track's description as plain text; when describeTrack gives an empty string,
        // the app text is used instead.
        case 4:

            if (!shareEnabled)
                break;

            intent = null;

            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {

                    String shareText = describeTrack(audioItem);

                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, AppText.getText(this, themeColor));
                    }
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain"); //$NON-NLS-1$
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            break;

        // Group 6 records the item and shows progress dialog 3; onPrepareDialog for id 3 then
        // starts the metadata fetch.
        case 6:
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            break;

        // Group 11 downloads a non-live, cacheable track and plays it when the download completes.
        // The play request is wrapped in a PendingIntent carrying the track index, playlist id,
        // manager prefix, title, and a second PendingIntent that reloads the playlist from its
        // JSON file.
        case 11:

            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own code from RequestCodes.next(), because
                    // Android treats PendingIntents with the same code and matching intents as one
                    // and would reuse the earlier one.
                    int requestCode = RequestCodes.next();
                    Playlist queuePlaylist = this.playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("quavonix.british.radio.ws.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
                    if (queuePlaylist != null)
                        playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_ID", queuePlaylist.id);
                    playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio45102_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("quavonix.british.radio.ws.extra.TITLE", title);
                    Intent loadIntent = Radio45102_PlaylistManager.createLoadIntent(this, "Radio45102_playlist.json");
                    playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingIntent != null) {
                        // With the cache service bound, the download is queued directly; otherwise
                        // a DOWNLOAD intent with the autoplay extras starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                            intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", true);
                            intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    getAnalyticsPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            break;

        // Group 12 downloads without autoplay, for cacheable, non-live tracks only.
        case 12:

            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri);
                    } else {
                        intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    return true;
                }
            }
            break;

        // Group 13 cancels a download, which needs a bound cache service, because no intent
        // fallback exists here.
        case 13:

            if (playlist != null && audioCacheService != null) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }
            break;

        // Groups 14 and 15 both just play the track.
        case 14:
        case 15:
            playTrack(trackIndex);

            getAnalyticsPrefix();
            getActivityTitleForAnalytics();
            break;

        // Pause is sent only when the track is the current one of the playlist the service is
        // playing; otherwise the service would pause a different track.
        case 16:

            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            break;

        case 17:

            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            break;

        // Restarts a track from the start. When it is the playing track, the service seeks to 0
        // and the stored progress is reset; for any other track only the stored progress in the
        // cache service is reset. The list is then redrawn so rows show the new progress.
        case 18:

            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;

        // Group 19 deletes the cached copy, through the bound service or through a DELETE intent
        // when the service is not bound.
        case 19:

            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(audioItem.uri);
                    } else {
                        intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
                        startService(intent);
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

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int trackIndex) {

        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; otherwise the header falls back
                // to a generic title.
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony (see hasTelephony), while notification and
            // alarm sounds don't.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int clickedPosition) {

        if (clickedPosition < 0)
            return;

        playTrack(clickedPosition);

        getAnalyticsPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track as current in our playlist, then, only when both the adapter item and the
     * service exist, hands the playlist to the service and starts it with a PLAY intent carrying
     * the index. If the service isn't connected, only the current index changes.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", trackIndex);
            // The intent goes through startService, so playback keeps the service running after
            // the activity unbinds in onStop.
            startService(i);

            // Clearing the cached view makes syncPlaybackUi fetch the now-playing text again,
            // because it sets the title only while trackTitleView is null.
            trackTitleView = null;

            // The same PLAY intent is used to bind when no connection exists, and
            // onServiceConnected finishes the UI sync.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio45102_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id given in its own layout rather than taking
            // the stub's.
            viewStub.setInflatedId(View.NO_ID);

            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only once, and the activity is its click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Row size changes don't resize the RecyclerView, so adapter updates skip a full relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == NO_COLOR)
            themeColor = AppText.getDefaultResId(this);

        boolean gettingTrackInfo = false;

        // Restores the track info fields, status text and menu flags saved by onSaveInstanceState;
        // the keys must match the ones written there.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo"); //$NON-NLS-1$
            lastBadHtml = bundle.getString("LastBad7Html"); //$NON-NLS-1$
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo"); //$NON-NLS-1$
            gettingTrackInfo = (trackInfoItem != null);
            trackInfoTitle = bundle.getString("TrackInfoTitle"); //$NON-NLS-1$
            trackInfoAlbum = bundle.getString("TrackInfoAlbum"); //$NON-NLS-1$
            trackInfoArtist = bundle.getString("TrackInfoArtist"); //$NON-NLS-1$
            trackInfoYear = bundle.getString("TrackInfoYear"); //$NON-NLS-1$
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast"); //$NON-NLS-1$
            trackInfoDescription = bundle.getString("TrackInfoDescription"); //$NON-NLS-1$
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0); //$NON-NLS-1$
            statusText = bundle.getString("StatusText"); //$NON-NLS-1$
            // The restored status is pushed to the title view right away, so the title survives
            // rotation before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = bundle.getBoolean("StartProgressWhenActionReady"); //$NON-NLS-1$
            needRefreshAction = bundle.getBoolean("NeedRefreshAction"); //$NON-NLS-1$
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable"); //$NON-NLS-1$
        }

        Intent receivedIntent = getIntent();
        // The autoplay extra is read only on a fresh launch, so recreating the activity, for
        // example on rotation, doesn't start the track again.
        if (receivedIntent != null && bundle == null) {
            autoPlayTrack = receivedIntent.getIntExtra("AutoPlayTrack", -1);
            receivedIntent.getBooleanExtra("fromNotification", false);
        }

        startPlayPending = false;

        // A new load is started only when the playlist manager isn't already loading or expanding;
        // otherwise its pending broadcast will deliver the playlist.
        if (!Radio45102_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio45102_track_types, R.array.Radio45102_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Normally a cached playlist up to 86,400,000 ms (24 hours) old is requested;
                // while track info is shown or being fetched, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
                loadPlaylist(maxAge);
            } else {

                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio45102/radio_playlist_306227_271569_45102";
                Playlist.PlaylistExpander sourcesBuilder = builder.fromResources(this, R.array.Radio45102_track_files, R.array.Radio45102_track_titles, R.array.Radio45102_track_descriptions, R.array.Radio45102_track_types);
                sourcesBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                sourcesBuilder.shuffleMode = getPlaylistMode();
                sourcesBuilder.repeatMode = Playlist.RepeatMode.OFF;
                sourcesBuilder.ownerClassName = this.getClass().getName();
                playlist = sourcesBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start; after
            // recreation they came from the bundle.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio45102_track_types, R.array.Radio45102_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio45102_PlaylistManager.isExpanding(this)) {
                // If the options menu doesn't exist yet, this only sets progressStartPending, and
                // the animation starts in onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // NO_COLOR makes applyToolbarTheme take the control colors from the toolbar theme.
        applyToolbarTheme(NO_COLOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        int mainMenuResId;
        mainMenuResId = R.menu.radio_list_options_menu;

        menuInflater.inflate(mainMenuResId, menu);

        if (shareMenuEnabled) {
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

        // Keeping refreshItem lets the animation calls reach the item; a request that arrived
        // earlier is honoured now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Asks the manager service to load the playlist JSON file, passing the largest cache age it
     * may accept; the outcome arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("quavonix.british.radio.ws.Radio45102.PlaylistManager.action.LOAD", null, this, Radio45102_PlaylistManager.class);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45102_playlist.json");
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from resources in the manager service. A playlist with this activity's
     * name and modes, but no sources, is registered as current first, then the resource array ids
     * are sent so the manager fills and saves it. The result returns as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("quavonix.british.radio.ws.Radio45102.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio45102_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio45102/radio_playlist_306227_271569_45102";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio45102_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio45102_track_files);          // resource ID of array of audio files names
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio45102_track_titles);        // resource ID of array of titles
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio45102_track_descriptions); // resource ID of array of descriptions
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio45102_track_types);          // resource ID of array of track types
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45102_playlist.json");            // name of playlist cache file
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards swaps in the current playlist, then scrolls
     * to the position saved in listIndex. After that it handles a pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio45102));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without both a playlist and a service, any pending autoplay stays for onServiceConnected
        // to handle.
        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0) {
            boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when it would interrupt nothing: the service is stopped, or
                // paused on another playlist. If the service is playing another station, nothing
                // plays, but autoPlayTrack is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (startPlayPending) {
            boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                playTrack(0);
            }
        } else {
            // When nothing is pending, startPlayPending is left as it is.
            return;
        }

        startPlayPending = false;
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        boolean handled = false;
        switch (item.getItemId()) {

        case R.id.share:

            String ttsText = "";
            String shareText = "";

            // Sharing prefers what the service is playing: its now-playing text (unless it is the
            // no_track placeholder), then the item URI when it may be shared. Without a current
            // service track, the playlist's current item is described instead.
            if (audioService != null && audioService.hasCurrentTrack()) {
                ttsText = audioService.getNowPlayingText();
                if (ttsText != null && ttsText.length() > 0 && !ttsText.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, ttsText);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeTrack(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppText.getText(this, themeColor));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain"); //$NON-NLS-1$
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;

        case R.id.refresh:

            // The scroll position and player state are saved before expansion replaces the
            // playlist.
            savePlaybackState();
            expandPlaylist();

            getAnalyticsPrefix();
            getActivityTitleForAnalytics();

            handled = true;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.repeat_mode_off:
            // Repeat mode changes only when a playlist exists; the null message keeps these menu
            // changes silent.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.stop:

            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            handled = true;
            break;
        }

        return (handled ? true : super.onOptionsItemSelected(item));
    }

    // Syncs the cache states of the playlist's tracks with the files present and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio45102 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {

            boolean isDirty = false;

            if (radio.playlist != null && radio.audioCacheService != null) {

                // A completed download counts as valid only when NetworkState.canUseCache() is
                // true and its file exists, so when canUseCache() is false every completed record
                // is marked incomplete.
                boolean wifiConnected = NetworkState.canUseCache();
                boolean online = NetworkState.canDownload();

                if (radio.audioService != null) {
                    boolean playlistActive = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When another playlist is active, an empty item is used so no track here
                    // matches as current.
                    AudioItem currentItem = (playlistActive ? radio.audioService.getCurrentItem() : AudioItem.empty());

                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (radio.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(key);
                                // A complete record whose file can't be confirmed becomes
                                // incomplete; a DOWNLOADED record becomes complete when its file
                                // is present and drops to NONE when it isn't.
                                if (cacheItem.complete) {
                                    boolean valid = (wifiConnected && radio.isCacheFilePresent(cacheItem.fileName));
                                    if (!valid) {
                                        radio.audioCacheService.setComplete(key, false);
                                        isDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validate = (wifiConnected && radio.isCacheFilePresent(cacheItem.fileName));
                                    if (validate) {
                                        radio.audioCacheService.setComplete(key, true);
                                    } else {
                                        radio.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    isDirty = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records start downloading once downloads are possible,
                                // limited to cacheable, non-live tracks.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        radio.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record still marked PLAYING or STREAMING is set to STOPPED
                                    // once its track is no longer the current track of the active
                                    // playlist.
                                    if (!playlistActive || !isCurrent) {
                                        radio.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        isDirty = true;
                                    }
                                }
                            }
                            // The current track's status follows the service, STREAMING or PLAYING
                            // while it plays and PAUSED while paused, even when the cache service
                            // doesn't track that URI.
                            if (playlistActive && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    radio.audioCacheService.setStatus(key, radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    isDirty = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    isDirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only the file checks run, and `continue` skips
                    // records that needed no change, so they don't set isDirty.
                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (radio.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(key);
                                if (cacheItem.complete) {
                                    boolean valid = (wifiConnected && radio.isCacheFilePresent(cacheItem.fileName));
                                    if (!valid) {
                                        radio.audioCacheService.setComplete(key, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                } else {
                                    boolean validate;
                                    validate = (wifiConnected && radio.isCacheFilePresent(cacheItem.fileName));
                                    if (validate) {
                                        radio.audioCacheService.setComplete(key, true);
                                    } else {
                                        radio.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                isDirty = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {

                AudioCacheService cacheService = radio.audioCacheService;

            }

            return new Boolean(isDirty);
        }

        @Override
        protected final void onPostExecute(Boolean isDirty) {

            if (!isCancelled() && isDirty.booleanValue() && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False when the cache service is missing or the name is null or empty; otherwise it checks
     * that the file exists at the path the cache service gives.
     */
    private boolean isCacheFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so the dialog isn't
                            // restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

        case 3:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface pdialog) {
                    // Cancelling stops the fetch, and removeDialog makes the next showDialog(3)
                    // build a fresh dialog, which runs onPrepareDialog again.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title is replaced with a placeholder text.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View otherView = trackInfoView.findViewById(R.id.artist_heading);
                View otherView2 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section, heading, divider line and text, is shown only when its
                // value is non-empty and is otherwise GONE, so no empty headings remain.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (otherView != null)
                        otherView.setVisibility(View.VISIBLE);
                    if (otherView2 != null)
                        otherView2.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (otherView != null)
                        otherView.setVisibility(View.GONE);
                    if (otherView2 != null)
                        otherView2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                otherView = trackInfoView.findViewById(R.id.album_heading);
                otherView2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (otherView != null)
                        otherView.setVisibility(View.VISIBLE);
                    if (otherView2 != null)
                        otherView2.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (otherView != null)
                        otherView.setVisibility(View.GONE);
                    if (otherView2 != null)
                        otherView2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                otherView = trackInfoView.findViewById(R.id.year_heading);
                otherView2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (otherView != null)
                        otherView.setVisibility(View.VISIBLE);
                    if (otherView2 != null)
                        otherView2.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (otherView != null)
                        otherView.setVisibility(View.GONE);
                    if (otherView2 != null)
                        otherView2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                otherView = trackInfoView.findViewById(R.id.shoutcast_heading);
                otherView2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (otherView != null)
                        otherView.setVisibility(View.VISIBLE);
                    if (otherView2 != null)
                        otherView2.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (otherView != null)
                        otherView.setVisibility(View.GONE);
                    if (otherView2 != null)
                        otherView2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                otherView = trackInfoView.findViewById(R.id.description_heading);
                otherView2 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (otherView != null)
                        otherView.setVisibility(View.VISIBLE);
                    if (otherView2 != null)
                        otherView2.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until layout has measured the description,
                            // so the restored trackInfoScrollY can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The method returns here, because the description is the last section.
                        return;
                    }
                } else {
                    if (otherView != null)
                        otherView.setVisibility(View.GONE);
                    if (otherView2 != null)
                        otherView2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // Live streams fetch stream metadata, unless their URI equals lastBadHtml, in
                // which case only the basic item info is shown.
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        ShoutcastMetadataTask.Listener callback = new ShoutcastMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(DownloadResult result) {
                                showTrackInfo(audioItem, result);
                            }
                        };
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, DownloadResult.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    ShoutcastTreeTask.Listener callback = new ShoutcastTreeTask.Listener() {
                        @Override
                        public void onMetadataLoaded(final String title, final String album, final String artist, final String year) { DownloadResult result = DownloadResult.empty();
                            showTrackInfo(audioItem, result);
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (audioItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset names are made relative to the playlist folder: folder "music"
                            // and URI "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio45102_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private void savePlaylist() {
        // The manager takes the playlist to save from its static holder, so it is set there before
        // the SAVE intent is sent.
        Intent intent = new Intent("quavonix.british.radio.ws.Radio45102.PlaylistManager.action.SAVE", null, this, Radio45102_PlaylistManager.class);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45102_playlist.json");
        Radio45102_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {

        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    private void savePlaybackState() {

        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = (listIndex != RecyclerView.NO_POSITION ? listIndex : 0);

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem); //$NON-NLS-1$
        }

        bundle.putString("LastBad7Html", lastBadHtml); //$NON-NLS-1$

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo); //$NON-NLS-1$

        // The dialog's scroll offset is captured only while it is visible; otherwise no scroll
        // value is written.
        if (showingTrackInfo && trackInfoView != null) {

            View otherView = trackInfoView.findViewById(R.id.scrollview);
            if (otherView != null) {
                trackInfoScrollY = otherView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY); //$NON-NLS-1$
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle); //$NON-NLS-1$
        bundle.putString("TrackInfoAlbum", trackInfoAlbum); //$NON-NLS-1$
        bundle.putString("TrackInfoArtist", trackInfoArtist); //$NON-NLS-1$
        bundle.putString("TrackInfoYear", trackInfoYear); //$NON-NLS-1$
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast); //$NON-NLS-1$
        bundle.putString("TrackInfoDescription", trackInfoDescription); //$NON-NLS-1$
        bundle.putBoolean("StartProgressWhenActionReady", progressStartPending); //$NON-NLS-1$
        bundle.putBoolean("NeedRefreshAction", needRefreshAction); //$NON-NLS-1$
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable); //$NON-NLS-1$
        bundle.putString("StatusText", statusText); //$NON-NLS-1$
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("quavonix.british.radio.ws.audio.action.START", null, this, AudioService.class);
            i.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Registration is guarded by null checks because onStop nulls each receiver after
        // unregistering it, so each onStart registers exactly one instance.
        if (audioServiceReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("quavonix.british.radio.ws.broadcast.STATE_CHANGED");
            intentFilter.addAction("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("quavonix.british.radio.ws.broadcast.POSITION_CHANGED");
            intentFilter.addAction("quavonix.british.radio.ws.broadcast.TRACK_CHANGED");
            intentFilter.addAction("quavonix.british.radio.ws.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("quavonix.british.radio.ws.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("quavonix.british.radio.ws.Radio45102.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("quavonix.british.radio.ws.Radio45102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("quavonix.british.radio.ws.Radio45102.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("quavonix.british.radio.ws.Radio45102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("quavonix.british.radio.ws.Radio45102.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        syncPlaybackUi();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlaylistActive())
                return;

            if ("quavonix.british.radio.ws.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("quavonix.british.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws if the extra is missing or names no PlayerState constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                case Stopped:
                    // Stopped resets the seek bar and time, shows Play, stops blinking, and clears
                    // the title unless it already shows the no_track placeholder.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);

                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);

                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    break;
                // Paused shows Play and starts blinking the time.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                case Playing:
                    // syncPlaybackUi schedules the one-second progress updates.
                    syncPlaybackUi();
                    updatePlayPauseButtons(true);

                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
                }

                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("quavonix.british.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {

                // The seek bar is set only if an earlier lookup found it, while the time label is
                // updated in both branches.
                if (seekBar != null) {
                    int position = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingMessage = intent.getStringExtra("quavonix.british.radio.ws.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. While the service is stopped, a
                // real text is blanked unless the title currently shows the placeholder.
                if (nowPlayingMessage == null || nowPlayingMessage.length() == 0) {
                    nowPlayingMessage = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingMessage = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingMessage);
            } else if ("quavonix.british.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("quavonix.british.radio.ws.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title rather than opening a dialog.
                String errorMessage = intent.getStringExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean playlistActive;

            String action = intent.getAction();

            if ("quavonix.british.radio.ws.Radio45102.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Evaluated before `playlist` is replaced, because afterwards the comparison would
                // be against the new object; an idle service, with no playlist, also counts as
                // active.
                playlistActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode restoreRepeatMode = Playlist.RepeatMode.OFF;
                // Read while `playlist` still holds the old list, so the shuffle mode carries over
                // to the loaded one.
                Playlist.ShuffleMode restoreShuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio45102_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Modes saved with the loaded playlist are kept; only missing ones get
                    // defaults.
                    if (playlist.repeatMode == null) {
                        playlist.repeatMode = restoreRepeatMode;
                    }
                    if (playlist.shuffleMode == null) {
                        playlist.shuffleMode = restoreShuffleMode;
                    }

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // The loaded playlist is written back through the manager right after it is
                    // shown.
                    savePlaylist();

                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }

            if ("quavonix.british.radio.ws.Radio45102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("quavonix.british.radio.ws.Radio45102.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                playlistActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode restoreRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode restoreShuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio45102_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    // After expansion both modes are always set: repeat goes to OFF and shuffle
                    // keeps the previous playlist's mode.
                    playlist.repeatMode = restoreRepeatMode;
                    playlist.shuffleMode = restoreShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation stops whether or not the manager returned a playlist.
                stopRefreshAnimation();
                return;
            }

            if ("quavonix.british.radio.ws.Radio45102.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                return;
            }

            if ("quavonix.british.radio.ws.Radio45102.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name that PlaylistStatus doesn't define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        return;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;
                    default:
                        return;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds an equal playlist, or none, only the player state is copied and
        // the new list is handed over. A service playing a different playlist is left untouched.
        // For the same playlist with changed contents, the service's current track is found in the
        // new list, first by item, then by URI, and selected there.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.isLoggingEnabled();
                // Compares with the `playlist` field, which both callers have already set to
                // newPlaylist.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    // The service's index is trusted only while it still points at the item the
                    // service is playing; otherwise the item is searched for in the new list.
                    if (currentIndex == -1 || !AudioItem.isSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one past the new list's end, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator, or records the request in
     * progressStartPending until the menu exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void stopRefreshAnimation() {

        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStartPending = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio45102_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing trackTitleView makes the next syncPlaybackUi set the now-playing text again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private void syncPlaybackUi() {

        if (audioService == null || !isPlaylistActive())
            return;

        int position;

        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            position = audioService.getPosition();
            // A position of -1 means unknown and is shown as "0:00".
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying() && timeCurrentView != null) {
                // The first progress tick is posted here, and progressRunnable re-posts itself
                // while playback continues.
                timeCurrentView.postDelayed(progressRunnable, (long) 1000);
            }
        } else {
            setTimeText("0:00");
        }

        boolean playing = audioService.isPlaying();
        updatePlayPauseButtons(playing);
    }

    /**
     * Updates the seek bar and time about once per second from the service position, re-posting
     * itself only while the service is playing, so ticks stop on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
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
                        seekBar.postDelayed(this, (long) 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, (long) 1000);
                    }
                }
            }
        }
    };

    private void setTimeText(String s) {

        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    @Override
    public void onClick(View v) {

        if (v == null)
            return;

        int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Playback starts at the playlist's current index, or at 0 when there is no
                // playlist.
                i.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
                startService(i);

                getAnalyticsPrefix();
                getActivityTitleForAnalytics();

            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (viewId == R.id.prev) {
            if (isPlaylistActive()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistActive()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle flips between SEQUENTIAL and SHUFFLE based on getPlaylistMode, with a toast
            // naming the new mode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    private void updatePlayPauseButtons(boolean playing) {

        boolean showPause = playing && isPlaylistActive();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private boolean canWriteSettings() {
        // Before Android M the write-settings permission is granted at install, so the check
        // applies only on M and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsSound(int trackIndex, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent i = new Intent(Radio45102.this, SetRingtoneService.class);
                    i.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_ITEM", audioItem);
                    i.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(i);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));

            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {

        int stringId;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    private void setTrackTitle(String s) {

        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void showToast(String msg) {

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

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    removeDialog(3);

                    String shoutcastInfoText = "";

                    // A null result, or the empty result compared by reference, uses only the item
                    // title.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {

                        String crlf = System.getProperty("line.separator");
                        // A song title is added after a blank line: item title "Station" and song
                        // "Song" give "Station", an empty line, then "Song".
                        trackInfoTitle = result.getSongTitle().length() > 0 ? (audioItem.title + crlf + crlf + result.getSongTitle()) : audioItem.title;

                        // The stream statistics (online status, current and unique listeners,
                        // peak, maximum and bitrate) are joined with the platform line separator.
                        shoutcastInfoText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + crlf +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + crlf +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + crlf +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    String artistInfoText = "";
                    String albumInfoText = "";
                    String yearInfoText = "";
                    trackInfoShoutcast = shoutcastInfoText;
                    // Artist, album and year are blanked here; a tag-reading callback may
                    // overwrite them afterwards.
                    trackInfoArtist = artistInfoText;
                    trackInfoAlbum = albumInfoText;
                    trackInfoYear = yearInfoText;
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackHtml(audioItem.uri);
                }
            });
        }
    }

    private boolean isNewTrackHtml(String uri) {
        // False for a null URI or one equal to lastBadHtml.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    private String describeTrack(AudioItem audioItem) {

        String result1 = "";

        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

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
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                }

                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                    result1 = text;
                } else {
                    result1 = text;
                }
            } else {
                text = audioItem.uri;
                if (text != null && text.length() > 0) {
                    result1 = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, result1);
    }

    private void applyToolbarTheme(int toolbarColor2) {

        if (toolbarColor2 == NO_COLOR) {
            int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getToolbarColors(this, attr));
            }
        } else {
            controlColor = toolbarColor2;
        }

        activeControlColor = controlColor;

        int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (attr != 0) {
            activeControlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getToolbarColors(this, attr), controlColor);
        }

        // Play, pause and stop are tinted with SRC_IN, so the icon shapes stay and only their
        // color changes.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int color, int accent) {

        if (color != NO_COLOR) {
            toolbarColor = color;

            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        // The content ad is placed again after the base class handles the delayed load.
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void showPermissionDialog(String requestMessage, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
            .setMessage(requestMessage)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
        case REQUEST_SETWRITE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_SETWRITE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_SETWRITE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestCode = REQUEST_NONE;
        pendingTrackIndex = NO_TRACK;
    }

}
