/*
 * Shows a list of radio tracks or streams and lets the user play, pause, share, cache or set them
 * as phone sounds, while playback itself runs in AudioService. onCreate builds the controls and
 * gets a playlist either straight from resource arrays or through Radio45111_PlaylistManager,
 * whose replies arrive as local broadcasts. onStart binds AudioService and registers the receivers
 * that onStop unregisters; playerConnection then matches the local playlist with the service's and
 * runs any pending auto-play. Tone requests pass through two permission steps that share
 * pendingPermissionRequest and pendingPermissionResult.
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
 * The activity is the button listener and, through refreshList, also the item-click and
 * context-menu listener given to its PlaylistAdapter, so row events come back to onItemClick and
 * onCreateContextMenu.
 */
public class Radio45111 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   @Override
   public final void onItemClick(int position) {
      // A negative position, such as -1, ends the call here before playTrack changes the playlist
      // index.
      if (position < 0) {
         return;
      }

      playTrack(position);

      final String eventName = getEventName();
      final String eventLabel = getActivityTitleForAnalytics();
   }

   /**
    * Lower-cases the activity type and adds a suffix, so the result is "radio_event".
    */
   private static String getEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Builds the share line for one item: the title, then album, artist and year in parentheses,
    * then the URI if shareable; with no title the URI alone is used. For title "Song", album "",
    * artist "Band" and year "1999" the text becomes "Song (Band, 1999)". The result is always
    * wrapped in the listening_to string, so an item with neither title nor URI still yields that
    * string around an empty value.
    */
   private String formatNowPlaying(AudioItem item) {
      String strNowPlaying = "";

      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // The non-short-circuit | gives the same result as || because the three flags are
            // already computed; the block runs when at least one of album, artist or year is
            // non-empty.
            if (hasAlbum | hasArtist | hasYear) {
               title += " (";
               // Pieces keep a fixed order, album then artist then year, joined by ", "; whichever
               // piece comes first gets no leading comma.
               if (hasAlbum) {
                  title += album;
                  if (hasArtist) {
                     title += ", " + artist;
                  }
                  if (hasYear) {
                     title += ", " + year;
                  }
               }
               else if (hasArtist) {
                  title += artist;
                  if (hasYear) {
                     title += ", " + year;
                  }
               }
               else if (hasYear) {
                  title += year;
               }
               title += ")";
            }

            // The URI is appended only when the item reports a shareable URI; the length check
            // only decides the separating space, since the title is known to be non-empty here.
            if (item.hasShareableUri()) {
               if (title.length() > 0) {
                  title += " ";
               }
               title += item.uri;
            }
            strNowPlaying = title;
         }
         else {
            // Without a title no metadata is shown even if album or artist exist; the raw URI
            // becomes the whole text, or the text stays empty.
            final String url = item.uri;
            if (url != null && url.length() > 0) {
               strNowPlaying = item.uri;
            }
         }
      }

      return getString(R.string.listening_to, strNowPlaying);
   }

   /**
    * Each entry stores the row position as its item id and the action as its group id, which is
    * how onContextItemSelected finds the row again: 6 is track info, 1 to 3 are ringtone,
    * notification and alarm, 4 is share. Nothing is added for an invalid position or a missing
    * playlist; a null item still gets the tone and share entries under a generic header.
    */
   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position) {
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also needs telephony; hasTelephony counts a missing TelephonyManager
         // as available.
         if (ringtoneAllowed && hasTelephony()) {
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

   /**
    * Second step of setting a tone, reached once system-settings write access exists. The type (1
    * ringtone, 2 notification, 3 alarm) doubles as the permission request code, so
    * onRequestPermissionsResult can tell which sound to apply. The pending fields are filled first
    * because the dialog callbacks and the permission result read them later; each path that
    * finishes or is declined resets both to -1.
    */
   private void setToneWithPermission(final int type, final int itemPosition) {
      pendingPermissionRequest = type;
      pendingPermissionResult = itemPosition;
      final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
      if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
         // When the system says a rationale is due, the request waits on a confirm dialog; OK
         // requests the permission, while Cancel (which shares the same listener and lands in
         // default) or dismissal clears the pending state.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            showConfirmDialog(
               getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface di, int which) {
                     switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                           // The request code is read from the field at click time, which still
                           // holds the type stored at the top of this method.
                           ActivityCompat.requestPermissions(
                              Radio45111.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingPermissionRequest // requestCode
                           );
                           break;
                        default:
                           pendingPermissionRequest = -1;
                           pendingPermissionResult = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     pendingPermissionRequest = -1;
                     pendingPermissionResult = -1;
                  }
               }
            );
         }
         else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(
               this,
               new String[]{permission},
               type // requestCode
            );
         }
      }
      else {
         // Permission already held: the sound is applied at once with the same
         // type-to-RingtoneManager mapping used in onRequestPermissionsResult. A type outside 1 to
         // 3 applies nothing but still clears the pending state.
         switch (type) {
            case 1: {
               setItemAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case 2: {
               setItemAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case 3: {
               setItemAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
               break;
            }
         }
         pendingPermissionRequest = -1;
         pendingPermissionResult = -1;
      }
   }

   /**
    * Buttons are told apart by view id. Play, pause and stop go to the service whenever
    * audioService is set; previous and next go to the service only when it holds this playlist,
    * otherwise they move the local index and redraw the list. Shuffle toggles, and repeat cycles
    * OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
    */
   @Override
   public void onClick(View view) {
      if (view == null) {
         return;
      }
      int id = view.getId();
      if (id == R.id.play) {
         if (audioService != null) {
            // The local playlist is handed to the service before the play intent so the
            // TRACK_INDEX extra indexes into this list; with no playlist the index falls back to
            // 0.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Action string and component both come from the bound service object, so the intent
            // reaches the same service class that the binding created.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
            startService(playIntent);
            getEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause) {
         if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
      }
      else if (id == R.id.stop) {
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
      }
      else if (id == R.id.prev) {
         // isPlayingThisPlaylist is true only with a non-null audioService, which the service
         // calls in this branch depend on.
         if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
         }
         else if (playlist != null) {
            // Only the local index moves here; the service keeps whatever list it has, and the
            // adapter redraws every row.
            playlist.previous();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.next) {
         if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
         }
         else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.indicator_shuffle) {
         // Any mode other than SEQUENTIAL counts as on, so a tap turns it to SEQUENTIAL;
         // getShuffleMode falls back to the service and then to SEQUENTIAL when there is no
         // playlist.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         }
         else {
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (id == R.id.indicator_repeat) {
         // Without a playlist the mode is treated as OFF, so the first tap asks for ONE_TRACK and
         // applyRepeatMode still stores it in preferences and on the service.
         Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
         switch (repeatMode) {
            case OFF:
               applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }

   /**
    * The item id is the row position stored by onCreateContextMenu and the group id picks the
    * action. Each recognised group returns true even when its checks fail, so the base class never
    * sees those items; unknown groups and an id of -1 go to the base class. Group 11 caches then
    * plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds
    * and 19 deletes the cached file.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      long id = item.getItemId();
      if(id != -1) {
         switch (item.getGroupId()) {
            case 1:
            case 2:
            case 3: {
               // The matching allowance flag is checked again, so a tone group whose flag is off
               // does nothing here.
               if (
                  (item.getGroupId() == 1 && ringtoneAllowed)
                  || (item.getGroupId() == 2 && notificationAllowed)
                  || (item.getGroupId() == 3 && alarmAllowed)
               ) {
                  // Without system-settings write access the user is first sent to the settings
                  // screen; onActivityResult then resumes with setToneWithPermission using the
                  // saved type and position.
                  if (canWriteSettings()) {
                     setToneWithPermission(item.getGroupId(), (int)id);
                  }
                  else {
                     requestWriteSettingsPermission(item.getGroupId(), (int)id);
                  }
               }
               return true;
            }
            case 4: {
               if (shareAllowed) {
                  Intent shareIntent = null;
                  if (playlist != null) {
                     AudioItem curItem = playlist.getItem((int)id);
                     if (curItem != null) {
                        String strNowPlaying = formatNowPlaying(curItem);
                        // Fallback text built from the app name lookup with themeColor, used when
                        // the formatted line comes back empty.
                        if (strNowPlaying.length() == 0) {
                           strNowPlaying = getString(R.string.listening_to, AppText.getText(this, themeColor));
                        }
                        // A plain-text ACTION_SEND lets any app that accepts text/plain take the
                        // shared line.
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, strNowPlaying);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (shareIntent != null) {
                     startActivity(shareIntent);
                  }
               }
               return true;
            }
            // Track info runs in two dialogs: showDialog(3) shows a progress dialog whose
            // onPrepareDialog starts the metadata task for pendingTrackItem, and the task's
            // listener later calls showTrackInfo, which swaps it for dialog 2.
            case 6: {
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem((int)id);
                  if (audioItem != null) {
                     audioItem.type.isLiveStream();
                     pendingTrackItem = audioItem;
                     showDialog(3);
                  }
               }
               return true;
            }
            // Cache then play: rows with no item, non-cacheable items and live streams are
            // skipped. A play intent for AudioService is wrapped in a PendingIntent and handed to
            // the cache side to run after the download. It carries the row index, player type 3,
            // the playlist id, the manager action prefix, the title when non-empty, and a second
            // PendingIntent that reloads Radio45111_playlist.json.
            case 11: {
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem((int)id);
                  if (
                     audioItem == null
                     || !audioItem.isCacheable()
                     || audioItem.type.isLiveStream()
                  ) {
                     return true;
                  }
                  // Each PendingIntent gets its own RequestCodes.next() value; the platform keeps
                  // PendingIntents with different request codes apart instead of merging them.
                  int launchRequestCode = RequestCodes.next();
                  Playlist currentPlaylist = playlist;
                  String title = audioItem.title;
                  Intent playIntent = new Intent("quavonix.british.radio.ws.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", (int)id);
                  playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
                  if (currentPlaylist != null) {
                     playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio45111_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("quavonix.british.radio.ws.extra.TITLE", title);
                  }
                  Intent loadIntent = Radio45111_PlaylistManager.createLoadIntent(this, "Radio45111_playlist.json");
                  playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                  PendingIntent postCacheIntent = PendingIntent.getService(this, launchRequestCode, playIntent, 0);
                  if (postCacheIntent != null) {
                     // With the cache service bound the download is queued directly; otherwise a
                     // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent starts
                     // AudioCacheService.
                     if (audioCacheService != null) {
                        audioCacheService.queueDownload(audioItem.uri, false, true, postCacheIntent);
                     }
                     else {
                        Intent downloadIntent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT", postCacheIntent);
                        startService(downloadIntent);
                     }
                     getEventName();
                     getActivityTitleForAnalytics();
                  }
                  else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
               return true;
            }
            // Download only: the same skip rules as group 11, but the fallback intent sets
            // AUTOPLAY false and passes no play intent.
            case 12: {
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem((int)id);
                  if (
                     audioItem == null
                     || !audioItem.isCacheable()
                     || audioItem.type.isLiveStream()
                  ) {
                     return true;
                  }
                  if (audioCacheService != null) {
                     audioCacheService.download(audioItem.uri);
                  }
                  else {
                     Intent downloadIntent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
                     downloadIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  }
               }
               return true;
            }
            // Cancelling needs the bound cache service; without it the selection is consumed and
            // nothing happens.
            case 13: {
               if (playlist != null && audioCacheService != null) {
                  AudioItem audioItem = playlist.getItem((int)id);
                  if (audioItem != null) {
                     audioCacheService.cancelDownload(audioItem.uri);
                  }
               }
               return true;
            }
            case 14:
            case 15: {
               playTrack((int)id);
               getEventName();
               getActivityTitleForAnalytics();
               return true;
            }
            // Pause applies only when the service holds this playlist and the row is its current
            // track; auto-play is switched off on the service before the pause intent is sent.
            case 16: {
               if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex((int)id)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(serviceIntent);
               }
               return true;
            }
            // Same guard as pause: stop only acts on the row the service is currently on.
            case 17: {
               if (
                  audioService != null
                  && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist())
                  && playlist.isCurrentIndex((int)id)
               ) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(serviceIntent);
               }
               return true;
            }
            // Rewind: for the active track the service seeks to 0 and the cached progress is
            // reset; for any other row only the cached progress is reset, which needs the cache
            // service. The list redraws only when one of these happened.
            case 18: {
               boolean saveProgress = false;
               if (audioService != null && playlist != null) {
                  boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex((int)id);
                  if (isActive) {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri((int)id), 0);
                     }
                     saveProgress = true;
                  }
                  else if (audioCacheService != null) {
                     audioCacheService.setProgress2(playlist.getUri((int)id), 0);
                     saveProgress = true;
                  }
                  if (saveProgress) {
                     RecyclerView.Adapter adapter = recycler.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               return true;
            }
            // Removes the cached copy, directly through the bound cache service or by a DELETE
            // intent to AudioCacheService.
            case 19: {
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem((int)id);
                  if (audioItem != null) {
                     if (audioCacheService != null) {
                        audioCacheService.deleteCached(audioItem.uri);
                     }
                     else {
                        Intent deleteIntent = new Intent("quavonix.british.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                     }
                  }
               }
               return true;
            }
            default:
               return super.onContextItemSelected(item);
         }
      }
      return super.onContextItemSelected(item);
   }

   /**
    * Order matters: the controls must be inflated before the buttons are looked up, saved state
    * must be restored before the playlist step reads showingTrackInfo, and the launch intent is
    * read only when not recreating, so a rotation does not replay AutoPlayTrack.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio45111_activity_title);

      // The stub gets the radio control layout; setInflatedId(View.NO_ID) lets the inflated root
      // keep the id from its own layout file, and a null inflate result hides the stub.
      ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
      if (vs != null) {
         vs.setLayoutResource(R.layout.radio_controls);
         vs.setInflatedId(View.NO_ID);
         if (vs.inflate() == null) {
            vs.setVisibility(View.GONE);
         }
      }

      // Buttons are kept in fields so updatePlayPauseButtons can toggle them without new lookups;
      // each is wired only if found.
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

      // Later methods use recycler without null checks, so the audio_main layout must contain
      // R.id.recycler.
      recycler = (RecyclerView) findViewById(R.id.recycler);
      recycler.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recycler.setLayoutManager(layoutManager);

      // -1 marks an unset theme color; the default comes from AppText and is used for the share
      // fallback text.
      if (themeColor == -1) {
         themeColor = AppText.getDefaultResId(this);
      }

      boolean restoredTrackInfoDialog = false;

      // restoredTrackInfoDialog becomes true if the info dialog was open or a metadata fetch was
      // in progress; that makes the playlist reload below use a maximum age of 0.
      if (savedInstanceState != null) {
         restoredTrackInfoDialog  = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoredTrackInfoDialog;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackItem != null) {
            restoredTrackInfoDialog = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // The saved status text goes back into the title view before the service reconnects.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         // progressWhenReady lets onCreateOptionsMenu restart the refresh spinner,
         // needRefreshAction keeps the refresh menu item, and playlistExpandable selects the load
         // path in onRestart and onStop.
         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      if (intent != null && savedInstanceState == null) {
         // -1 means no auto-play; a value of 0 or more is played by playerConnection or
         // refreshList once both playlist and service exist.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      // autoPlayPending starts false; when true, playerConnection and refreshList play row 0.
      autoPlayPending = false;

      // When the manager is idle, an expandable playlist is requested from storage with a maximum
      // age of 0 while track info is being restored, otherwise 24 * 60 * 60 * 1000 = 86,400,000
      // ms; a non-expandable one is built at once from the four resource arrays and shown.
      if (!Radio45111_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(
            this,
            R.array.Radio45111_track_types,
            R.array.Radio45111_track_files
         );
         if (playlistExpandable) {
            needRefreshAction = true;
            loadPlaylist((restoredTrackInfoDialog || showingTrackInfo) ? 0 : (24 * 60 * 60 * 1000));
         }
         else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.name = "Radio45111/radio_playlist_306227_271569_45111";
            Playlist.PlaylistExpander resourceExpander = expander.fromResources(
               this,
               R.array.Radio45111_track_files,
               R.array.Radio45111_track_titles,
               R.array.Radio45111_track_descriptions,
               R.array.Radio45111_track_types
            );
            // The in-memory list starts with repeat OFF and the current shuffle mode, and records
            // this class as its owner.
            resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
            resourceExpander.ownerClassName = getClass().getName();
            playlist = resourceExpander.build();
            refreshList();
         }
      }
      else {
         // When the manager is already loading or expanding, its broadcast delivers the playlist
         // once the receiver is registered in onStart; a fresh launch still works out whether to
         // keep the refresh item, and an ongoing expansion gets the spinner.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(
               this,
               R.array.Radio45111_track_types,
               R.array.Radio45111_track_files
            );
            needRefreshAction = playlistExpandable;
         }

         if (Radio45111_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.showContentAd(this, adLayout);

      // "window" is the value of Context.WINDOW_SERVICE; the rotation is only recorded in
      // lastRotation.
      Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
      if (display != null) {
         lastRotation = display.getRotation();
      }

      // -1 asks applyToolbarColors to take the text color from the toolbar theme.
      applyToolbarColors(-1);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Dialog 2 shows track info; its inflated view is kept in trackInfoView so onPrepareDialog can
    * fill it, and both OK and cancel clear showingTrackInfo so it is not restored. Dialog 3 is an
    * indeterminate progress dialog whose cancel stops the metadata task.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case 2: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(
                  android.R.string.ok,
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                     }
                  }
               )
               .setOnCancelListener(
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  }
               )
               .create();
         }
         case 3: {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     // Only a running task is cancelled; removeDialog then drops the managed
                     // dialog so the next showDialog(3) builds a fresh one. With no task set,
                     // cancelling just closes the dialog.
                     if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                     }
                  }
               }
            );

            return dialog;
         }
         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * The share item is pinned to the action bar with an icon when showShareAction is set and
    * removed otherwise. The refresh item stays only when the playlist can be refreshed, and
    * refreshItem holds it so the spinner can expand it as an action view.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      if (showShareAction) {
         MenuItem menuItem = menu.findItem(R.id.share);
         if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (menuItem != null) {
               menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
         // A refresh started before the menu existed only set progressWhenReady; the spinner
         // starts now that refreshItem exists.
         if (progressWhenReady) {
            startRefreshAnimation();
         }
      }
      else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.showContentAd(this, adLayout);
   }

   /**
    * The running metadata task, if any, is cancelled and cleared along with the pending item and
    * the service reference before the base teardown.
    */
   @Override
   protected void onDestroy() {
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * consumed decides between returning true and passing the item to the base class. Refresh saves
    * the list position before asking for a new expansion. Repeat items count as handled only when
    * a playlist exists. Shuffle items apply the mode but leave consumed false, so the base class
    * still receives them.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean consumed = false;
      switch (item.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
         case R.id.refresh:{
            savePlaybackState();

            expandPlaylist();

            final String eventName = getEventName();
            final String eventLabel = getActivityTitleForAnalytics();

            consumed = true;
            break;
         }
         case R.id.repeat_mode_all:
            if (playlist != null) {
               applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               consumed = true;
            }
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               applyRepeatMode(Playlist.RepeatMode.OFF, null);
               consumed = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               consumed = true;
            }
            break;
         case R.id.share: {
            String strNowPlaying = "";
            // Share text prefers what the service is playing: its now-playing text unless it
            // equals no_track, then the item URI if shareable, joined by a space. Otherwise the
            // playlist's current item is formatted, and an empty result falls back to the app name
            // text.
            if (audioService != null && audioService.hasCurrentTrack()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  strNowPlaying = getString(R.string.listening_to, title);
               }
               AudioItem item1 = audioService.getCurrentItem();
               if (item1 != null && item1.hasShareableUri()) {
                  if (strNowPlaying.length() > 0) {
                     strNowPlaying += " ";
                  }
                  strNowPlaying += item1.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               strNowPlaying = formatNowPlaying(playlist.getCurrentItem());
            }

            if (strNowPlaying.length() == 0) {
               strNowPlaying = getString(R.string.listening_to, AppText.getText(this, themeColor));
            }

            consumed = true;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, strNowPlaying);
            startActivity(shareIntent);
            break;
         }
         case R.id.shuffle_mode_off:
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.stop: {
            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
            consumed = true;
            break;
         }
      }

      if (!consumed) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         }
         else {
            return false; // to let parent activity handle it.
         }
      }

      return true;
   }

   /**
    * Saves list position and player state each time the screen leaves the foreground, and resets
    * configChanging.
    */
   @Override
   protected void onPause() {
      super.onPause();
      savePlaybackState();
      configChanging = false;
   }

   /**
    * Runs before each showing of a managed dialog: for 2 it copies the trackInfo fields into the
    * inflated view, and for 3 it starts the metadata fetch, so each showDialog(3) launches a new
    * task.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         // Each section (artist, album, year, stream status, description) shows its heading,
         // divider and text only when its value is non-empty and hides all three otherwise; the
         // title falls back to track_has_no_title. Nothing is filled when the dialog is not meant
         // to be showing or its view is missing.
         case 2: {
            if (!showingTrackInfo || trackInfoView == null) {
               return;
            }

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
               String trackTitle;
               if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                  trackTitle = getString(R.string.track_has_no_title);
               }
               else {
                  trackTitle = trackInfoTitle;
               }
               textView.setText(trackTitle);
            }


            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }


            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }


            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }



            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }


            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the new text is laid out;
                  // trackInfoScrollY carries the position saved in onSaveInstanceState, or 0 for
                  // fresh info.
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(
                        new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        }
                     );
                  }
               }
            }
            else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }


            break;
         }
         // Live streams fetch stream metadata only when the URI differs from lastBadHtml, else the
         // info is shown at once from an empty result. Other items read tags from the bundled
         // asset or from the remote URI. trackInfoTask holds the running task so cancelling dialog
         // 3 can stop it.
         case 3: {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
               boolean useOnline = item.type.isLiveStream();
               if (useOnline) {
                  if (hasNewHtml(item.uri)) {
                     pendingTrackItem = item;
                     TrackInfoStreamListener streamListener = new TrackInfoStreamListener(item);

                     ShoutcastMetadataTask streamTask = new ShoutcastMetadataTask(streamListener);
                     trackInfoTask = streamTask;
                     streamTask.execute(new String[]{item.uri});
                  }
                  else {
                     showTrackInfo(item, DownloadResult.empty());
                  }
               }
               else {
                  pendingTrackItem = item;
                  TrackInfoAssetListener assetListener = new TrackInfoAssetListener(item);
                  if (item.isAsset()) {
                     AssetMetadataTask infoTask = new AssetMetadataTask(assetListener);
                     trackInfoTask = infoTask;
                     String path = item.uri;

                     try {
                        // Asset paths are relative to the playlist folder when it is set, so
                        // "a.mp3" in folder "audio" opens "audio/a.mp3".
                        String audioFolder = playlist != null ? playlist.folder : null;
                        if (audioFolder != null && !"".equals(audioFolder)) {
                           path = audioFolder + "/" + path;
                        }
                        infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                     }
                     catch (IOException e) {
                        // A missing asset clears the fetch and shows the info dialog without tags,
                        // posted so it runs after this preparation returns.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                           handler.post(
                              new Runnable() {
                                 @Override
                                 public void run() {
                                    showTrackInfo(item, null);
                                 }
                              }
                           );
                        }
                     }
                  }
                  else {
                     RemoteMetadataTask streamTask = new RemoteMetadataTask(assetListener);
                     trackInfoTask = streamTask;
                     streamTask.execute(new String[]{item.uri});
                  }
               }
            }
            else {
               // No item to fetch: the progress dialog is removed on a later handler turn instead
               // of during its own preparation.
               if (handler != null) {
                  handler.post(
                     new Runnable() {
                        @Override
                        public void run() {
                           removeDialog(3);
                        }
                     }
                  );
               }
            }

            break;
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 are the tone types passed by setToneWithPermission, and the stored row
    * position picks the item. Only the first grant result is checked, so an empty result array
    * applies nothing. The pending state is cleared afterwards for every request code, including
    * those passed to the base class.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      switch (requestCode) {
         case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setItemAsSound(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setItemAsSound(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setItemAsSound(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      pendingPermissionRequest = -1;
      pendingPermissionResult = -1;
   }

   /**
    * Only expandable playlists are refreshed: an EXPANDED status expands again and a SAVED status
    * reloads from storage with the 24-hour limit; other statuses leave the list as it is.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdManager.onActivityRestart();

         PlaylistStatus status = Radio45111_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            // Just reload from persistent storage.
            loadPlaylist(24 * 60 * 60 * 1000);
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
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Stores the keys that onCreate reads back, so names such as "LastBad7Html" must match on both
    * sides. The dialog's scroll position is read live from its scroll view only while it is
    * showing; otherwise no scroll entry is written and onCreate falls back to 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Binds AudioService with START and player type 3 unless already bound or binding;
    * serviceStarting is set first so a second onStart before the connection does not bind twice.
    * Each receiver is registered only when its field is null, and onStop unregisters and clears
    * it, so registrations pair up one to one. updatePlaybackUi does nothing while audioService is
    * null.
    */
   @Override
   protected void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !serviceStarting) {
         serviceStarting = true;
         Intent serviceIntent = new Intent("quavonix.british.radio.ws.audio.action.START", null, this, AudioService.class);
         serviceIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
         bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }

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

      if (setRingtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("quavonix.british.radio.ws.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("quavonix.british.radio.ws.Radio45111.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("quavonix.british.radio.ws.Radio45111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("quavonix.british.radio.ws.Radio45111.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("quavonix.british.radio.ws.Radio45111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("quavonix.british.radio.ws.Radio45111.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }

      updatePlaybackUi();
   }

   /**
    * An expandable playlist is written back to disk unless the manager is already saving or
    * expanding. The cache sync task is cancelled, the service unbound and all three receivers
    * unregistered.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (playlistExpandable && !Radio45111_PlaylistManager.isSavingOrExpanding(this)) {
         // Save any changes to disk.
         savePlaylist();
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceStarting = false;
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

      // Cached views are cleared so they are looked up again; a null trackTitleView also makes
      // updatePlaybackUi rewrite the title next time.
      trackTitleView = null;
      seekBar = null;

      stopRefreshAnimation();
   }

   /**
    * -1 means no swatch; otherwise the music controls bar takes the swatch color, and the text
    * color is applied in both cases.
    */
   @Override
   protected void onToolbarSwatchReady(int swatch, int titleTextColor) {
      if (swatch != -1) {
         toolbarColor = swatch;
         LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControlsLayout != null) {
            musicControlsLayout.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarColors(titleTextColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio45111_activity_title);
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
      // Names of parent activities come from the activity_000_classes array.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return themeHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * True only when the service is bound and holds a playlist that isSamePlaylist reports as this
    * one; previous, next and the broadcast receivers use it to decide whether service events
    * concern this screen.
    */
   private boolean isPlayingThisPlaylist() {
      return
         audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Maps a RingtoneManager type to its display name for toasts; any other value throws
    * IllegalArgumentException, so callers must pass one of the three types.
    */
   private String getSoundTypeName(int type) {
      int resId;
      switch (type) {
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
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(resId);
   }

   /**
    * Asks the manager to rebuild the playlist from the resource arrays in the background and save
    * it to Radio45111_playlist.json. An empty template with name, modes and owner is stored
    * through setLoadedPlaylist before the EXPAND intent is sent. The spinner started here stops on
    * a PLAYLIST_EXPANDED broadcast or an ERROR broadcast carrying ERROR_EXPANDING.
    */
   private void expandPlaylist() {
      // Expand Playlist in background thread.
      Intent intent = new Intent("quavonix.british.radio.ws.Radio45111.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio45111_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.name = "Radio45111/radio_playlist_306227_271569_45111";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.ownerClassName = getClass().getName();
      Radio45111_PlaylistManager.setLoadedPlaylist(expander.build());
      intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio45111_track_files);
      intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio45111_track_titles);
      intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio45111_track_descriptions);
      intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio45111_track_types);
      intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45111_playlist.json");
      intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      startRefreshAnimation();
   }

   /**
    * Clears the task fields at once, then on the handler removes the progress dialog and fills the
    * info fields. With a null or empty result the title is the item title; otherwise the stream's
    * song title follows after two line breaks, so "Station" and "Song" give "Station", a blank
    * line, "Song", and a status block lists online state, listeners and bitrate. Artist, album and
    * year are blanked and the scroll reset before dialog 2 opens.
    */
   private void showTrackInfo(final AudioItem item, final DownloadResult result) {
      trackInfoTask = null;
      pendingTrackItem = null;

      if (handler != null) {
         handler.post(
            new Runnable() {
               @Override
               public void run() {
                  removeDialog(3);
                  String newTrackInfoShoutcast;
                  if (result == null || result == DownloadResult.empty()) {
                     trackInfoTitle = item.title;
                     newTrackInfoShoutcast = "";
                  }
                  else {
                     String newline = System.getProperty("line.separator");
                     String onlineDesc = result.getSongTitle();
                     if (onlineDesc.length() > 0) {
                        trackInfoTitle = item.title + newline + newline + onlineDesc;
                     }
                     else {
                        trackInfoTitle = item.title;
                     }
                     // Any non-zero status is reported as online, 0 as offline.
                     String stationStatus = getString(
                        result.status != 0
                           ? R.string.metadata_status_online
                           : R.string.metadata_status_offline
                     );
                     newTrackInfoShoutcast =
                        stationStatus
                           + newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                           + newline + getString(R.string.metadata_peak_listeners, result.peakListeners)
                           + newline + getString(R.string.metadata_max_listeners, result.maxListeners)
                           + newline + getString(R.string.metadata_bitrate, result.bitrate);
                  }
                  trackInfoShoutcast = newTrackInfoShoutcast;
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoDescription = item.description;

                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);

                  hasNewHtml(item.uri);
               }
            }
         );
      }
   }

   /**
    * Asks the manager to load the saved JSON playlist, passing maxAgeMillis through; the reply is
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to a full expansion.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent loadIntent = new Intent("quavonix.british.radio.ws.Radio45111.PlaylistManager.action.LOAD", null, this, Radio45111_PlaylistManager.class);
      loadIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45111_playlist.json");
      loadIntent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(loadIntent);
   }

   /**
    * Moves the playlist's current index first, even when nothing can be played. Playback starts
    * only when the adapter has an item at that row and audioService is set; the service gets this
    * playlist and a TRACK_INDEX extra. If not bound it is bound again with the play intent, else
    * the controls update at once.
    */
   private void playTrack(int position) {
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
      AudioItem curItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
      if (curItem != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Cleared so updatePlaybackUi and the next lookup write the new now-playing title.
            trackTitleView = null;
            if (!serviceBound) {
               serviceStarting = true;
               bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
               updatePlaybackUi();
            }
         }
      }
   }

   /**
    * The same click listener serves OK and Cancel, so callers tell them apart by the which
    * argument; the cancel listener covers dismissal without a button.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, onClickListener)
         .setNegativeButton(android.R.string.cancel, onClickListener)
         .setOnCancelListener(onCancelListener)
         .create()
         .show();
   }

   /**
    * Sets the mode on the local playlist and on the service's playlist, which may be the same
    * object, then stores its enum name under PLAYLIST_MODE; commit writes synchronously. The toast
    * appears only for a non-empty message, so menu items pass null to stay silent.
    */
   private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
      }

      Playlist p = audioService != null ? audioService.getPlaylist() : null;
      if (p != null) {
         p.shuffleMode = shuffleMode;
      }

      // Always save to Preferences.
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null) {
            ed.putString("PLAYLIST_MODE", shuffleMode.name());
            ed.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /**
    * Same pattern for repeat: the service is told through setRepeatMode, the local playlist field
    * is set, and the enum name is stored under REPEAT_MODE.
    */
   private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }

      // Always save to Preferences.
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null) {
            ed.putString("REPEAT_MODE", repeatMode.name());
            ed.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /**
    * One Toast object is reused, so rapid toggles replace the text of the visible toast instead of
    * queueing new ones.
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
    * textColor -1 takes the text color from the toolbar theme attribute when one exists, otherwise
    * keeps the current toolbarBaseColor; any other value is used as given. The accent follows the
    * base unless a theme supplies a secondary color. Play, pause and stop icons are tinted with
    * SRC_IN, and the title and elapsed time use the base color.
    */
   private void applyToolbarColors(int textColor) {
      if (textColor == -1) {
         int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
         if (themeId != 0) {
            // With a custom toolbar theme, read its primary color.
            textColor = ThemeUtils.getTextColor(ThemeUtils.getToolbarColors(this, themeId));
            toolbarBaseColor = textColor;
         }
      }
      else {
         toolbarBaseColor = textColor;
      }

      toolbarAccentColor = toolbarBaseColor;

      int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (themeId != 0) {
         toolbarAccentColor =
            ThemeUtils.getSecondaryTextColor(
               ThemeUtils.getToolbarColors(this, themeId),
               toolbarBaseColor
            );
      }

      ImageView playButton = (ImageView) findViewById(R.id.play);
      if (playButton != null) {
         playButton.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseButton = (ImageView) findViewById(R.id.pause);
      if (pauseButton != null) {
         pauseButton.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleTextView = (TextView) findViewById(R.id.track_title);
      if (titleTextView != null) {
         titleTextView.setTextColor(toolbarBaseColor);
      }

      TextView timeElapsedTextView = (TextView) findViewById(R.id.time_current);
      if (timeElapsedTextView != null) {
         timeElapsedTextView.setTextColor(toolbarBaseColor);
      }

      ImageView stopButton = (ImageView) findViewById(R.id.stop);
      if (stopButton != null) {
         stopButton.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Playback mode settings live in one private preferences file, separate from the activity
    * preferences used for list position.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("quavonix.british.radio.ws.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Picks the shuffle mode from the local playlist first, then the service, then SEQUENTIAL; the
    * local variable starts null, so the outer check always passes.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         }
         else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   private void setCurrentTimeText(String timeString) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(timeString);
      }
   }

   /**
    * statusText keeps the last title for onSaveInstanceState even when the view is not found.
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

   // True when the given value differs from the last bad HTML value.
   private boolean hasNewHtml(String html) {
      // Null is never new; while lastBadHtml is null any non-null value counts as new.
      if (html != null && !html.equals(lastBadHtml)) {
         return true;
      }
      return false;
   }

   /**
    * The stored file name is resolved to a full path by the cache service; an unbound cache
    * service or an empty name counts as missing.
    */
   private boolean cachedFileExists(String path) {
      return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
   }

   private void startTimeBlink() {
      if (timeBlinker != null) {
         timeBlinker.start();
      }
   }

   /**
    * The view is forced visible because the blinker may have stopped in its hidden phase.
    */
   private void stopTimeBlink() {
      if (timeBlinker != null && currentTimeView != null) {
         timeBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void resetProgress() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   // Carries the current index and player state of the service's playlist over to a newly loaded one.
   private void syncWithServicePlaylist(Playlist newPlaylist) {
      // When the service's playlist is not the current local one but is the same list as
      // newPlaylist, the track is found by the service's index if it still points at its current
      // item, otherwise by that item in the new list, then by its URI; -1 is ignored. A different
      // list returns early without attaching.
      if (audioService != null && newPlaylist != null) {
         Playlist currentPlaylist = audioService.getPlaylist();
         if (currentPlaylist != null) {
            // The playlist's logging switch is read before the index is carried over.
            Playlist.isLoggingEnabled();
            if (!currentPlaylist.isEqualTo(playlist)) {
               if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               int i = currentPlaylist.getCurrentIndex();
               if (i == -1 || !AudioItem.isSame(currentPlaylist.getItem(i), audioService.getCurrentItem())) {
                  AudioItem serviceItem = audioService.getCurrentItem();
                  if (serviceItem != null) {
                     i = newPlaylist.indexOf(serviceItem);
                     if (i == -1) {
                        i = newPlaylist.indexOfUri(serviceItem.uri);
                     }
                  }
                  else {
                     i = -1;
                  }
               }
               if (newPlaylist.isValidIndex(i)) {
                  newPlaylist.setCurrentIndex(i);
               }
            }
            // The player state is copied even when the local playlist is already the service's
            // one.
            newPlaylist.playerState = audioService.getState();
         }

         // Make sure the new playlist is attached to the service.
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * On connection it takes the service from the binder, updates the controls and blinks the time
    * if paused on this list.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // A non-empty service playlist that isSamePlaylist with the local one replaces it, so
         // screen and service share one object; an empty or missing one is replaced by the local
         // list. A pending auto-play then runs once.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;
         updatePlaybackUi();
         if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlayerState.Paused) {
               startTimeBlink();
            }
         }

         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }

            // The launch intent's track takes precedence; autoPlayPending plays row 0 only when no
            // track index was given.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };

   /**
    * The spinner is the refresh item's action view; before the menu exists only progressWhenReady
    * is set so onCreateOptionsMenu starts it later.
    */
   private void startRefreshAnimation() {
      // Start progress indicator for playlist refresh.
      if (refreshItem != null) {
         MenuItemCompat.expandActionView(refreshItem);
         progressWhenReady = false;
      }
      else {
         progressWhenReady = true;
      }
   }

   private void stopRefreshAnimation() {
      // Stop progress indicator.
      if (refreshItem != null) {
         MenuItemCompat.collapseActionView(refreshItem);
      }
      progressWhenReady = false;
   }

   /**
    * Requires mounted external storage, a valid row and a non-live item; ringtones also need
    * telephony. The item, the playlist folder and the RingtoneManager type go to
    * SetRingtoneService, whose RINGTONE_SET and ERROR actions SetRingtoneReceiver listens for.
    */
   private void setItemAsSound(int position, int sound) {
      // Check we have a mounted SDCard.
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(sound)), Toast.LENGTH_LONG).show();
               }
               else if (! hasTelephony() && sound == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else {
                  Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                  setRingtoneIntent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
                  setRingtoneIntent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  setRingtoneIntent.putExtra("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_TYPE", sound);
                  startService(setRingtoneIntent);
               }
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(sound)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * A device with no TelephonyManager is treated as having telephony; otherwise any phone type
    * other than PHONE_TYPE_NONE counts.
    */
   private boolean hasTelephony() {
      TelephonyManager tm;
      boolean telephonyAvailable =
         (tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)) == null
            || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      return telephonyAvailable;
   }

   /**
    * Before API 23 write access needs no runtime grant, so the answer is true; from 23 it is
    * whatever Settings.System.canWrite reports.
    */
   private boolean canWriteSettings() {
      boolean canWriteSettings = true;
      if (Build.VERSION.SDK_INT >= 23) {
         canWriteSettings = Settings.System.canWrite(this);
      }

      return canWriteSettings;
   }

   private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

   /**
    * First step of setting a tone: stores type and row, then after OK opens the system
    * write-settings screen for this package with request code 50; Cancel or dismissal clears the
    * pending state.
    */
   private void requestWriteSettingsPermission(final int type, final int itemPosition) {
      pendingPermissionRequest = type;
      pendingPermissionResult = itemPosition;
      showConfirmDialog(
         getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
               switch (which) {
                  case Dialog.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:quavonix.british.radio.ws"));
                     startActivityForResult(intent, 50);
                     break;
                  default:
                     pendingPermissionRequest = -1;
                     pendingPermissionResult = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               pendingPermissionRequest = -1;
               pendingPermissionResult = -1;
            }
         }
      );
   }

   /**
    * The result code is not read; write access is checked again. With access and a stored request,
    * the flow moves to the storage permission step; without access the pending state is dropped.
    * The base class is called for every request code.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case 50: {
            if (canWriteSettings()) {
               if (pendingPermissionRequest != -1 && pendingPermissionResult != -1) {
                  setToneWithPermission(pendingPermissionRequest, pendingPermissionResult);
               }
            }
            else {
               pendingPermissionRequest = -1;
               pendingPermissionResult = -1;
            }
            break;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Does nothing unless the service is playing this playlist. The title is rewritten only when
    * trackTitleView was cleared, position -1 shows "0:00", and while playing progressUpdater is
    * posted one second later and keeps rescheduling itself.
    */
   private void updatePlaybackUi() {
      if (audioService != null && isPlayingThisPlaylist()) {
         if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            String timeString;
            if (position != -1) {
               timeString = TimeFormatter.format(position);
            }
            else {
               timeString = "0:00";
            }
            setCurrentTimeText(timeString);
            if (audioService.isPlaying()) {
               if (currentTimeView != null) {
                  currentTimeView.postDelayed(progressUpdater, 1000);
               }
            }
         }
         else {
            setCurrentTimeText("0:00");
         }

         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   private int autoPlayTrack = -1;

   /**
    * Pause shows only when playing and the service holds this playlist; in every other case play
    * shows and pause hides.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      if (isPlaying && isPlayingThisPlaylist()) {
         if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
         }
         if (playButton != null) {
            playButton.setVisibility(View.GONE);
         }

         if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
         }
         if (pauseButton != null) {
            pauseButton.setVisibility(View.VISIBLE);
         }
      }
      else {
         if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
         }
         if (playButton != null) {
            playButton.setVisibility(View.VISIBLE);
         }

         if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
         }
         if (pauseButton != null) {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Passes the current playlist to the manager through setLoadedPlaylist, then asks it to write
    * Radio45111_playlist.json in the background.
    */
   private void savePlaylist() {
      // Save playlist in background thread.
      Intent intent = new Intent("quavonix.british.radio.ws.Radio45111.PlaylistManager.action.SAVE", null, this, Radio45111_PlaylistManager.class);
      intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45111_playlist.json");
      Radio45111_PlaylistManager.setLoadedPlaylist(playlist);
      startService(intent);
   }

   /**
    * Creates the adapter on first use, with this activity as all three listeners, or gives the
    * existing one the new playlist, then restores the scroll position saved by savePlaybackState.
    * Pending auto-play runs when the service is stopped, or paused on a different playlist; &&
    * binds tighter than ||, so a stopped service plays regardless of playlist.
    */
   private void refreshList() {
      if (recycler == null) {
         return; // safety check
      }

      if (recycler.getAdapter() == null) {
         recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio45111));
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      SharedPreferences listState = getPreferences(MODE_PRIVATE);
      if (listState != null) {
         int listIndex = listState.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      // Start any pending auto-play.
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
               playTrack(autoPlayTrack);
            }
            // The requested track is dropped even when the service was busy, so a launch request
            // does not fire later.
            autoPlayTrack = -1;
         }
         else {
            if (!autoPlayPending) {
               return;
            }
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
               playTrack(0);
            }
         }
         autoPlayPending = false;
      }
   }

   /**
    * Saves the first fully visible row, or 0 when none is fully visible (-1), plus the playlist's
    * player state and current index, into the activity's private preferences that refreshList
    * reads.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         // Save for when list is recreated and first visible item.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == -1) {
            index = 0;
         }
         SharedPreferences prefs1 = getPreferences(MODE_PRIVATE);
         if (prefs1 != null) {
            SharedPreferences.Editor edit1 = prefs1.edit();

            if (edit1 != null) {
               edit1.putInt("listIndex", index);
               if (playlist != null) {
                  edit1.putString("playerState", playlist.playerState.name());
                  edit1.putInt("currentTrack", playlist.getCurrentIndex());
               }
               edit1.commit();
            }
         }
      }
   }

   private String statusText;
   private boolean configChanging;
   private boolean autoPlayPending;

   /**
    * Background task that reconciles the cache record of each playlist item with files on disk and
    * the service's state, returning whether anything changed. owner must be set before execute
    * because doInBackground reads all state through it. onPostExecute redraws the list only for a
    * true result on a task that was not cancelled.
    */
   final class CacheSyncTask extends AsyncTask {
      Radio45111 owner;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = owner.playlist;
         boolean changed = false;
         if (currentPlaylist != null && owner.audioCacheService != null) {
            // Cached items stay usable only when canUseCache is true; downloads of queued items
            // also need canDownload.
            boolean hasWifi = NetworkState.canUseCache();
            boolean isDownloadAllowed = NetworkState.canDownload();
            if (owner.audioService != null) {
               boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
               // When another playlist is playing, AudioItem.empty() ensures no item counts as
               // current.
               AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
               int playlistSize = owner.playlist.size();
               for (int itemIndex = 0; itemIndex < playlistSize && !isCancelled(); itemIndex++) {
                  AudioItem trackItem = owner.playlist.getItem(itemIndex);
                  if (trackItem != null) {
                     String url = trackItem.uri;
                     boolean isCurrentItem = trackItem.matches(currentItem);
                     if (owner.audioCacheService.isTracked(url)) {
                        CacheItem t = owner.audioCacheService.getItem(url);
                        // A completed entry is kept only when the cache is usable and its file
                        // exists; an entry marked DOWNLOADED but not complete becomes complete
                        // when the file exists and NONE otherwise.
                        if (t.complete) {
                           // The cached file must still exist to keep the item marked as cached.
                           if (!(hasWifi && owner.cachedFileExists(t.fileName))) {
                              owner.audioCacheService.setComplete(url, false);
                              changed = true;
                           }
                        }
                        else if (t.state == CacheItem.CacheState.DOWNLOADED) {
                           if (hasWifi && owner.cachedFileExists(t.fileName)) {
                              owner.audioCacheService.setComplete(url, true);
                           }
                           else {
                              owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.CacheState state = t.state;
                        // Queued entries start downloading when allowed and the track is cacheable
                        // and not live; entries still marked PLAYING or STREAMING that are not the
                        // current track become STOPPED.
                        if (isDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                           if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                              owner.audioCacheService.download(trackItem.uri);
                           }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentItem)) {
                           owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // The current track's entry mirrors the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused; a stopped service leaves it unchanged.
                     if (playingThisPlaylist && isCurrentItem) {
                        if (owner.audioService.isPlaying()) {
                           if (owner.audioService.isStreaming()) {
                              owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                           }
                           else {
                              owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                           }
                           changed = true;
                        }
                        else if (owner.audioService.isPaused()) {
                           owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else {
               // Without a service only completeness is reconciled; continue skips entries that
               // already match, so only real changes set changed.
               int playlistSize = owner.playlist.size();
               for (int itemIndex = 0; itemIndex < playlistSize && !isCancelled(); itemIndex++) {
                  AudioItem trackItem = owner.playlist.getItem(itemIndex);
                  if (trackItem != null) {
                     String url = trackItem.uri;
                     if (owner.audioCacheService.isTracked(url)) {
                        CacheItem t = owner.audioCacheService.getItem(url);
                        if (t.complete) {
                           if (hasWifi && owner.cachedFileExists(t.fileName)) {
                              continue;
                           }
                           owner.audioCacheService.setComplete(url, false);
                        }
                        else {
                           if (t.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (hasWifi && owner.cachedFileExists(t.fileName)) {
                              owner.audioCacheService.setComplete(url, true);
                           }
                           else {
                              owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         // Boxed so the untyped AsyncTask can return it as Object; onPostExecute unboxes it.
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean cacheUpdated = (Boolean) result;
         if (!isCancelled() && cacheUpdated && owner.recycler != null) {
            RecyclerView.Adapter adapter = owner.recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   private CacheSyncTask cacheSyncTask;

   private AudioService audioService;
   private LocalBroadcastManager localBroadcastManager;

   private boolean serviceBound = false; // service connection flag
   /**
    * Set before each bindService call so onStart does not bind again; onStop clears it together
    * with serviceBound.
    */
   private boolean serviceStarting = false;

   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   private final Handler handler = new Handler();
   /**
    * Refreshes the seek bar and elapsed time from the service position every second while playing
    * and stops rescheduling once isPlaying is false. With a seek bar the next run is posted on it,
    * otherwise on currentTimeView. A position of -1 shows "0:00".
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               String timeString;
               if (position != -1) {
                  seekBar.setProgress(position);
                  timeString = TimeFormatter.format(position);
               }
               else {
                  seekBar.setProgress(position);
                  timeString = "0:00";
               }
               setCurrentTimeText(timeString);
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else {
               int position = audioService.getPosition();
               String timeString;
               if (position != -1) {
                  timeString = TimeFormatter.format(position);
               }
               else {
                  timeString = "0:00";
               }
               setCurrentTimeText(timeString);
               if (audioService.isPlaying()) {
                  currentTimeView.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   protected RecyclerView recycler;
   protected LinearLayoutManager layoutManager;
   private View trackInfoView;
   private PlaylistLoader pendingTask;
   private MenuItem refreshItem;
   private boolean progressWhenReady;
   /**
    * Rotation recorded by onCreate; -1 until then.
    */
   private int lastRotation = -1;

   private boolean blinkVisible = false;

   // Toggles the elapsed time view on every blink.
   private Blinker timeBlinker = new Blinker(new Runnable() {
      @Override
      public final void run() {
         // The first run hides the view because blinkVisible starts false, the next shows it, and
         // so on.
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // Switches the cache service to the shared "audio_cache.dat" store first, then merges
         // "Radio45111_cache.dat" into it.
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheServiceBound = true;
         audioCacheService.switchCache("audio_cache.dat");
         audioCacheService.loadAndMerge("Radio45111_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheServiceBound = false;
         // Disconnect clears the bound flag and pendingTask; audioCacheService keeps its
         // reference.
         pendingTask = null;
      }
   };

   private AudioCacheService audioCacheService;

   private boolean cacheServiceBound;

   /**
    * Running metadata task for dialog 3, cleared when it finishes, fails or is cancelled.
    */
   ShoutcastTreeTask trackInfoTask;
   /**
    * Values shown in the track info dialog; they survive recreation through onSaveInstanceState.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   /**
    * volatile makes a value written on another thread visible to hasNewHtml on the main thread;
    * null lets every stream URI count as new.
    */
   volatile String lastBadHtml;
   /**
    * True while dialog 2 should be showing; cleared by its OK and cancel handlers.
    */
   boolean showingTrackInfo;
   private boolean needRefreshAction;
   private boolean playlistExpandable;
   /**
    * Item whose info is being fetched; saved as a Parcelable so recreation knows a fetch was in
    * progress.
    */
   AudioItem pendingTrackItem;
   private Playlist playlist;
   int themeColor = -1;
   /**
    * These flags decide which context menu entries onCreateContextMenu adds and which selections
    * onContextItemSelected acts on.
    */
   private boolean ringtoneAllowed = false;
   private boolean alarmAllowed = false;
   private boolean notificationAllowed = false;
   private boolean shareAllowed = true;
   private boolean showShareAction = true;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private Toast toast = null;
   private int toolbarColor;
   private int toolbarBaseColor = 0xdfffffff;
   private int toolbarAccentColor = 0xdfffffff;
   /**
    * -1 means no tone request is pending; otherwise the request holds the type 1 to 3 and the
    * result holds the row position.
    */
   private int pendingPermissionRequest = -1;
   private int pendingPermissionResult = -1;
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Listener for asset and remote tag lookups; both outcomes first call showTrackInfo to build
    * the base info. On success a second runnable is posted after it, so the tags overwrite the
    * blanks showTrackInfo set; a non-empty tag title replaces the item title, and showDialog(2)
    * again makes onPrepareDialog redraw with the tags.
    */
   private final class TrackInfoAssetListener implements ShoutcastTreeTask.Listener {
      AudioItem trackItem;

      public TrackInfoAssetListener(AudioItem trackItem) {
         this.trackItem = trackItem;
      }

      public void onPrepare() {}

      public void onProgressUpdate(int progress) {}

      public void onError(final int result) {
         showTrackInfo(trackItem, null);
      }

      @Override
      public void onMetadataLoaded(final String title, final String album, final String artist, final String year) {
         showTrackInfo(trackItem, null);
         handler.post(
            new Runnable() {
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
            }
         );
      }
   }

   /**
    * Listener for stream metadata; the result goes to showTrackInfo, and an error shows the info
    * without stream details.
    */
   private final class TrackInfoStreamListener implements ShoutcastMetadataTask.Listener {
      AudioItem trackItem;

      public TrackInfoStreamListener(AudioItem trackItem) {
         this.trackItem = trackItem;
      }

      public void onPrepare() {}

      public void onProgressUpdate(int progress) {}

      public void onError(final int result) {
         showTrackInfo(trackItem, null);
      }

      @Override
      public void onMetadataLoaded(final DownloadResult result) {
         showTrackInfo(trackItem, result);
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("quavonix.british.radio.ws.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Handles playlist manager replies. LOADED and EXPANDED swap in the loaded playlist, align it
    * with the service, redraw the list and reattach it to the service if the service was on the
    * old one; LOADED also fills missing modes, saves it back and refreshes the controls, while
    * EXPANDED resets repeat to OFF and stops the spinner. NOT_LOADED starts an expansion, and
    * ERROR stops the spinner only for ERROR_EXPANDING.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("quavonix.british.radio.ws.Radio45111.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Evaluated before the playlist is replaced, so it compares the service with the old
            // local list; a service with no playlist also counts as a match.
            boolean playlistMatchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            // getShuffleMode reads the old playlist here, so the new list inherits the current
            // shuffle mode when it has none.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist tempPlaylist = Radio45111_PlaylistManager.getLoadedPlaylist();
            if (tempPlaylist != null) {
               // Replace current playlist.
               playlist = tempPlaylist;
               if (playlist.repeatMode == null) {
                  playlist.repeatMode = repeatMode;
               }
               if (playlist.shuffleMode == null) {
                  playlist.shuffleMode = shuffleMode;
               }

               syncWithServicePlaylist(playlist);

               refreshList();

               // The loaded list, now synced with the service, is saved again through the manager.
               savePlaylist();
               if (playlistMatchesService) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               updatePlaybackUi();

               if (audioService != null && isPlayingThisPlaylist()) {
                  if (audioService.getState() == AudioService.PlayerState.Paused) {
                     startTimeBlink();
                  }
               }
            }
         }
         else if ("quavonix.british.radio.ws.Radio45111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         }
         else if ("quavonix.british.radio.ws.Radio45111.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playlistMatchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist tempPlaylist = Radio45111_PlaylistManager.getLoadedPlaylist();
            if (tempPlaylist != null) {
               // Replace current playlist.
               playlist = tempPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncWithServicePlaylist(playlist);

               refreshList();

               if (playlistMatchesService) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            stopRefreshAnimation();
         }
         else if ("quavonix.british.radio.ws.Radio45111.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }
         else if ("quavonix.british.radio.ws.Radio45111.PlaylistManager.broadcast.ERROR".equals(action)) {
            String error = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS");
            if (error != null) {
               // valueOf throws IllegalArgumentException for a status name that is not a
               // PlaylistStatus constant.
               PlaylistStatus status = PlaylistStatus.valueOf(error);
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

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {

      }
   }

   /**
    * Reacts to player broadcasts only while the service is playing this playlist. STATE_CHANGED
    * updates the controls for each state and redraws the list; POSITION_CHANGED moves the seek bar
    * and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message in place of the
    * title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (!isPlayingThisPlaylist()) {
            return;
         }

         if ("quavonix.british.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("quavonix.british.radio.ws.extra.STATE");
            intent.getIntExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 0);
            // valueOf throws for a missing or unknown state name.
            switch (AudioService.PlayerState.valueOf(stateName)) {
               // Preparing shows pause, stops blinking and resets progress to 0:00 while the title
               // is taken from the service.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               // Stopped resets progress and shows play; a real title is blanked, while the
               // no_track text stays.
               case Stopped:
                  resetProgress();
                  updatePlayPauseButtons(false);
                  stopTimeBlink();

                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               case Playing:
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  break;
               // Paused shows play and blinks the elapsed time.
               case Paused:
                  updatePlayPauseButtons(false);
                  startTimeBlink();
                  break;
               default:
                  break;
            }

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("quavonix.british.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // A missing SEEK_POSITION reads as 0 and is shown as the formatted start time.
               int seekPosition = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
            else {
               int seekPosition = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
         }
         else if ("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String newText = intent.getStringExtra("quavonix.british.radio.ws.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track; when the service is stopped and a real title is
            // showing, the new text becomes an empty title.
            if (newText == null || newText.length() == 0) {
               newText = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  newText = "";
               }
            }
            setTrackTitle(newText);
         }
         else if ("quavonix.british.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {

         }
         else if ("quavonix.british.radio.ws.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE");
            if (message != null) {
               setTrackTitle(message);
            }
         }
      }
   }
}
