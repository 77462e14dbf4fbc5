/*
 * Runs a radio screen that shows a playlist in a RecyclerView and controls playback by binding to
 * AudioService and sending it intents for play, pause, stop, next and previous. When the track
 * resources can be expanded, the playlist comes from Radio45083_PlaylistManager: this activity
 * starts it with load, expand or save intents, and the results come back as local broadcasts to
 * PlaylistManagerReceiver. Otherwise onCreate builds the playlist directly from resource arrays.
 * onStart binds the service and registers the receivers. onStop saves the playlist, unbinds and
 * unregisters. The UI helpers act only while the service holds this screen's playlist. Track info
 * is fetched by background tasks through two managed dialogs: dialog 3 shows progress and dialog 2
 * shows the result. The context menu handles per-track playing, caching, sharing and setting
 * system sounds.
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
 * Listens for clicks on the control buttons and for the adapter's row clicks and row context
 * menus, so one instance handles every input from the screen.
 */
public class Radio45083 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingRequest;
    /**
     * Replaced in each onStart by the player type stored in PodcastPreferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Inflated once when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. Saved across recreation and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The texts shown in dialog 2. They are saved in the instance state so a recreated activity
     * can show the same info again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching. It is parcelled as "GettingTrackInfo", and when it
     * is restored onCreate loads the playlist with a max age of zero.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and set back to null once a result is shown.
     */
    ShoutcastTreeTask currentTask;
    /**
     * Holds the stream address that DownloadTrackInfoCallback.onFailure last recorded. A live item
     * with the same uri skips the download and shows empty info. Declared volatile so a write made
     * on one thread is visible to reads on another.
     */
    volatile String lastBad7Html;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * -1 means not yet resolved; onCreate fills it from AppText.getDefaultResId, and the share
     * fallback passes it to AppText.getText.
     */
    int accentColor = -1;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Holds the last text given to setTrackTitle, even when the title view is missing. It is saved
     * as "StatusText", and the receiver compares it with the no_track string before blanking the
     * title.
     */
    private String statusText;
    /**
     * Set when Playlist.isExpandable reports that the track resources need the playlist manager.
     * onStop then saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefresh;
    /**
     * A spin request made before the menu existed. onCreateOptionsMenu replays it once
     * refreshMenuItem is found.
     */
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;
    /**
     * Set to false in onCreate. When true, the next service connection or playlist setup plays
     * track 0 and clears it.
     */
    private boolean autoPlayOnConnect;
    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;
    private static boolean enabled = true;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Both stay -1 when no ringtone request is pending. Despite its name, pendingRingtoneType
     * holds the track index, and pendingPermissionRequestCode holds the menu group (1, 2 or 3)
     * that picks the sound type.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * One Toast is reused so that rapid messages replace each other's text instead of queueing.
     */
    private Toast toast = null;
    /**
     * Starting colours that applyThemeColor overwrites once the toolbar theme or swatch is known.
     */
    private int themeColor = -536870913;
    private int themeColorAlt = -536870913;
    private int toolbarColor;
    boolean showingTrackInfo;
    /**
     * serviceBound follows the connection callbacks. serviceBinding stops onStart from binding a
     * second time while a bind is still under way.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * With these false, onCreateContextMenu adds no ringtone, notification or alarm entries, and
     * groups 1 to 3 in onContextItemSelected do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blinker tick, so the time text alternates between visible and invisible.
     */
    private boolean blinkState = false;
    /**
     * Created with the no-argument constructor, so it posts to the thread that built the activity.
     * showTrackInfo and the failure runnables go through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * The display rotation read at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * The track index from the launching intent's "AutoPlayTrack" extra. It is used once, either
     * on connection or in setupPlaylistView, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Each run toggles the time view's visibility. Starting the blinker while playback is paused
     * makes the elapsed time flash; stopping it is followed by forcing the view visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Tracks the AudioService binding, and on connection reconciles this screen's playlist with
     * whatever the service already holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder exposes the service through serviceRef, and get() can give null, which is
            // why every later use checks audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // A connection made while this playlist is paused in the service starts the blinking
            // right away, so a returning user sees the paused state.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) blinker.start();
            }

            // If the service has no tracks, it takes this playlist. If it has the same playlist,
            // this screen adopts the service's instance, so the current index and state are shared
            // and the adapter is repointed. If it holds a different playlist, it is left alone.
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 == null || playlist2.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(playlist2)) {
                    playlist = playlist2;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(playlist2);
                }

                // A specific track from the launch intent wins over autoPlayOnConnect. Both are
                // cleared so a later reconnect does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnConnect = false;
                } else if (autoPlayOnConnect) {
                    playTrack(0);
                    autoPlayOnConnect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * On connection the service first switches to the shared "audio_cache.dat" and only then
     * merges this screen's "Radio45083_cache.dat" into it, so the merge lands in the shared cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio45083_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            pendingRequest = null;
        }
    };
    /**
     * Refreshes the elapsed time once a second. Each run reposts itself only while the service
     * reports playing, so the loop ends on the first tick after playback stops.
     */
    private Runnable timeUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none, and the label falls back to
                    // "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    // The repost goes on the seek bar when one exists and otherwise on the time
                    // view, because those are the only views this runnable holds.
                    if (audioService.isPlaying()) seekBar.postDelayed(timeUpdater, 1000L);
                } else {
                    int currentPosition2 = audioService.getPosition();
                    if (currentPosition2 != -1) {
                        setTimeText(TimeFormatter.format(currentPosition2));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) timeCurrentView.postDelayed(timeUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Asks the playlist manager service to read the saved JSON file if it is no older than timeout
     * milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter triggers expandPlaylist.
     */
    private void loadPlaylist(long timeout) {
        Intent intent = new Intent("quavonix.british.radio.ws.Radio45083.PlaylistManager.action.LOAD", null, this,
                Radio45083_PlaylistManager.class);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45083_playlist.json");
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service and has it saved
     * afterwards. It starts the refresh spinner, which PLAYLIST_EXPANDED or ERROR_EXPANDING stops.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("quavonix.british.radio.ws.Radio45083.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio45083_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio45083/radio_playlist_306227_271569_45083";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        // The intent carries only resource ids and a filename. The built playlist shell, with its
        // name and modes, is handed over through the manager's static setter before the service is
        // started.
        Radio45083_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio45083_track_files);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio45083_track_titles);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio45083_track_descriptions);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio45083_track_types);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45083_playlist.json");
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinning();
    }

    /**
     * Saves by handing the live playlist to the manager's static slot and then sending SAVE with
     * the same filename that loading uses.
     */
    private void savePlaylist() {
        Intent intent = new Intent("quavonix.british.radio.ws.Radio45083.PlaylistManager.action.SAVE", null,
                this, Radio45083_PlaylistManager.class);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45083_playlist.json");
        Radio45083_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It then restores
     * the saved scroll row and carries out any pending auto-play, but only once both the playlist
     * and the service exist.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio45083));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // getPreferences is private to this activity. "listIndex" is the first fully visible row
        // that savePlaybackState stored, and it defaults to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            boolean currentPlaying = false;
            // Auto-play starts only if the service is stopped, or if it is paused on a different
            // playlist. For example, if the service is paused on this playlist, the request is
            // dropped so the user's paused position is kept. Either way the request is cleared.
            if (autoPlayTrackIndex >= 0) {
                currentPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) playTrack(autoPlayTrackIndex);
                else if (audioService.isPaused()) if (!currentPlaying)
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                autoPlayOnConnect = false;
            } else if (autoPlayOnConnect) {
                currentPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) playTrack(0);
                else if (audioService.isPaused()) if (!currentPlaying) playTrack(0);
                autoPlayOnConnect = false;
            }
        }
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service and starts it with the play
     * action and TRACK_INDEX. Nothing is sent when the adapter has no item at that index or when
     * the service is not connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        // recyclerView is assigned in onCreate before any row can be clicked.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) item = (AudioItem) adapter.getItem(trackIndex);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi look it up again and write the
            // new now-playing text.
            trackTitleView = null;

            // The same play intent doubles as the bind intent when no connection exists. The
            // connection callback then refreshes the UI; otherwise the UI is refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Acts only while the service holds this playlist. The title is rewritten only when the cached
     * title view has been dropped, and a playing track schedules timeUpdater one second later.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int currentPosition = audioService.getPosition();
                String time;
                if (currentPosition != -1) time = TimeFormatter.format(currentPosition);
                else time = "0:00";
                setTimeText(time);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) timeCurrentView.postDelayed(timeUpdater, 1000L);
                }
            } else setTimeText("0:00");
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * If the menu has not been created yet, the request is stored in refreshSpinning. Expanding
     * the refresh item's action view is what shows the spinner.
     */
    private void startRefreshSpinning() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else refreshSpinning = true;
    }

    /**
     * Collapsing the action view hides the spinner. The pending flag is cleared in either case.
     */
    private void stopRefreshSpinning() {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the per-activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("quavonix.british.radio.ws.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0), the player state name and the
     * current track index. commit writes synchronously, so the values are on disk before onPause
     * returns. Nothing is stored when there is no layout manager yet.
     */
    private void savePlaybackState() {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        int listIndex;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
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

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     * Every UI update and broadcast is gated on this.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * "Radio" lower-cased gives "radio", so this returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * visible means playing: the pause button shows and the play button hides. The flag is forced
     * false unless the service holds this playlist, so another screen's playback shows the play
     * button here.
     */
    private void updateControls(boolean visible) {
        visible = visible && isCurrentPlaylistPlaying();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) if (visible) playButton.setVisibility(View.GONE);
        else playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) if (visible) pauseButton.setVisibility(View.VISIBLE);
        else pauseButton.setVisibility(View.GONE);
    }

    /**
     * The view is found lazily, and onStop never clears this one.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }

    /**
     * statusText is recorded before the view lookup, so the title survives recreation even when
     * the view is absent.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            // A playlist whose shuffleMode is null gives null here rather than SEQUENTIAL.
            if (playlist != null) return playlist.shuffleMode;
            if (audioService != null) return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Writes the mode to this screen's playlist and to the service's playlist (which can be the
     * same object), then persists it as "PLAYLIST_MODE". The toast appears only for non-empty
     * text, so menu choices, which pass null, stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * The service is told through its own setter rather than through its playlist object, and the
     * mode is persisted as "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Builds the share text. For title "Song", artist "A", no album and year "1999", it gives
     * "Song (A, 1999)", followed by " " and the uri when the item has a shareable uri. With no
     * title, the uri alone is used. The result, even an empty string, is then wrapped in the
     * listening_to format.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningTo = "";
        int length;

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                listeningTo = title;
                boolean appendComma = false;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if (artist != null) {
                    length = artist.length();
                    if (length > 0) hasArtist = true;
                }
                if (album != null) {
                    length = album.length();
                    if (length > 0) hasAlbum = true;
                }
                if (year != null) {
                    length = year.length();
                    if (length > 0) hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder builder = new StringBuilder(listeningTo);
                    builder.append(" (");
                    if (hasArtist) {
                        builder.append(artist);
                        appendComma = true;
                    }

                    if (hasAlbum) {
                        // appendComma puts the separator only between parts that are present, so
                        // album and year alone give "(B, 1999)" with no leading comma.
                        if (appendComma) builder.append(", ");
                        builder.append(album);
                        appendComma = true;
                    }

                    if (hasYear) {
                        if (appendComma) builder.append(", ");
                        builder.append(year);
                    }
                    builder.append(")");
                    listeningTo = builder.toString();
                }
                if (audioItem.hasShareableUri()) {
                    if (listeningTo.length() > 0) listeningTo = listeningTo + " ";
                    listeningTo = listeningTo + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) listeningTo = audioItem.uri;
            }
        }
        listeningTo = getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }

    /**
     * Before the service takes newPlaylist, the service's playing position is carried over to it.
     * The service's own index is used when it still points at the current item; otherwise the
     * current item is looked up in newPlaylist, first as an item and then by uri. For example, if
     * the service plays item X at index 4 and X sits at index 2 in the new list, the new list's
     * cursor becomes 2.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service holding some other playlist is left untouched; the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else trackIndex = -1;
                    }
                    // -1, or an index past the end, leaves newPlaylist's cursor where it was.
                    if (newPlaylist.isValidIndex(trackIndex)) newPlaylist.setCurrentIndex(trackIndex);
                }
                // The state is copied even when the contents are equal, so the adapter shows the
                // real playing or paused state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Checks the file on disk at the path the cache service gives for the name. It is false when
     * the cache service is not connected or the name is empty.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoPending;
        Intent intent;
        Display display;

        // The button lookups below need the controls layout to be inflated into the stub first,
        // because play, pause and stop live inside it.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio45083_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of View.NO_ID keeps the stub's own id on the inflated layout, so
            // R.id.music_controls still finds it later.
            stub.setInflatedId(View.NO_ID);
            // If inflating gives no view, the stub is hidden so it takes no space.
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets the list skip relayout of its own size when the adapter content
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) accentColor = AppText.getDefaultResId(this);
        // Restores the track info dialog fields, the title text and the refresh flags that
        // onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a fetch was under way, and that counts as track info
            // pending for the load timeout below.
            if (pendingTrackItem != null) trackInfoPending = true;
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
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else trackInfoPending = false;
        intent = getIntent();
        // Auto-play is read only on a fresh launch, so recreating the activity, for example on
        // rotation, does not restart the requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnConnect = false;

        // If the manager is already loading or expanding, such as after recreation mid-operation,
        // no new request is made; the broadcast will deliver the playlist. The flags are
        // recomputed only on a fresh start, and the spinner resumes if an expand is still running.
        if (!Radio45083_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio45083_track_types, R.array.Radio45083_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long timeout;
                if (showingTrackInfo || trackInfoPending) timeout = 0L;
                else timeout = 86400000L;
                loadPlaylist(timeout);
            } else {
                // Without expansion, the playlist is built on this thread from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio45083/radio_playlist_306227_271569_45083";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this,
                        R.array.Radio45083_track_files, R.array.Radio45083_track_titles,
                        R.array.Radio45083_track_descriptions, R.array.Radio45083_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                setupPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio45083_track_types, R.array.Radio45083_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio45083_PlaylistManager.isExpanding(this)) startRefreshSpinning();
        }
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // -1 tells applyThemeColor to take the text colour from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Saves everything onCreate reads back. The scroll offset is read from the live view only
     * while dialog 2 is showing; otherwise the stored trackInfoScrollY is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being kept across a configuration change. onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Managed dialogs: 2 is the track info alert and 3 is the indeterminate progress dialog.
     * onPrepareDialog fills or starts them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(
                        trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing either way clears the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, forgets the pending item and discards the
                        // managed dialog instance.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * For dialog 2, fills each section from the trackInfo fields. For dialog 3, starts the
     * metadata fetch for pendingTrackItem, so showDialog(3) is how a fetch is requested.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        boolean validShoutcastInfo;
        boolean validDescription;
        View heading;
        View line;
        TextView textView;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;

        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView1 = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView1 != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    textView1.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Each section's heading, rule line and text are shown or hidden together, so an
                // empty artist leaves no orphaned heading.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                hasArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                if (hasArtist) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                hasAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);

                if (hasAlbum) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                hasYear = (trackInfoYear != null && trackInfoYear.length() > 0);
                if (hasYear) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                validShoutcastInfo = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);

                if (validShoutcastInfo) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                validDescription = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                if (validDescription) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text is laid out, and the
                        // offset can reach the new content. It is restored only when a description
                        // is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                boolean haveData = true;
                // A live stream whose uri equals lastBad7Html skips the download and goes straight
                // to showTrackInfo with an empty result.
                if (audioItem.type.isLiveStream()) {
                    haveData = differsFromLastBad7Html(audioItem.uri);
                    if (haveData) {
                        pendingTrackItem = audioItem;
                        // Results arrive through the callback, which forwards them to
                        // showTrackInfo.
                        DownloadTrackInfoCallback callback = new DownloadTrackInfoCallback(this,
                                audioItem);
                        ShoutcastMetadataTask streamTask = new ShoutcastMetadataTask(callback);
                        currentTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else showTrackInfo(audioItem, DownloadResult.empty());
                } else {
                    pendingTrackItem = audioItem;
                    final TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);

                    // Asset tracks are read from the APK with a file descriptor. When the playlist
                    // has a non-empty folder, it prefixes the path: folder "audio" and uri "a.mp3"
                    // give "audio/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        currentTask = assetTask;
                        try {
                            String assetPath = audioItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder))
                                assetPath = audioFolder + "/" + assetPath;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null)
                                mainHandler.post(new TrackInfoFailure(this, audioItem));

                        }
                    } else {
                        // Every other non-live item is fetched by uri with RemoteMetadataTask,
                        // reporting to the same TrackInfoCallback.
                        RemoteMetadataTask streamTask = new RemoteMetadataTask(callback);
                        currentTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (mainHandler != null)
                mainHandler.post(new NoTrackRunnable(this));
        }
    }

    /**
     * Inflates the menu, forces share onto the toolbar with its icon when enabled, and keeps
     * refresh only when needRefresh is set. A spin requested before the menu existed is replayed
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem shareItem;
        if (shareMenuEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) startRefreshSpinning();
        } else {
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
     * result false means the base class also handles the item. Shuffle choices set it false after
     * acting, and repeat choices set it false when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.repeat_mode_single:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else result = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else
                    result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.refresh:
                // Saves the scroll position first, then rebuilds the playlist from resources.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Prefers the service's now-playing text unless it is the no_track string, and appends
            // the current uri when it is shareable. This uses the service's track even if it
            // belongs to another screen. Without a current service track, it describes this
            // playlist's current item. An empty result falls back to the app text.
            case R.id.share:
                String artistAndTitle = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                        artistAndTitle = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (artistAndTitle.length() > 0) artistAndTitle = artistAndTitle + " ";
                        artistAndTitle = artistAndTitle + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    artistAndTitle = buildListeningText(playlist.getCurrentItem());
                // Only the service branch can leave the text empty here, because
                // buildListeningText always wraps its result in the listening_to format.
                if (artistAndTitle.length() == 0)
                    artistAndTitle = getString(R.string.listening_to, AppText.getText(this, accentColor));
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, artistAndTitle);
                startActivity(share);
                break;

            case R.id.stop:
                // Stop goes to the service as an intent and is skipped when the service is not
                // connected.
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            default:
                result = false;
                break;
        }

        // Returns true when this method handled the item, and otherwise whatever the base class
        // returns.
        boolean returnValue;
        if (!result) {
            if (super.onOptionsItemSelected(item)) returnValue = true;
            else returnValue = false;
        } else returnValue = true;
        return returnValue;
    }

    /**
     * Binds to AudioService with the START action and PLAYER_TYPE 3, and registers the three local
     * receivers once each. It then refreshes the UI in case a connection already exists.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding stays true until onStop, which stops a second bind from being issued
        // before the first connection callback arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("quavonix.british.radio.ws.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // These are the service broadcasts that AudioServiceReceiver handles. The category
            // matches the default category used for local broadcasts.
            IntentFilter intentFilter = new IntentFilter("quavonix.british.radio.ws.broadcast.STATE_CHANGED");
            intentFilter.addAction("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("quavonix.british.radio.ws.broadcast.POSITION_CHANGED");
            intentFilter.addAction("quavonix.british.radio.ws.broadcast.TRACK_CHANGED");
            intentFilter.addAction("quavonix.british.radio.ws.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("quavonix.british.radio.ws.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            // These are the manager results that PlaylistManagerReceiver acts on, including
            // PLAYLIST_SAVED, which it ignores.
            IntentFilter intentFilter = new IntentFilter(
                    "quavonix.british.radio.ws.Radio45083.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("quavonix.british.radio.ws.Radio45083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("quavonix.british.radio.ws.Radio45083.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("quavonix.british.radio.ws.Radio45083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("quavonix.british.radio.ws.Radio45083.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        updatePlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, then cancels the cache
     * sync, unbinds, unregisters every receiver and drops the cached views. The next onStart
     * starts from a clean binding.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio45083_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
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
        // Dropping the title view forces updatePlaybackUi to write the title again after the next
        // start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinning();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the screen leaves the foreground.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Re-syncs an expandable playlist after the screen was stopped. If the manager's last status
     * was EXPANDED, the playlist is rebuilt; if it was SAVED, the file is reloaded with a one-day
     * max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio45083_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any metadata fetch so its callback cannot touch this activity after it is
        // destroyed.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the system write-settings screen. When access was granted, the stored
        // ringtone request continues; otherwise it is discarded.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequestCode != -1 && pendingRingtoneType != -1)
                    setRingtoneWithPermission(pendingPermissionRequestCode, pendingRingtoneType);
            } else {
                pendingPermissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        PlaylistAdapter adapter;
        Intent intent;

        if (v != null) {
            switch (v.getId()) {
                // Play hands this playlist to the service, so it takes over from any other
                // playlist. It starts at the playlist's current index, or at 0 without a playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                case R.id.pause:
                    if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    break;
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the rows are redrawn.
                case R.id.prev:
                    if (isCurrentPlaylistPlaying()) startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    else if (playlist != null) {
                        playlist.previous();
                        adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a toast.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // A missing playlist or a null mode counts as OFF, so the first tap gives
                    // ONE_TRACK.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Each tap moves the playlist's current repeat mode on to the next.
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
                    }
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A context menu item's id is the track index, and its group id picks the action. Every listed
     * group returns true even when its guard fails, because break falls through to the final
     * return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            AudioItem selectedItem;
            Intent intent;
            switch (groupId) {
                // Sound entries first need WRITE_SETTINGS, which is requested through the system
                // screen if missing. setRingtoneWithPermission then checks storage access before
                // setting the sound.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) setRingtoneWithPermission(1, trackIndex);
                        else requestWriteSettingsPermission(1, trackIndex);
                        return true;
                    }
                    break;
                case 2:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) setRingtoneWithPermission(2, trackIndex);
                        else requestWriteSettingsPermission(2, trackIndex);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) setRingtoneWithPermission(3, trackIndex);
                        else requestWriteSettingsPermission(3, trackIndex);
                        return true;
                    }
                    break;
                // Shares the selected row rather than the playing track, with the same text rules
                // as the toolbar share.
                case 4:
                    if (shareAllowed) {
                        Intent share = null;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String listeningTo = buildListeningText(selectedItem);
                                if (listeningTo.length() == 0)
                                    listeningTo = getString(R.string.listening_to, AppText.getText(this, accentColor));
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (share != null) {
                            startActivity(share);
                            return true;
                        }
                    }
                    break;
                // Both play groups start the row's track through playTrack.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Downloads the track and plays it afterwards. A PLAY intent carrying the index,
                // playlist id, manager prefix and title is wrapped in a PendingIntent that the
                // cache service fires when the download finishes. A second PendingIntent reloads
                // the playlist file, so the service can rebuild the playlist if it needs to.
                case 11:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // The system shares PendingIntents that have equal intents and request
                            // codes. Each PendingIntent therefore draws its own code from
                            // RequestCodes.next().
                            int pendingAutoplayRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = selectedItem.title;
                            Intent autoPlayIntent = new Intent("quavonix.british.radio.ws.audio.action.PLAY", null,
                                    this, AudioService.class);
                            autoPlayIntent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", trackIndex);
                            autoPlayIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null)
                                autoPlayIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_ID", currentPlaylist.id);
                            autoPlayIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio45083_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                autoPlayIntent.putExtra("quavonix.british.radio.ws.extra.TITLE", trackTitle);

                            Intent loadPlaylistIntent = Radio45083_PlaylistManager.createLoadIntent(this,
                                    "Radio45083_playlist.json");
                            autoPlayIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                            PendingIntent autoPlayPending = PendingIntent.getService(this, pendingAutoplayRequestCode,
                                    autoPlayIntent, 0);
                            if (autoPlayPending != null) {
                                // When the cache service is bound it is called directly; otherwise
                                // a DOWNLOAD intent with the auto-play flag starts it.
                                if (audioCacheService != null)
                                    audioCacheService.queueDownload(selectedItem.uri, false, true, autoPlayPending);

                                else {
                                    Intent cacheIntent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT", autoPlayPending);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                // Download without auto-play, for cacheable items that are not live streams.
                case 12:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(trackIndex);

                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri);
                                return true;
                            } else {
                                intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;

                // Cancel works only through a bound cache service; without one, the case falls
                // through to return true having done nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                // Deletes the cached copy, either directly or by starting the cache service with a
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                                return true;
                            } else {
                                intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                // Setting the pending item before showDialog(3) is what makes onPrepareDialog
                // start the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }

                    }
                    break;
                // Pause and stop act only on the row that is the current track of this playlist in
                // the service.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                // Restarts a track from zero. The current track is seeked to 0 and its saved
                // progress reset. Any other row has only its saved progress reset, and only when
                // the cache service is bound. The rows are redrawn when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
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
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio45083_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // The reachability check is delegated to the static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Shows the content ad again once the delayed ad load finishes.
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Clears the fetch state right away, then posts the dialog work to mainHandler. The title
     * becomes the item title plus the current song: "Station" and "Tune" give "Station", two line
     * breaks, then "Tune". The stream stats go into trackInfoShoutcast.
     */
    private void showTrackInfo(final AudioItem audioItem, final DownloadResult info) {
        currentTask = null;
        pendingTrackItem = null;
        if (mainHandler != null)
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // This is a reference comparison, so only the very object returned by
                    // DownloadResult.empty() takes the plain branch.
                    if (info != null && info != DownloadResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            StringBuilder builder = new StringBuilder(200);
                            builder.append(audioItem.title);
                            builder.append(separator);
                            builder.append(separator);
                            builder.append(info.getSongTitle());
                            trackInfoTitle = builder.toString();
                        } else
                            trackInfoTitle = audioItem.title;
                        StringBuilder builder = new StringBuilder(500);
                        // A non-zero status reads as online and zero as offline.
                        builder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(separator);
                        builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        builder.append(separator);
                        builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        builder.append(separator);
                        builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        builder.append(separator);
                        builder.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = builder.toString();

                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream results carry no tags, so artist, album and year are blanked and
                    // their sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad7Html(audioItem.uri);
                }
            });
    }

    /**
     * True when the uri is non-null and differs from the recorded one; a null uri counts as not
     * differing.
     */
    private boolean differsFromLastBad7Html(String uri) {
        return (uri != null && !uri.equals(lastBad7Html));
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index, such as NO_POSITION, is ignored.
        if (trackIndex < 0) return;
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id, which is the
     * pair onContextItemSelected decodes. Out-of-range rows and a missing playlist produce an
     * empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            AudioItem audioItem;
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else menu.setHeaderTitle(R.string.audio_context_menu_title);
                // The ringtone entry also requires phone hardware.
                if (ringtoneAllowed && isPhoneAvailable())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                if (notificationSoundAllowed)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if (alarmSoundAllowed)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                if (shareAllowed)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The request codes are the menu groups: 1 ringtone, 2 notification, 3 alarm. The pending
     * track index in pendingRingtoneType is used on grant. The pending pair is cleared after any
     * result, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Records the request, then either asks for storage access (after a rationale dialog when the
     * system advises one) or sets the sound at once. A permission result comes back through
     * onRequestPermissionsResult using the recorded values.
     */
    private void setRingtoneWithPermission(int permissionRequestCode, int trackIndex) {
        pendingPermissionRequestCode = permissionRequestCode;
        pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio45083.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    permissionRequestCode);
            return;
        }
        switch (permissionRequestCode) {
            case 1:
                setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Records the request and asks the user to open the system write-settings screen for this
     * package. The answer arrives in onActivityResult under request 50, and declining clears the
     * record.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int trackIndex) {
        pendingPermissionRequestCode = permissionRequestCode;
        pendingRingtoneType = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:quavonix.british.radio.ws"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id it receives.
     * Cancelling through back or an outside tap goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener l,
                                   DialogInterface.OnCancelListener c) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(
                android.R.string.ok, l).setNegativeButton(android.R.string.cancel, l).setOnCancelListener(c)
                .create().show();
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Only the three RingtoneManager types are valid; any other throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int soundName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(soundName);
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before API level 23 (M) no runtime check exists for this, so the answer is always true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) canWrite = Settings.System.canWrite(this);
        else canWrite = true;
        return canWrite;
    }

    /**
     * A device counts as a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager also counts as a phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isPhone = true;
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) isPhone = false;
        }
        return isPhone;
    }

    /**
     * -1 resolves the text colour from the toolbar theme and keeps the previous colour if the
     * theme attribute is 0; any other value is used as given. It then derives the secondary colour
     * and tints the play, pause and stop icons and the title and time texts.
     */
    private void applyThemeColor(int theme) {
        if (theme == -1) {
            int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getToolbarColors(this, attr));
            }
        } else themeColor = theme;

        themeColorAlt = themeColor;
        int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (attr != 0) {
            themeColorAlt = ThemeUtils.getSecondaryTextColor(ThemeUtils.getToolbarColors(this, attr), themeColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(themeColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(themeColor);
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Needs mounted external storage, refuses live streams, and refuses a ringtone on a device
     * without a phone. Otherwise it passes the item, the playlist folder and the sound type to
     * SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver.
     */
    private void setSystemSound(int trackIndex, int ringtoneType) {
        String sdState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    else if (!isPhoneAvailable() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
    }

    @Override
    protected void onToolbarSwatchReady(int defaultBackgroundColor, int defaultForegroundColor) {
        // A background of -1 leaves the controls strip colour unchanged. The foreground goes to
        // applyThemeColor, where -1 means resolve it from the theme again.
        if (defaultBackgroundColor != -1) {
            toolbarColor = defaultBackgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(defaultForegroundColor);
    }

    /**
     * Applies playlist manager results to the screen. Loaded and expanded playlists replace the
     * field, are synced with the service and are shown. A missing saved file triggers an expand,
     * and expand errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist playlist2;

            if ("quavonix.british.radio.ws.Radio45083.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, so it compares the
                // service with the old playlist. It is true when the service is empty or already
                // holds this screen's playlist.
                boolean playlistNotPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                playlist2 = Radio45083_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    // A loaded file may lack modes; only missing ones are filled in: repeat OFF,
                    // and shuffle from the playlist that was shown before.
                    if (playlist.repeatMode == null) {
                        playlist.repeatMode = repeatMode;
                    }
                    if (playlist.shuffleMode == null) {
                        playlist.shuffleMode = shuffleMode;
                    }
                    syncWithServicePlaylist(playlist);
                    setupPlaylistView();
                    // The loaded playlist is written back at once, after the sync has applied any
                    // index from the service.
                    savePlaylist();
                    if (playlistNotPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("quavonix.british.radio.ws.Radio45083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) expandPlaylist();
            else if ("quavonix.british.radio.ws.Radio45083.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistNotPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                playlist2 = Radio45083_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    // Unlike a load, an expand always resets repeat to OFF and keeps the earlier
                    // shuffle mode. It does not save here, because the expand request already
                    // asked the manager to save.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupPlaylistView();
                    if (playlistNotPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinning();
            } else if ("quavonix.british.radio.ws.Radio45083.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("quavonix.british.radio.ws.Radio45083.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinning();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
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

    /**
     * Turns service broadcasts into control and title updates. Everything is ignored while the
     * service holds a different playlist, and after any state change the rows are redrawn so their
     * indicators follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) return;
            if ("quavonix.british.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("quavonix.british.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Stopped resets the seek bar and time, shows the play button, ends the
                    // blinking and blanks the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updateControls(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Paused shows play and starts the elapsed-time blinking.
                    case Paused:
                        updateControls(false);

                        if (blinker != null) blinker.start();
                        break;

                    // Preparing shows the upcoming title and the pause button, and resets the
                    // position display to zero.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updateControls(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Playing refreshes the title and time, which also restarts the one-second
                    // updater, and stops any blinking.
                    case Playing:
                        {
                            updatePlaybackUi();
                            updateControls(true);

                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("quavonix.british.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                int position;

                if (seekBar != null) {
                    // A missing position extra counts as 0, so the label reads "0:00".
                    position = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("quavonix.british.radio.ws.extra.NOW_PLAYING_TEXT");
                String title;
                // An empty text shows no_track. A text that arrives after playback stopped blanks
                // the title instead, unless it already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) title = getString(R.string.no_track);
                else {
                    title = nowPlaying;
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        title = "";
                }

                setTrackTitle(title);

            } else if ("quavonix.british.radio.ws.broadcast.TRACK_CHANGED".equals(action));
            else if ("quavonix.british.radio.ws.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE");
                // A service error message replaces the title; an error without a message changes
                // nothing.
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache records with the files on disk for every playlist item, off the main
     * thread, and mirrors the current track's playing state into the cache. It reads everything
     * through radio, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio45083 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean altered = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // These network flags decide whether cached files count as usable and whether
                // queued downloads may start.
                boolean canCache = NetworkState.canUseCache();
                boolean canDownload = NetworkState.canDownload();
                int upTo;
                int index;
                CacheItem cacheItem2;
                boolean currentPlaylistPlaying;
                AudioItem currentAudioItem;
                if (radio.audioService != null) {
                    currentPlaylistPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison is against
                    // AudioItem.empty(), so no row counts as current.
                    currentAudioItem = currentPlaylistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    upTo = radio.playlist.size();
                    for (index = 0; index < upTo && !isCancelled(); index++) {
                        AudioItem audioItem = radio.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean uriIsCurrent2 = audioItem.matches(currentAudioItem);
                            if (radio.audioCacheService.isTracked(uri)) {
                                cacheItem2 = radio.audioCacheService.getItem(uri);
                                // A record marked complete loses the mark if its file is gone or
                                // caching is not allowed. A DOWNLOADED but incomplete record
                                // becomes complete when its file exists, and otherwise drops to
                                // NONE.
                                if (cacheItem2.complete) {
                                    if (!(canCache && radio.cachedFileExists(cacheItem2.fileName))) {
                                        radio.audioCacheService.setComplete(uri, false);
                                        altered = true;
                                    }
                                } else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCache && radio.cachedFileExists(cacheItem2.fileName))
                                        radio.audioCacheService.setComplete(uri, true);
                                    else radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    altered = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem2.state;
                                // Queued items start downloading when the network allows it. A
                                // PLAYING or STREAMING mark left on any row other than the
                                // service's current track is reset to STOPPED.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                        radio.audioCacheService.download(audioItem.uri);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylistPlaying || !uriIsCurrent2)) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    altered = true;
                                }

                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (currentPlaylistPlaying && uriIsCurrent2)
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming())
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    altered = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    altered = true;
                                }
                        }
                    }
                } else {
                    // Without a service only the file checks run, since nothing can be current.
                    upTo = radio.playlist.size();
                    for (index = 0; index < upTo && !isCancelled(); index++) {
                        AudioItem audioItem2 = radio.playlist.getItem(index);
                        if (audioItem2 != null) {
                            String uri2 = audioItem2.uri;
                            if (radio.audioCacheService.isTracked(uri2)) {
                                cacheItem2 = radio.audioCacheService.getItem(uri2);
                                if (cacheItem2.complete) {
                                    if (!(canCache && radio.cachedFileExists(cacheItem2.fileName))) {
                                        radio.audioCacheService.setComplete(uri2, false);
                                        altered = true;
                                    }
                                } else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCache && radio.cachedFileExists(cacheItem2.fileName))
                                        radio.audioCacheService.setComplete(uri2, true);
                                    else radio.audioCacheService.setStatus(uri2, CacheItem.CacheState.NONE);
                                    altered = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService audioCacheService =
                        radio.audioCacheService;
            }
            // The result tells onPostExecute whether any record changed.
            return new Boolean(altered);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean altered = (Boolean) result;
            // Rows are redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled() && altered && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Callback for the track info download of an AudioItem.
     */
    static final class DownloadTrackInfoCallback implements ShoutcastMetadataTask.Listener {

        /**
         * Holds the activity and the item the stream info is for; results are passed to the
         * activity's showTrackInfo.
         */
        DownloadTrackInfoCallback(Radio45083 radio, AudioItem item){
            this.radio = radio;
            this.item = item;
        }

    	public void onFailure(String result, int progress2)
    	{
    			// Only progress codes -3 and -1 keep the address; every other code is ignored.
    			if (progress2 != -3) {
    				if (progress2 != -1) 
    					return;	            
    			}
                // keep the address of the stream that gave no status
                radio.lastBad7Html = result;
    	}

    	public void onMetadataLoaded(DownloadResult result)
    	{
                // showTrackInfo posts its work to the activity's handler and clears the pending
                // fetch.
                radio.showTrackInfo(item, result);
    	}
    final Radio45083 radio;
    private final AudioItem item;
    }

    /**
     * Receives tag results for asset and remote tracks and shows dialog 2 directly, without
     * posting.
     */
    static final class TrackInfoCallback implements ShoutcastTreeTask.Listener {

        TrackInfoCallback(Radio45083 radio, AudioItem item){
            this.radio = radio;
            this.item = item;
        }

    	public void onMetadataLoaded(String title, String album, String artist, String year)
    	{
            radio.removeDialog(3);
                radio.currentTask = null;
                radio.trackInfoTitle = item.title;// set the fields we can set from the AudioItem
                // if we got any tag, show the artist, album and year too
                if(album != null || artist != null || year != null){
                    radio.trackInfoArtist = artist;
                    radio.trackInfoAlbum = album;
                    radio.trackInfoYear = year;
                }
                else{
                    radio.trackInfoArtist = "";
                    radio.trackInfoAlbum = "";
                    radio.trackInfoYear = "";
                }
                radio.trackInfoShoutcast = "";
                radio.trackInfoDescription = item.description;
                radio.trackInfoScrollY = 0;
                radio.showingTrackInfo = true;
                radio.pendingTrackItem = null;
                radio.showDialog(2);
    	}
    final Radio45083 radio;
    private final AudioItem item;
    }

    /**
     * Shows the track info dialog with only the details known from the AudioItem.
     */
    static final class TrackInfoFailure implements Runnable {
        /**
         * Built when an asset cannot be opened, and posted to mainHandler.
         */
        TrackInfoFailure(Radio45083 radio, AudioItem item){
            this.radio = radio;
            this.item = item;
        }

    	public void run()
    	{
            // Same result as TrackInfoCallback with no tags, except that pendingTrackItem is
            // cleared before the fields are set rather than after.
            radio.removeDialog(3);
                radio.currentTask = null;
                radio.pendingTrackItem = null;
                radio.trackInfoTitle = item.title;// set the fields we can set from the AudioItem
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
                radio.trackInfoShoutcast = "";
                radio.trackInfoDescription = item.description;
                radio.trackInfoScrollY = 0;
                radio.showingTrackInfo = true;
                radio.showDialog(2);
    	}
    final Radio45083 radio;
    private final AudioItem item;
    }

    /**
     * Reports that the track info could not be fetched.
     */
    static final class NoTrackRunnable implements Runnable {
        /**
         * Posted when dialog 3 is prepared with no pending item; it removes the progress dialog
         * and reports with a long toast.
         */
        NoTrackRunnable(Radio45083 radio){
            this.radio = radio;
        }

    	public void run()
    	{
            radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    final Radio45083 radio;
    }
}
