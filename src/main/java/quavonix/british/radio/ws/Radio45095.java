/*
 * Plays a radio station playlist through a bound AudioService and keeps the list, transport
 * buttons, track title and elapsed time in step with it. The playlist is either built on the spot
 * from resource arrays or, when expandable, loaded, expanded and saved by
 * Radio45095_PlaylistManager. The manager answers with local broadcasts, which
 * PlaylistManagerReceiver turns into a new playlist handed to the service through adoptPlaylist.
 * Player state comes back through AudioServiceReceiver, and commands go out as intents started on
 * the service. onStart binds and registers the receivers and onStop undoes both, so the two must
 * stay paired. Context menu entries find a track by index to share it, set it as a ringtone after
 * a permission chain, drive the download cache, or fetch metadata into a track info dialog.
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

public class Radio45095 extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {

  /**
   * The play and pause buttons are looked up again in updatePlayPauseButtons whenever these fields
   * are null, so a missing view is skipped rather than failing.
   */
  private ImageButton playButton;
  private ImageButton pauseButton; 
  private ImageButton stopButton;
  /**
   * trackTitleView and seekBar are set to null in onStop, and trackTitleView also in playTrack. A
   * null trackTitleView makes syncPlaybackUi reload the title from the service, and setTrackTitle
   * finds the view again on its next call.
   */
  private TextView trackTitleView;
  private TextView currentTimeView;
  private SeekBar seekBar;
  /**
   * Re-read from PodcastPreferences on every onStart. Every place in this class that tells the
   * service a player type uses the value 3.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Playlist playlist;
  /**
   * The last text given to setTrackTitle, kept even when the view is missing. It is saved across
   * recreation so onCreate can show it again before the service reconnects. It is also compared
   * with R.string.no_track to decide whether a stop blanks the title.
   */
  private String statusText;
  /**
   * These two hold a ringtone request while a permission dialog or the system settings screen is
   * open, and -1 in either means nothing is pending. pendingRingtoneType uses the menu numbering
   * 1, 2, 3, not the 1, 2, 4 that setAsRingtone takes.
   */
  private int pendingTrackIndex = -1;
  private int pendingRingtoneType = -1;

  /**
   * These fields hold the text shown in track info dialog 2. setTrackInfoText fills them, and
   * onSaveInstanceState stores them so a recreated dialog shows the same content.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info dialog 3 is fetching. When it comes back non-null from saved state,
   * onCreate loads the playlist with a max age of 0.
   */
  AudioItem pendingItem;
  /**
   * Vertical scroll of the info dialog's scroll view. It is saved only while dialog 2 is showing,
   * reapplied in onPrepareDialog, and reset to 0 for each new result.
   */
  int trackInfoScrollY;
  /**
   * The running metadata fetch, kept so that cancelling dialog 3 or destroying the activity can
   * cancel it.
   */
  ShoutcastTreeTask infoTask;
  /**
   * A stream URI for which isNewHtml returns false; opening track info for that stream skips the
   * Shoutcast fetch and shows only the basic fields.
   */
  volatile String lastBadHtml;
  private View trackInfoView;
  /**
   * True while dialog 2 is open. Its OK button and cancel clear it, and TrackInfoRefreshTask sets
   * it before showing the dialog.
   */
  boolean showingTrackInfo;
  private int themeColor = 0xdfffffff;
  private int themeAccentColor = 0xdfffffff;
  private int swatchColor;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Whether the playlist goes through Radio45095_PlaylistManager (load, expand, save) instead of
   * being built in place from resources. It decides whether onStop saves and onRestart reloads,
   * and it is kept across recreation.
   */
  private boolean playlistExpandable;
  private boolean configRetained;
  /**
   * Set from the binder in audioConnection and cleared only in onDestroy, so between onStop and
   * the next connection it still points at the last service.
   */
  private AudioService audioService;
  private boolean serviceBound = false;
  /**
   * Set when a bind is requested so that onStart does not bind a second time before
   * onServiceConnected sets serviceBound. onStop clears both flags after unbinding.
   */
  private boolean bindPending = false;
  /**
   * -1 until onCreate fills it from AppText.getDefaultResId. It is used to build the fallback
   * share text from AppText.getText.
   */
  int stationIndex = -1;
  /**
   * A single Toast reused by showToast, so a new message replaces the one on screen instead of
   * queueing behind it.
   */
  private Toast toast = null;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheTask;
  /**
   * Set by cacheConnection. When it is null, the cache menu actions start AudioCacheService with
   * an explicit intent instead of calling it.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private PlaylistLoader pendingLoader;
  private boolean alarmAllowed = false;
  private boolean notificationAllowed = false;
  private boolean ringtoneAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareVisible = true;
  private boolean blinkOn = false;
  /**
   * Created together with the activity on its thread. TrackInfoRefreshTask and TrackInfoErrorTask
   * are posted here so their dialog work runs on that thread.
   */
  private final Handler uiHandler = new Handler();
  private int rotation = -1;
  /**
   * A track index from the launching intent's AutoPlayTrack extra, read only on a fresh start. It
   * is played once both the service and the playlist are present, then reset to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * refreshItem is the menu's refresh entry, or null before the menu is built or when refresh is
   * removed. needRefresh decides whether the entry is kept. refreshAnimating remembers a request
   * to expand its action view until the menu exists. refreshPending asks for track 0 to play once
   * the service or adapter is ready.
   */
  private MenuItem refreshItem;
  private boolean refreshPending;
  private boolean needRefresh;
  private boolean refreshAnimating;
  private static boolean isFirstRun = true;
  private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

  // Toggles the elapsed-time view on and off while playback is paused.
  private Blinker blinkHelper = new Blinker(new Runnable() {
    @Override
    public final void run() {
      // The visibility is applied before blinkOn flips. Starting from false, the first run hides
      // the time, the second shows it, and so on; Blinker decides when each run happens.
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Builds the argument for R.string.listening_to. When there is a title, any artist, album and
   * year are added in parentheses separated by ", ": title "Song", artist "A" and year "1999" give
   * "Song (A, 1999)". A shareable URI is then appended after a space. Without a title the URI
   * alone is used, and with neither the format gets an empty string.
   */
  private String buildListeningText(AudioItem item) {
    String s = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        boolean shouldAddSpace = false;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);
        if (haveArtist || haveAlbum || haveYear) {
          s = title + " (";
          if (haveArtist) {
            s += artist;
            shouldAddSpace = true;
          }
          if (haveAlbum) {
            if (shouldAddSpace) {
              s += ", " + album;
            } else {
              s += album;
            }
            shouldAddSpace = true;
          }
          if (haveYear) {
            if (shouldAddSpace) {
              s += ", " + year;
            } else {
              s += year;
            }
          }
          s += ")";
          title = s;
        }
        if (item.hasShareableUri()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        s = title;
      } else {
        title = item.uri;
        if (title != null && title.length() > 0) {
          s = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, s);
  }

  private static String getAnalyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio45095_activity_title);
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    // -1 means no swatch colour is available. The controls then keep their background, and only
    // the text colour is applied.
    if (toolbarColor != -1) {
      swatchColor = toolbarColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) controls.setBackgroundColor(swatchColor);
    }
    applyToolbarTheme(textColor);
  }

  private void applyToolbarTheme(int textColor) {
    // -1 means no text colour was supplied, so it is resolved from the toolbar_theme attribute. If
    // that attribute resolves to 0, themeColor keeps its previous value, which starts at the
    // declared default.
    if (textColor == -1) {
      int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getToolbarColors(this, themeId));
        themeColor = textColor;
      }
    } else {
      themeColor = textColor;
    }
    themeAccentColor = themeColor;
    // The secondary colour is derived from the toolbar colours and themeColor, so it depends on
    // themeColor being settled above.
    int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      themeAccentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getToolbarColors(this, themeId), themeColor);
    }
    // SRC_IN keeps each icon's shape and replaces its colour with themeColor. Views that the
    // inflated controls lack are skipped.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) textView.setTextColor(themeColor);
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) textView.setTextColor(themeColor);
    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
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
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Created here because onStart registers every receiver on this manager.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio45095_activity_title);

    // The music_controls stub is filled from radio_controls. NO_ID lets the inflated root keep the
    // id from its own layout. The buttons below can only be found after this inflation.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(ViewStub.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton)findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Only set on first creation of this instance; the value feeds the fallback share text.
    if (stationIndex == -1) {
      stationIndex = AppText.getDefaultResId(this);
    }
    boolean configLoaded = false;
    // Restores what onSaveInstanceState wrote, and the keys must match those there. Restoring
    // statusText puts the old title back before the service reconnects.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A pending track info request makes configLoaded true, which selects a max age of 0 for the
      // playlist load below.
      if (pendingItem != null) configLoaded = true;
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
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    // Extras are read only on a fresh start, so a recreated activity does not replay the auto-play
    // request.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    refreshPending = false;
    // When the manager is idle, the playlist is set up here. An expandable one is loaded through
    // the manager, with max age 0 if track info is pending or showing, else 86,400,000 ms (1000 *
    // 60 * 60 * 24, one day). A fixed one is built at once from the four resource arrays and
    // shown.
    if (!Radio45095_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio45095_track_types, R.array.Radio45095_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        loadPlaylist(configLoaded || showingTrackInfo ? 0L : 1000L * 60L * 60L * 24L);
      } else {
        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        // This name is repeated in expandPlaylist, and the two must stay in step.
        pb.name = "Radio45095" + '/' + "radio_playlist_306227_271569_45095";
        pb = pb.fromResources(this,
             R.array.Radio45095_track_files,
             R.array.Radio45095_track_titles,
             R.array.Radio45095_track_descriptions,
             R.array.Radio45095_track_types);
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode = getPlaylistMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.ownerClassName = this.getClass().getName();
        playlist = pb.build();
        refreshPlaylistAdapter();
      }
    } else {
      // The manager is already busy, so this activity waits for its broadcast. A fresh start still
      // works out whether a refresh entry is needed, and a running expansion shows the refresh
      // action.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio45095_track_types, R.array.Radio45095_track_files);
        needRefresh = playlistExpandable;
      }
      if (Radio45095_PlaylistManager.isExpanding(this)) {
        updateRefreshAction();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    applyToolbarTheme(-1);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The pending item is only written when present, so onCreate reads null otherwise.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing. Otherwise the key
    // is left out, and onCreate reads the default 0.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View sv = trackInfoView.findViewById(R.id.scrollview);
        if (sv != null) {
          trackInfoScrollY = sv.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Binds with the START action and player type 3. BIND_AUTO_CREATE creates the service if
    // needed, and the reference arrives in audioConnection.onServiceConnected.
    if (!serviceBound) {
      if (!bindPending) {
        bindPending = true;
        Intent intent = new Intent(
          "quavonix.british.radio.ws.audio.action.START", null, Radio45095.this, AudioService.class);
          intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
    // Each receiver is registered once per start, guarded by its null field. onStop unregisters it
    // and sets it to null, so the next onStart registers it again.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("quavonix.british.radio.ws.broadcast.STATE_CHANGED");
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
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET");
      filter.addAction("quavonix.british.radio.ws.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("quavonix.british.radio.ws.Radio45095.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("quavonix.british.radio.ws.Radio45095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("quavonix.british.radio.ws.Radio45095.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("quavonix.british.radio.ws.Radio45095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("quavonix.british.radio.ws.Radio45095.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // When a service reference survives from an earlier start, the UI is synced from it now. On a
    // first start this returns at once, and onServiceConnected syncs later.
    syncPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is saved on every stop, unless the manager is already saving.
    if (playlistExpandable) {
      if (!Radio45095_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinding clears both flags so that the next onStart binds again.
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      bindPending = false;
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
    // Dropped so later calls look the views up again. A null trackTitleView also makes
    // syncPlaybackUi reload the title.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only an expandable playlist reacts. After an expansion the lists are expanded again, and
    // after a save the file is reloaded with a one-day max age; other statuses do nothing.
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus status = Radio45095_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(1000L * 60L * 60L * 24L);
      }
    }
  }

  /**
   * Receives the bound AudioService, syncs the UI, and then reconciles the activity's playlist
   * with the one the service holds.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className,
    IBinder rawBinder) {
      ServiceBinder binder = (ServiceBinder)rawBinder;
      // The reference may come back null, which every use below checks.
      audioService = (AudioService)(binder.serviceRef.get());
      serviceBound = true;
      syncPlaybackUi();
      if (audioService != null) {
        // A paused player restarts the time blink, since the blinker is not running after a
        // restart.
        if (isPlayingCurrentPlaylist()) {
          AudioService.PlayerState state = audioService.getState();
          if (state == AudioService.PlayerState.Paused) {
            if (blinkHelper != null) {
              blinkHelper.start();
            }
          }
        }
      }

      // If the service holds a non-empty playlist that isSamePlaylist as ours, its object, with
      // its position and state, replaces ours in the activity and the adapter. If it holds none or
      // an empty one, ours is handed over. A different non-empty playlist in the service is left
      // alone.
      if (playlist != null) {
        if (audioService != null) {
          Playlist runningPlaylist = audioService.getPlaylist();
          if (runningPlaylist != null && runningPlaylist.size() != 0) {
            if (playlist.isSamePlaylist(runningPlaylist)) {
              playlist = runningPlaylist;
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
              if (adapter != null) adapter.setPlaylist(runningPlaylist);
            }
          } else {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
          }
          // A pending auto-play index wins over refreshPending. Both are consumed here, so
          // refreshPlaylistAdapter will not play them a second time.
          if (autoPlayTrack >= 0) {
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            refreshPending = false;
          } else if (refreshPending) {
            playTrack(0);
            refreshPending = false;
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className,
    IBinder rawBinder) {
      ServiceBinder binder = (ServiceBinder)rawBinder;
      cacheService = (AudioCacheService)(binder.serviceRef.get());
      cacheBound = true;
      // switchCache runs before loadAndMerge, so this screen's own cache file is merged into
      // audio_cache.dat.
      cacheService.switchCache("audio_cache.dat");
      cacheService.loadAndMerge("Radio45095" + '_' + "cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      pendingLoader = null;
    }
  };

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("quavonix.british.radio.ws.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Turns the manager's broadcasts into playlist changes on this screen and, when it fits, on the
   * service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("quavonix.british.radio.ws.Radio45095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // updatePlayer is decided against the playlist held before this broadcast. The service
        // only receives the new list if it had none or was playing the old one, so a different
        // list it is playing stays in place.
        boolean updatePlayer = false;
        if (audioService != null) {
          Playlist pbs = audioService.getPlaylist();
          if (pbs == null) updatePlayer = true;
          else {
            if (pbs.isSamePlaylist(playlist)) updatePlayer = true;
          }
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        // The loaded list is taken from the manager, and keeps its saved repeat and shuffle
        // modes; only missing ones get this screen's own settings.
        Playlist pb = Radio45095_PlaylistManager.getLoadedPlaylist();
        // A null loaded playlist leaves everything unchanged.
        if (pb != null) {
          playlist = pb;
          if (playlist.repeatMode == null) {
            playlist.repeatMode = repeatMode;
          }
          if (playlist.shuffleMode == null) {
            playlist.shuffleMode = shuffleMode;
          }
          // adoptPlaylist first aligns the new list's current index with the service's item. The
          // adapter is then refreshed, and the list is written back through savePlaylist.
          adoptPlaylist(playlist);
          refreshPlaylistAdapter();
          savePlaylist();
          if (updatePlayer) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          // The UI is synced and a paused player restarts the blink, the same as on a fresh
          // service connection.
          syncPlaybackUi();
          if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
              AudioService.PlayerState state = audioService.getState();
              if (state == AudioService.PlayerState.Paused) {
                if (blinkHelper != null) {
                  blinkHelper.start();
                }
              }
            }
          }
        }
      } else if ("quavonix.british.radio.ws.Radio45095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so the resource lists are expanded instead.
        expandPlaylist();
      } else if ("quavonix.british.radio.ws.Radio45095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updatePlayer = false;
        if (audioService != null) {
          Playlist pbs = audioService.getPlaylist();
          if (pbs == null) updatePlayer = true;
          else {
            if (pbs.isSamePlaylist(playlist)) updatePlayer = true;
          }
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist pb = Radio45095_PlaylistManager.getLoadedPlaylist();
        if (pb != null) {
          playlist = pb;
          // Unlike a load, an expansion result always gets repeat OFF and the screen's current
          // shuffle mode. It is not saved here, because expandPlaylist asked the manager to save
          // after expanding.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          adoptPlaylist(playlist);
          refreshPlaylistAdapter();
          if (updatePlayer) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshAction();
      } else if ("quavonix.british.radio.ws.Radio45095.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("quavonix.british.radio.ws.Radio45095.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws for a name that is not a PlaylistStatus. Only an expansion error
          // changes the UI, by hiding the refresh action.
          PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
          switch (errorStatus) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored entirely while the service plays another playlist, so this screen
      // never shows that list's state or title.
      if (!isPlayingCurrentPlaylist()) return;
      if ("quavonix.british.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("quavonix.british.radio.ws.extra.STATE");
        intent.getIntExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 0);
        // valueOf throws if the STATE extra is missing or is not an AudioService.PlayerState name. The
        // service is expected to always send a valid name.
        AudioService.PlayerState bstate = AudioService.PlayerState.valueOf(state);
        switch (bstate) {
          case Stopped:
            // On Stopped the seek bar is found if needed and reset with the time, and play is
            // shown.
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            // Every state except Paused stops the blinker and forces the time visible, because the
            // blinker may have stopped while the view was hidden.
            if (blinkHelper != null) {
              if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            if (statusText != null) {
              // A stop blanks the title, except when it already shows the no_track text.
              if (!statusText.equals(getString(R.string.no_track))) setTrackTitle("");
            }
            break;
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinkHelper != null) {
              if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          case Playing:
            syncPlaybackUi();
            updatePlayPauseButtons(true);
            if (blinkHelper != null) {
              if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkHelper != null) {
              blinkHelper.start();
            }
            break;
          default:
            break;
        }
        // Rows show the player state, so every state change redraws the whole list.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("quavonix.british.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
        int seekPos;
        if (seekBar != null) {
          // The seek bar is updated only when one has been found, while the time text is updated
          // either way. A missing extra reads as position 0.
          seekPos = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTime(formatTime(seekPos));
        } else {
          seekPos = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
          setCurrentTime(formatTime(seekPos));
        }
      } else if ("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("quavonix.british.radio.ws.extra.NOW_PLAYING_TEXT");
        // Empty or missing text becomes the no_track string. While the service is stopped,
        // incoming text is blanked unless the title currently reads no_track.
        if (text != null && text.length() != 0) {
          if (audioService != null) {
            AudioService.PlayerState svcState = audioService.getState();
            if (svcState == AudioService.PlayerState.Stopped) {
              if (statusText != null) {
                if (!statusText.equals(getString(R.string.no_track))) text = "";
              }
            }
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
      } else if ("quavonix.british.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("quavonix.british.radio.ws.broadcast.ERROR".equals(action)) {
        String msg = intent.getStringExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE");
        // A null message leaves the title as it was.
        if (msg != null) {
          setTrackTitle(msg);
        }
      }
    }
  }

  private static String formatTime(int position) {
    return TimeFormatter.format(position);
  }

  private void setCurrentTime(String text) {
    // Looks the view up lazily and silently skips the update when the layout has no time view.
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private boolean isPlayingCurrentPlaylist() {
    // False when either the service or the playlist is missing. Otherwise it defers to
    // isSamePlaylist against whatever the service holds, which may be null.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Refreshes the title, time and buttons from the service, but only while the service plays this
   * playlist. It returns at once before the first connection.
   */
  private void syncPlaybackUi() {
    if (audioService == null) return;
    boolean sameList = isPlayingCurrentPlaylist();
    if (sameList) {
      if (audioService.hasCurrentTrack()) {
        // The title is reloaded only when the view reference was dropped, by onStop or playTrack,
        // so a title set from a broadcast is not overwritten on every sync.
        if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
        int ct = audioService.getPosition();
        // A position of -1 means none is known and is shown as 0:00.
        setCurrentTime(ct != -1 ? TimeFormatter.format(ct) : "0:00");
        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            // Starts progressUpdater after one second, which keeps rescheduling itself while
            // playback lasts.
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      } else {
        setCurrentTime("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The playlist reaches the manager through its static setLoadedPlaylist, not the intent, so it
   * is set before the service starts. The filename is the same one used by loadPlaylist and
   * expandPlaylist.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "quavonix.british.radio.ws.Radio45095.PlaylistManager.action.SAVE", null,
        this, Radio45095_PlaylistManager.class);
    intent.putExtra(
        "quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45095_playlist.json");
    Radio45095_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  @Override
  public final void onItemClick(int trackIndex) {
    // Negative indices from the adapter are ignored.
    if (trackIndex < 0) {
      return;
    }
    playTrack(trackIndex);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        // Play hands the service this playlist first, then asks it to play the current index, or 0
        // when there is no playlist.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(
              audioService.getPlayAction(), null, Radio45095.this, audioService.getClass());
          intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, Radio45095.this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, Radio45095.this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // Previous and next go to the service only while it plays this playlist. Otherwise only
        // the local cursor moves and the list redraws, and nothing is sent to the service.
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, Radio45095.this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, Radio45095.this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Any mode other than SEQUENTIAL, including the null getPlaylistMode can return, switches
        // to SEQUENTIAL.
        Playlist.ShuffleMode playlistMode = getPlaylistMode();
        if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. No playlist or no mode counts
        // as OFF, so the first tap gives ONE_TRACK.
        Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Exactly one of the two buttons ends up visible. Pause shows only when the caller says
    // playing and the service holds this playlist.
    boolean showPause = false;
    if (isPlaying) {
      if (isPlayingCurrentPlaylist()) showPause = true;
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) playButton.setVisibility(View.GONE);
      else playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) pauseButton.setVisibility(View.VISIBLE);
      else pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Reschedules itself every 1000 ms while the service plays, on the seek bar when one is known or
   * else on the time view, and stops once playback ends. A position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(formatTime(pos));
          } else {
            seekBar.setProgress(pos);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int pos = audioService.getPosition();
          if (pos != -1) {
            setCurrentTime(formatTime(pos));
          } else {
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  @Override
  protected void onPause() {
    super.onPause();
    // The list position and playback state are saved on every pause. configRetained is reset here
    // and set again in onRetainCustomNonConfigurationInstance.
    savePlaybackState();
    configRetained = false;
  }

  private void savePlaybackState() {
    if (layoutManager != null) {
      // Stores the first fully visible row, or 0 when none is fully visible, for
      // refreshPlaylistAdapter to scroll back to. playlist.playerState must be non-null here.
      // commit writes synchronously.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) position = 0;
      SharedPreferences sp = getPreferences(MODE_PRIVATE);
      if (sp != null) {
        SharedPreferences.Editor ed = sp.edit();
        if (ed != null) {
          ed.putInt("listIndex", position);
          if (playlist != null) {
            ed.putString("playerState", playlist.playerState.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
          }
          ed.commit();
        }
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1 to 3 come from setRingtoneWithPermissionCheck and map to ringtone types 1, 2
    // and 4. For example, alarm uses code 3, which leads to setAsRingtone(index, 4). Only a
    // granted first result acts.
    switch (requestCode) {
      case REQUEST_RINGTONE_PERMISSIONS:
      case REQUEST_NOTIFICATION_PERMISSIONS:
      case REQUEST_ALARM_PERMISSIONS:
        if (grantResults.length > 0) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
              case REQUEST_RINGTONE_PERMISSIONS:
                setAsRingtone(pendingTrackIndex, 1);
                break;
              case REQUEST_NOTIFICATION_PERMISSIONS:
                setAsRingtone(pendingTrackIndex, 2);
                break;
              case REQUEST_ALARM_PERMISSIONS:
                setAsRingtone(pendingTrackIndex, 4);
                break;
            }
          }
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared after every result, granted or not, including codes handed to
    // super.
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from the write settings screen: if access is now granted, the stored type and index
    // continue to the storage permission check; otherwise the request is dropped.
    if (requestCode == REQUEST_CAN_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1) {
          if (pendingTrackIndex != -1) {
            setRingtoneWithPermissionCheck(pendingRingtoneType, pendingTrackIndex);
          }
        }
      } else {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  private void setTrackTitle(String text) {
    // statusText is updated even when the view is missing, so the text is still saved and
    // restored.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void showToast(String message) {
    // Null or empty messages show nothing.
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
   * type is the menu numbering: 1 ringtone, 2 notification, 3 alarm. It doubles as the permission
   * request code, matching the REQUEST_ constants. With the permission already held, it is mapped
   * to 1, 2 or 4 and run at once.
   */
  private void setRingtoneWithPermissionCheck(int type, int index) {
    pendingRingtoneType = type;
    pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {
      // When the system says an explanation should come first, a dialog shows it. Its positive
      // button requests the permission using pendingRingtoneType as the code, while negative or
      // cancel drop the request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface iface, int whichbutton) {
              switch (whichbutton) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Radio45095.this, 
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
                  break;
                default:
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
          }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface iface) {
              pendingRingtoneType = -1;
              pendingTrackIndex = -1;
            }
          });
      } else {
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      switch (type) {
        case 1:
          setAsRingtone(index, 1);
          break;
        case 2:
          setAsRingtone(index, 2);
          break;
        case 3:
          setAsRingtone(index, 4);
          break;
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Checks in order: external storage state "mounted", a playlist, a valid index, not a live
   * stream, and for type 1 a phone radio. Each failure shows its own toast. On success the item,
   * the playlist folder and the type go to SetRingtoneService, whose replies reach
   * SetRingtoneReceiver.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {
    String status = Environment.getExternalStorageState();
    if ("mounted".equals(status)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
              Toast.LENGTH_LONG).show();
          } else {
            if (!hasPhoneService() && ringtoneType == 1) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
        Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Accepts only 1, 2 and 4. Anything else, including the menu value 3, throws
   * IllegalArgumentException, so callers must convert first.
   */
  private String getRingtoneTypeLabel(int type) {
    int resourceId;
    switch (type) {
      case 1:
        resourceId = R.string.ringtone;
        break;
      case 2:
        resourceId = R.string.notification_sound;
        break;
      case 4:
        resourceId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resourceId);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Codes 1 to 3 equal the menu types passed to setRingtoneWithPermissionCheck, which uses the
   * type as its permission request code. 50 is the code for the write settings screen.
   */
  private static final int REQUEST_CAN_WRITE_SETTINGS = 50;
  private static final int REQUEST_RINGTONE_PERMISSIONS = 1;
  private static final int REQUEST_NOTIFICATION_PERMISSIONS = 2;
  private static final int REQUEST_ALARM_PERMISSIONS = 3;

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int trackId) {
    if (playlist != null) {
      if (playlist.isValidIndex(trackId)) {
        AudioItem item = playlist.getItem(trackId);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(CONTENT_MENU_TRACK_INFO, trackId, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed) {
          if (hasPhoneService()) {
            menu.add(Radio45095.CONTENT_MENU_RINGTONE, trackId, 0, R.string.audio_context_menu_ringtone);
          }
        }
        if (notificationAllowed) {
          menu.add(Radio45095.CONTENT_MENU_NOTIFICATION, trackId, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
          menu.add(Radio45095.CONTENT_MENU_ALARM, trackId, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
          menu.add(Radio45095.CONTENT_MENU_SHARE, trackId, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  /**
   * Group ids read back by the switch in onContextItemSelected, together with the PLAY group
   * further down, and they must stay distinct.
   */
  private static final int CONTENT_MENU_RINGTONE = 1;
  private static final int CONTENT_MENU_NOTIFICATION = 2;
  private static final int CONTENT_MENU_ALARM = 3;
  private static final int CONTENT_MENU_SHARE = 4;
  private static final int CONTENT_MENU_DOWNLOAD_NOW = 11;
  private static final int CONTENT_MENU_UNQUEUE = 12;
  private static final int CONTENT_MENU_CANCEL_GETTING_MEDIA_URL = 13;
  private static final int CONTENT_MENU_REDOWNLOAD = 18;
  private static final int CONTENT_MENU_DELETE = 19;
  private static final int CONTENT_MENU_TRACK_INFO = 6;

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int trackId = item.getItemId();
    // An item id of -1 carries no track, so the base class handles it.
    if (trackId == -1) {
      return super.onContextItemSelected(item);
    }
    Intent intent = null;
    switch (item.getGroupId()) {
      // Stores the item and opens progress dialog 3. The fetch itself starts in onPrepareDialog.
      case CONTENT_MENU_TRACK_INFO:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackId);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            pendingItem = audioItem;
            showDialog(3);
          }
        }
        break;
      case CONTENT_MENU_RINGTONE:
        if (ringtoneAllowed) {
          // Where writing system settings needs the user's approval, that is asked for first, and
          // onActivityResult resumes with the stored type and index.
          if (canWriteSettings()) {
            setRingtoneWithPermissionCheck(1, trackId);
          } else {
            requestWriteSettingsPermission(1, trackId);
          }
        }
        break;
      case CONTENT_MENU_NOTIFICATION:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermissionCheck(2, trackId);
          } else {
            requestWriteSettingsPermission(2, trackId);
          }
        }
        break;
      case CONTENT_MENU_ALARM:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermissionCheck(3, trackId);
          } else {
            requestWriteSettingsPermission(3, trackId);
          }
        }
        break;
      case CONTENT_MENU_SHARE:
        if (shareAllowed) {
          String shareText = "";
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackId);
            if (audioItem != null) {
              String text = buildListeningText(audioItem);
              // The item's listening text is shared. The station-name form is used only when that
              // text is empty.
              shareText = text.length() == 0 ? getString(R.string.listening_to, AppText.getText(this, stationIndex)) : text;
              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
      case CONTENT_MENU_DOWNLOAD_NOW:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackId);
          if (selectedItem != null) {
            boolean isCacheable = selectedItem.isCacheable();
            if (isCacheable) {
              boolean isStream = selectedItem.type.isLiveStream();
              if (!isStream) {
                // Builds a PendingIntent that plays this track, with its playlist id, manager
                // prefix, title and a nested PendingIntent that starts the manager's load of the
                // playlist file. Both get fresh request codes because, with flags 0, getService
                // returns an existing PendingIntent whose code and intent match apart from extras,
                // and the old extras would be reused.
                int requestKey = RequestCodes.next();
                Playlist pb = playlist;
                String title = selectedItem.title;
                Intent autoPlayIntent = new Intent("quavonix.british.radio.ws.audio.action.PLAY", null, Radio45095.this, AudioService.class);
                autoPlayIntent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", trackId);
                autoPlayIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
                if (pb != null) autoPlayIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_ID", pb.id);
                autoPlayIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio45095_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                  autoPlayIntent.putExtra("quavonix.british.radio.ws.extra.TITLE", title);
                }
                Intent playlistIntent = Radio45095_PlaylistManager.buildLoadIntent(Radio45095.this, "Radio45095_playlist.json");
                autoPlayIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                    requestKey, autoPlayIntent, 0);
                if (autoPlayPendingIntent != null) {
                  // A bound cache service queues the download directly. Otherwise an explicit
                  // DOWNLOAD intent starts the service with the same URI and auto-play intent.
                  if (cacheService != null) {
                    cacheService.queueDownload(selectedItem.uri, false, true, autoPlayPendingIntent);
                  } else {
                    Intent cacheIntent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", selectedItem.uri);
                    cacheIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                    startService(cacheIntent);
                  }
                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
                } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
          }
        }
        break;
      case CONTENT_MENU_UNQUEUE:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackId);
          if (selectedItem != null) {
            boolean isCacheable = selectedItem.isCacheable();
            // Starts a download of a cacheable, non-stream track without auto-play, either through
            // the bound service or through a DOWNLOAD intent.
            if (isCacheable) {
              boolean isStream = selectedItem.type.isLiveStream();
              if (!isStream) {
                if (cacheService != null) {
                  cacheService.download(selectedItem.uri);
                } else {
                  Intent cacheIntent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", selectedItem.uri);
                  cacheIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", false);
                  startService(cacheIntent);
                }
              }
            }
          }
        }
        break;
      case CONTENT_MENU_CANCEL_GETTING_MEDIA_URL:
        if (playlist != null) {
          // Cancelling works only while the cache service is bound.
          if (cacheService != null) {
            AudioItem selectedItem = playlist.getItem(trackId);
            if (selectedItem != null) cacheService.cancelDownload(selectedItem.uri);
          }
        }
        break;
      case CONTENT_MENU_DELETE:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackId);
          if (selectedItem != null) {
            // Removes the cached copy, either through the bound service or through a DELETE
            // intent.
            if (cacheService != null) {
              cacheService.deleteCached(selectedItem.uri);
            } else {
              Intent cacheIntent = new Intent("quavonix.british.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", selectedItem.uri);
              startService(cacheIntent);
            }
          }
        }
        break;
      case CONTENT_MENU_REDOWNLOAD:
        // Resets the stored progress to 0. When the track is the current one in the service's copy
        // of this playlist, it also seeks to the start with auto-play off. Without a bound cache
        // service only that seek happens, and without the service nothing happens.
        if (audioService != null) {
          if (playlist != null) {
            boolean changed = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress2(playlist.getUri(trackId), 0);
              }
              changed = true;
            } else if (cacheService != null) {
              cacheService.setProgress2(playlist.getUri(trackId), 0);
              changed = true;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;
      // Both entries start the track now.
      case CONTENT_MENU_PLAY:
      case CONTENT_MENU_PLAY_LATER:
        playTrack(trackId);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case CONTENT_MENU_PAUSE:
        // Pause and stop act only when the track is the service's current one in this same
        // playlist.
        if (audioService != null) {
          if (playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
              if (playlist.isCurrentIndex(trackId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
              }
            }
          }
        }
        break;
      case CONTENT_MENU_STOP:
        if (audioService != null) {
          if (playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
              if (playlist.isCurrentIndex(trackId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
              }
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  private static final int CONTENT_MENU_PLAY = 14;
  private static final int CONTENT_MENU_PLAY_LATER = 15;
  private static final int CONTENT_MENU_PAUSE = 16;
  private static final int CONTENT_MENU_STOP = 17;

  private TrackInfoListener getTrackInfoListener(final AudioItem item) {
    return new TrackInfoListener(this, item);
  }

  private TrackDownloadListener getTrackDownloadListener(final AudioItem item) {
    return new TrackDownloadListener(this, item);
  }

  /**
   * Closes progress dialog 3, fills the dialog fields from the item and result, resets the scroll,
   * marks info as showing and opens dialog 2. The one-argument form uses DownloadResult.empty(),
   * so only the title and description appear.
   */
  private class TrackInfoRefreshTask implements Runnable {
    AudioItem item;
    DownloadResult result;

    public TrackInfoRefreshTask(AudioItem item) {
      this.item = item;
      this.result = DownloadResult.empty();
    }

    public TrackInfoRefreshTask(AudioItem item, DownloadResult result) {
      this.item = item;
      this.result = result;
    }

    @Override
    public void run() {
      removeDialog(3);
      setTrackInfoText(item, result);
      trackInfoScrollY = 0;
      showingTrackInfo = true;
      showDialog(2);
      isNewHtml(item.uri);
    }
  }

  /**
   * Closes the progress dialog and reports that the info could not be fetched.
   */
  private class TrackInfoErrorTask implements Runnable {
    public TrackInfoErrorTask() {
    }

    @Override
    public void run() {
      removeDialog(3);
      Toast.makeText(Radio45095.this, R.string.error_status_get_info_failed, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Called by the fetch listeners with a result. It clears the task and pending item so that
   * cancel, save and destroy no longer see a finished request, then posts the dialog work to
   * uiHandler.
   */
  void showTrackInfo(AudioItem item, DownloadResult result) {
    infoTask = null;
    pendingItem = null;
    if (uiHandler != null) {
      uiHandler.post(new TrackInfoRefreshTask(item, result));
    }
  }

  private boolean isNewHtml(String html) {
    // Null never counts as new. With lastBadHtml null, every non-null URI counts as new.
    return (html != null && !html.equals(lastBadHtml));
  }

  private boolean isFileCached(String path) {
    // False without a bound cache service or with an empty path. Otherwise the service maps the
    // name to a file path, and the file must exist.
    return cacheService != null && path != null && path.length() > 0
        && new File(cacheService.getFilePath(path)).exists();
  }

  private void setTrackInfoText(AudioItem item, DownloadResult result) {
    String statusText = "";
    // Identity with DownloadResult.empty() marks a missing result. Only a real result adds the
    // stream title and listener statistics.
    if (result != null && result != DownloadResult.empty()) {
      // For title "X" and song "Y" this gives "X", a blank line, then "Y", using the platform line
      // separator.
      String newline = System.getProperty("line.separator");
      if (result.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + newline + newline + result.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      // A nonzero status reads as online. Each statistics line ends with a newline except the
      // last, the bitrate line.
      statusText = getString(result.status != 0 ? 
        R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
      statusText += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline;
      statusText += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
      statusText += getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
      statusText += getString(R.string.metadata_bitrate, result.bitrate);
    } else {
      trackInfoTitle = item.title;
    }
    // Artist, album and year are cleared, so dialog 2 hides those sections. An empty statistics
    // string hides that section as well.
    trackInfoShoutcast = statusText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Stores the request, then explains why write settings access is needed. Negative or cancel drop
   * the request.
   */
  private void requestWriteSettingsPermission(int type, int id) {
    pendingRingtoneType = type;
    pendingTrackIndex = id;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface iface, int whichbutton) {
          switch (whichbutton) {
            case DialogInterface.BUTTON_POSITIVE:
              // Opens the system screen for this package's write settings access. The answer
              // returns to onActivityResult with REQUEST_CAN_WRITE_SETTINGS.
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:quavonix.british.radio.ws"));
              startActivityForResult(intent, REQUEST_CAN_WRITE_SETTINGS);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              pendingRingtoneType = -1;
              pendingTrackIndex = -1;
              break;
            default:
              pendingRingtoneType = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface iface) {
          pendingRingtoneType = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  /**
   * Seeds the manager through setLoadedPlaylist with a skeleton playlist holding the name, modes
   * and owner class, then passes the ids of the four resource arrays and the filename, asking for
   * a save after expanding. The reply comes back as PLAYLIST_EXPANDED or ERROR. The refresh action
   * shows until then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "quavonix.british.radio.ws.Radio45095.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio45095_PlaylistManager.class);
    Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(Radio45095.this);
    pb.name = "Radio45095" + '/' + "radio_playlist_306227_271569_45095";
    pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
    pb.shuffleMode = getPlaylistMode();
    pb.repeatMode = Playlist.RepeatMode.OFF;
    pb.ownerClassName = this.getClass().getName();
    Radio45095_PlaylistManager.setLoadedPlaylist(pb.build());
    intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio45095_track_files);
    intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio45095_track_titles);
    intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio45095_track_descriptions);
    intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio45095_track_types);
    intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45095_playlist.json");
    intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshAction();
  }

  private boolean hasPhoneService() {
    // Devices without a telephony manager count as having phone service; only PHONE_TYPE_NONE
    // makes this false.
    boolean result = true;
    TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    if (tm != null) {
      if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        result = false;
      }
    }
    return result;
  }

  private boolean canWriteSettings() {
    // Before API 23 (M) no approval is needed, so this is true.
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  private void updateRefreshAction() {
    // Expands the refresh action view now when the menu exists. Otherwise it records the request
    // for onCreateOptionsMenu to apply.
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      refreshAnimating = false;
    } else {
      refreshAnimating = true;
    }
  }

  private void hideRefreshAction() {
    // Also clears any deferred request, so a menu built later will not expand the refresh view.
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshAnimating = false;
  }

  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("quavonix.british.radio.ws.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Sets the mode on both the activity's and the service's playlist objects, since they may be
   * separate. It stores the mode under PLAYLIST_MODE and toasts only when given a message; the
   * menu passes null.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences sp = getAudioPreferences();
    if (sp != null) {
      SharedPreferences.Editor ed = sp.edit();
      if (ed != null) {
        ed.putString("PLAYLIST_MODE", mode.name());
        ed.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Same pattern as setPlaylistMode: the service is told through setRepeatMode, the local playlist
   * is updated, and the mode is stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences sp = getAudioPreferences();
    if (sp != null) {
      SharedPreferences.Editor ed = sp.edit();
      if (ed != null) {
        ed.putString("REPEAT_MODE", mode.name());
        ed.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Order: the playlist's own mode, then the service's, then SEQUENTIAL. It returns null when a
   * playlist exists but has no shuffle mode.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode result = null;
    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      } else if (audioService != null) {
        result = audioService.getShuffleMode();
      } else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return result;
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
   * the row saved by savePlaybackState.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio45095));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }
    SharedPreferences sp = getPreferences(MODE_PRIVATE);
    if (sp != null) {
      int savedPosition = sp.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(savedPosition);
      }
    }
    if (playlist != null) {
      if (audioService != null) {
        // An auto-play or refresh request plays when the service is stopped, or paused on another
        // playlist. A playing service, or one paused on this list, keeps going. The request is
        // consumed either way.
        if (autoPlayTrack >= 0) {
          boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped()) {
            playTrack(autoPlayTrack);
          } else if (audioService.isPaused()) {
            if (!sameList) {
              playTrack(autoPlayTrack);
            }
          }
          autoPlayTrack = -1;
          refreshPending = false;
        } else if (refreshPending) {
          boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped()) {
            playTrack(0);
          } else if (audioService.isPaused()) {
            if (!sameList) {
              playTrack(0);
            }
          }
          refreshPending = false;
        }
      }
    }
  }

  /**
   * Hands p to the service unless the service is on a different playlist. When the service's list
   * is the same playlist but not equal to the activity's, p's current index is realigned. The
   * service's player state is copied into p. A service with no playlist simply receives p.
   */
  private void adoptPlaylist(Playlist p) {
    if (audioService == null) return;
    if (p == null) return;
    Playlist runningPlaylist = audioService.getPlaylist();
    if (runningPlaylist != null) {
      Playlist.isLoggingEnabled();
      if (!runningPlaylist.isEqualTo(playlist)) {
        if (runningPlaylist.isSamePlaylist(p)) {
          // The index is the service list's current index when that entry is the service's current
          // item. Otherwise the current item is looked up in p, first as an item and then by URI,
          // giving -1 if absent. Only a valid index is applied to p.
          int index = runningPlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.isSame(runningPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = p.indexOf(currentItem);
              if (index == -1) {
                index = p.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (p.isValidIndex(index)) {
            p.setCurrentIndex(index);
          }
        } else {
          return;
        }
      }
      p.playerState = audioService.getState();
    }
    audioService.setPlaylist(p);
    audioService.playerType = 3;
  }

  /**
   * Moves the cursor, then needs both an adapter item at that index and a service to act. The
   * title view is dropped so syncPlaybackUi reloads it. If the service is not bound yet, the same
   * play intent is also used to bind.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(
            audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        trackTitleView = null;
        if (!serviceBound) {
          bindPending = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
          syncPlaybackUi();
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // Share is pinned to the toolbar when visible, or removed entirely.
    if (shareVisible) {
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
    // The refresh entry is kept only when the playlist is expandable, and a request made before
    // the menu existed is applied now.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshAnimating) updateRefreshAction();
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Repeat entries need a playlist. Shuffle entries are not marked handled, so super also sees
    // them.
    boolean handled = false;
    Intent intent;
    switch (item.getItemId()) {
      case R.id.repeat_mode_off:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_off:
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setPlaylistMode(shuffleMode, null);
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setPlaylistMode(shuffleMode, null);
        break;
      case R.id.refresh:
        // Saves the list position and state before expanding the playlist again from resources.
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.share:
        String shareText = "";
        // The share text prefers the service's now-playing text, skipping the no_track text, plus
        // a shareable URI. Without a current service track it falls back to the playlist's current
        // item.
        if (audioService != null && audioService.hasCurrentTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null) {
            if (nowPlaying.length() > 0) {
              if (!nowPlaying.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, nowPlaying);
              }
            }
          }
          AudioItem item_ = audioService.getCurrentItem();
          if (item_ != null) {
            if (item_.hasShareableUri()) {
              if (shareText.length() > 0) shareText += " ";
              shareText += item_.uri;
            }
          }
        } else if (playlist != null) {
          if (playlist.getCurrentIndex() != -1) {
            shareText = buildListeningText(playlist.getCurrentItem());
          }
        }
        // When everything above came out empty, the station name from AppText is shared.
        shareText = shareText.length() == 0 ? getString(R.string.listening_to, AppText.getText(this, stationIndex)) : shareText;
        intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent_ = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent_);
        }
        handled = true;
        break;
      case R.id.goto_current_track:
        // This entry always answers with the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
    }
    return handled ? true : (super.onOptionsItemSelected(item) ? true : false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 fills each optional section from its field. Heading, line and text are shown
    // together for non-empty text and all hidden otherwise, and an empty title becomes
    // track_has_no_title.
    switch (id) {
      case 2:
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
              final String btitle = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
              titleText.setText(btitle);
            }
            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
              }
              if (artistText != null) {
                artistText.setText(trackInfoArtist);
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
            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
              }
              if (albumText != null) {
                albumText.setText(trackInfoAlbum);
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
            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
              }
              if (yearText != null) {
                yearText.setText(trackInfoYear);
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
            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
              }
              if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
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
            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
              }
              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
              }
              if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // The scroll offset is applied in a post, so it runs after the new text has been
                // laid out. It is only restored when a description is shown.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  scrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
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
          }
        }
        break;
      // Dialog 3 picks a fetcher for pendingItem. Live streams use ShoutcastMetadataTask unless
      // the URI equals lastBadHtml, assets use AssetMetadataTask, and everything else uses
      // RemoteMetadataTask.
      case 3:
        if (pendingItem != null) {
          AudioItem localItem = pendingItem;
          boolean isStream = localItem.type.isLiveStream();
          if (isStream) {
            String html = localItem.uri;
            boolean newHtml = isNewHtml(html);
            if (newHtml) {
              pendingItem = localItem;
              TrackDownloadListener trackDownloadListener = getTrackDownloadListener(localItem);
              ShoutcastMetadataTask streamStatusTask = new ShoutcastMetadataTask(trackDownloadListener);
              infoTask = streamStatusTask;
              String downloadPath = html;
              streamStatusTask.execute(new String[]{downloadPath});
            } else {
              showTrackInfo(localItem, DownloadResult.empty());
            }
          } else {
            pendingItem = localItem;
            TrackInfoListener trackInfoListener = getTrackInfoListener(localItem);
            // An asset path is joined to the playlist folder: folder "music" and URI "a.mp3" give
            // "music/a.mp3", while a null or empty folder leaves the URI as is. If openFd fails,
            // the basic info is shown instead.
            boolean local = localItem.isAsset();
            if (local) {
              String downloadPath;
              AssetMetadataTask assetInfoTask = new AssetMetadataTask(trackInfoListener);
              infoTask = assetInfoTask;
              try {
                downloadPath = localItem.uri;
                if (playlist != null && playlist.folder != null) {
                  if (!"".equals(playlist.folder)) {
                    downloadPath = playlist.folder + "/" + downloadPath;
                  }
                }
                AssetFileDescriptor fd = getAssets().openFd(downloadPath);
                assetInfoTask.execute(new AssetFileDescriptor[]{fd});
              } catch (IOException e) {
                e.printStackTrace();
                infoTask = null;
                pendingItem = null;
                if (uiHandler != null) {
                  uiHandler.post(new TrackInfoRefreshTask(localItem));
                }
              }
            } else {
              RemoteMetadataTask streamInfoTask = new RemoteMetadataTask(trackInfoListener);
              infoTask = streamInfoTask;
              String downloadPath = localItem.uri;
              streamInfoTask.execute(new String[]{downloadPath});
            }
          }
        } else {
          // Without a pending item there is nothing to fetch, so the error task closes the dialog
          // and reports failure.
          if (uiHandler != null) {
            uiHandler.post(new TrackInfoErrorTask());
          }
        }
        break;
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        // The inflated view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
        // OK and cancel clear showingTrackInfo so those methods stop treating the dialog as open.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog dlg = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface iface, int whichbutton) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface iface) {
              showingTrackInfo = false;
            }
          }).create();
      return dlg;
      case 3:
        // Cancelling stops and forgets the fetch, but only when a task exists.
        ProgressDialog progress = new ProgressDialog(this);
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      progress.setOnCancelListener(new DialogInterface.OnCancelListener() { 
        @Override
        public final void onCancel(DialogInterface iface) {
          if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
          pendingItem = null;
          removeDialog(3);
          }
        }
      }); 
      return progress;
    }
  return super.onCreateDialog(id);
  }

  @Override
  protected void onDestroy() {
    // Stops any metadata fetch and drops the service reference, which onStop leaves in place.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onDelayedAdLoad(){
    super.onDelayedAdLoad();
    AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected boolean isParentReachable() {
    // The checker is static, so all instances of this screen share it.
    return Radio45095.parentHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  private void showPermissionDialog(String message,
    DialogInterface.OnClickListener okDelegate,
    DialogInterface.OnCancelListener cancelDelegate) {
    // Both buttons go to the same listener, which tells them apart by the button value. Cancel
    // goes to the separate cancel listener.
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, okDelegate)
      .setNegativeButton(android.R.string.cancel, okDelegate)
      .setOnCancelListener(cancelDelegate)
      .create().show();
  }

  /**
   * Reconciles the cache service's records with the playlist and the player in the background. It
   * returns whether any record changed, so onPostExecute can redraw the list. activity must be set
   * before execute, because doInBackground reads its fields.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio45095 activity;

    @Override
    protected final Object doInBackground(Object[] args) {
      boolean result = false;
      if (activity.playlist != null) {
        if (activity.cacheService != null) {
          // onWiFi decides whether cached files count as usable, and onNetwork whether queued
          // downloads may start.
          boolean onWiFi = NetworkState.canUseCache();
          boolean onNetwork = NetworkState.canDownload();
          if (activity.audioService != null) {
            boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            // When the service plays another list, a placeholder item stands in for the current
            // one. Current-track handling below also requires sameList.
            AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
            int numTracks = activity.playlist.size();
            for (int i = 0; i < numTracks; i++) {
              if (isCancelled()) break;
              AudioItem track = activity.playlist.getItem(i);
              if (track != null) {
                String url = track.uri;
                boolean currentTrack = track.matches(currentItem);
                CacheItem cacheItem = null;
                if (activity.cacheService.isTracked(url)) {
                  cacheItem = activity.cacheService.getItem(url);
                  // A record marked complete is unmarked unless cache use is allowed and the file
                  // exists. A DOWNLOADED record becomes complete when the file is there, and
                  // otherwise resets to NONE.
                  if (cacheItem.complete) {
                    if (!(onWiFi && activity.isFileCached(cacheItem.fileName))) {
                      activity.cacheService.setComplete(url, false);
                      result = true;
                    }
                  } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    if (onWiFi && activity.isFileCached(cacheItem.fileName)) {
                      activity.cacheService.setComplete(url, true);
                    } else {
                      activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                    }
                    result = true;
                  }
                  CacheItem.CacheState state = cacheItem.state;
                  // Queued cacheable non-stream tracks start downloading when downloads are
                  // allowed. A PLAYING or STREAMING mark on a track that is no longer current
                  // becomes STOPPED.
                  if (onNetwork && state == CacheItem.CacheState.QUEUED) {
                    if (track.isCacheable()) {
                      if (!track.type.isLiveStream()) {
                        activity.cacheService.download(track.uri);
                      }
                    }
                  } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                    if (!sameList || !currentTrack) {
                      activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                      result = true;
                    }
                  }
                }
                // The current track's record copies the player: STREAMING or PLAYING while
                // playing, PAUSED while paused.
                if (sameList && currentTrack) {
                  if (activity.audioService.isPlaying()) {
                    if (activity.audioService.isStreaming()) {
                      activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    } else {
                      activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    }
                    result = true;
                  } else if (activity.audioService.isPaused()) {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                    result = true;
                  }
                }
              }
            }
          } else {
            // Without a player only the completeness checks run.
            int numTracks = activity.playlist.size();
            for (int i = 0; i < numTracks; i++) {
              if (isCancelled()) break;
              AudioItem track = activity.playlist.getItem(i);
              if (track != null) {
                String url = track.uri;
                CacheItem cacheItem = null;
                if (activity.cacheService.isTracked(url)) {
                  cacheItem = activity.cacheService.getItem(url);
                  if (cacheItem.complete) {
                    if (!(onWiFi && activity.isFileCached(cacheItem.fileName))) {
                      activity.cacheService.setComplete(url, false);
                      result = true;
                    } else {
                      continue;
                    }
                  } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    if (onWiFi && activity.isFileCached(cacheItem.fileName)) {
                      activity.cacheService.setComplete(url, true);
                    } else {
                      activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                    }
                    result = true;
                  } else {
                    continue;
                  }
                }
              }
            }
          }
        } else {
          AudioCacheService cacheService = activity.cacheService;
        }
      }
      // True when at least one record changed during the pass.
      return new Boolean(result);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean itemsUpdated = (Boolean)result;
      // Redraws only when the task was not cancelled and something changed.
      if (!isCancelled()) {
        if (itemsUpdated) {
          if (activity.recyclerView != null) {
            android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /**
   * Asks the manager to load the saved playlist file. The age limit travels as its
   * MAX_AGE_MILLISECS extra, and the answer arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
   * ERROR.
   */
  private void loadPlaylist(final long clearAfterMillisecs) {
    Intent intent = new Intent(
        "quavonix.british.radio.ws.Radio45095.PlaylistManager.action.LOAD", null,
        this, Radio45095_PlaylistManager.class);
    intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45095_playlist.json");
    intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", clearAfterMillisecs);
    startService(intent);
  }
}
