/*
 * Presents a radio playlist in a RecyclerView with play, pause and stop controls, and drives a
 * separately running audio service by sending it start-service intents while staying bound to it
 * to read its state. The playlist is either built at once from resource arrays or requested from a
 * playlist manager service, whose load, expand, save and error broadcasts reach
 * PlaylistManagerReceiver and replace the shared playlist field. Playback changes come back as
 * local broadcasts to AudioServiceReceiver, which updates the title, elapsed time, play/pause
 * buttons and time blinking, but only while the service is playing this same playlist. A per-track
 * context menu opens a track info dialog filled by background metadata tasks, sets ringtones after
 * a write-settings and storage permission chain, shares text, and queues cache work. Binding and
 * receiver registration happen in onStart and are undone in onStop, so service-driven updates run
 * only between those calls.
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
 * Acts as the click listener for the control buttons and as both the item-click and context-menu
 * listener of each PlaylistAdapter it creates, so rows and buttons feed the same dispatch methods
 * below.
 */
public class Radio45110 extends AndromoActivity implements
              View.OnClickListener,
              PlaylistAdapter.ItemClickListener,
              PlaylistAdapter.ContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background colour handed in by onToolbarSwatchReady and painted onto the music controls
     * layout.
     */
    private int toolbarColor;
    /**
     * Kept in step by setTrackTitle even when the title view is missing, saved under "StatusText",
     * and compared with the no_track string to decide whether a stopped player should blank the
     * title.
     */
    private String statusText;             // track title
    /**
     * Set only in onServiceConnected and cleared in onDestroy; a disconnect leaves the reference
     * in place, so almost every use is preceded by a null check rather than a check of
     * serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection; while it is null, the cache menu actions fall back to starting
     * AudioCacheService with DOWNLOAD or DELETE intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * Background reconciliation of cache state; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    // Track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and applied after
     * layout in onPrepareDialog; reset to 0 each time fresh info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. A non-null value is saved under "GettingTrackInfo", and
     * onCreate then treats the dialog as pending and reloads the playlist at once.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch; the progress dialog's cancel handler and onDestroy cancel it, and
     * each completion path sets it back to null.
     */
    ShoutcastTreeTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null; shouldFetchMetadata skips
     * that uri so the dialog opens straight away with empty statistics. Saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays need expansion by the playlist manager; it decides
     * whether onRestart reloads and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service connects or the list is refreshed, then the
     * flag is cleared; an autoPlayIndex takes precedence.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;

    // Layout manager
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Options menu items (Refreshing)
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start the spinner once refreshItem is found; saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    private boolean needRefresh;       // true to display refresh button
    /**
     * True while the track info dialog is meant to be visible; its OK and cancel handlers clear it
     * and onSaveInstanceState persists it.
     */
    boolean showingTrackInfo;

    /**
     * May be swapped for the service's own instance when both describe the same playlist, or for
     * the one delivered by the playlist manager broadcasts.
     */
    private Playlist playlist;             // the playlist
    private PlaylistLoader cacheHelper;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource id of the app name, filled with AppText's default in onCreate when still -1, and
     * used for the fallback share text.
     */
    int appNameResId = -1;
    /**
     * Pending ringtone request: 1 ringtone, 2 notification sound, 3 alarm, -1 none. The same value
     * is passed as the permission request code, which is how onRequestPermissionsResult knows
     * which sound to set.
     */
    private int permissionType = -1;
    /**
     * Playlist position that the pending ringtone request applies to, or -1 when none is pending;
     * cleared together with permissionType.
     */
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    // Toast
    private Toast toast = null;

    /**
     * Placeholder until onCreate calls applyToolbarColors, which replaces both this and
     * activeControlColor from the theme or the toolbar swatch.
     */
    private int controlColor = -536870913;
    private int activeControlColor = -536870913;
    /**
     * serviceBound and serviceBinding together stop onStart from binding twice: serviceBinding is
     * set when bindService is called and is only cleared in onStop once the connection was
     * established.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These three flags start false, and while false the ringtone, notification and alarm context
     * entries are neither added nor acted on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the share context entry; shareVisible decides whether the share action
     * stays in the options menu.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Flipped on each blinker tick, so the time view alternates between visible and invisible.
     */
    private boolean titleBlinkVisible = false;

    // For running tasks
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra on a fresh start; used once
     * by whichever of onServiceConnected or refreshPlaylistView sees it first, then reset to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Playback binding: on connect it syncs the UI and the playlist between activity and service
     * and then performs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className,
                                        IBinder binder )
        {
            // The binder carries a reference to the service through serviceRef; the service is
            // fetched from it rather than from the binder itself.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Updates title, time and buttons before the playlist sync below, using whatever
            // playlist the service already holds.
            updatePlaybackUi();

            // Make sure title flashes
            if ( audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlayerState.Paused )
            {
                startBlinking();
            }

            if ( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist != null && servicePlaylist.size() != 0 )
                {
                    // Update activity playlist
                    if ( playlist.isSamePlaylist( servicePlaylist ) )
                    {
                        playlist = servicePlaylist;
                        // The same player type value 3 is sent in every play intent this activity
                        // builds.
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
                }
                else
                {
                    // The service needs our playlist
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );
                }

                // Check for pending auto-play request
                if ( autoPlayIndex >= 0 )
                {
                    // Start playing the track specified in startup intent
                    playTrack( autoPlayIndex );
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if ( pendingAutoPlay )
                {
                    playTrack( 0 );
                    pendingAutoPlay = false;
                }
            }
        }

        // Only the flag changes; audioService keeps pointing at the old object until onDestroy.
        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            serviceBound = false;
        }
    };

    /**
     * Cache binding: on connect it stores the cache service and loads this activity's cache data.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className,
                                        IBinder binder )
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // Ensure cache is loaded
            audioCacheService.switchCache( "audio_cache.dat" );
            audioCacheService.loadAndMerge( "Radio45110_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            cacheBound = false;
            // cacheHelper is also dropped when the cache service goes away.
            cacheHelper = null;
        }
    };

    // Blink timer for the time display
    private Blinker titleBlinker = new Blinker( new Runnable()
    {
        @Override
        public void run()
        {
            // With no time view found yet the tick does nothing and the visibility flag stays as
            // it is.
            if ( timeView != null )
            {
                timeView.setVisibility( titleBlinkVisible ? View.VISIBLE : View.INVISIBLE );
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    } );

    /**
     * Refreshes the seek bar and time once, then re-posts itself after 1000 ms for as long as the
     * service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    // Seek bar is available for setting seek position if needed
                    int seconds = audioService.getPosition();
                    // A position of -1 means the service has none; the time then reads 0:00.
                    if ( seconds != -1 )
                    {
                        seekBar.setProgress( seconds );
                        setTimeText( TimeFormatter.format( seconds ) );
                    }
                    else
                    {
                        seekBar.setProgress( seconds );
                        setTimeText( "0:00" );
                    }

                    // Try to update again after 1 second
                    if ( audioService.isPlaying() )
                    {
                        // Reschedules on the view it just updated, so the runnable lives in that
                        // view's message queue.
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
                else
                {
                    // Seek bar is not available
                    int seconds = audioService.getPosition();
                    if ( seconds != -1 )
                    {
                        setTimeText( TimeFormatter.format( seconds ) );
                    }
                    else
                    {
                        setTimeText( "0:00" );
                    }

                    // Try to update again after 1 second
                    if ( audioService.isPlaying() )
                    {
                        // Without a seek bar, the time view carries the one-second loop instead.
                        timeView.postDelayed( progressUpdater, 1000 );
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track. The do/while(true) loop is only a block that break can
     * leave early. With title "Song", artist "A", no album and year "1999" the text is "Song (A,
     * 1999)", followed by a space and the uri when the item has a shareable uri. The result is
     * wrapped in the listening_to string; a null item wraps an empty text.
     */
    private String describeTrack( AudioItem item )
    {
        String text = "";
        do
        {
            if ( item == null )
            {
                break;
            }
            // With no title the raw uri is used, if any, and no details or shareable-uri check
            // follow.
            if ( item.title == null || item.title.length() <= 0 )
            {
                if ( item.uri != null && item.uri.length() > 0 )
                {
                    text = item.uri;
                }
                break;
            }

            text = item.title;

            boolean hasArtist = item.artist != null && item.artist.length() > 0;
            boolean hasAlbum = item.album != null && item.album.length() > 0;
            boolean hasYear = item.year != null && item.year.length() > 0;

            // Parentheses appear only if at least one of artist, album or year is non-empty;
            // inside, present values are joined with ", " in that order.
            if ( hasArtist || hasAlbum || hasYear )
            {
                text += " (";

                if ( hasArtist )
                {
                    text += item.artist;
                    if ( hasAlbum )
                    {
                        text += ", " + item.album;
                    }
                    if ( hasYear )
                    {
                        text += ", " + item.year;
                    }
                }
                else if ( hasAlbum )
                {
                    text += item.album;
                    if ( hasYear )
                    {
                        text += ", " + item.year;
                    }
                }
                else if ( hasYear )
                {
                    text += item.year;
                }

                text += ")";
            }

            // The uri goes after the title and details, separated by one space unless the text is
            // still empty.
            if ( item.hasShareableUri() )
            {
                if ( text.length() > 0 )
                {
                    // Separate title info from url
                    text += " ";
                }

                // Add url
                text += item.uri;
            }
            break;
        } while ( true );

        return getString( R.string.listening_to, text );
    }

    /**
     * Last step of the ringtone flow, reached after write-settings access is confirmed. It stores
     * the request, then either asks for external storage write permission, which resumes in
     * onRequestPermissionsResult, or, if already granted, sets the sound at once and clears the
     * pending request.
     */
    private void requestStoragePermission( int permissionType, int listItemPosition )
    {
        // Save parameters for later use to finish ringtone work
        this.permissionType = permissionType;
        this.permissionTrackIndex = listItemPosition;

        if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            // Should we show an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showConfirmDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                switch ( which )
                                {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Radio45110.this.permissionType = -1;
                                    Radio45110.this.permissionTrackIndex = -1;
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending permissionType doubles as the request code, so a
                                    // result of 1, 2 or 3 maps straight back to ringtone,
                                    // notification or alarm.
                                    ActivityCompat.requestPermissions( Radio45110.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio45110.this.permissionType );
                                    return;
                                default:
                                    // Cancel request
                                    Radio45110.this.permissionType = -1;
                                    Radio45110.this.permissionTrackIndex = -1;
                                    return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                // Cancel request
                                Radio45110.this.permissionType = -1;
                                Radio45110.this.permissionTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions( this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType );
            return;
        }

        // Permission has already been granted.
        switch ( permissionType )
        {
        case 1:
            setRingtoneFor( listItemPosition, RingtoneManager.TYPE_RINGTONE );
            break;
        case 2:
            setRingtoneFor( listItemPosition, RingtoneManager.TYPE_NOTIFICATION );
            break;
        case 3:
            setRingtoneFor( listItemPosition, RingtoneManager.TYPE_ALARM );
            break;
        default:
            break;
        }

        // Clear pending ringtone logic info
        this.permissionType = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON file, accepting a stored
     * copy up to maxAgeMilliSecs old. The outcome arrives through PlaylistManagerReceiver as
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist( long maxAgeMilliSecs )
    {
        Intent intent = new Intent( "quavonix.british.radio.ws.Radio45110.PlaylistManager.action.LOAD", null, this, Radio45110_PlaylistManager.class );
        intent.putExtra( "quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45110_playlist.json" );
        intent.putExtra( "quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs );
        startService( intent );
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * back-button dismissal goes to the separate cancel listener.
     */
    private void showConfirmDialog( String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener )
    {
        new AlertDialog.Builder( this )
                          .setMessage( message )
                          .setPositiveButton( android.R.string.ok, clickListener )
                          .setNegativeButton( android.R.string.cancel, clickListener )
                          .setOnCancelListener( cancelListener )
                          .create().show();
    }

    /**
     * Completion of a live-stream metadata fetch. It clears the pending fetch state, then on the
     * UI thread removes progress dialog 3, fills the fields from the item and statistics, resets
     * the scroll and shows dialog 2.
     */
    private void showTrackInfo( final AudioItem item, final DownloadResult metadata )
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if ( handler != null )
        {
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog( 3 );
                    setTrackInfo( item, metadata );
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );
                    shouldFetchMetadata( item.uri );
                }
            } );
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and, separately, to the service's
     * playlist (they can be the same object), persists it as "PLAYLIST_MODE" with a synchronous
     * commit, and shows the announcement only when non-empty; the options menu passes null to stay
     * silent.
     */
    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String announcement )
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if ( audioService != null )
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }
        if ( announcement != null && announcement.length() > 0 )
        {
            showToast( announcement );
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: the service is told through setRepeatMode, the
     * activity playlist field is set directly, and "REPEAT_MODE" is committed to the shared
     * preferences.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String announcement )
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode( repeatMode );
        }
        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }
        if ( announcement != null && announcement.length() > 0 )
        {
            showToast( announcement );
        }
    }

    /**
     * Fills the dialog fields for a live stream. With real metadata, a non-empty song title is
     * placed after the station title and a blank line, for example "Station", empty line, "Song",
     * and online status, listener counts and bitrate become one block of lines. Artist, album and
     * year are blanked, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo( AudioItem item, DownloadResult metadata )
    {
        String shoutcast;
        // DownloadResult.empty() is what the fetch callback substitutes for a failed load, so that
        // case is treated like no metadata at all.
        if ( metadata != null && metadata != DownloadResult.empty() )
        {
            String lineSeparator = System.getProperty( "line.separator" );
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append( getString( metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) )
                    .append( lineSeparator )
                    .append( getString( R.string.metadata_current_listeners, Integer.valueOf( metadata.currentListeners ), Integer.valueOf( metadata.uniqueListeners ) ) )
                    .append( lineSeparator )
                    .append( getString( R.string.metadata_peak_listeners, Integer.valueOf( metadata.peakListeners ) ) )
                    .append( lineSeparator )
                    .append( getString( R.string.metadata_max_listeners, Integer.valueOf( metadata.maxListeners ) ) )
                    .append( lineSeparator )
                    .append( getString( R.string.metadata_bitrate, Integer.valueOf( metadata.bitrate ) ) )
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows pause only when buttonsEnabled is true and the service plays this playlist, and play
     * in every other case, so exactly one of the two is visible. Buttons are looked up lazily on
     * first use.
     */
    private void updatePlayPauseButtons( boolean buttonsEnabled )
    {
        // Show pause while playing, play otherwise
        boolean isPlaying = buttonsEnabled && isPlaybackActive();
        if ( playButton == null )
        {
            playButton = (ImageButton)findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            if ( isPlaying )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            if ( isPlaying )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    // True unless the url is the one whose metadata last failed
    private boolean shouldFetchMetadata( String url )
    {
        // A null url is never fetched.
        return url != null && !url.equals( lastBadHtml );
    }

    private boolean cacheFileExists( String fileName )
    {
        // True only when the cache service is bound, the name is non-empty and the file at the
        // path the service reports exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File( audioCacheService.getFilePath( fileName ) ).exists();
    }

    /**
     * First step of the ringtone flow on systems that restrict settings writes: after confirmation
     * it opens the system write-settings screen for this package with request code 50, and
     * onActivityResult picks up the stored request when the user returns.
     */
    private void requestWriteSettingsPermission( int permissionType, int listItemPosition )
    {
        this.permissionType = permissionType;
        this.permissionTrackIndex = listItemPosition;
        showConfirmDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which )
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Radio45110.this.permissionType = -1;
                            Radio45110.this.permissionTrackIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                            intent.setData( Uri.parse( "package:quavonix.british.radio.ws" ) );
                            startActivityForResult( intent, 50 );
                            return;
                        default:
                            Radio45110.this.permissionType = -1;
                            Radio45110.this.permissionTrackIndex = -1;
                            return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        Radio45110.this.permissionType = -1;
                        Radio45110.this.permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Empty or null text is ignored rather than showing a blank toast.
     */
    private void showToast( String text )
    {
        if ( text != null && text.length() > 0 )
        {
            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null )
            {
                toast.setText( text );
                toast.show();
            }
        }
    }

    // Hands the playlist to the service, keeping the service's current track selected
    private void setServicePlaylistAndUpdateIndex( Playlist newPlaylist )
    {
        // If the service's playlist has the same identity but different content, its current track
        // is located in the new playlist, first as the same item and then by uri, and made current
        // there. A service playlist with a different identity causes an early return, so the new
        // playlist is not handed over at all. The player state is copied across before the service
        // takes the new object.
        if ( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                Playlist.isLoggingEnabled();
                if ( !servicePlaylist.isEqualTo( playlist ) )
                {
                    if ( !servicePlaylist.isSamePlaylist( newPlaylist ) )
                    {
                        return;
                    }
                    // The service's own index is kept when it still points at the item being
                    // played; otherwise it is looked up, and -1 leaves the new playlist's index
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ( index == -1 || !AudioItem.isSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            index = newPlaylist.indexOf( currentItem );
                            if ( index == -1 )
                            {
                                index = newPlaylist.indexOfUri( currentItem.uri );
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex( index ) )
                    {
                        newPlaylist.setCurrentIndex( index );
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.playerType = 3;
        }
    }

    /**
     * A control colour of -1 means it is resolved from the theme's toolbar colours; any other
     * value is used as given. The active colour is the theme's secondary text colour derived from
     * it. Play, pause and stop icons are tinted with SRC_IN, and title and time text take the same
     * colour.
     */
    private void applyToolbarColors( int controlColor )
    {
        // Set control color
        if ( controlColor == -1 )       // no parameter
        {
            int id = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
            // If the theme has no toolbar attribute and -1 was passed, the previous controlColor
            // stays in effect.
            if ( id != 0 )
            {
                controlColor = ThemeUtils.getTextColor( ThemeUtils.getToolbarColors( this, id ) );
                this.controlColor = controlColor;
            }
        }
        else
        {
            this.controlColor = controlColor;
        }

        activeControlColor = this.controlColor;
        int id = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
        if ( id != 0 )
        {
            activeControlColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getToolbarColors( this, id ), this.controlColor );
        }

        // Play button
        ImageView imageView = (ImageView)findViewById( R.id.play );
        if ( imageView != null )
        {
            imageView.setColorFilter( this.controlColor, PorterDuff.Mode.SRC_IN );
        }

        // Pause button
        imageView = (ImageView)findViewById( R.id.pause );
        if ( imageView != null )
        {
            imageView.setColorFilter( this.controlColor, PorterDuff.Mode.SRC_IN );
        }

        // Title
        TextView textView = (TextView)findViewById( R.id.track_title );
        if ( textView != null )
        {
            textView.setTextColor( this.controlColor );
        }

        // Time
        textView = (TextView)findViewById( R.id.time_current );
        if ( textView != null )
        {
            textView.setTextColor( this.controlColor );
        }

        // Stop button
        imageView = (ImageView)findViewById( R.id.stop );
        if ( imageView != null )
        {
            imageView.setColorFilter( this.controlColor, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones only, that the device has telephony, each
     * failure ending with a long toast. On success SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFor( int trackItemIndex, int ringtoneType )
    {
        // See if we have SD card for sound file
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
        {
            if ( playlist != null )
            {
                AudioItem item;

                // See if we have a valid item index
                if ( playlist.isValidIndex( trackItemIndex ) )
                {
                    item = playlist.getItem( trackItemIndex );
                }
                else
                {
                    item = null;
                }

                if ( item != null )
                {
                    if ( item.type.isLiveStream() )
                    {
                        // Can not set live stream
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, ringtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
                        return;
                    }
                    // Only the ringtone type needs a phone; notification and alarm sounds can be
                    // set on devices without telephony.
                    if ( !hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
                    {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        return;
                    }

                    // Start service to set the sound
                    Intent intent = new Intent( this, SetRingtoneService.class );
                    intent.putExtra( "quavonix.british.radio.ws.SetRingtoneService.AUDIO_ITEM", item );
                    intent.putExtra( "quavonix.british.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                    intent.putExtra( "quavonix.british.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                    startService( intent );
                    return;
                }
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                return;
            }
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }
        Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, ringtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
    }

    /**
     * Looks up the time view lazily; if the layout has none, the text is dropped.
     */
    private void setTimeText( String time )
    {
        if ( timeView == null )
        {
            timeView = (TextView)findViewById( R.id.time_current );
        }
        if ( timeView != null )
        {
            timeView.setText( time );
        }
    }

    /**
     * Makes the index current in the playlist, and if the adapter has an item there, hands the
     * playlist to the service and starts its play action with TRACK_INDEX. When not yet bound it
     * binds and leaves the UI update to onServiceConnected.
     */
    private void playTrack( int index )
    {
        if ( playlist != null )
        {
            playlist.setCurrentIndex( index );
        }

        // recyclerView must already be set by onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ( ( adapter != null ? (AudioItem)adapter.getItem( index ) : null ) != null && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
            audioService.setAutoPlay( false );

            // Start service to play track
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "quavonix.british.radio.ws.extra.TRACK_INDEX", index );
            startService( intent );

            // Clearing the cached title view makes updatePlaybackUi fetch the service's
            // now-playing text again, because it only sets the title while titleView is null.
            titleView = null;
            if ( !serviceBound )
            {
                serviceBinding = true;
                bindService( intent, playbackConnection, BIND_AUTO_CREATE );
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle( String title )
    {
        // statusText is updated before the view lookup, so the title survives in saved state even
        // when no title view exists.
        statusText = title;
        if ( titleView == null )
        {
            titleView = (TextView)findViewById( R.id.track_title );
        }
        if ( titleView != null )
        {
            titleView.setText( title );
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String ringtoneTypeName( int ringtoneManagerType )
    {
        int stringId;
        if ( ringtoneManagerType != RingtoneManager.TYPE_ALARM )
        {
            switch ( ringtoneManagerType )
            {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + ringtoneManagerType );
            }
        }
        else
        {
            stringId = R.string.alarm_sound;
        }
        return getString( stringId );
    }

    private static String analyticsEventName()
    {
        // Lower-cases the activity type, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a named playlist shell with the current shuffle mode and repeat off, publishes it
     * through the manager's static setter, and starts the manager's EXPAND action with the
     * resource array ids and the file to save to. The refresh spinner runs until PLAYLIST_EXPANDED
     * or an expand error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent( "quavonix.british.radio.ws.Radio45110.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio45110_PlaylistManager.class );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.name = "Radio45110/radio_playlist_306227_271569_45110";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio45110_PlaylistManager.setCurrentPlaylist( expander.build() );
        intent.putExtra( "quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio45110_track_files );
        intent.putExtra( "quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio45110_track_titles );
        intent.putExtra( "quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio45110_track_descriptions );
        intent.putExtra( "quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio45110_track_types );
        intent.putExtra( "quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45110_playlist.json" );
        intent.putExtra( "quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, scrolls back to the
     * "listIndex" position saved by savePlaybackState, and then settles any auto-play request once
     * the service is bound.
     */
    private void refreshPlaylistView()
    {
        if ( recyclerView == null )
        {
            return;
        }

        // Manage the list adapter
        if ( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_radio45110 ) );
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.setPlaylist( playlist );
            }
        }

        // Scroll to previously visible topmost item
        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            int firstPos = prefs.getInt( "listIndex", 0 );
            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition( firstPos );
            }
        }

        if ( playlist != null && audioService != null )
        {
            // Check for pending auto-play request
            if ( autoPlayIndex >= 0 )
            {
                boolean isPlaylistLoaded = playlist.isSamePlaylist( audioService.getPlaylist() );
                // && binds tighter than ||, so playback starts if the service is stopped, or
                // paused on a different playlist; a service paused on this playlist or playing
                // anything is left alone, but the request is still consumed.
                if ( audioService.isStopped() || audioService.isPaused() && !isPlaylistLoaded )
                {
                    playTrack( autoPlayIndex );
                }
                autoPlayIndex = -1;
            }
            else
            {
                // With nothing pending the method returns early; pendingAutoPlay is already false
                // then.
                if ( !pendingAutoPlay )
                {
                    return;
                }
                boolean isPlaylistLoaded = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || audioService.isPaused() && !isPlaylistLoaded )
                {
                    playTrack( 0 );
                }
            }
            pendingAutoPlay = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file shared with other audio screens that read the same name; the
        // list position instead goes to this activity's own getPreferences file.
        return getSharedPreferences( "quavonix.british.radio.ws.AudioActivity", MODE_PRIVATE );
    }

    private Playlist.ShuffleMode currentShuffleMode()
    {
        // The local starts as null, so lookup order is the playlist's mode, then the service's
        // mode, then SEQUENTIAL; the playlist's mode is returned even when it is null.
        Playlist.ShuffleMode shuffleMode = null;
        if ( shuffleMode == null )
        {
            if ( playlist != null )
            {
                return playlist.shuffleMode;
            }
            if ( audioService != null )
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible list row, or 0 when none is, plus the playlist's player state
     * and current track; called from onPause and before a refresh.
     */
    private void savePlaybackState()
    {
        if ( layoutManager != null )
        {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( firstPos == RecyclerView.NO_POSITION )
            {
                firstPos = 0;
            }
            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putInt( "listIndex", firstPos );
                    if ( playlist != null )
                    {
                        // playlist.playerState must not be null here or name() throws.
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaybackActive()
    {
        // The guard used by all service-driven UI updates: true only when the service is bound and
        // playing from a playlist that isSamePlaylist matches with this one.
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    private void stopBlinking()
    {
        // Leaves the time visible after stopping, whatever phase the blink was in.
        if ( titleBlinker != null && timeView != null )
        {
            titleBlinker.stop();
            timeView.setVisibility( View.VISIBLE );
        }
    }

    private boolean canWriteSettings()
    {
        // Before Android M there is no per-app write-settings permission, so writing is treated as
        // allowed.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            return Settings.System.canWrite( this );
        }
        return true;
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
        // A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE reports
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a spinner, or, if the menu is not built yet,
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if ( refreshItem != null )
        {
            MenuItemCompat.expandActionView( refreshItem );
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    /**
     * Zeroes the seek bar, looked up lazily, and the time text.
     */
    private void resetProgress()
    {
        if ( seekBar == null )
        {
            seekBar = (SeekBar)findViewById( R.id.seekbar );
        }
        if ( seekBar != null )
        {
            seekBar.setProgress( 0 );
        }
        setTimeText( "0:00" );
    }

    private void stopRefreshSpinner()
    {
        if ( refreshItem != null )
        {
            MenuItemCompat.collapseActionView( refreshItem );
        }
        // The pending request is cleared even when there was no menu item to collapse.
        refreshSpinning = false;
    }

    /**
     * Acts only while the service plays this playlist. The title is set only when titleView is
     * null, the time is shown with a 0:00 fallback, the one-second progress loop is started while
     * playing, and buttons are updated; a paused player passes false, so play is shown.
     */
    private void updatePlaybackUi()
    {
        if ( audioService != null && isPlaybackActive() )
        {
            if ( audioService.hasCurrentTrack() )
            {
                if ( titleView == null )
                {
                    setTrackTitle( audioService.getNowPlayingText() );
                }

                int seconds = audioService.getPosition();
                setTimeText( seconds != -1 ? TimeFormatter.format( seconds ) : "0:00" );

                // Start updating progress
                if ( audioService.isPlaying() && timeView != null )
                {
                    // Started from here on each call while playing, in addition to the loop's own
                    // reposting.
                    timeView.postDelayed( progressUpdater, 1000 );
                }
            }
            else
            {
                setTimeText( "0:00" );
            }
            updatePlayPauseButtons( audioService.isPlaying() );
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent( "quavonix.british.radio.ws.Radio45110.PlaylistManager.action.SAVE", null, this, Radio45110_PlaylistManager.class );
        intent.putExtra( "quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45110_playlist.json" );
        // The playlist travels to the manager through its static current-playlist slot, which must
        // be set before the SAVE intent is handled.
        Radio45110_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    private void startBlinking()
    {
        if ( titleBlinker != null )
        {
            titleBlinker.start();
        }
    }

    @Override
    public final void onItemClick( int id )
    {
        // Negative positions come from rows with no valid adapter position and are ignored.
        if ( id < 0 )
        {
            return;
        }
        playTrack( id );
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu( ContextMenu menu, int id )
    {
        // Each entry uses its group id as the action code read by onContextItemSelected and the
        // row position as its item id; the track info entry is only added when the row has an
        // item.
        if ( playlist != null && playlist.isValidIndex( id ) )
        {
            AudioItem item = playlist.getItem( id );
            if ( item != null )
            {
                menu.setHeaderTitle( item.title );
                menu.add( 6, id, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            // The ringtone entry also needs telephony, matching the check in setRingtoneFor.
            if ( ringtoneAllowed && hasPhoneService() )
            {
                menu.add( 1, id, 0, R.string.audio_context_menu_ringtone );
            }
            if ( notificationAllowed )
            {
                menu.add( 2, id, 0, R.string.audio_context_menu_notification_sound );
            }
            if ( alarmAllowed )
            {
                menu.add( 3, id, 0, R.string.audio_context_menu_alarm_sound );
            }
            if ( shareAllowed )
            {
                menu.add( 4, id, 0, R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Radio45110_activity_title );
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
        // Parent activity class names are read from a resource array.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Request code 50 is the return from the system write-settings screen; if access is now
        // allowed and a request is pending, the flow moves on to the storage permission step,
        // otherwise the request is dropped.
        if ( requestCode == 50 )
        {
            if ( canWriteSettings() )
            {
                if ( permissionType != -1 && permissionTrackIndex != -1 )
                {
                    requestStoragePermission( permissionType, permissionTrackIndex );
                }
            }
            else
            {
                // Clear pending ringtone logic info
                permissionType = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches control button taps by view id.
     */
    @Override
    public void onClick( View view )
    {
        if ( view == null )
        {
            return;
        }

        int itemId = view.getId();

        Intent intent;
        if ( itemId == R.id.play )
        {
            if ( audioService != null )
            {
                // The service gets this activity's playlist before PLAY, so the current index or 0
                // without a playlist decides the track.
                audioService.setPlaylist( playlist );
                audioService.playerType = 3;

                // Start service to play track
                intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra( "quavonix.british.radio.ws.extra.TRACK_INDEX", currentIndex );
                intent.putExtra( "quavonix.british.radio.ws.extra.PLAYER_TYPE", 3 );
                startService( intent );
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if ( itemId == R.id.pause )
        {
            if ( audioService != null )
            {
                // Start service to pause the player
                intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                startService( intent );
            }
        }
        else if ( itemId == R.id.stop )
        {
            if ( audioService != null )
            {
                // Start service to stop the player
                intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                startService( intent );
            }
        }
        else if ( itemId == R.id.prev )
        {
            // While the service plays this playlist, previous and next are sent to it; otherwise
            // only the local selection moves and the list is redrawn.
            if ( isPlaybackActive() )
            {
                intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                startService( intent );
            }
            else    // Not in service. Go to previous track.
            {
                if ( playlist != null )
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
        }
        else if ( itemId == R.id.next )
        {
            if ( isPlaybackActive() )
            {
                intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                startService( intent );
            }
            else    // Not in service. Go to next track.
            {
                if ( playlist != null )
                {
                    playlist.next( Playlist.AdvanceReason.MANUAL );

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
        }
        else if ( itemId == R.id.indicator_shuffle )
        {
            // Toggles between SEQUENTIAL and SHUFFLE; a null current mode counts as not SEQUENTIAL
            // and turns shuffle off.
            if ( currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
            {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
            }
            else
            {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
            }
        }
        else if ( itemId == R.id.indicator_repeat )
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF.
            switch ( playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF )
            {
            case ALL_TRACKS:
                setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                break;
            case OFF:
                setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                break;
            case ONE_TRACK:
                setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                break;
            default:
                break;
            }
        }
    }

    /**
     * Carries out the context entries; the group id picks the action and the item id is the
     * playlist position. Unknown groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        int id = item.getItemId();
        if ( id == -1 )
        {
            return super.onContextItemSelected( item );
        }

        Intent intent;
        switch ( item.getGroupId() )
        {
        case 6:     // Track info
            if ( playlist != null )
            {
                AudioItem item1 = playlist.getItem( id );
                if ( item1 != null )
                {
                    item1.type.isLiveStream();
                    // Storing the item before showDialog(3) matters: onPrepareDialog for the
                    // progress dialog reads it to start the fetch.
                    trackInfoItem = item1;
                    showDialog( 3 );
                }
            }
            return true;
        case 1:     // Ringtone
            if ( ringtoneAllowed )
            {
                // Ringtone, notification and alarm share one chain: write-settings access first,
                // then storage permission, then SetRingtoneService.
                if ( canWriteSettings() )
                {
                    requestStoragePermission( 1, id );
                }
                else
                {
                    requestWriteSettingsPermission( 1, id );
                }
            }
            return true;
        case 2:     // Notification sound
            if ( notificationAllowed )
            {
                if ( canWriteSettings() )
                {
                    requestStoragePermission( 2, id );
                }
                else
                {
                    requestWriteSettingsPermission( 2, id );
                }
            }
            return true;
        case 3:     // Alarm sound
            if ( alarmAllowed )
            {
                if ( canWriteSettings() )
                {
                    requestStoragePermission( 3, id );
                }
                else
                {
                    requestWriteSettingsPermission( 3, id );
                }
            }
            return true;
        case 4:     // Share
            if ( shareAllowed )
            {
                intent = null;
                if ( playlist != null )
                {
                    AudioItem item2 = playlist.getItem( id );
                    if ( item2 != null )
                    {
                        String text = describeTrack( item2 );
                        if ( text.length() == 0 )
                        {
                            // Falls back to the app name when the track text is empty.
                            text = getString( R.string.listening_to, AppText.getText( this, appNameResId ) );
                        }
                        intent = new Intent( Intent.ACTION_SEND );
                        intent.setType( "text/plain" );
                        intent.putExtra( Intent.EXTRA_TEXT, text );
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }

                if ( intent != null )
                {
                    startActivity( intent );
                }
            }
            return true;
        // Cache then play: downloads a non-live cacheable track and lets the cache service fire a
        // prepared PLAY intent when the file is ready.
        case 11:    // Cache, then play
            if ( playlist != null )
            {
                AudioItem item2 = playlist.getItem( id );
                if ( item2 != null && item2.isCacheable() && !item2.type.isLiveStream() )
                {
                    // Each PendingIntent gets its own request code from RequestCodes, because
                    // PendingIntents whose intents differ only in extras are otherwise treated as
                    // one and would share stale extras.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = item2.title;
                    Intent playIntent = new Intent( "quavonix.british.radio.ws.audio.action.PLAY", null, this, AudioService.class );
                    playIntent.putExtra( "quavonix.british.radio.ws.extra.TRACK_INDEX", id );
                    playIntent.putExtra( "quavonix.british.radio.ws.extra.PLAYER_TYPE", 3 );
                    if ( currentPlaylist != null )
                    {
                        playIntent.putExtra( "quavonix.british.radio.ws.extra.PLAYLIST_ID", currentPlaylist.id );
                    }
                    playIntent.putExtra( "quavonix.british.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio45110_PlaylistManager.getActionPrefix() );
                    if ( title != null && !title.isEmpty() )
                    {
                        playIntent.putExtra( "quavonix.british.radio.ws.extra.TITLE", title );
                    }
                    Intent loadIntent = Radio45110_PlaylistManager.createLoadIntent( this, "Radio45110_playlist.json" );
                    // A nested PendingIntent lets the audio service reload this playlist file by
                    // itself if it no longer holds the playlist when playback starts.
                    playIntent.putExtra( "quavonix.british.radio.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );

                    // Fired by the cache service when the cached file is available
                    PendingIntent pi = PendingIntent.getService( this, requestCode, playIntent, 0 );
                    if ( pi == null )
                    {
                        Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                        return true;
                    }
                    // Goes through the bound cache service when available, else starts
                    // AudioCacheService with the same data as intent extras.
                    if ( audioCacheService != null )
                    {
                        audioCacheService.queueDownload( item2.uri, false, true, pi );
                    }
                    else
                    {
                        intent = new Intent( "quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                        intent.putExtra( "quavonix.british.radio.ws.extra.FROM_URI", item2.uri );
                        intent.putExtra( "quavonix.british.radio.ws.extra.AUTOPLAY", true );
                        intent.putExtra( "quavonix.british.radio.ws.extra.AUTOPLAY_INTENT", pi );
                        startService( intent );
                    }
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            return true;
        case 12:    // Pin (also downloads)
            if ( playlist != null )
            {
                AudioItem item2 = playlist.getItem( id );
                if ( item2 != null && item2.isCacheable() && !item2.type.isLiveStream() )
                {
                    // Pinning downloads without auto-play, by direct call when bound or by intent
                    // otherwise.
                    if ( audioCacheService != null )
                    {
                        audioCacheService.download( item2.uri );
                        return true;
                    }
                    intent = new Intent( "quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                    intent.putExtra( "quavonix.british.radio.ws.extra.FROM_URI", item2.uri );
                    intent.putExtra( "quavonix.british.radio.ws.extra.AUTOPLAY", false );
                    startService( intent );
                }
            }
            return true;
        case 13:    // Unpin
            // Unpinning works only while the cache service is bound; otherwise the entry does
            // nothing.
            if ( playlist != null && audioCacheService != null )
            {
                AudioItem item2 = playlist.getItem( id );
                if ( item2 != null )
                {
                    audioCacheService.cancelDownload( item2.uri );
                }
            }
            return true;
        case 14:
        case 15:
            playTrack( id );
            analyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        case 16:    // Pause if item is current in service playlist
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            if ( audioService != null && playlist != null
                    && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( id ) )
            {
                audioService.playerType = 3;
                audioService.setAutoPlay( false );
                intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                startService( intent );
            }
            return true;
        case 17:    // Stop if item is current in service playlist
            if ( audioService != null && playlist != null
                    && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( id ) )
            {
                audioService.playerType = 3;
                audioService.setAutoPlay( false );
                intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                startService( intent );
            }
            return true;
        case 18:    // Restart: back to 0 in the player and in the cache
            if ( audioService != null && playlist != null )
            {
                boolean changed = false;
                // The player seeks to 0 only when the item is the current track of the service's
                // playlist. The stored progress is reset whenever the cache service is bound.
                if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( id ) )
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );
                    audioService.seekTo( 0 );
                    if ( audioCacheService != null )
                    {
                        audioCacheService.setProgress2( playlist.getUri( id ), 0 );
                    }
                    changed = true;
                }
                else if ( audioCacheService != null )
                {
                    audioCacheService.setProgress2( playlist.getUri( id ), 0 );
                    changed = true;
                }
                // The list is redrawn so the row shows its reset progress.
                if ( changed )
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        case 19:    // Delete cached file
            if ( playlist != null )
            {
                AudioItem item2 = playlist.getItem( id );
                if ( item2 != null )
                {
                    // Deletion uses the bound service or, failing that, a DELETE intent to
                    // AudioCacheService.
                    if ( audioCacheService != null )
                    {
                        audioCacheService.deleteCached( item2.uri );
                        return true;
                    }
                    intent = new Intent( "quavonix.british.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                    intent.putExtra( "quavonix.british.radio.ws.extra.FROM_URI", item2.uri );
                    startService( intent );
                }
            }
            return true;
        default:
            return super.onContextItemSelected( item );
        }
    }

    /**
     * Order matters: controls and list are set up, saved state restored, the launch intent read,
     * and only then is the playlist loaded or built, so refreshPlaylistView finds the views and
     * auto-play index it needs.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        broadcastManager = LocalBroadcastManager.getInstance( this );

        // Title
        setToolbarTitle( R.string.Radio45110_activity_title );

        // Music controls
        ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
        if ( stub != null )
        {
            // The stub is inflated with the radio controls layout; setInflatedId(-1) lets the
            // inflated root keep its own id.
            stub.setLayoutResource( R.layout.radio_controls );
            stub.setInflatedId( -1 );
            if ( stub.inflate() == null )
            {
                stub.setVisibility( View.GONE );
            }
        }

        // Play button
        if ( playButton == null )
        {
            playButton = (ImageButton)findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }

        // Pause button
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        // Stop button
        if ( stopButton == null )
        {
            stopButton = (ImageButton)findViewById( R.id.stop );
        }
        if ( stopButton != null )
        {
            stopButton.setOnClickListener( this );
        }

        // The layout must contain the recycler view; setHasFixedSize lets it skip re-measuring its
        // own size when items change.
        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        // Layout manager
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if ( appNameResId == -1 )
        {
            appNameResId = AppText.getDefaultResId( this );
        }

        // Restore
        boolean restoringTrackInfo;
        if ( savedInstanceState != null )
        {
            restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            // A fetch that was still running is restarted, and its presence alone forces
            // restoringTrackInfo so the playlist reloads immediately.
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( trackInfoItem != null )
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            // Status
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null )
            {
                setTrackTitle( statusText );
            }

            refreshSpinning = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else
        {
            restoringTrackInfo = false;
        }

        // Check intent
        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play track, so recreating after rotation does not
        // start playback again.
        if ( intent != null && savedInstanceState == null )
        {
            autoPlayIndex = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        pendingAutoPlay = false;
        // When the manager is not already expanding, either a load is requested or a static
        // playlist is built from resources and shown; otherwise the restored flags stand and the
        // spinner resumes.
        if ( !Radio45110_PlaylistManager.isExpanding( this ) )
        {
            // Get indication whether playlist can be expanded
            playlistExpandable = Playlist.isExpandable( this, R.array.Radio45110_track_types, R.array.Radio45110_track_files );

            if ( playlistExpandable )
            {
                needRefresh = true;

                // Reload at once while track info is shown or pending, otherwise accept a playlist up to a day old
                loadPlaylist( !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L );
            }
            else
            {
                // No tracks require playlist expansion. Build the playlist directly.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.name = "Radio45110/radio_playlist_306227_271569_45110";
                // fromResources returns the expander that the remaining settings are applied to.
                expander = expander.fromResources( this, R.array.Radio45110_track_files, R.array.Radio45110_track_titles, R.array.Radio45110_track_descriptions, R.array.Radio45110_track_types );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            if ( savedInstanceState == null )
            {
                // Saved flags are missing on a fresh start, so expandability is recomputed here.
                playlistExpandable = Playlist.isExpandable( this, R.array.Radio45110_track_types, R.array.Radio45110_track_files );
                needRefresh = playlistExpandable;
            }

            if ( Radio45110_PlaylistManager.isExpanding( this ) )
            {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Ads
        AdManager.showContentAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

        Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        if ( display != null )
        {
            lastRotation = display.getRotation();
        }

        // Theming
        applyToolbarColors( -1 );
    }

    /**
     * Managed dialogs: 2 shows track info in a view kept in trackInfoView for onPrepareDialog to
     * fill, 3 is the indeterminate progress dialog whose preparation starts the fetch. Because
     * these go through showDialog, the activity recreates them after a configuration change.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        switch ( id )
        {
        case 2:
            trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
            return new AlertDialog.Builder( this )
                    .setTitle( R.string.track_info_dialog_title )
                    .setView( trackInfoView )
                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            showingTrackInfo = false;
                        }
                    } )
                    .setOnCancelListener( new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel( DialogInterface dialog )
                        {
                            showingTrackInfo = false;
                        }
                    } )
                    .create();
        case 3:
            ProgressDialog dialog = new ProgressDialog( this );
            dialog.setMessage( getString( R.string.getting_track_info ) );
            dialog.setIndeterminate( true );
            dialog.setOnCancelListener( new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel( DialogInterface dialog )
                {
                    // Cancelling removes the dialog so the next showDialog(3) builds a fresh one
                    // and starts a new fetch.
                    if ( trackInfoTask != null )
                    {
                        trackInfoTask.cancel( true );
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog( 3 );
                    }
                }
            } );
            return dialog;
        default:
            return super.onCreateDialog( id );
        }
    }

    /**
     * Inflates the menu, keeps share as an always-shown action when shareVisible, and keeps the
     * refresh item only while needRefresh, restarting a spinner request recorded earlier.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.radio_list_options_menu, menu );

        // Share
        if ( shareVisible )
        {
            MenuItem share = menu.findItem( R.id.share );
            if ( share != null )
            {
                share.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( share != null )
                {
                    share.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    share.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        // Refresh spinner
        if ( needRefresh )
        {
            refreshItem = menu.findItem( R.id.refresh );
            if ( refreshSpinning )
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        // Delegates to the superclass variant that takes the inflater, passing false.
        return super.onCreateOptionsMenu( menuInflater, menu, false );
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showContentAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
    }

    @Override
    protected void onDestroy()
    {
        // The fetch is cancelled so its callback does not try to show dialogs on a destroyed
        // activity.
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items left unhandled, including both shuffle choices, are also offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        Intent intent;
        boolean handled;
        switch ( item.getItemId() )
        {
        case R.id.goto_current_track:
            Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
            handled = true;
            break;

        case R.id.refresh:
            // The list position is saved before expansion replaces the playlist and
            // refreshPlaylistView scrolls back to it.
            savePlaybackState();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if ( playlist != null )
            {
                setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if ( playlist != null )
            {
                setRepeatMode( Playlist.RepeatMode.OFF, null );
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if ( playlist != null )
            {
                setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share:
            String text = "";

            // Listening to text
            if ( audioService != null && audioService.hasCurrentTrack() )
            {
                String trackTitle = audioService.getNowPlayingText();
                if ( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals( getString( R.string.no_track ) ) )
                {
                    text = getString( R.string.listening_to, trackTitle );
                }
                AudioItem item1 = audioService.getCurrentItem();
                if ( item1 != null && item1.hasShareableUri() )
                {
                    if ( text.length() > 0 )
                    {
                        text += " ";
                    }
                    text += item1.uri;
                }
            }
            else if ( playlist != null && playlist.getCurrentIndex() != -1 )
            {
                text = describeTrack( playlist.getCurrentItem() );
            }
            if ( text.length() == 0 )
            {
                text = getString( R.string.listening_to, AppText.getText( this, appNameResId ) );
            }

            // Send intent for sharing
            intent = new Intent( Intent.ACTION_SEND );
            intent.setType( "text/plain" );
            intent.putExtra( Intent.EXTRA_TEXT, text );
            startActivity( intent );

            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
            handled = false;
            break;

        case R.id.stop:
            // Start service to stop playback
            if ( audioService != null )
            {
                intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                startService( intent );
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if ( !handled )
        {
            if ( super.onOptionsItemSelected( item ) )
            {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the fetch for dialog 3 according to the
     * item type.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );
        if ( id == 2 )
        {
            // Each section below shows heading, divider and text only when its text is non-empty
            // and hides all three otherwise.
            if ( showingTrackInfo && trackInfoView != null )
            {
                TextView titleText = (TextView)trackInfoView.findViewById( R.id.title_text );
                if ( titleText != null )
                {
                    // An empty title shows the track_has_no_title string.
                    titleText.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );
                }

                // Artist
                View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                View artistLine = trackInfoView.findViewById( R.id.artist_line );
                TextView artistText = (TextView)trackInfoView.findViewById( R.id.artist_text );
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if ( artistHeading != null )
                    {
                        artistHeading.setVisibility( View.VISIBLE );
                    }
                    if ( artistLine != null )
                    {
                        artistLine.setVisibility( View.VISIBLE );
                    }
                    if ( artistText != null )
                    {
                        artistText.setText( trackInfoArtist );
                        artistText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( artistHeading != null )
                    {
                        artistHeading.setVisibility( View.GONE );
                    }
                    if ( artistLine != null )
                    {
                        artistLine.setVisibility( View.GONE );
                    }
                    if ( artistText != null )
                    {
                        artistText.setVisibility( View.GONE );
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                View albumLine = trackInfoView.findViewById( R.id.album_line );
                TextView albumText = (TextView)trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if ( albumHeading != null )
                    {
                        albumHeading.setVisibility( View.VISIBLE );
                    }
                    if ( albumLine != null )
                    {
                        albumLine.setVisibility( View.VISIBLE );
                    }
                    if ( albumText != null )
                    {
                        albumText.setText( trackInfoAlbum );
                        albumText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( albumHeading != null )
                    {
                        albumHeading.setVisibility( View.GONE );
                    }
                    if ( albumLine != null )
                    {
                        albumLine.setVisibility( View.GONE );
                    }
                    if ( albumText != null )
                    {
                        albumText.setVisibility( View.GONE );
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                View yearLine = trackInfoView.findViewById( R.id.year_line );
                TextView yearText = (TextView)trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if ( yearHeading != null )
                    {
                        yearHeading.setVisibility( View.VISIBLE );
                    }
                    if ( yearLine != null )
                    {
                        yearLine.setVisibility( View.VISIBLE );
                    }
                    if ( yearText != null )
                    {
                        yearText.setText( trackInfoYear );
                        yearText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( yearHeading != null )
                    {
                        yearHeading.setVisibility( View.GONE );
                    }
                    if ( yearLine != null )
                    {
                        yearLine.setVisibility( View.GONE );
                    }
                    if ( yearText != null )
                    {
                        yearText.setVisibility( View.GONE );
                    }
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                TextView shoutcastText = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if ( shoutcastHeading != null )
                    {
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    }
                    if ( shoutcastLine != null )
                    {
                        shoutcastLine.setVisibility( View.VISIBLE );
                    }
                    if ( shoutcastText != null )
                    {
                        shoutcastText.setText( trackInfoShoutcast );
                        shoutcastText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( shoutcastHeading != null )
                    {
                        shoutcastHeading.setVisibility( View.GONE );
                    }
                    if ( shoutcastLine != null )
                    {
                        shoutcastLine.setVisibility( View.GONE );
                    }
                    if ( shoutcastText != null )
                    {
                        shoutcastText.setVisibility( View.GONE );
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                TextView descriptionText = (TextView)trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if ( descriptionHeading != null )
                    {
                        descriptionHeading.setVisibility( View.VISIBLE );
                    }
                    if ( descriptionLine != null )
                    {
                        descriptionLine.setVisibility( View.VISIBLE );
                    }
                    if ( descriptionText != null )
                    {
                        descriptionText.setText( trackInfoDescription );
                        descriptionText.setVisibility( View.VISIBLE );

                        // Restore scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                        if ( scrollView != null )
                        {
                            // Posting the scroll lets it run after the dialog is laid out;
                            // scrolling earlier would be clamped against an unmeasured view.
                            scrollView.post( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                        // Returning here skips nothing further; this is the last section of dialog
                        // 2.
                        return;
                    }
                }
                else
                {
                    if ( descriptionHeading != null )
                    {
                        descriptionHeading.setVisibility( View.GONE );
                    }
                    if ( descriptionLine != null )
                    {
                        descriptionLine.setVisibility( View.GONE );
                    }
                    if ( descriptionText != null )
                    {
                        descriptionText.setVisibility( View.GONE );
                    }
                }
                return;
            }
        }
        else if ( id == 3 )
        {
            final AudioItem item = trackInfoItem;
            if ( item != null )
            {
                // Live streams fetch listener statistics unless their uri failed last time, in
                // which case the dialog opens at once with empty metadata.
                if ( item.type.isLiveStream() )
                {
                    if ( shouldFetchMetadata( item.uri ) )
                    {
                        trackInfoItem = item;
                        ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask( new ShoutcastMetadataTask.Listener()
                        {
                            @Override
                            public void onMetadataLoaded( DownloadResult metadata )
                            {
                                // A failed fetch records the uri as bad and continues with the
                                // empty result, so the dialog still opens.
                                if ( metadata == null )
                                {
                                    lastBadHtml = item.uri;
                                    metadata = DownloadResult.empty();
                                }
                                showTrackInfo( item, metadata );
                            }
                        } );
                        trackInfoTask = metadataTask;
                        metadataTask.execute( new String[] { item.uri } );
                        return;
                    }
                    showTrackInfo( item, DownloadResult.empty() );
                    return;
                }
                trackInfoItem = item;
                // File tracks use tag metadata; the callback clears the pending fetch and posts
                // the dialog switch to the UI thread.
                ShoutcastTreeTask.Listener listener = new ShoutcastTreeTask.Listener()
                {
                    @Override
                    public void onMetadataLoaded( final String title, final String album, final String artist, final String year )
                    {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if ( handler != null )
                        {
                            handler.post( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog( 3 );
                                    // A tag that the file lacks comes as null; a missing title
                                    // falls back to the playlist item's own.
                                    trackInfoTitle = title != null ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog( 2 );
                                }
                            } );
                        }
                    }
                };
                // Asset tracks are opened from the app's assets, under the playlist folder when it
                // is non-empty, for example folder "radio" and uri "a.mp3" give "radio/a.mp3".
                if ( item.isAsset() )
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask( listener );
                    trackInfoTask = assetTask;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals( folder ) ? folder + "/" + uri : uri;
                        assetTask.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
                        return;
                    }
                    catch ( IOException e )
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if ( handler != null )
                        {
                            handler.post( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog( 3 );
                                }
                            } );
                        }
                        return;
                    }
                }
                // Other tracks are read from their uri by the remote metadata task.
                RemoteMetadataTask fileTask = new RemoteMetadataTask( listener );
                trackInfoTask = fileTask;
                fileTask.execute( new String[] { item.uri } );
                return;
            }
            // With no item there is nothing to fetch; removal is posted rather than done inside
            // the dialog's own preparation.
            if ( handler != null )
            {
                handler.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog( 3 );
                    }
                } );
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * The request code is the stored permissionType; a granted result sets the sound for the
     * stored row. Every result, including unknown codes, clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        switch ( requestCode )
        {
        case 1:
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
                setRingtoneFor( permissionTrackIndex, RingtoneManager.TYPE_RINGTONE );
            }
            break;
        case 2:
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
                setRingtoneFor( permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
            }
            break;
        case 3:
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
                setRingtoneFor( permissionTrackIndex, RingtoneManager.TYPE_ALARM );
            }
            break;
        default:
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            break;
        }

        // Clear pending ringtone logic info
        permissionType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * For expandable playlists, status EXPANDED triggers a fresh expansion and status SAVED a load
     * accepting a copy up to a day old; other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Auto-load or auto-expand playlist
        if ( playlistExpandable )
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Radio45110_PlaylistManager.getStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED )
            {
                loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate; the scroll offset is taken from the live view only while
     * the dialog is showing, otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // Track info dialog
        if ( trackInfoItem != null )
        {
            outState.putParcelable( "GettingTrackInfo", trackInfoItem );
        }
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if ( showingTrackInfo && trackInfoView != null )
        {
            // Save scroll position
            View svItem = trackInfoView.findViewById( R.id.scrollview );
            if ( svItem != null )
            {
                trackInfoScrollY = svItem.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        outState.putBoolean( "StartProgressWhenActionReady", refreshSpinning );
        outState.putBoolean( "NeedRefreshAction", needRefresh );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        // Status
        outState.putString( "StatusText", statusText );
    }

    /**
     * Reads the player type, binds to the audio service with its START action, and registers the
     * three local receivers, each only when not already registered; the UI update at the end uses
     * the service only if it is still referenced from an earlier bind.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType( this );

        // Bind to the playback service
        if ( !serviceBound && !serviceBinding )
        {
            serviceBinding = true;
            Intent intent = new Intent( "quavonix.british.radio.ws.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "quavonix.british.radio.ws.extra.PLAYER_TYPE", 3 );
            bindService( intent, playbackConnection, BIND_AUTO_CREATE );
        }

        // Receive local broadcasts
        if ( audioReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "quavonix.british.radio.ws.broadcast.STATE_CHANGED" );
            filter.addAction( "quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "quavonix.british.radio.ws.broadcast.POSITION_CHANGED" );
            filter.addAction( "quavonix.british.radio.ws.broadcast.TRACK_CHANGED" );
            filter.addAction( "quavonix.british.radio.ws.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null )
            {
                broadcastManager.registerReceiver( audioReceiver, filter );
            }
        }

        if ( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "quavonix.british.radio.ws.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
            {
                broadcastManager.registerReceiver( ringtoneReceiver, filter );
            }
        }

        if ( playlistReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "quavonix.british.radio.ws.Radio45110.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "quavonix.british.radio.ws.Radio45110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "quavonix.british.radio.ws.Radio45110.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "quavonix.british.radio.ws.Radio45110.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "quavonix.british.radio.ws.Radio45110.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
            {
                broadcastManager.registerReceiver( playlistReceiver, filter );
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels cache
     * work, unbinds, unregisters the receivers and drops cached views so the next start looks them
     * up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if ( playlistExpandable && !Radio45110_PlaylistManager.isSavingOrExpanding( this ) )
        {
            savePlaylist();
        }

        if ( cacheTask != null )
        {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        if ( serviceBound )
        {
            unbindService( playbackConnection );
            serviceBound = false;
            serviceBinding = false;
        }

        if ( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // With titleView null, the next updatePlaybackUi refreshes the title from the service.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady( int backgroundColor, int controlColor )
    {
        // A background of -1 leaves the controls' background as it is, while the control colour is
        // still applied, with -1 meaning the theme colour.
        if ( backgroundColor != -1 )
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById( R.id.music_controls );
            if ( layout != null )
            {
                layout.setBackgroundColor( toolbarColor );
            }
        }
        applyToolbarColors( controlColor );
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( !"quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
                "quavonix.british.radio.ws.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the activity's and
     * is passed on to the service, a missing saved playlist triggers expansion, and an expand
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "quavonix.british.radio.ws.Radio45110.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the old one; a service without a playlist is updated too.
                boolean needUpdateService = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );

                // Get new playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Radio45110_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    // Modes saved with the playlist are kept; only missing ones get the defaults.
                    if ( playlist.repeatMode == null )
                    {
                        playlist.repeatMode = repeatMode;
                    }
                    if ( playlist.shuffleMode == null )
                    {
                        playlist.shuffleMode = shuffleMode;
                    }
                    // The explicit setPlaylist below repeats the hand-over for services that had
                    // no playlist, which setServicePlaylistAndUpdateIndex skips.
                    setServicePlaylistAndUpdateIndex( playlist );

                    // Display track list
                    refreshPlaylistView();
                    // The loaded playlist, with any defaulted modes, is written back through the
                    // manager.
                    savePlaylist();

                    if ( needUpdateService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Update flashing
                    if ( audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlayerState.Paused )
                    {
                        startBlinking();
                    }
                }
                return;
            }
            if ( "quavonix.british.radio.ws.Radio45110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                expandPlaylist();
                return;
            }
            if ( "quavonix.british.radio.ws.Radio45110.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                boolean needUpdateService = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );

                // Get new playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Radio45110_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    // Unlike a load, an expansion resets repeat to OFF and takes the current
                    // shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setServicePlaylistAndUpdateIndex( playlist );

                    // Display track list
                    refreshPlaylistView();

                    if ( needUpdateService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
                return;
            }
            if ( !"quavonix.british.radio.ws.Radio45110.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
                    && "quavonix.british.radio.ws.Radio45110.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // Stop refresh spinner on expand errors
                String statusString = intent.getStringExtra( "quavonix.british.radio.ws.PlaylistManager.extra.STATUS" );
                if ( statusString != null )
                {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusString );
                    switch ( status )
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Mirrors audio service broadcasts into the title, time, buttons, blinking and row indicators.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // Ignore if playback isn't being shown by this activity
            if ( !isPlaybackActive() )
            {
                // Broadcasts about some other playlist are ignored entirely.
                return;
            }
            if ( "quavonix.british.radio.ws.broadcast.STATE_CHANGED".equals( action ) )
            {
                String stateText = intent.getStringExtra( "quavonix.british.radio.ws.extra.STATE" );
                intent.getIntExtra( "quavonix.british.radio.ws.extra.PLAYER_TYPE", 0 );
                // The STATE extra must name a PlayerState constant; Enum.valueOf throws on null or
                // unknown text.
                switch ( AudioService.PlayerState.valueOf( stateText ) )
                {
                case Preparing:
                    if ( audioService != null )
                    {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }
                    updatePlayPauseButtons( true );
                    stopBlinking();
                    if ( seekBar != null )
                    {
                        seekBar.setProgress( 0 );
                    }
                    setTimeText( "0:00" );
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons( false );
                    stopBlinking();
                    // A stopped player blanks the title unless the no_track placeholder is shown.
                    if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                    {
                        setTrackTitle( "" );
                    }
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons( true );
                    stopBlinking();
                    break;
                // Paused shows the play button and blinks the time.
                case Paused:
                    updatePlayPauseButtons( false );
                    startBlinking();
                    break;
                default:
                    break;
                }
                // Rows show per-track state, so the whole list is redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ( "quavonix.british.radio.ws.broadcast.POSITION_CHANGED".equals( action ) )
            {
                if ( seekBar != null )
                {
                    // A broadcast without a position reads as 0 seconds.
                    int seconds = intent.getIntExtra( "quavonix.british.radio.ws.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seconds );
                    setTimeText( TimeFormatter.format( seconds ) );
                    return;
                }
                int seconds = intent.getIntExtra( "quavonix.british.radio.ws.extra.SEEK_POSITION", 0 );
                setTimeText( TimeFormatter.format( seconds ) );
                return;
            }
            if ( "quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String nowPlayingText = intent.getStringExtra( "quavonix.british.radio.ws.extra.NOW_PLAYING_TEXT" );
                // Empty text becomes the no_track placeholder; new text arriving while the player
                // is stopped and a real title is shown clears the title instead.
                if ( nowPlayingText == null || nowPlayingText.length() == 0 )
                {
                    nowPlayingText = getString( R.string.no_track );
                }
                else if ( audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                {
                    nowPlayingText = "";
                }
                setTrackTitle( nowPlayingText );
                return;
            }
            // Only ERROR changes the UI, putting its message in the title; TRACK_CHANGED produces
            // no change here.
            if ( !"quavonix.british.radio.ws.broadcast.TRACK_CHANGED".equals( action )
                    && "quavonix.british.radio.ws.broadcast.ERROR".equals( action ) )
            {
                String errorMessage = intent.getStringExtra( "quavonix.british.radio.ws.extra.ERROR_MESSAGE" );
                if ( errorMessage != null )
                {
                    setTrackTitle( errorMessage );
                }
            }
        }
    }

    /**
     * Background reconciliation of the cache service's per-track records with files on disk and
     * the player's state; returns whether anything changed, and onPostExecute then redraws the
     * list. It reads everything through its activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio45110 activity;

        @Override
        protected final Object doInBackground( Object[] params )
        {
            boolean itemsChanged = false;
            if ( activity.playlist != null && activity.audioCacheService != null )
            {
                // Clean up cache items whose files are gone
                boolean isNetworkConnected = NetworkState.canUseCache();
                boolean isNetworkAvailable = NetworkState.canDownload();
                if ( activity.audioService != null )
                {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    // Outside the service's playlist the empty item stands in, so no row counts as
                    // current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for ( int n = 0; n < itemCount && !isCancelled(); ++n )
                    {
                        AudioItem item = activity.playlist.getItem( n );
                        if ( item != null )
                        {
                            String key = item.uri;
                            boolean isCurrentItem = item.matches( currentItem );

                            if ( activity.audioCacheService.isTracked( key ) )
                            {
                                CacheItem ci = activity.audioCacheService.getItem( key );
                                if ( ci.complete )
                                {
                                    // A complete entry whose file is gone, or whose cache cannot
                                    // be used, is marked incomplete.
                                    if ( !( isNetworkConnected && activity.cacheFileExists( ci.fileName ) ) )
                                    {
                                        activity.audioCacheService.setComplete( key, false );
                                        itemsChanged = true;
                                    }
                                }
                                else if ( ci.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    if ( isNetworkConnected && activity.cacheFileExists( ci.fileName ) )
                                    {
                                        activity.audioCacheService.setComplete( key, true );
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus( key, CacheItem.CacheState.NONE );
                                    }
                                    itemsChanged = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the track is cacheable and not live.
                                if ( isNetworkAvailable && state == CacheItem.CacheState.QUEUED )
                                {
                                    if ( item.isCacheable() && !item.type.isLiveStream() )
                                    {
                                        activity.audioCacheService.download( item.uri );
                                    }
                                }
                                else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) && ( !isCurrentPlaylist || !isCurrentItem ) )
                                {
                                    activity.audioCacheService.setStatus( key, CacheItem.CacheState.STOPPED );
                                    itemsChanged = true;
                                }
                            }

                            // The current track gets STREAMING, PLAYING or PAUSED from the live
                            // player, overriding any change above.
                            if ( isCurrentPlaylist && isCurrentItem )
                            {
                                if ( activity.audioService.isPlaying() )
                                {
                                    if ( activity.audioService.isStreaming() )
                                    {
                                        activity.audioCacheService.setStatus( key, CacheItem.CacheState.STREAMING );
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus( key, CacheItem.CacheState.PLAYING );
                                    }
                                    itemsChanged = true;
                                }
                                else if ( activity.audioService.isPaused() )
                                {
                                    activity.audioCacheService.setStatus( key, CacheItem.CacheState.PAUSED );
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the file checks run; no play-state marks are
                    // changed.
                    int itemCount = activity.playlist.size();
                    for ( int n = 0; n < itemCount && !isCancelled(); ++n )
                    {
                        AudioItem item = activity.playlist.getItem( n );
                        if ( item != null )
                        {
                            String key = item.uri;
                            if ( activity.audioCacheService.isTracked( key ) )
                            {
                                CacheItem ci = activity.audioCacheService.getItem( key );
                                if ( ci.complete )
                                {
                                    if ( isNetworkConnected && activity.cacheFileExists( ci.fileName ) )
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete( key, false );
                                }
                                else
                                {
                                    if ( ci.state != CacheItem.CacheState.DOWNLOADED )
                                    {
                                        continue;
                                    }
                                    if ( isNetworkConnected && activity.cacheFileExists( ci.fileName ) )
                                    {
                                        activity.audioCacheService.setComplete( key, true );
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus( key, CacheItem.CacheState.NONE );
                                    }
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            }
            else if ( activity.playlist != null )
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean( itemsChanged );
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute( Object results )
        {
            Boolean cacheChanged = (Boolean)results;
            // The list is redrawn only for a finished, uncancelled run that changed some entry.
            if ( !isCancelled() && cacheChanged && activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
