/*
 * Shows a radio playlist as a list with play, pause and stop controls, and drives playback by
 * sending intents to a bound audio service, while local broadcasts from that service keep the
 * title, time display, buttons and list rows in step. The playlist is built straight from
 * string-array resources, or, when it is expandable, it comes from a playlist manager service that
 * loads, expands and saves it in the background and reports back through broadcasts that replace
 * the playlist field and resync it with the service. Binding and receiver registration happen in
 * onStart and are undone in onStop. A long press on a row opens a context menu whose group id
 * picks the action (track info, share, sound settings and cache commands) and whose item id
 * carries the row position. Permission steps keep the requested sound type and row in pendingType
 * and pendingIndex until they finish.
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
import android.graphics.Color;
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
 * Acts as the click listener for the control buttons and as the row click and context-menu
 * listener for PlaylistAdapter, so the adapter sends row events straight back into this activity.
 */
public class Radio45138 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable passes it this
     * activity together with the "material" key.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Filled in from the binder in onServiceConnected and nulled in onDestroy; until the first
     * connection it is null, so the code that talks to the service checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set only by cacheServiceConnection. While it is null, the cache commands in the context menu
     * start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a background pass cannot outlive the visible activity.
     */
    private CacheSyncTask cacheTask;

    /**
     * The content view of dialog 2, inflated in onCreateDialog and filled again by
     * onPrepareDialogListener each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. onSaveInstanceState captures it and the description
     * branch of onPrepareDialogListener restores it, so the dialog reopens at the same place after
     * recreation.
     */
    int trackInfoScrollY;
    /**
     * These strings are what dialog 2 displays. setTrackInfo and the metadata listeners write
     * them, onSaveInstanceState stores them under TrackInfo* keys, and onCreate reads them back.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for the progress dialog. It is non-null from the menu
     * choice until showTrackInfo runs, and it is saved as a parcelable so a recreated activity can
     * restart the fetch.
     */
    AudioItem gettingTrackItem;
    /**
     * The running metadata task. The progress dialog's cancel listener and onDestroy cancel it
     * through this field, and showTrackInfo clears it once results arrive.
     */
    ShoutcastTreeTask pendingTask;
    /**
     * A uri equal to this value makes isNewHtml return false, which makes the live-stream path
     * show empty info without starting a metadata task; it is kept across recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when startRefreshAnimation runs before the options menu exists; onCreateOptionsMenu then
     * starts the animation, and the flag is saved so it survives recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; only expandable playlists set
     * it.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. It is cleared by the dialog's OK and cancel
     * handlers, and together with dataRestored it forces a fresh playlist load in onCreate.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private PlaylistLoader serviceTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate fills in the default text resource id; used to build the share text from
     * the station name when no track text is available.
     */
    int stationId = -1;
    /**
     * Holds the sound type (1 ringtone, 2 notification, 3 alarm) and row across the asynchronous
     * permission steps; -1 in both means nothing is pending. The type also serves as the
     * permission request code.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Replaced in onStart by the value from PodcastPreferences, so this initial value only holds
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast behind it.
     */
    private Toast toast = null;
    /**
     * Default ARGB colours for the controls; applyToolbarColors replaces both with theme or swatch
     * colours.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceStarting is set as soon as bindService is called and before the connection callback
     * arrives, so onStart and playTrack do not bind a second time in that gap; onStop clears both
     * flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Gate the ringtone, notification and alarm entries of the context menu and their handlers;
     * all three start false here.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Phase of the pause blink: the blinker shows the time when this is true and hides it
     * otherwise.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted here run on the thread that created it. The
     * metadata listeners go through it before touching dialogs and fields.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row to start playing once both the playlist and the service are available, read from the
     * launching intent's "AutoPlayTrack" extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the service instance, which
            // lets this activity call AudioService methods directly instead of only sending
            // intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            isProgressVisible();
            updateNowPlayingUi();
            // When the service holds this playlist and is paused at bind time, the time display
            // starts blinking at once rather than waiting for the next state broadcast.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            // If the service already has a non-empty list that is the same playlist, the activity
            // adopts the service's object so both share the current index and player state. If the
            // service has no list or an empty one, this activity's list is handed over instead.
            // For example, a service holding 0 items goes to the else branch and receives this
            // playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // adopt the service's playlist if it is the same one
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Sets the service's player type to 3, the same value this activity sends
                        // as the PLAYER_TYPE extra in its play and start intents.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // A requested row takes precedence over autoPlayFirst. Both flags are cleared
                // after playing, so a later reconnection does not start the track again. The
                // return skips the autoPlayFirst branch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is switched to "audio_cache.dat" first, and "Radio45138_cache.dat"
            // is loaded and merged after that, in that order on every connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio45138_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the loader reference together with the bound flag when the cache service goes
            // away.
            serviceTask = null;
            isCacheEnabled();
        }
    };

    // toggles the time display on and off while paused
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run shows the time when blinkVisible is true and hides it otherwise, then flips
            // the flag, so successive runs alternate: visible, hidden, visible. The Paused
            // broadcast starts the blinker, and Stopped, Preparing and Playing stop it and force
            // the time visible again.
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

    public Radio45138() {}

    /**
     * Builds the share text for one item: the title followed by the non-empty artist, album and
     * year in parentheses, then the uri when the item is shareable, all passed through the
     * listening_to string. For example, title "Song", empty artist, album "Alb" and year "1999"
     * give "Song (Alb, 1999)". Without a title the item's uri is used, and a null item passes an
     * empty string to the format.
     */
    private String buildListeningText(AudioItem item) {

        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                text = title;

                // append the non-empty details in parentheses after the title
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // True when at least one of the three details is non-empty. Only then are the
                // parentheses written, so a title with no details stays bare instead of ending in
                // "()".
                boolean added = false;

                if (artist != null && artist.length() > 0) {
                    added = true;
                }
                else if (album != null && album.length() > 0) {
                    added = true;
                }
                else if (year != null && year.length() > 0) {
                    added = true;
                }

                if (added) {

                    text += " (";

                    if (artist != null && artist.length() > 0) {
                        text += artist;

                        if (album != null && album.length() > 0) {
                            text += ", " + album;
                        }

                        if (year != null && year.length() > 0) {
                            text += ", " + year;
                        }
                    }
                    else if (album != null && album.length() > 0) {
                        text += album;

                        if (year != null && year.length() > 0) {
                            text += ", " + year;
                        }
                    }
                    else if (year != null && year.length() > 0) {
                        text += year;
                    }
                    text += ")";
                }

                // append the path of remote items
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }

            } else {
                // fall back to the item's path
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio45138_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Returns "radio_event": "Radio" lowercased is "radio", and "_event" is appended to it.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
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

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Fixed answers for this screen: no seek bar, progress and now-playing text shown, caching
     * off. The methods ignore all state, so every call returns the same value.
     */
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isProgressVisible() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Always OFF, whatever the playlist holds. PLAYLIST_LOADED therefore fills a missing repeat
     * mode with OFF, and PLAYLIST_EXPANDED resets the repeat mode to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Color.WHITE acts as a request to take the text colour from the toolbar_theme attribute. If
     * that attribute resolves to 0, textColor keeps its previous value. Any other colour is used
     * as given. tintColor then becomes the theme's secondary text colour relative to textColor
     * when a theme exists. The play, pause and stop icons are tinted with SRC_IN, which keeps each
     * icon's shape and replaces its colour, and the title and time text take textColor.
     */
    private void applyToolbarColors(int text) {

        if (text == Color.WHITE) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                text = ThemeUtils.getTextColor(ThemeUtils.getToolbarColors(this, themeId));
                textColor = text;
            }
        } else {
            textColor = text;
        }
        // tint color defaults to the text color
        tintColor = textColor;
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getToolbarColors(this, themeId), textColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void expandPlaylist() {
        // Asks the playlist manager to expand the playlist from the track resource arrays and save
        // the result to Radio45138_playlist.json. The expander settings (name, modes, owner) are
        // stored in the manager's static slot before startService. The reply arrives as
        // PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which also stops the refresh
        // animation started below.
        Intent intent = new Intent("quavonix.british.radio.ws.Radio45138.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio45138_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Radio45138/radio_playlist_306227_271569_45138";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Carries the current shuffle mode into the expansion; the PLAYLIST_EXPANDED handler still
        // writes the old modes back onto the result.
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();
        Radio45138_PlaylistManager.setPlaylist(pe.build());
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio45138_track_files);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio45138_track_titles);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio45138_track_descriptions);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio45138_track_types);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45138_playlist.json");
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();

    }

    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file with the given age limit. onCreate
        // passes 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 when track info was being shown. The
        // manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
        // expandPlaylist.
        Intent intent = new Intent("quavonix.british.radio.ws.Radio45138.PlaylistManager.action.LOAD", null, this,
                Radio45138_PlaylistManager.class);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45138_playlist.json");
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener that tells them apart by the button value.
        // Dismissing by back or by touching outside goes to the cancel listener instead, so
        // callers must clear pending state in both.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
        // Clears the pending task and item before posting, so a cancel of the progress dialog no
        // longer has a task to stop and the saved state no longer restarts a fetch. The UI work is
        // posted through handler because the metadata listeners may call this from a task
        // callback. On the handler it removes progress dialog 3, fills the fields, scrolls to the
        // top and shows dialog 2.
        pendingTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, DownloadResult metadata) {
        String shoutcast;
        // The empty check compares by reference with DownloadResult.empty(), so only that exact
        // object, or null, takes the title-only branch. With metadata the song title is appended
        // after a blank line; for example, "Station" and "Tune" with a "\n" separator give
        // "Station\n\nTune". The status block lists online or offline, current and unique
        // listeners, peak and max listeners, and bitrate, one per line.
        if (metadata != null && metadata != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are reset to empty, so dialog 2 hides those rows unless the
        // tree-metadata listener fills them in afterwards.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean cachedFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise it
        // checks for a file at the path the cache service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place in it. When the service's
     * list differs from the shown one but is the same playlist, the current track is found from
     * the service's own index, or else by searching newPlaylist by item and then by uri. For
     * example, if the service's index 2 no longer holds its current item and that item sits at 5
     * in newPlaylist, index 5 is selected. A different playlist returns without handing anything
     * over.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // find the service's current track, first by item then by path
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.isSame(servicePlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = newPlaylist.indexOf(audioItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // A failed search leaves position at -1, which is not a valid index, so
                    // newPlaylist keeps whatever current index it already had.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Copies the service's player state so the list rows show the real playing or
                // paused status of the current track.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private SharedPreferences getAppPreferences() {
        // A named preferences file separate from getPreferences, which is private to this activity
        // class. The shuffle and repeat modes go here, while the list scroll and player state go
        // to the activity's own file.
        return getSharedPreferences("quavonix.british.radio.ws.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL. The mode saved
     * under PLAYLIST_MODE is not read back here.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setShuffleMode(
            Playlist.ShuffleMode shuffleMode,
            String toastMessage) {

        // set playlist's shuffle mode
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        // set the service playlist's shuffle mode
        Playlist servicePlaylist = null;
        // The service's playlist can be a different object from the shown one, so the mode is set
        // on both. The mode is persisted with commit, which writes synchronously. A toast is shown
        // only for a non-empty message; the options-menu paths pass null and show none.
        if (this.audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void savePlaylist() {
        // The manager reads the playlist from its static slot, so the current list is stored there
        // before the SAVE intent is started.
        Intent intent = new Intent("quavonix.british.radio.ws.Radio45138.PlaylistManager.action.SAVE", null, this,
                Radio45138_PlaylistManager.class);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45138_playlist.json");
        Radio45138_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void savePlaylistState() {
        // Does nothing before onCreate has created the layout manager. The first fully visible row
        // is stored under "listIndex", which refreshPlaylistView scrolls back to; -1 (no fully
        // visible row, as with an empty list) is stored as 0. The player state name and current
        // index are stored with it.
        if (layoutManager != null) {
            // get index of first visible item, store that in shared prefs
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // store index of first visible item
                    editor.putInt("listIndex", listIndex);

                    // store player state and current track
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        // set service's repeat mode
        if (this.audioService != null) {
            // The service is updated first, then the shown playlist, and the mode name is
            // persisted under "REPEAT_MODE"; both the service and the playlist may be null.
            this.audioService.setRepeatMode(repeatMode);
        }

        // set playlist's repeat mode
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private boolean isNewHtml(String html) {
        // True only for a non-null value that differs from lastBadHtml; for example, with
        // lastBadHtml null any non-null uri passes, and a null uri fails.
        boolean ok = false;
        if (html != null && !html.equals(this.lastBadHtml)) {
            ok = true;
        }
        return ok;
    }

    private void refreshPlaylistView() {
        // The adapter is created on the first call and only given the new playlist afterwards, so
        // row listeners stay attached. The saved "listIndex" scroll is restored on every call.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio45138));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play waits until both the playlist and the service exist; otherwise nothing is
        // cleared and onServiceConnected handles auto-play later. Because && binds tighter than
        // ||, a track starts when the service is stopped, or when it is paused on a different
        // playlist. A service paused on this same playlist is left alone so its position is kept.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                // The requested row is cleared whether or not it played, so a later refresh, such
                // as after an expansion, does not start it again.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private void startRefreshAnimation() {
        // The refresh item's action view is expanded while a load or expansion runs. If the menu
        // is not built yet, progressPending records the request for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            // the menu is not ready yet, start when it is created
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        // Clears progressPending even when the menu does not exist, so a menu built later does not
        // start a stale animation.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void onClickListener(View view) {
        // Dispatches by view id. Play, pause and stop become service intents. Previous and next go
        // to the service when it holds this playlist, and otherwise only move the shown playlist's
        // current index and redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE.
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent, so the TRACK_INDEX
                    // sent next refers to this list; with no playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {

                // Playing means the service holds this playlist, whatever its state; otherwise the
                // buttons only move the local selection without starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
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

            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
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

            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the playlist's current repeat mode on to the next.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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

    private boolean isPlayingPlaylist() {
        // True only when both objects exist and the service's list is the same playlist as the
        // shown one, whether the service is playing, paused or stopped.
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    private void onPrepareDialogListener(int id, Dialog dialog) {

        // to show previously generated Dialog again

        switch (id) {
            case 2:

                if (this.showingTrackInfo && this.trackInfoView != null) {

                    TextView textView;

                    textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // Falls back to track_has_no_title when the title is null or empty, so the
                        // dialog never shows a blank title.
                        String title = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    // artist
                    {
                        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                        View line = this.trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }

                        } else {

                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }

                    // album
                    {
                        View heading = this.trackInfoView.findViewById(R.id.album_heading);
                        View line = this.trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }

                        } else {

                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }

                    // year
                    {
                        View heading = this.trackInfoView.findViewById(R.id.year_heading);
                        View line = this.trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }

                        } else {

                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }

                    // shoutcast status
                    {
                        View heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                        View line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }

                        } else {

                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }

                    // description
                    {
                        View heading = this.trackInfoView.findViewById(R.id.description_heading);
                        View line = this.trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // restore the saved scroll position
                                ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    final ScrollView scrollView2 = scrollView;
                                    // The scroll is posted because the new text has not been laid
                                    // out yet. ScrollView clamps scrollTo to the current content
                                    // height, so scrolling at once could stop short of the saved
                                    // offset.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView2.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }

                        } else {

                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;

            case 3: {

                // Three ways to fetch metadata. A live stream uses ShoutcastMetadataTask unless
                // its uri equals lastBadHtml. An asset file uses AssetMetadataTask on a descriptor
                // opened from the assets. Any other uri uses RemoteMetadataTask. Each task is
                // stored in pendingTask so the progress dialog can cancel it.
                final AudioItem item = this.gettingTrackItem;
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        // live stream: read the stream's metadata
                        if (isNewHtml(item.uri)) {
                            this.gettingTrackItem = item;

                            ShoutcastMetadataTask.Listener listener = new ShoutcastMetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(DownloadResult result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            ShoutcastMetadataTask streamInfoTask = new ShoutcastMetadataTask(listener);

                            Radio45138.this.pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                            return;
                        }
                        // The empty result takes the title-only branch of setTrackInfo, so the
                        // dialog opens with just the title and description.
                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }

                    this.gettingTrackItem = item;
                    // On completion the listener first calls showTrackInfo, which posts the reset
                    // of artist, album and year, and then posts its own runnable to the same
                    // handler. Runnables run in posting order, so the tag values are written after
                    // the reset and survive; showing dialog 2 again reruns onPrepareDialog to
                    // display them. A non-empty tag title replaces the item title.
                    ShoutcastTreeTask.Listener listener = new ShoutcastTreeTask.Listener() {
                        @Override
                        public void onMetadataLoaded(final String title, final String album, final String artist, final String year) {
                            showTrackInfo(item, DownloadResult.empty());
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
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        pendingTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Prefixes the playlist folder when it is set. For example, folder
                            // "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
                            // gives "a.mp3".
                            String fileName = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            this.gettingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        setTrackInfo(item, null);
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteMetadataTask urlTask = new RemoteMetadataTask(listener);
                    pendingTask = urlTask;
                    urlTask.execute(new String[]{item.uri});
                    return;

                } else {
                    // With no item to fetch, as when the dialog is prepared again without a saved
                    // item, the progress dialog is removed and both flags are cleared on the
                    // handler.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Radio45138.this.gettingTrackItem = null;
                                Radio45138.this.showingTrackInfo = false;
                                Radio45138.this.removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored. The first call creates the toast with an empty text
        // and later calls only change the text and show it again.
        if (message != null && message.length() > 0) {

            if (toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that the row exists, that it is not a
     * live stream, and that a ringtone is only set on a device with a phone. Each failure shows a
     * toast. On success SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type; its outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {

        // get current state of external storage
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // can write in external storage

            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {

                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                        return;
                    }
                    if (!hasCellularPhone()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                            return;
                        }
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);

                } else {
                    // playlist has no item at index i
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                // playlist not found
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }

        } else {
            // external storage not mounted
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for messages; any other value
     * throws IllegalArgumentException, so callers pass only these constants.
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

    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, as on a
        // Wi-Fi-only device, returns false, which hides the ringtone menu entry and refuses the
        // ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTrackTitle(String text) {
        // The text is kept in statusText, which onSaveInstanceState stores, so the title survives
        // recreation even while the view is not found.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void playTrack(int position) {
        // Selects the row locally even when the service is missing. Playback starts only when the
        // adapter returns an item and a service reference exists. The service's autoPlay is turned
        // off before the play intent is sent.
        if (playlist != null) {
            // select the position that was just clicked
            playlist.setCurrentIndex(position);
        }

        // inform the audio service to play the selected item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", position);
            startService(intent);

            // updateNowPlayingUi sets the title only while trackTitleView is null, so dropping the
            // view here makes the next update take the service's now-playing text; setTrackTitle
            // finds the view again.
            trackTitleView = null;

            // If the service is not bound, the play intent is reused to bind it, and the
            // connection callback updates the UI. Otherwise the UI is updated now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void updateNowPlayingUi() {
        // set now playing text and time display when this playlist is playing
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // if not playing, or playing another playlist, show play
        boolean isPlayingPlaylist = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // update the position display once a second while playing
            if (audioService != null) {
                int pos;
                if (seekBar != null) {
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    isProgressVisible();
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void requestSoundPermissionAndSet(int settingType, int trackIndex) {
        // Records the request first, because permission results arrive later in another callback.
        // If storage write permission is missing, it either shows the rationale dialog or asks the
        // system directly, using settingType (1 to 3) as the request code that
        // onRequestPermissionsResult maps back to a sound type. If the permission is already
        // granted, the sound is set at once and the pending state is cleared.
        pendingType = settingType;
        pendingIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType equals settingType at this point, so the
                                        // request code matches the one used by the direct request
                                        // below.
                                        ActivityCompat.requestPermissions(Radio45138.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, settingType);
            }
            return;
        }
        switch (settingType) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestSoundPermissionAndSet(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestWriteSettingsPermission(int settingType, int trackIndex) {
        // Explains the need first. OK opens the system screen for managing this package's
        // write-settings permission, with request code 50, and onActivityResult resumes from
        // there. Cancel, other buttons and dismissal clear the pending request.
        pendingType = settingType;
        pendingIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:quavonix.british.radio.ws"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;

                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the
        // answer is true; from then on Settings.System.canWrite decides.
        boolean canWrite;
        canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
            return canWrite;
        }
        return canWrite;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as -1 are ignored instead of being passed to playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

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
            if (ringtoneAllowed && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        onClickListener(view);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: // set ringtone
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2: // set notification sound
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3: // set alarm sound
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4: // share
                    if (this.shareAllowed) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                String text = buildListeningText(item2);

                                // If the built text is empty, the share falls back to the station
                                // name from stationId; errors show a toast and start no share.
                                if (text.length() == 0) {
                                    String stationName = AppText.getText(
                                            this,
                                            stationId);
                                    text = getString(R.string.listening_to,
                                            stationName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                String message = getString(
                                        R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 14:
                case 15: // play track
                    // Groups 14 and 15 both play the row, the same as a normal tap.
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 12: // cache track
                    // Live streams and items that are not cacheable are skipped. With the cache
                    // service bound the download is started directly; otherwise a DOWNLOAD intent
                    // with AUTOPLAY false starts the service.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);

                        // don't attempt to cache live streams
                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri);
                            } else {
                                final Intent cacheIntent = new Intent(
                                        "quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "quavonix.british.radio.ws.extra.FROM_URI",
                                        item2.uri);
                                cacheIntent.putExtra(
                                        "quavonix.british.radio.ws.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;

                case 11: // cache and play track
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);

                        // don't attempt to cache live streams
                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next(). The
                            // system treats PendingIntents with equal intents and request codes as
                            // one, so distinct codes keep this play request from replacing an
                            // earlier one.
                            int requestCode = RequestCodes.next();
                            Playlist playlist2 = playlist;
                            String title = item2.title;

                            Intent playIntent = new Intent(
                                    "quavonix.british.radio.ws.audio.action.PLAY", null, this,
                                    AudioService.class);

                            // The play intent carries everything the service needs to play the row
                            // by itself: the index, player type 3, the playlist id, the manager's
                            // action prefix and the title when it is non-empty.
                            playIntent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX",
                                    position);
                            playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
                            if (playlist2 != null) {
                                playIntent.putExtra(
                                        "quavonix.british.radio.ws.extra.PLAYLIST_ID",
                                        playlist2.id);
                            }
                            playIntent.putExtra(
                                    "quavonix.british.radio.ws.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio45138_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("quavonix.british.radio.ws.extra.TITLE",
                                        title);
                            }
                            // also pass in an intent that can be used to load the playlist
                            Intent loadIntent = Radio45138_PlaylistManager
                                    .createLoadIntent(this, "Radio45138_playlist.json");
                            playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // play the track once it has been cached
                            PendingIntent pendingPlayIntent = PendingIntent
                                    .getService(this, requestCode, playIntent, 0);

                            // The PendingIntent fires once the download has finished. It goes
                            // either to the bound cache service's queue or through a DOWNLOAD
                            // intent with AUTOPLAY true; if it could not be created, a toast
                            // reports the error.
                            if (pendingPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(item2.uri, false, true,
                                            pendingPlayIntent);

                                } else {
                                    final Intent cacheIntent = new Intent(
                                            "quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", item2.uri);
                                    cacheIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT",
                                            pendingPlayIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;

                case 19: // delete cached file
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(item2.uri);
                            } else {
                                final Intent deleteIntent = new Intent(
                                        "quavonix.british.radio.ws.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "quavonix.british.radio.ws.extra.FROM_URI",
                                        item2.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;

                case 13: // cancel download
                    // Cancelling needs the bound cache service; without it the command is dropped
                    // and the menu still reports the item as handled.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    return true;

                case 16: // pause track
                    // Pause and stop act only when the row is the current track of the service's
                    // playlist. Otherwise they break and the method still returns true.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        // only if the item is the current track of the service's playlist
                        boolean isCurrent = playlist.isSamePlaylist(servicePlaylist) &&
                                playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            final Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;
                case 17: // stop track
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        // only if the item is the current track of the service's playlist
                        boolean isCurrent = playlist.isSamePlaylist(servicePlaylist) &&
                                playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final Intent stopIntent = new Intent(
                                    audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                case 18: // clear track progress
                    // Seeks the service to 0 only when the row is its current track, and resets
                    // the stored progress for the row's uri whenever the cache service is bound.
                    // Setting isCurrent after the reset makes the list redraw in either case.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        // reset the service's position if the item is its current track
                        boolean isCurrent = playlist.isSamePlaylist(servicePlaylist) &&
                                playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                        }

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                            isCurrent = true;
                        }

                        if (isCurrent) {
                            // if the list view is currently displayed, refresh list view
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 6: // show track info
                    // Remembers the item and shows progress dialog 3; onPrepareDialog then starts
                    // the fetch for it.
                    if (this.playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            this.gettingTrackItem = item2;
                            showDialog(3);
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio45138_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by radio_controls. NO_ID makes the inflated root keep the id
            // from its own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        // The layout must contain this recycler view, since it is used without a null check here
        // and later.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // get current station ID
        if (this.stationId == -1) {
            this.stationId = AppText.getDefaultResId(this);
        }
        // Becomes true when a track-info fetch was in progress when the state was saved; together
        // with showingTrackInfo it forces a fresh playlist load below.
        boolean dataRestored = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo",
                    false);
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                dataRestored = true;
            }

            this.trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // get state of NeedRefresh/ProgressPending values saved when creating
            // options menu
            this.progressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // retrieve track to play automatically
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;

        if (!Radio45138_PlaylistManager.isLoadingOrExpanding(this)) {

            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio45138_track_types,
                    R.array.Radio45138_track_files);

            // if playlist is expandable, request the playlist be loaded
            if (playlistExpandable) {

                this.needRefreshAction = true;

                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It drops to 0 when
                // track info was open or in progress, passing the manager a zero age limit for the
                // saved file.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || dataRestored) {
                    maxAgeMillis = 0;
                }

                // launch the Playlist manager service to load the playlist in a background thread
                loadPlaylistWithMaxAge(maxAgeMillis);

            } else {
                // non-expandable playlist, just load it directly here
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(
                        this);
                pe.name = "Radio45138/" + "radio_playlist_306227_271569_45138";
                // A playlist that is not expandable is built in place from the four resource
                // arrays with the current shuffle mode and repeat OFF, and is shown at once.
                pe = pe.fromResources(this,
                        R.array.Radio45138_track_files,
                        R.array.Radio45138_track_titles,
                        R.array.Radio45138_track_descriptions,
                        R.array.Radio45138_track_types);
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = this.getPlaylistMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.ownerClassName = getClass().getName();
                this.playlist = pe.build();

                refreshPlaylistView();
            }
        } else {

            // On a fresh start while the manager is busy, only the flags are worked out; the
            // manager's broadcast supplies the playlist. A running expansion restarts the refresh
            // animation.
            if (savedInstanceState == null) {
                // displaying activity for first time.
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio45138_track_types,
                        R.array.Radio45138_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Radio45138_PlaylistManager.isExpanding(this)) {
                // playlist is being expanded, make sure progress wheel is running
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, adLayout);

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // WHITE makes applyToolbarColors take the colours from the toolbar theme.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater factory;
        AlertDialog.Builder builder;

        switch (id) {
            case 2:

                factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Radio45138.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio45138.this.showingTrackInfo = false;
                            }
                        });

                return builder.create();

            case 3:

                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Once the fetch has finished, pendingTask is already null and cancelling
                        // does nothing here, because showTrackInfo has removed the dialog itself.
                        if (pendingTask != null) {

                            pendingTask.cancel(true);
                            pendingTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.shareVisible) {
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

        // add refresh options if refresh is needed

        if (this.needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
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

        // Shows the content ad again once the delayed ad load finishes, in the same layout used in
        // onCreate.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {

        // Stops any metadata task so its listener cannot post dialog work for a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.share:
                // Share text prefers the service's now-playing text unless it is empty or equals
                // no_track, and adds the current item's uri when it is shareable. Without a
                // current service track it is built from the shown playlist's current item. If the
                // text is still empty, the station name is used.
                String text = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }

                } else if (this.playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildListeningText(audioItem);
                }
                if (text.length() == 0) {
                    String stationName = AppText.getText(this,
                            stationId);
                    text = getString(R.string.listening_to, stationName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // refreshPlaylistView can restore it afterwards.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:

                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                break;
        }
        if (handled) {
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Saves the list scroll and player state each time the activity leaves the foreground.
        savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        this.onPrepareDialogListener(id, dialog);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {

            AdManager.onActivityRestart();

            PlaylistStatus status = Radio45138_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylistWithMaxAge(maxAgeMillis);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause sets
        // the flag back to false.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {

            // save the scroll position so it can be restored when the dialog is shown again
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The START action with player type 3 is used to bind, so the service learns the
            // player type from its first intent.
            Intent intent = new Intent("quavonix.british.radio.ws.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.british.radio.ws.broadcast.STATE_CHANGED");
            filter.addAction(
                    "quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "quavonix.british.radio.ws.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "quavonix.british.radio.ws.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "quavonix.british.radio.ws.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.british.radio.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "quavonix.british.radio.ws.Radio45138.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.british.radio.ws.Radio45138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.british.radio.ws.Radio45138.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.british.radio.ws.Radio45138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.british.radio.ws.Radio45138.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }

        // if a track is playing, display now playing
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable && !Radio45138_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {

        // A swatch colour of -1 means there is none, and the controls keep their background; the
        // text colour is applied either way, with WHITE again meaning the theme colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llControls != null) {
                llControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("quavonix.british.radio.ws.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent
                        .getStringExtra("quavonix.british.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 0);
                // An unknown or missing state name makes valueOf throw, so the service must send
                // one of the PlayerState names.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {

                    // Stopped resets the bar and time, shows play, stops the blink with the time
                    // visible, and blanks the title unless it already reads no_track.
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);

                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTask != null) {
                            if (timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Preparing shows the new now-playing text and the pause button right away and
                    // resets the time to "0:00" before playback begins.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTask != null) {
                            if (timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;

                    case Playing: {

                        isSeekBarEnabled();
                        isProgressVisible();
                        // Playing refreshes the now-playing display, which also schedules
                        // progressRunnable for the once-a-second time updates.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null) {
                            if (timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }

                    // Paused shows play and starts the blinker, which alternates the time display
                    // between visible and hidden.
                    case Paused: {

                        updatePlayPauseButtons(false);

                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Redraws the rows so each one shows the new player state.
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("quavonix.british.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {

                // The position comes from the SEEK_POSITION extra, 0 when missing, and is shown on
                // the bar when it exists and always as text.
                if (seekBar != null) {

                    int position =
                            intent.getIntExtra(
                                    "quavonix.british.radio.ws.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    isProgressVisible();
                    int position =
                            intent.getIntExtra(
                                    "quavonix.british.radio.ws.extra.SEEK_POSITION",
                                    0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                isNowPlayingEnabled();
                String text = intent
                        .getStringExtra("quavonix.british.radio.ws.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text arriving while the service is
                // stopped and the title already shows a real track blanks the title instead; for
                // example, "Song" while stopped and the title reads "Old" gives "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if (!"quavonix.british.radio.ws.broadcast.TRACK_CHANGED".equals(action)
                    && "quavonix.british.radio.ws.broadcast.ERROR".equals(action)) {

                String error = intent
                        .getStringExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "quavonix.british.radio.ws.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("quavonix.british.radio.ws.Radio45138.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist field is replaced, because afterwards the
                // comparison would be against the new list. A service with no playlist counts as
                // playing this one.
                boolean isPlayingPlaylistBeforeActivate = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService
                                .getPlaylist().isSamePlaylist(playlist));

                // The loaded playlist keeps its own repeat and shuffle modes; the current
                // settings fill in only the ones it lacks.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                // Read from the old playlist, since getPlaylistMode reads the playlist field
                // before the assignment below.
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                Playlist command = Radio45138_PlaylistManager.getPlaylist();
                if (command != null) {

                    // set playlist state, then refresh

                    playlist = command;

                    if (playlist.repeatMode == null) {
                        playlist.repeatMode = oldRepeatMode;
                    }
                    if (playlist.shuffleMode == null) {
                        playlist.shuffleMode = oldShuffleMode;
                    }

                    // match the playlist's track state to the service playlist's track state
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView(); // refresh first, so titles are displayed on save

                    savePlaylist(); // save the new playlist

                    // syncWithServicePlaylist returns early when the service's list is not the
                    // same as the loaded one. This hands the new list over anyway when the service
                    // was idle or playing the old version.
                    if (isPlayingPlaylistBeforeActivate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isProgressVisible();
                    updateNowPlayingUi();

                    // A service already paused on this playlist restarts the blink, since no
                    // Paused broadcast will arrive for the new list.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() ==
                                AudioService.PlayerState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                    isCacheEnabled();
                }
            } else if ("quavonix.british.radio.ws.Radio45138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                expandPlaylist();

            } else if ("quavonix.british.radio.ws.Radio45138.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean isPlayingPlaylistBeforeActivate = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService
                                .getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                Playlist playlist2 = Radio45138_PlaylistManager.getPlaylist();
                if (playlist2 != null) {

                    // set playlist state to the newly-expanded one, then refresh
                    playlist = playlist2;

                    // Unlike PLAYLIST_LOADED, the old modes are written over whatever the expanded
                    // list carries, so repeat always ends up OFF from getRepeatMode.
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // match the playlist's track state to the service playlist's track state
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (isPlayingPlaylistBeforeActivate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                stopRefreshAnimation();

            } else if (!"quavonix.british.radio.ws.Radio45138.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "quavonix.british.radio.ws.Radio45138.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {

                // Only ERROR broadcasts that carry a STATUS extra are handled, and an unknown
                // status name makes valueOf throw. Expansion errors stop the refresh animation;
                // save and load errors change nothing.
                String statusString = intent
                        .getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus
                            .valueOf(statusString);
                    switch (status) {

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:

                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache records for every playlist item with the files on storage and with the
     * audio service's current track, returning whether any record changed. owner must be set
     * before execute, because doInBackground uses it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio45138 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean recordsWereChanged = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (owner.playlist != null && owner.audioCacheService != null) {

                boolean isStorageMounted = NetworkState.canUseCache();
                boolean canDownload = NetworkState.canDownload();

                if (owner.audioService != null) {
                    boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem audioItem;
                    if (isSamePlaylist) {
                        audioItem = owner.audioService.getCurrentItem();
                    } else {
                        // the audio service is playing another playlist
                        audioItem = AudioItem.empty();
                    }

                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        // Cancellation is checked before each item, so a cancelled pass stops part
                        // way and reports the changes made so far.
                        if (isCancelled()) {
                            return recordsWereChanged;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {

                            String itemPath = item.uri;
                            boolean isAudioServiceTrack = item.matches(audioItem);

                            if (owner.audioCacheService.isTracked(itemPath)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemPath);
                                // A record marked complete whose file is missing, or whose storage
                                // is not mounted, becomes incomplete. A downloaded record that is
                                // not yet complete is marked complete when its file exists, and
                                // reset to NONE otherwise.
                                if (cacheItem.complete) {
                                    boolean fileExists = isStorageMounted
                                            && owner.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        owner.audioCacheService.setComplete(itemPath, false);
                                        recordsWereChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isStorageMounted
                                            && owner.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        owner.audioCacheService.setComplete(itemPath, true);
                                    } else {
                                        owner.audioCacheService.setStatus(itemPath,
                                                CacheItem.CacheState.NONE);
                                    }
                                    recordsWereChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading when downloads are allowed,
                                // except for live streams and items that are not cacheable. Items
                                // still marked PLAYING or STREAMING that are no longer the
                                // service's current track become STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    // start download for queued items
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isAudioServiceTrack)) {
                                    // reset items that are no longer being played by the service
                                    owner.audioCacheService.setStatus(itemPath,
                                            CacheItem.CacheState.STOPPED);
                                    recordsWereChanged = true;
                                }
                            }

                            // The service's current track takes its live state: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused. A stopped service leaves the record unchanged.
                            if (isSamePlaylist && isAudioServiceTrack) {
                                // update state being tracked to that of the audio service

                                if (owner.audioService.isPlaying()) {

                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(itemPath,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(itemPath,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    recordsWereChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(itemPath,
                                            CacheItem.CacheState.PAUSED);
                                    recordsWereChanged = true;
                                }
                            }
                        }
                    }
                } else {

                    // check for downloads that have finished
                    // and for downloaded files that should be marked downloaded

                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            return recordsWereChanged;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {

                            String itemPath = item.uri;

                            if (owner.audioCacheService.isTracked(itemPath)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemPath);

                                if (cacheItem.complete) {

                                    boolean fileExists = isStorageMounted
                                            && owner.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        // reset completion state of file that is marked complete but doesn't exist
                                        owner.audioCacheService.setComplete(itemPath, false);
                                        recordsWereChanged = true;
                                    }

                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {

                                    boolean fileExists = isStorageMounted
                                            && owner.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        owner.audioCacheService.setComplete(itemPath, true);
                                    } else {
                                        owner.audioCacheService.setStatus(itemPath,
                                                CacheItem.CacheState.NONE);
                                    }
                                    recordsWereChanged = true;
                                }
                            }
                        }
                    }

                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return recordsWereChanged;
        }

        @Override
        protected final void onPostExecute(Object params) {

            // The list is redrawn only when records changed and the pass was not cancelled, and
            // only if the recycler view and its adapter exist.
            boolean recordsWereChanged = ((Boolean) params).booleanValue();

            if (!isCancelled() && recordsWereChanged) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
