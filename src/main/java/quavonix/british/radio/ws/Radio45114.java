/*
 * Runs a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip and mode changes to a bound AudioService as intents. Loading,
 * expanding and saving the playlist happen in Radio45114_PlaylistManager, which answers through
 * local broadcasts that PlaylistManagerReceiver handles; AudioServiceReceiver copies the service's
 * state, position and now-playing text into the control bar. The playlist, audioService and
 * cacheService fields are shared by all these paths and may be null at any time, so most methods
 * check them first. onStart binds the service and registers the receivers and onStop undoes both,
 * so broadcast-driven UI updates happen only between those two calls.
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
 * Implements the button click listener and the adapter's item-click and context-menu callbacks, so
 * PlaylistAdapter reports row taps and long presses straight back to this activity.
 */
public class Radio45114 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Replaced in onStart by the value from PodcastPreferences, so STREAM only holds until the
     * first onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so a later message reuses the same Toast
     * object instead of creating a second one.
     */
    private Toast toast = null;

    /**
     * Both text colours are overwritten by applyToolbarColors, which onCreate calls, before they
     * are applied to the controls.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * Set only when onToolbarSwatchReady receives a background other than -1, and also painted
     * onto the music control bar there.
     */
    private int toolbarColor;

    /**
     * The list shown in the RecyclerView. It is replaced by the manager's playlist after a load or
     * expand, and by the service's own instance when onServiceConnected finds both are the same
     * playlist, so the activity and service can end up sharing one object.
     */
    private Playlist playlist;
    private PlaylistLoader progressTask;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it, and onStop unregisters it and sets it back to null.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop so a running reconciliation does not touch the adapter after
     * the activity has stopped.
     */
    private PlaylistCacheTask cacheTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These views are looked up lazily with findViewById the first time they are needed; onStop
     * nulls trackTitleView and seekBar so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet chosen; onCreate fills it from AppText.getDefaultResId, and it is later
     * passed to AppText.getText for the fallback share text.
     */
    int themeColor = -1;
    /**
     * The menu group (1 ringtone, 2 notification, 3 alarm) and the list position waiting on a
     * permission answer; both are -1 when nothing is pending and are reset together on every exit
     * path.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionCode = -1;

    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding marks that bindService has
     * already been called so onStart does not bind a second time. onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The ringtone, notification and alarm context-menu entries are added only when their flag is
     * true, and onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Read and then flipped by the blink runnable, so the time text alternates between visible and
     * invisible on each run.
     */
    private boolean timeVisible = false;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the instance state and compared with the no_track string.
     */
    private String statusText;

    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Created on the thread that constructs the activity, so Runnables posted from the metadata
     * callbacks run on that thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, by onServiceConnected or refreshPlaylistAdapter, whichever first has both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * The refresh action from the options menu; it is null until the menu is created or when the
     * menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * These three flags are written to the instance state and read back in onCreate, so a
     * recreated activity keeps its refresh action and a pending spinner.
     */
    private boolean playlistExpandable;
    private boolean progressRunning;
    private boolean needRefresh;

    /**
     * navHelper is static, so every instance of this activity shares one ParentChecker for
     * isParentReachable.
     */
    private static boolean retainState = true;
    private static ParentChecker navHelper = new ParentChecker();

    /**
     * Asks the playlist manager to load the saved JSON playlist, forwarding maxAgeMillis as the
     * manager's maximum age. For example, onCreate normally passes 86,400,000 ms (24 hours). The
     * answer comes back as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which
     * falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("quavonix.british.radio.ws.Radio45114.PlaylistManager.action.LOAD", null, this, Radio45114_PlaylistManager.class);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45114_playlist.json");
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts a fresh expansion of the resource-defined tracks. A playlist template with the name,
     * modes and owner class is published through the manager's static setter, and the intent
     * carries only the resource array ids and file name, asking the manager to save after
     * expanding. The reply is PLAYLIST_EXPANDED or an ERROR broadcast, and both stop the refresh
     * spinner.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("quavonix.british.radio.ws.Radio45114.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio45114_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio45114/radio_playlist_306227_271569_45114";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Carries the current list's shuffle mode onto the new template, or the service's mode
        // when there is no list yet.
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        // The template is handed over through this static setter rather than the intent, and it is
        // set before startService so it is in place before the manager is asked to expand.
        Radio45114_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio45114_track_files);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio45114_track_titles);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio45114_track_descriptions);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio45114_track_types);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45114_playlist.json");
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the refresh spinner, or records it as pending when the menu item does not exist
        // yet.
        updateRefreshMenuItem();
    }

    /**
     * The playlist itself goes to the manager through setCurrentPlaylist and only the file name
     * travels in the intent; the PLAYLIST_SAVED reply is received but not acted on.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("quavonix.british.radio.ws.Radio45114.PlaylistManager.action.SAVE", null, this, Radio45114_PlaylistManager.class);
        intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45114_playlist.json");
        Radio45114_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Writes the first fully visible row, the player state name and the current track index to
     * this activity's private preferences. Nothing is written when the layout manager does not
     * exist yet.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible (for
            // example an empty list), so 0 is stored instead.
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards swaps in the new playlist, restores the
     * saved scroll position, and then runs any pending autoplay once both the playlist and the
     * service exist.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio45114));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int itemIndex = prefs.getInt("listIndex", 0);
            // Restores the row that savePlaylistState stored under listIndex, defaulting to the
            // top.
            if (layoutManager != null) layoutManager.scrollToPosition(itemIndex);
        }

        if (playlist != null && audioService != null)
        {
            // An explicit autoPlayTrack wins over autoPlayPending. The track only starts when the
            // service is stopped, or paused on a different playlist, so playback of this list is
            // not interrupted. Example: if the service is paused on this same playlist, nothing
            // plays, but autoPlayTrack is still reset to -1 so it is not retried.
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistsMatch = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistsMatch = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) playTrack(0);
            }
            else
            {
                // With neither request pending there is nothing to clear, so the method returns
                // early.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A separate preference file, shared by name, that holds the repeat and shuffle modes; the
     * list position lives in getPreferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("quavonix.british.radio.ws.AudioActivity", MODE_PRIVATE);
    }

    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text)
    {
        if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Fixed to OFF. It is used as the default repeat mode for loaded playlists that lack one and
     * is forced onto expanded playlists.
     */
    private static Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode != null) return mode;
        // Checking the current playlist first means expandPlaylist and the receivers carry the
        // list's current mode over to its replacement.
        if (playlist != null) return playlist.shuffleMode;
        if (audioService != null) return audioService.getShuffleMode();
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * True only when the service is bound and its playlist isSamePlaylist as ours; receivers and
     * the play/pause toggle use it to ignore playback that belongs to another list.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Applies the mode to the service and the local playlist, then stores its enum name under
     * REPEAT_MODE. The options menu passes a null message so no toast appears, while the repeat
     * button passes one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Updates the local playlist and the service's own playlist object separately, because the two
     * may be different instances, then stores the enum name under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, final String message)
    {
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Empty or null messages are dropped; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() == 0) return;
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Lowercases the activity type and appends "_event", giving "radio_event".
     */
    private static String getEventKey()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Returns true for a non-null URL that differs from lastBadHtml, which StreamCallback sets
     * after certain failures. A stream URL that failed before therefore skips the network fetch
     * and goes straight to showTrackInfo with an empty result.
     */
    private boolean isDifferentFromLastHtml(String html)
    {
        return !(html == null || html.equals(lastBadHtml));
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * maps it to exists on disk.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return (cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists());
    }

    /**
     * The pause button is shown only when playback is running on this playlist; play and pause are
     * switched between VISIBLE and GONE together, so exactly one of the two is shown.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean showPause = (playing && isPlayingThisPlaylist());
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    // Hands the given playlist to the audio service, keeping the current track where the service already plays it.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist alternate = audioService.getPlaylist();
            if (alternate != null)
            {
                Playlist.isLoggingEnabled();

                // When the service's playlist matches ours in content, the index search is skipped
                // and only the player state is copied.
                if (!alternate.isEqualTo(playlist))
                {
                    // A different playlist in the service is left alone: returning here also skips
                    // setPlaylist below.
                    if (!alternate.isSamePlaylist(newPlaylist)) return;

                    // If the service's list has no current index, or its current entry is not the
                    // item the service reports as playing, the playing item is looked up in the
                    // new list by item and then by URI. Example: the service plays an item its
                    // list does not mark as current, so indexOf finds that item's position in
                    // newPlaylist.
                    int index = alternate.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(alternate.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) index = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list is ignored, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }

                // Copying the state lets the new list report the same playing, paused or stopped
                // state as the service.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist at all, in which case the new list is
            // handed over unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Contents of the track-info dialog (id 2). They are filled by showTrackInfo or the callbacks,
     * read by onPrepareDialog, and saved and restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingItem is the track whose info is being fetched while the progress dialog (id 3) is up;
     * currentTask is the running fetch so it can be cancelled from the dialog or onDestroy.
     */
    AudioItem pendingItem;
    ShoutcastTreeTask currentTask;
    View trackInfoView;

    /**
     * The stream URL recorded by StreamCallback.onFailure and compared by isDifferentFromLastHtml;
     * it is also saved in the instance state under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is meant to be visible; onPrepareDialog does nothing for
     * dialog 2 when it is false, and OK or cancel resets it.
     */
    boolean showingTrackInfo;

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the metadata fetch for
     * pendingItem each time it is prepared, so every showDialog(3) begins a new task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // Nothing to fill if the dialog was dismissed or its view has not been inflated by
                // onCreateDialog yet.
                if (!showingTrackInfo || trackInfoView == null) return;
                View view;
                TextView textView;
                View headingView;
                View divider;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    boolean hasTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0);
                    // An empty title is replaced by the track_has_no_title string, while every
                    // other section is hidden when empty.
                    textView.setText(hasTitle ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                view = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows or hides its heading, divider and text together, so
                // an empty value leaves no stray heading behind; album, year, stream info and
                // description follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (view != null)
                    {
                        ((TextView)view).setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                view = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (view != null)
                    {
                        ((TextView)view).setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                view = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (view != null)
                    {
                        ((TextView)view).setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                view = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (view != null)
                    {
                        ((TextView)view).setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                view = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (view != null)
                    {
                        ((TextView)view).setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog has been laid out,
                            // restoring the offset that onSaveInstanceState captured (0 for a
                            // newly fetched track).
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
                return;
            }
            case 3:
            {
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // The task is chosen by item kind: live streams use ShoutcastMetadataTask,
                    // bundled assets use AssetMetadataTask on an opened file descriptor, and
                    // anything else uses RemoteMetadataTask on the URI.
                    if (item.type.isLiveStream())
                    {
                        if (isDifferentFromLastHtml(item.uri))
                        {
                            pendingItem = item;
                            final StreamCallback callback = new StreamCallback(this, item);
                            ShoutcastMetadataTask streamTask = new ShoutcastMetadataTask(callback);
                            currentTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        }
                        else
                        {
                            // This URL failed before, so the dialog is shown at once with only the
                            // title and description instead of fetching again.
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        final AssetCallback callback = new AssetCallback(this, item);
                        if (item.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            currentTask = task;
                            try
                            {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
                                // null or empty folder opens the uri as it is.
                                if (folder != null && !"".equals(folder))
                                {
                                    uri = folder + "/" + uri;
                                }
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // FailCallback is posted, which removes the progress dialog and
                                // shows the info dialog with just the title and description.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) handler.post(new FailCallback(this, item));
                            }
                        }
                        else
                        {
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            currentTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    // Without a pending item, for example after it was cleared, EmptyCallback
                    // removes the progress dialog and shows an error toast.
                    if (handler != null)
                    {
                        handler.post(new EmptyCallback(this));
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The layout is already set by the superclass here, since the control stub and the
        // recycler are looked up right after.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        final Intent intent = getIntent();

        setToolbarTitle(R.string.Radio45114_activity_title);

        // The control bar is inflated from radio_controls into the stub; NO_ID keeps the inflated
        // layout's own id, and the stub is hidden if inflation yields nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // The click listener is attached once here; later lookups in other methods only fill the
        // fields if they are still null.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = AppText.getDefaultResId(this);
        }

        // loadFromCache becomes true when a track-info fetch was in progress at save time, which
        // makes the playlist load below ask for a zero maximum age.
        boolean loadFromCache = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) loadFromCache = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The intent is read only on first creation, so a rotation does not start autoplay a
        // second time.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);  // see if we should start playing when the service connects
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist to the receiver registered in onStart.
        boolean expanding = Radio45114_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio45114_track_types, R.array.Radio45114_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // The maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 when the info
                // dialog is showing or a fetch was pending.
                long maxAge = (!showingTrackInfo && !loadFromCache ? 1000 * 60 * 60 * 24 : 0);
                loadPlaylist(maxAge);
            }
            else
            {
                // A playlist that cannot be expanded is built directly from the four resource
                // arrays and shown at once, without going through the manager service.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio45114/radio_playlist_306227_271569_45114";
                playlistExpander = playlistExpander.fromResources(this, R.array.Radio45114_track_files, R.array.Radio45114_track_titles, R.array.Radio45114_track_descriptions, R.array.Radio45114_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, the flags are computed here; after
            // recreation they already came from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio45114_track_types, R.array.Radio45114_track_files);
                needRefresh = playlistExpandable;
            }

            // Only an expansion, not a plain load, starts the refresh spinner.
            if (Radio45114_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenuItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdFrame = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, contentAdFrame);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The display rotation is recorded once at creation.
        if (display != null) rotation = display.getRotation();

        // -1 tells applyToolbarColors to read the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the fetch and clearing the service reference keep late callbacks from working
        // on this destroyed instance's state.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio45114_activity_title);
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

    /**
     * Clears the fetch state at once, then on the handler's thread removes the progress dialog,
     * fills the info fields and shows dialog 2. With a non-empty result the title becomes the item
     * title, two line separators and the song title, and the stream field lists online or offline
     * (status not 0 means online), current and unique listeners, peak, maximum and bitrate, one
     * per line.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        pendingItem = null;
        currentTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);

                    if (result != null && result != DownloadResult.empty())
                    {
                        String LINE_SEP = System.getProperty("line.separator");
                        String title = result.getSongTitle();
                        if (title.length() > 0)
                        {
                            trackInfoTitle = item.title + LINE_SEP + LINE_SEP + title;
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        String rating = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        trackInfoShoutcast = (new StringBuilder()).append(rating).append(LINE_SEP).append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(LINE_SEP).append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(LINE_SEP).append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(LINE_SEP).append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream results carry no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Dialog 2 is built once and its view kept in trackInfoView for onPrepareDialog to fill;
     * dialog 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Both OK and cancel clear showingTrackInfo, so the dialog is not reopened
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) builds a new one. Nothing happens when no task
                        // is running.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
           }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share entry is either forced into the action bar with its icon or removed from the
        // menu entirely.
        if (shareVisible)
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
        {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for expandable playlists. A spinner requested before the
        // menu existed (progressRunning) is started now that the item is available.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) updateRefreshMenuItem();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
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
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, linearLayout);
    }

    @Override
    protected void onToolbarSwatchReady(int background, int fontColor)
    {
        // -1 means no background swatch, so the control bar keeps its colour, while the font
        // colour is still applied.
        if (background != -1)
        {
            toolbarColor = background;
            LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
            if (controlBar != null) controlBar.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(fontColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * A fontColor of -1 takes the text colour from the toolbar theme and leaves the old value if
     * the theme attribute does not resolve. The accent becomes the theme's secondary text colour
     * when possible and otherwise equals the text colour. Play, pause and stop icons are tinted
     * and the title and time are recoloured with the text colour.
     */
    private void applyToolbarColors(int fontColor)
    {
        if (fontColor == -1)
        {
            final int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getToolbarColors(this, themeRes));
            }
        }
        else
        {
            toolbarTextColor = fontColor;
        }
        toolbarAccentColor = toolbarTextColor;

        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            toolbarAccentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getToolbarColors(this, theme), toolbarTextColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) text.setTextColor(toolbarTextColor);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) text.setTextColor(toolbarTextColor);

        image = (ImageView)findViewById(R.id.stop);
        if (image != null) image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The runnable flips the time view between visible and invisible on each run. Receivers start
     * it on Stopped, Preparing and Playing and stop it on Paused, and onServiceConnected and the
     * playlist receiver stop it when this list is paused.
     */
    private Blinker blinkHelper = new Blinker( new Runnable() {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    }
    );

    /**
     * Polls the service position and reposts itself every 1000 ms while the service is playing, so
     * it stops by itself once playback ends. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if(seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if(pos != -1)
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
                    {
                        seekBar.postDelayed(this, 1000);
                    }

                }
                else
                {
                    int pos = audioService.getPosition();
                    if(pos != -1)
                    {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // =================================================================================================================
    // METHOD    - playTrack
    //
    // PARAMETER - position, the track to be played.
    // RETURN    - VOID.
    // ASSERTION - VOID.
    // DETAILS   - This method will start the playback of the track in the audio service, binding to it if needed.
    // =================================================================================================================
    private void playTrack(int position)
    {
        // The current index is moved even when no adapter item exists, so the list highlights the
        // chosen row.
        if(playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The service is told which track to play through the TRACK_INDEX extra of its own
            // play action.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi rewrite the title from the
            // service's now-playing text.
            trackTitleView = null;
            // If not yet bound, the same intent is used to bind and the UI updates in
            // onServiceConnected; otherwise the UI is updated now.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    // =================================================================================================================
    // METHOD    - updatePlaybackUi
    //
    // PARAMETER - VOID.
    // RETURN    - VOID.
    // ASSERTION - VOID.
    // DETAILS   - This method will update the UI to reflect the playback state.
    // =================================================================================================================
    private void updatePlaybackUi()
    {
        // Does nothing unless the service is playing this playlist. The title is only rewritten
        // when trackTitleView is null (after playTrack or onStop), because setTrackTitle looks the
        // view up again and later calls skip the rewrite.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if(audioService.isPlaying() && timeCurrentView != null)
                {
                    // Starts the once-per-second position polling when playback is already
                    // running.
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    // =================================================================================================================
    // METHOD    - onStart
    //
    // PARAMETER - VOID.
    // RETURN    - VOID.
    // ASSERTION - VOID.
    // DETAILS   - This method will bind to the audio service and register the broadcast receivers.
    // =================================================================================================================

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on every start, so a preference changed elsewhere takes effect when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a bind is outstanding or already done.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("quavonix.british.radio.ws.audio.action.START", null, this, AudioService.class);
            intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null, so repeated onStart calls do not
        // register twice.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("quavonix.british.radio.ws.broadcast.STATE_CHANGED");
            filter.addAction("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.british.radio.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.british.radio.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.british.radio.ws.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.british.radio.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("quavonix.british.radio.ws.Radio45114.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.british.radio.ws.Radio45114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.british.radio.ws.Radio45114.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.british.radio.ws.Radio45114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.british.radio.ws.Radio45114.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // If the service is already bound, the controls are brought up to date with its current
        // state.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        // The playlist is saved on stop unless the manager is already saving or expanding.
        super.onStop();
        if (playlistExpandable)
        {
            boolean saving = Radio45114_PlaylistManager.isSavingOrExpanding(this);
            if (!saving) savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding and unregistering here mirror onStart, and the flags are reset so the next
        // onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Reports a phone only when a TelephonyManager exists and its phone type is not NONE; a
     * missing manager counts as having one. It gates the ringtone menu entry and ringtone setting.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Request codes 1, 2 and 3 are the same values as the context-menu groups and
                    // pendingPermissionType, mapped here to the RingtoneManager types; the list
                    // position comes from pendingPermissionCode.
                    int type;
                    if (requestCode == 2)
                    {
                        type = RingtoneManager.TYPE_NOTIFICATION;
                    }
                    else if (requestCode == 3)
                    {
                        type = RingtoneManager.TYPE_ALARM;
                    }
                    else
                    {
                        type = RingtoneManager.TYPE_RINGTONE;
                    }

                    setRingtoneForItem(pendingPermissionCode, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including denial.
        pendingPermissionType = -1;
        pendingPermissionCode = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateContextMenu adds each entry with the list position as its item id, so the id is
        // the row and the group id selects the action.
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        switch(item.getGroupId())
        {
            case 1:
            {
                // Ringtone, notification and alarm share one path: with write-settings access the
                // storage permission check runs next, otherwise the write-settings dialog is shown
                // first.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, position);
                        return(true);
                    }
                    else
                    {
                        showWriteSettingsDialog(1, position);
                        return(true);
                    }
                }
                break;
            }
            case 2:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, position);
                        return(true);
                    }
                    else
                    {
                        showWriteSettingsDialog(2, position);
                        return(true);
                    }
                }
                break;
            }
            case 3:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, position);
                        return(true);
                    }
                    else
                    {
                        showWriteSettingsDialog(3, position);
                        return(true);
                    }
                }
                break;
            }
            case 4:
            {
                // Shares the selected row as plain text built by buildListeningText, or toasts an
                // error when there is no playlist or no item at that position.
                if (shareAllowed)
                {
                    Intent intent = null;
                    int errorId = -1;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null)
                        {
                            String shareText = buildListeningText(selectedItem);
                            if (shareText.length() == 0) shareText = getString(R.string.listening_to, AppText.getText(this, themeColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        errorId = R.string.error_no_playlist;
                    }

                    if (intent == null)
                    {
                        if (errorId != -1)
                        {
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        startActivity(intent);
                        return (true);
                    }
                }
                break;
            }
            case 6:
            {
                // Track info
                if (playlist != null)
                {
                    // Only records the item and shows the progress dialog; onPrepareDialog then
                    // starts the matching metadata task.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            case 11:
            {
                // Download and play when done
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(position);
                // Only cacheable, non-stream items can be downloaded, otherwise the switch breaks
                // and the method returns true.
                if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) break;
                // Two separate request codes are drawn, one for the play PendingIntent and one for
                // the playlist-load PendingIntent, so the two PendingIntents do not replace each
                // other.
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;
                // The play intent carries the track index, playlist id, manager action prefix,
                // title and a PendingIntent that reloads the saved playlist, which is what the
                // download hands over to start playback when it finishes.
                Intent playIntent = new Intent("quavonix.british.radio.ws.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", position);
                playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null)
                {
                    playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio45114_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                {
                    playIntent.putExtra("quavonix.british.radio.ws.extra.TITLE", title);
                }
                Intent loadIntent = Radio45114_PlaylistManager.createLoadIntent(this, "Radio45114_playlist.json");
                playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // With the cache service bound, the download is queued directly; otherwise the
                // cache service is started with a DOWNLOAD intent carrying the URI and the
                // autoplay PendingIntent.
                if (cacheService != null)
                {
                    cacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
                }
                else
                {
                    Intent intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", true);
                    intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }
                getEventKey();
                getActivityTitleForAnalytics();
                return(true);
            }
            case 12:
            {
                // Download without playing
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) break;
                // Same as above but without autoplay, using the bound service when available and a
                // DOWNLOAD intent otherwise.
                if (cacheService != null)
                {
                    cacheService.download(audioItem.uri);
                    return(true);
                }
                Intent intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
                intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", false);
                startService(intent);
                return(true);
            }
            case 13:
            {
                if (cacheService == null || playlist == null) break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) break;
                cacheService.cancelDownload(audioItem.uri);
                return(true);
            }
            case 14:
            case 15:
            {
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                return(true);
            }
            case 16:
            {
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track; otherwise the switch breaks and the event is still consumed.
                if (audioService == null) break;
                boolean playlistsMatch = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                if (playlistsMatch && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case 17:
            {
                if (audioService == null) break;
                boolean playlistsMatch = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                if (playlistsMatch && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case 18:
            {
                // Restarting the current track seeks to 0 and resets its saved progress; for any
                // other row only the saved progress is reset, which needs the cache service. The
                // list redraws when either happened.
                if (audioService == null || playlist == null) break;
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean doit = false;
                if (playlistsMatch && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) cacheService.setProgress2(playlist.getUri(position), 0);
                    doit = true;
                }
                else
                {
                    if (cacheService != null)
                    {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        doit = true;
                    }
                }
                if (doit)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return (true);
                    }
                }
                break;
            }
            case 19:
            {
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) break;
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when it is not bound.
                if (cacheService != null)
                {
                    cacheService.deleteCached(audioItem.uri);
                }
                else
                {
                    Intent intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                }
                return(true);
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Reached after a break in a known group, so those events count as handled even when no
        // action ran.
        return true;
    }

    /**
     * Builds "title (album, artist, year)" with only the non-empty parts, then appends the URI
     * when it is shareable, and wraps the result in the listening_to string. Example: title
     * "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". Without a title, the text
     * is just the URI.
     */
    private String buildListeningText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                text = title;
                if (hasAlbum || hasArtist || hasYear)
                {
                    text += " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist) text += ", " + artist;
                        if (hasYear) text += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        text += artist;
                        if (hasYear) text += ", " + year;
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }

                if (item.hasShareableUri())
                {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            final int id = view.getId();
            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or index 0 when there is no
                    // playlist.
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", index);
                    intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.prev)
            {
                // While this playlist is playing, previous and next go to the service; otherwise
                // they only move the local selection and redraw the list.
                if (isPlayingThisPlaylist())
                {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles
                // between the two modes.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, starting from OFF
                // when the playlist or its mode is missing.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode)
                {
                    case OFF:
                    {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Entries are added only for a valid row, each using the row position as its item id; the
        // track-info entry needs a non-null item, and the ringtone entry also needs phone service.
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem selectedItem = playlist.getItem(position);

                if (selectedItem != null)
                {
                    menu.setHeaderTitle(selectedItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && hasPhoneService())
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
    }

    /**
     * Collapses the spinner if the menu item exists and clears the pending flag in every case.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        progressRunning = false;
    }

    /**
     * When the menu item exists, its action view is expanded now; otherwise progressRunning is set
     * so onCreateOptionsMenu starts the spinner later.
     */
    private void updateRefreshMenuItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
        else
        {
            progressRunning = true;
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; the callers in this class pass nothing
     * else.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks in order: external storage mounted, playlist present, item at the position, not a
     * live stream, and phone service for the ringtone type. It then starts SetRingtoneService with
     * the item, folder and type, and each failed check shows its own toast.
     */
    private void setRingtoneForItem(int position, int ringtoneType)
    {
        final String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState))
        {
            if (playlist != null)
            {
                final AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (item != null)
                {
                    // Cannot set ringtone for live streams!
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request so it survives the permission round trip. Without storage permission it
     * either shows a rationale dialog or asks directly, with permissionType as the request code so
     * onRequestPermissionsResult can recover it; with permission it sets the tone now and clears
     * the pending state.
     */
    private void setRingtoneWithPermission(int permissionType, int position)
    {
        pendingPermissionType = permissionType;
        pendingPermissionCode = position;

        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // Uses the pending field at click time, which still holds the
                                    // type recorded above unless a cancel path cleared it.
                                    ActivityCompat.requestPermissions(Radio45114.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                    break;
                                }
                                default:
                                {
                                    pendingPermissionType = -1;
                                    pendingPermissionCode = -1;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionCode = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
            }
        }
        else
        {
            switch (permissionType)
            {
                case 2:
                    setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                case 1:
                    setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * The same click listener serves OK and Cancel, which it tells apart by the button value;
     * cancelling the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position >= 0)
        {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // These keys must match the ones onCreate reads back, including the spelling LastBad7Html.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the last
        // stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position and player state on every pause, since the activity may be
        // killed afterwards.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: EXPANDED triggers a new expansion
        // and SAVED reloads the file with a 24-hour maximum age; other statuses do nothing.
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio45114_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * Records the pending request, then offers the system write-settings screen for this package;
     * request code 50 is what onActivityResult checks on return.
     */
    private void showWriteSettingsDialog(int permissionType, int pendingPermission)
    {
        pendingPermissionType = permissionType;
        pendingPermissionCode = pendingPermission;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:quavonix.british.radio.ws"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings()
    {
        // Before Android M there is no runtime write-settings permission, so access counts as
        // granted.
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                // Once access is granted, the pending request re-enters setRingtoneWithPermission,
                // which then checks the storage permission; without access the pending request is
                // dropped.
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 && pendingPermissionCode != -1)
                    {
                        setRingtoneWithPermission(pendingPermissionType, pendingPermissionCode);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionCode = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // processed set to false hands the item to the superclass afterwards. The shuffle items
        // take this path even after changing the mode.
        boolean processed = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    processed = false;
                }
                break;
            }
            case R.id.share:
            {
                String shareText = "";
                // With a current track, the share text is the service's now-playing text (skipped
                // if it equals the no_track string) plus the item's shareable URI; otherwise it is
                // built from the playlist's current item. Empty text falls back to the app text
                // from themeColor.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.hasShareableUri())
                        {
                            if (shareText.length() > 0) shareText += " ";
                            shareText += currentItem.uri;
                        }
                    }
                }
                else
                {
                    if ( playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        shareText = buildListeningText(selectedItem);
                    }
                }

                if (shareText.length() == 0) shareText = getString(R.string.listening_to, AppText.getText(this, themeColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            default:
                processed = false;
        }

        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return(true);
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A paused service on this playlist stops the time blinking right away.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (blinkHelper != null) blinkHelper.stop();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSamePlaylist as ours replaces the local one,
                // so both sides share current index and state. An empty or missing one gets ours,
                // and a different non-empty one is left playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A pending autoplay runs now that the service exists; autoPlayTrack takes
                // priority over autoPlayPending and both are cleared.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The shared cache file is selected before this playlist's cache file is merged into
            // it.
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadAndMerge("Radio45114_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            progressTask = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist.
            if (!isPlayingThisPlaylist()) return;

            if ("quavonix.british.radio.ws.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("quavonix.british.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to be an exact PlayerState name; a different name
                // throws.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state)
                {
                    case Stopped:
                    {
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkHelper != null && timeCurrentView != null)
                        {
                            blinkHelper.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // On stop, the title is cleared unless it is already empty of content
                        // (null) or shows the no_track string.
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                        {
                        }
                        else
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Paused:
                    {
                        updatePlayButtons(false);
                        if (blinkHelper != null) blinkHelper.stop();
                        break;
                    }
                    // Preparing shows the upcoming title and resets the seek bar and time before
                    // playback starts.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        if (blinkHelper != null && timeCurrentView != null)
                        {
                            blinkHelper.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinkHelper != null && timeCurrentView != null)
                        {
                            blinkHelper.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }

                // Each state change redraws the list so row indicators follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("quavonix.british.radio.ws.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    int pos = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    int pos = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("quavonix.british.radio.ws.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. When the service is stopped and the
                // previous text was a real title, the new text is blanked instead. Example: status
                // "Song", state Stopped, new text "Next" sets the title to "".
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                        {
                            // No change from last text
                        }
                        else
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("quavonix.british.radio.ws.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("quavonix.british.radio.ws.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("quavonix.british.radio.ws.Radio45114.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service with the list
                // the activity showed until now; a service without a playlist counts as a match.
                boolean playlistsMatch = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes stored with the loaded playlist are kept; missing ones get the
                // activity's repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist servicePlaylist = Radio45114_PlaylistManager.getCurrentPlaylist();

                if (servicePlaylist != null)
                {
                    playlist = servicePlaylist;
                    if (playlist.repeatMode == null)
                    {
                        playlist.repeatMode = repeatMode;
                    }
                    if (playlist.shuffleMode == null)
                    {
                        playlist.shuffleMode = shuffleMode;
                    }

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // The freshly loaded list is written straight back, so the stored file carries
                    // the modes applied above.
                    savePlaylist();

                    // On a match the service gets the newly loaded instance as well.
                    if (playlistsMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkHelper != null) blinkHelper.stop();
                    }
                }
            }
            else if ("quavonix.british.radio.ws.Radio45114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("quavonix.british.radio.ws.Radio45114.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // As for a load, the match is taken against the previous list before it is
                // replaced.
                boolean playlistsMatch = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist servicePlaylist = Radio45114_PlaylistManager.getCurrentPlaylist();

                if (servicePlaylist != null)
                {
                    playlist = servicePlaylist;
                    // Unlike a load, the expanded list always takes the activity's modes,
                    // overwriting any it carries.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (playlistsMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                // The spinner stops after every PLAYLIST_EXPANDED broadcast, even when the manager
                // has no playlist.
                stopRefreshAnimation();
            }
            else if ("quavonix.british.radio.ws.Radio45114.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("quavonix.british.radio.ws.Radio45114.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // Only an expansion error stops the spinner; load and save errors are accepted
                    // silently.
                    PlaylistStatus type = PlaylistStatus.valueOf(statusName);
                    switch (type)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }
                    }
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

            if ("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("quavonix.british.radio.ws.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reconciles the cache entries of every playlist item with what is on disk and what the
     * service is playing, in the background. The activity field must be set before execute, since
     * doInBackground dereferences it unguarded.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Radio45114 activity;

        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean updated = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean isOnWifi = NetworkState.canUseCache();
                boolean isOnline = NetworkState.canDownload();

                if (activity.audioService != null)
                {
                    boolean playlistsMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        final boolean isCurrentItem = item.matches(currentItem);

                        // A complete entry whose file is missing, or that is checked when not on
                        // Wi-Fi, is marked incomplete. A DOWNLOADED entry becomes complete when on
                        // Wi-Fi with its file present, and otherwise is reset to NONE.
                        if (activity.cacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.complete)
                            {
                                if (!(isOnWifi && activity.isCachedFilePresent(cacheItem.fileName)))
                                {
                                    activity.cacheService.setComplete(uri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (isOnWifi && activity.isCachedFilePresent(cacheItem.fileName))
                                {
                                    activity.cacheService.setComplete(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheState itemState = cacheItem.state;

                            // When online, queued cacheable non-stream items are downloaded;
                            // entries still marked PLAYING or STREAMING that are not the service's
                            // current item are set to STOPPED.
                            if (isOnline && itemState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!playlistsMatch || !isCurrentItem))
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The service's current item gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; in any other state it is skipped and its entry
                        // keeps its status.
                        if (playlistsMatch && isCurrentItem)
                        {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                if (!activity.audioService.isPaused()) continue;
                                state = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setStatus(uri, state);
                            updated = true;
                        }
                    }
                }
                else
                {
                    // With no service bound, only the complete and downloaded flags are reconciled
                    // against the files.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        if (activity.cacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.complete)
                            {
                                if (isOnWifi && activity.isCachedFilePresent(cacheItem.fileName)) continue;
                                activity.cacheService.setComplete(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                if (isOnWifi && activity.isCachedFilePresent(cacheItem.fileName))
                                {
                                    activity.cacheService.setComplete(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }

            // Reports whether any entry changed, so onPostExecute redraws only when needed.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            final Boolean updated = (Boolean)result;
            // The list is redrawn only when the task was not cancelled, something changed and the
            // recycler still exists.
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Callback for the result of a track info download.
     */
    static final class StreamCallback implements ShoutcastMetadataTask.Listener {
    	/**
    	 * Receives stream metadata results for one item and passes them to its owning activity.
    	 */
    	final Radio45114 owner;
        final AudioItem item;

        StreamCallback(Radio45114 radio, AudioItem titleMap) {
            owner = radio;
            item = titleMap;
        }

    	@Override
    	public final void onFailure(String url, int responseCode) {
    		 // Only response codes -3 and -1 record the URL in lastBadHtml; any other failure code
    		 // returns without recording it.
    		 if (responseCode != -3 && responseCode != -1) {
    			 return;
    		 }
    		 owner.lastBadHtml = url;
    	}

    	@Override
    	public final void onMetadataLoaded(DownloadResult result) {
    		// Passes the result to showTrackInfo, which builds the dialog text and shows dialog 2.
    		owner.showTrackInfo(item, result);
    	}

    }

    /**
     * Receives asset or remote tag results for one item and fills the owning activity's dialog
     * fields.
     */
    static final class AssetCallback implements ShoutcastTreeTask.Listener {
    	final Radio45114 owner;
    	final AudioItem item;
    	AssetCallback(Radio45114 radio, AudioItem titleMap) {
    		owner = radio;
    		item = titleMap;
    	}

    	@Override
    	public final void onMetadataLoaded(String title, String album, String artist, String year) {
    	    owner.removeDialog(3);
    	    owner.currentTask = null;
    		owner.trackInfoTitle = item.title;
    		// If any of album, artist or year is present, all three are copied as given, and a
    		// null one is hidden by onPrepareDialog because it fails the length check. If all
    		// three are null they become "".
    		if (album != null || artist != null || year != null) {
    			owner.trackInfoArtist = artist;
    			owner.trackInfoAlbum = album;
    		    owner.trackInfoYear = year;
    		} else {
    			owner.trackInfoArtist = "";
    			owner.trackInfoAlbum = "";
    			owner.trackInfoYear = "";
    		}
    	    owner.trackInfoShoutcast = "";
    	    owner.trackInfoDescription = item.description;
    	    owner.trackInfoScrollY = 0;
    	    owner.showingTrackInfo = true;
    	    owner.pendingItem = null;
    	    // The progress dialog was removed first, so dialog 2 replaces it.
    	    owner.showDialog(2);
    	}
    }

    /**
     * Posted when an asset cannot be opened; it shows the info dialog with only the title and
     * description.
     */
    static final class FailCallback implements Runnable {
    	final Radio45114 owner;
    	final AudioItem item;
    	FailCallback(Radio45114 radio, AudioItem titleMap) {
    		owner = radio;
    		item = titleMap;
    	}

    	@Override
    	public final void run() {
            owner.removeDialog(3);
            owner.currentTask = null;
            // Unlike the AssetCallback path, pendingItem is cleared before the fields are set.
            owner.pendingItem = null;
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
    	}

    }

    /**
     * Posted when dialog 3 is prepared with no pending item.
     */
    static final class EmptyCallback implements Runnable {
    	final Radio45114 owner;

    	EmptyCallback(Radio45114 radio) {
    		owner = radio;
    	}

    	@Override
    	public final void run() {
            // Only removes dialog 3 and shows a message; currentTask is not cleared here.
            owner.removeDialog(3);
    		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }
}
