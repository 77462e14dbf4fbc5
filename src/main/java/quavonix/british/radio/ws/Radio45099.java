/*
 * Runs one radio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * drives a bound AudioService by sending it play, pause, stop, next and previous intents. The
 * service and the playlist manager service report back through local broadcasts, and the inner
 * receivers turn these into updates of the title, time label, seek bar, play/pause buttons and
 * list rows. The activity and the service share the playlist object and hand it back and forth;
 * isPlayingPlaylist() is the gate that decides whether a service event or a button applies to this
 * screen. Services are bound and receivers registered in onStart and released in onStop, so every
 * callback assumes that window. Context-menu items lead to ringtone setting through two permission
 * round trips, sharing, cache downloads, and a track-info dialog that background metadata tasks
 * fill in.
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
 * The activity is its own click listener for the control buttons, and also the item-click and
 * context-menu listener that PlaylistAdapter rows call back into with a playlist index.
 */
public class Radio45099 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean firstRun = true;

   /**
    * Turns AudioService local broadcasts into UI changes. The receiver is registered in onStart
    * for the five actions listed there and unregistered in onStop, so it only runs while the
    * activity is started.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      public AudioServiceReceiver() {
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Drops every event while the service is playing some other playlist, or while no service
         // or playlist is set, so that another screen's playback never rewrites this screen's
         // labels.
         if(!isPlayingPlaylist()) {
            return;
         }

         if("quavonix.british.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("quavonix.british.radio.ws.extra.STATE");
            intent.getIntExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 0);
            // valueOf needs an exact PlayerState constant name. An unknown name throws
            // IllegalArgumentException, and a missing extra (null) throws NullPointerException.
            AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

            switch(playerState) {
               // Preparing shows the pause button early and resets the time to 0:00. The blinker
               // is stopped and the label forced visible because a pause may have left it hidden
               // mid-blink.
               case Preparing:
                  if(audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayPauseButtons(true);
                  if(progressBlinker != null && currentTimeView != null) {
                     progressBlinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  if(seekBar != null) {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");
                  break;
               case Stopped:
                  // onStop sets seekBar to null, so the view is looked up again before it is
                  // reset.
                  if(seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }

                  if(seekBar != null) {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if(progressBlinker != null && currentTimeView != null) {
                     progressBlinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  // The no_track message is left in place. Any other leftover title is blanked, so
                  // a stopped player shows no stale track name.
                  if(statusText != null && !statusText.equals(Radio45099.this.getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               case Playing:
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  if(progressBlinker != null && currentTimeView != null) {
                     progressBlinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               // While paused the blinker toggles the time label's visibility, and Preparing,
               // Stopped and Playing stop it again.
               case Paused:
                  updatePlayPauseButtons(false);
                  if(progressBlinker != null) {
                     progressBlinker.start();
                  }
                  break;
               default:
                  break;
            }

            // Every state change redraws all rows so the rows match the new player state.
            // recyclerView is assigned in onCreate and is assumed non-null here.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if("quavonix.british.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
            // The position extra defaults to 0 when it is absent. The time text is updated even
            // when no seek bar has been found.
            if(seekBar != null) {
               int period = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
               seekBar.setProgress(period);
               setCurrentTimeText(TimeFormatter.format(period));
            } else {
               int period = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
               setCurrentTimeText(TimeFormatter.format(period));
            }
         } else if("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("quavonix.british.radio.ws.extra.NOW_PLAYING_TEXT");
            // Non-empty text is blanked while the service is stopped, unless the label already
            // shows no_track. Null or empty text is replaced by the no_track string, so the title
            // is never left blank by this branch.
            if(text != null && text.length() != 0) {
               if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                  if(statusText != null && !statusText.equals(Radio45099.this.getString(R.string.no_track))) {
                     text = "";
                  }
               }
            } else {
               text = Radio45099.this.getString(R.string.no_track);
            }

            setTrackTitle(text);
         } else if("quavonix.british.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
            ;
         } else if("quavonix.british.radio.ws.broadcast.ERROR".equals(action)) {
            // A null message leaves the current title untouched.
            String errorMessage = intent.getStringExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               setTrackTitle(errorMessage);
            }

         }
      }
   }

   /**
    * Reconciles the cache service's per-URL records with the files on disk and with the player's
    * current item, on a worker thread. It returns a Boolean that tells onPostExecute whether the
    * list must be redrawn. The playlist and both services are reached through the activity field,
    * and onStop cancels the task.
    */
   final class CacheSyncTask extends AsyncTask {
      Radio45099 activity;

      @Override
      protected final Object doInBackground(Object[] unused) {
         boolean changed = false;
         boolean currentTrack;
         // When either the playlist or the cache service is missing, nothing is touched and false
         // comes back.
         if(activity.playlist != null && activity.audioCacheService != null) {
            // Despite its name, currentTrack here holds whether the cache may be used, and
            // connected holds whether downloads are allowed. Both are read once, at the start of
            // the pass.
            currentTrack = NetworkState.canUseCache();
            boolean connected = NetworkState.canDownload();
            if(activity.audioService != null) {
               // itemNo is true when the service holds this same playlist. Otherwise currentItem
               // is AudioItem.empty(), so that no row counts as current in the loop.
               boolean itemNo = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               AudioItem currentItem = itemNo?activity.audioService.getCurrentItem():AudioItem.empty();
               int count = activity.playlist.size();

               // The loop checks isCancelled() on each item, so a cancel from onStop ends the pass
               // early and returns whatever changed so far.
               for(int i = 0; i < count && !isCancelled(); ++i) {
                  AudioItem item = activity.playlist.getItem(i);
                  if(item != null) {
                     String url = item.uri;
                     boolean isCurrentItem = item.matches(currentItem);
                     if(activity.audioCacheService.isTracked(url)) {
                        CacheItem state = activity.audioCacheService.getItem(url);
                        // Complete entries are demoted when the cache can't be used or their file
                        // is gone. DOWNLOADED entries are promoted to complete when the file
                        // exists, and otherwise reset to NONE. For example, a DOWNLOADED entry
                        // whose file was deleted becomes NONE, and changed becomes true.
                        if(state.complete) {
                           if(!currentTrack || !this.cachedFileExists(activity, state.fileName)) {
                              activity.audioCacheService.setComplete(url, false);
                              changed = true;
                           }
                        } else if(state.state == CacheItem.CacheState.DOWNLOADED) {
                           if(currentTrack && this.cachedFileExists(activity, state.fileName)) {
                              activity.audioCacheService.setComplete(url, true);
                           } else {
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState cacheState = state.state;
                        // Queued items start downloading only when downloads are allowed, and only
                        // if they are cacheable and not live streams. A PLAYING or STREAMING mark
                        // on any item that is not the current one becomes STOPPED, so only the
                        // current item keeps an active mark.
                        if(connected && cacheState == CacheItem.CacheState.QUEUED) {
                           if(item.isCacheable() && !item.type.isLiveStream()) {
                              activity.audioCacheService.download(item.uri);
                           }
                        } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!itemNo || !isCurrentItem)) {
                           activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current item's status mirrors the service: STREAMING or PLAYING while
                     // playing, and PAUSED while paused. In any other state the item is skipped by
                     // continue, so changed is not set for it.
                     if(itemNo && isCurrentItem) {
                        if(activity.audioService.isPlaying()) {
                           if(activity.audioService.isStreaming()) {
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                           } else {
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                           }
                        } else if(activity.audioService.isPaused()) {
                           activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                        } else {
                           continue;
                        }

                        changed = true;
                     }
                  }
               }
            } else {
               // Without a bound player, only the file checks run. No status is set from playback.
               int count = activity.playlist.size();

               for(int i = 0; i < count && !isCancelled(); ++i) {
                  AudioItem item = activity.playlist.getItem(i);
                  if(item != null) {
                     String url = item.uri;
                     if(activity.audioCacheService.isTracked(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if(cacheItem.complete) {
                           if(!currentTrack || !this.cachedFileExists(activity, cacheItem.fileName)) {
                              activity.audioCacheService.setComplete(url, false);
                              changed = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(currentTrack && this.cachedFileExists(activity, cacheItem.fileName)) {
                              activity.audioCacheService.setComplete(url, true);
                           } else {
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }
                     }
                  }
               }
            }
         } else if(activity.playlist != null) {
            ;
         }

         // AsyncTask is used raw here, so the result is boxed; onPostExecute casts it back to
         // Boolean.
         return new Boolean(changed);
      }

      /**
       * The file name is resolved to a path by the cache service. A null or empty name, or no
       * service, counts as a missing file.
       */
      private boolean cachedFileExists(Radio45099 activity, String fileName) {
         boolean exists = false;
         if(activity.audioCacheService != null && fileName != null && fileName.length() > 0) {
            String cachedFilePath = activity.audioCacheService.getFilePath(fileName);
            File file = new File(cachedFilePath);
            if(file.exists()) {
               exists = true;
            }
         }

         return exists;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changes = (Boolean)result;
         if(!isCancelled() && changes.booleanValue() && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   /**
    * onReceive takes no action for any intent it is given.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      public AudioCacheServiceReceiver() {
      }

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Registered in onStart for the ringtone-set and error actions of SetRingtoneService. Both
    * branches take no action, so these broadcasts are received and dropped.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      public SetRingtoneReceiver() {
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
            ;
         } else if("quavonix.british.radio.ws.SetRingtoneService.ERROR".equals(action)) {
            ;
         }

      }
   }

   /**
    * Handles results from the playlist manager service: a loaded playlist replaces the local one,
    * a failed load triggers an expand from resources, and an expanded playlist replaces the local
    * one and stops the refresh spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      public PlaylistManagerReceiver() {
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean isPlaying;
         Playlist.ShuffleMode shuffleMode;
         if("quavonix.british.radio.ws.Radio45099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist is replaced, so the comparison is with the old
            // playlist. True when the service has no playlist or plays the same one, and it
            // decides whether the new object is handed to the service.
            isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            // getPlaybackOrder still reads the old playlist here, so the previous shuffle setting
            // carries over to the loaded one.
            shuffleMode = getPlaybackOrder();
            Playlist list = Radio45099_PlaylistManager.getCurrentPlaylist();
            if(list != null) {
               playlist = list;
               // A loaded playlist keeps any repeat or shuffle mode saved with it, and only
               // missing modes are filled in. The expanded branch below overwrites both.
               if(playlist.repeatMode == null) {
                  playlist.repeatMode = repeatMode;
               }

               if(playlist.shuffleMode == null) {
                  playlist.shuffleMode = shuffleMode;
               }

               // The current index is aligned with the service's item before the rows are bound,
               // so the highlighted row matches what is playing. The loaded playlist is then saved
               // back through the manager.
               alignPlaylistTo(playlist);
               setupRecyclerView();
               savePlaylist();
               if(isPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               updatePlaybackUi();
               // Restarts the blinking time label when the service was already paused on this
               // playlist.
               if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused && progressBlinker != null) {
                  progressBlinker.start();
               }
            }

            return;
         }

         // When no saved playlist could be loaded, it is rebuilt from the resource arrays; the
         // manager answers later with PLAYLIST_EXPANDED.
         if("quavonix.british.radio.ws.Radio45099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
            return;
         }

         if("quavonix.british.radio.ws.Radio45099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode expandMode = Playlist.RepeatMode.OFF;
            shuffleMode = getPlaybackOrder();
            Playlist newPlaylist = Radio45099_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = expandMode;
               playlist.shuffleMode = shuffleMode;
               alignPlaylistTo(playlist);
               setupRecyclerView();
               if(isPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            // The spinner stops even when the manager returned no playlist.
            stopRefreshSpinner();
            return;
         }

         // Only the ERROR action passes this test; PLAYLIST_SAVED and any other action fall
         // through with nothing done. valueOf throws for a status name that is not a
         // PlaylistStatus constant.
         if(!"quavonix.british.radio.ws.Radio45099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "quavonix.british.radio.ws.Radio45099.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS");
            if(status != null) {
               PlaylistStatus thisStatus = PlaylistStatus.valueOf(status);
               switch(thisStatus) {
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

   /**
    * Supplies the parent activity class names from the activity_000_classes string array.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * -1 means unset; onCreate replaces it with AppText.getDefaultResId(), and the share fallback
    * text is built from it.
    */
   int themeColor = -1;
   /**
    * The ringtone group (1, 2 or 3) and the playlist index waiting on a permission or settings
    * round trip. Both fields are -1 when nothing is pending, and every exit path of the permission
    * flow resets them.
    */
   private int pendingPermissionType = -1;
   private int pendingRequestCode = -1;
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   private int toolbarColor;
   private int toolbarThemeColor = -536870913;
   private int toolbarAccentColor = -536870913;
   /**
    * The last text passed to setTrackTitle. It is saved in the instance state and compared with
    * no_track to decide whether a stopped player clears the title.
    */
   private String statusText;
   /**
    * serviceBinding is set before bindService and serviceBound in onServiceConnected; onStart
    * checks both so it never binds twice.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   private boolean showShareAction = true;
   private boolean blinkVisible = false;
   /**
    * Created with the activity on the main thread, so every runnable posted to it touches views on
    * the UI thread.
    */
   private final Handler mainHandler = new Handler();
   private int displayRotation = -1;
   /**
    * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
    * once, by setupRecyclerView or onServiceConnected, whichever reaches it first with a service
    * and a playlist.
    */
   private int autoPlayTrack = -1;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Set by cacheConnection once the cache service is bound. Every use checks for null, because it
    * may never be bound.
    */
   private AudioCacheService audioCacheService;
   private boolean cacheBound;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager broadcastManager;
   private static AndromoActivity.ParentChecker materialChecker = new AndromoActivity.ParentChecker();
   /**
    * Cancelled and cleared in onStop.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * Builds "title (album, artist, year)" with only the parts that are present, then appends a
    * shareable URI after a space. For example, title "Song", album "A", no artist, and year "1999"
    * give "Song (A, 1999)". With no title, the URI is used instead; with neither, the text is
    * empty. The result is always passed through the listening_to format, so a null item formats an
    * empty string.
    */
   private String buildNowPlayingText(AudioItem audioItem) {
      String nowPlayingText = "";
      String title;
      if(audioItem != null) {
         title = audioItem.title;
         if(title != null && title.length() > 0) {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasAlbum || hasArtist || hasYear) {
               title = title + " (";
               if(hasAlbum) {
                  title = title + album;
                  if(hasArtist) {
                     title = title + ", " + artist;
                  }

                  if(hasYear) {
                     title = title + ", " + year;
                  }
               } else if(hasArtist) {
                  title = title + artist;
                  if(hasYear) {
                     title = title + ", " + year;
                  }
               } else if(hasYear) {
                  title = title + year;
               }

               title = title + ")";
            }

            if(audioItem.hasShareableUri()) {
               if(title.length() > 0) {
                  title = title + " ";
               }

               title = title + audioItem.uri;
            }
         } else if(audioItem.uri != null && audioItem.uri.length() > 0) {
            title = audioItem.uri;
         } else {
            title = "";
         }

         nowPlayingText = title;
      }

      title = nowPlayingText;
      nowPlayingText = this.getString(R.string.listening_to, title);
      return nowPlayingText;
   }

   /**
    * Below API 23 writing system settings needs no runtime grant, so the answer is true there.
    */
   private boolean canWriteSettings() {
      boolean allowed = true;
      // Android 6 or Higher
      if(Build.VERSION.SDK_INT >= 23) {
         if(!Settings.System.canWrite(this)) {
            allowed = false;
         }
      }

      return allowed;
   }

   /**
    * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. The
    * permission is checked again instead of relying on resultCode. When it is granted, the pending
    * ringtone action goes on to the storage-permission step; otherwise the pending request is
    * dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      if(requestCode == 50) {
         if(canWriteSettings()) {
            if(this.pendingPermissionType != -1 && this.pendingRequestCode != -1) {
               this.setRingtoneWithPermission(this.pendingPermissionType, this.pendingRequestCode);
            }
         } else {
            this.pendingPermissionType = -1;
            this.pendingRequestCode = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, intent);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * The play button always hands this playlist to the service before playing, so a service that
    * was on another playlist switches to this one. It starts at the playlist's current index, or 0
    * when there is no playlist.
    */
   @Override
   public void onClick(View v) {
      if(v != null) {
         int id = v.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.playerType = 3;
               Intent event = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
               int name1 = this.playlist != null?this.playlist.getCurrentIndex():0;
               event.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", name1);
               event.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
               this.startService(event);
               getEventName();
               getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.prev) {
            // Previous and next go through the service only when it plays this playlist. Otherwise
            // they just move the local cursor and redraw the rows, without starting playback.
            if(this.isPlayingPlaylist()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlayingPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap turns shuffle off.
            if(this.getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(id == R.id.indicator_repeat) {
            // Each tap advances from the playlist's current repeat mode to the next one.
            Playlist.RepeatMode mode = this.playlist != null && this.playlist.repeatMode != null?this.playlist.repeatMode:Playlist.RepeatMode.OFF;
            switch(mode) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }

      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Radio45099_activity_title);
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
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return materialChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Asks the manager service to read the playlist JSON file, passing maxAge as MAX_AGE_MILLISECS.
    * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
    * PlaylistManagerReceiver.
    */
   private void loadPlaylist(long maxAge) {
      Intent intent = new Intent("quavonix.british.radio.ws.Radio45099.PlaylistManager.action.LOAD", (Uri)null, this, Radio45099_PlaylistManager.class);
      intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45099_playlist.json");
      intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(intent);
   }

   /**
    * The item id is the playlist index and the group id is the action, as set in
    * onCreateContextMenu: 6 is track info, 1 to 3 are ringtone, notification and alarm, 4 is
    * share, and 11 to 19 are cache and playback actions. Any other group in the inner switch goes
    * to super. Every handled group returns true, even when its preconditions fail.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if(itemId != -1) {
         int groupId = item.getGroupId();
         if(groupId != 6) {
            Intent shareIntent = null;
            boolean changed = false;
            menuGroup:
            switch(groupId) {
            case 1:
               // A sound group first needs the write-settings grant. When it is missing, the
               // settings screen is requested and the same storage step resumes from
               // onActivityResult.
               if(this.ringtoneAllowed) {
                  if(this.canWriteSettings()) {
                     this.setRingtoneWithPermission(1, itemId);
                     return true;
                  }
                  this.requestWriteSettingsPermission(1, itemId);
                  return true;
               }
               break;
            case 2:
               if(this.notificationAllowed) {
                  if(this.canWriteSettings()) {
                     this.setRingtoneWithPermission(2, itemId);
                     return true;
                  }
                  this.requestWriteSettingsPermission(2, itemId);
                  return true;
               }
               break;
            case 3:
               if(this.alarmAllowed) {
                  if(this.canWriteSettings()) {
                     this.setRingtoneWithPermission(3, itemId);
                     return true;
                  }
                  this.requestWriteSettingsPermission(3, itemId);
                  return true;
               }
               break;
            case 4:
               if(this.shareAllowed) {
                  if(this.playlist != null) {
                     AudioItem audioItem = this.playlist.getItem(itemId);
                     if(audioItem != null) {
                        String text = this.buildNowPlayingText(audioItem);
                        // If the built text is empty, the share falls back to listening_to with
                        // the app text.
                        String shareText = text.length() == 0?this.getString(R.string.listening_to, AppText.getText(this, this.themeColor)):text;
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, 1).show();
                  }

                  if(shareIntent != null) {
                     this.startActivity(shareIntent);
                     return true;
                  }
               }
               break;
            default:
               switch(groupId) {
               case 11:
                  if(this.playlist != null) {
                     AudioItem audioItem = this.playlist.getItem(itemId);
                     // Group 11 queues a download that starts playback when it finishes. The play
                     // intent carries the index, player type, playlist id, manager prefix and
                     // title, plus a PendingIntent that reloads the playlist file. It is wrapped
                     // in its own PendingIntent, and each PendingIntent gets a separate request
                     // code from RequestCodes.next(). The bound cache service takes it directly;
                     // otherwise AudioCacheService is started with the DOWNLOAD action and the
                     // autoplay extras.
                     if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("quavonix.british.radio.ws.audio.action.PLAY", (Uri)null, this, AudioService.class);
                        playIntent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
                        if(currentPlaylist != null) {
                           playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio45099_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                           playIntent.putExtra("quavonix.british.radio.ws.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio45099_PlaylistManager.createLoadIntent(this, "Radio45099_playlist.json");
                        playIntent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(service != null) {
                           if(this.audioCacheService != null) {
                              this.audioCacheService.queueDownload(audioItem.uri, false, true, service);
                              break;
                           }

                           Intent downloadIntent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
                           downloadIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT", service);
                           this.startService(downloadIntent);
                           break;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        return true;
                     }
                  }
                  break menuGroup;
               case 12:
                  if(this.playlist != null) {
                     AudioItem audioItem = this.playlist.getItem(itemId);
                     // Group 12 downloads without autoplay, and skips non-cacheable items and live
                     // streams.
                     if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if(this.audioCacheService != null) {
                           this.audioCacheService.download(audioItem.uri);
                           return true;
                        }

                        Intent downloadIntent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                     }
                  }
                  break menuGroup;
               case 13:
                  // Group 13 cancels a download, and needs the bound cache service.
                  if(this.playlist != null && this.audioCacheService != null) {
                     AudioItem audioItem = this.playlist.getItem(itemId);
                     if(audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                     }
                  }
                  break menuGroup;
               case 14:
               // Groups 14 and 15 both play the track at the index.
               case 15:
                  this.playTrack(itemId);
                  break;
               case 16:
                  // Groups 16 and 17 pause or stop only when the service plays this playlist and
                  // the index is its current track. Autoplay is turned off first so the service
                  // doesn't move on by itself.
                  if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                     this.audioService.playerType = 3;
                     this.audioService.setAutoPlay(false);
                     this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                     return true;
                  }
                  break menuGroup;
               case 17:
                  if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                     this.audioService.playerType = 3;
                     this.audioService.setAutoPlay(false);
                     this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                     return true;
                  }
                  break menuGroup;
               case 18:
                  // Group 18 restarts a track. For the current track, the player seeks to 0 and
                  // the stored progress is reset. For any other track, only the stored progress is
                  // reset when the cache service is bound. Rows are redrawn only when something
                  // changed.
                  if(this.audioService != null && this.playlist != null) {
                     if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null) {
                           this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }

                        changed = true;
                     } else if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        changed = true;
                     }

                     if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                           adapter.notifyDataSetChanged();
                           return true;
                        }
                     }
                  }
                  break menuGroup;
               case 19:
                  // Group 19 deletes the cached file, through the bound service or else through a
                  // DELETE intent.
                  if(this.playlist != null) {
                     AudioItem audioItem = this.playlist.getItem(itemId);
                     if(audioItem != null) {
                        if(this.audioCacheService != null) {
                           this.audioCacheService.deleteCached(audioItem.uri);
                           return true;
                        }

                        Intent deleteIntent = new Intent("quavonix.british.radio.ws.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
                        this.startService(deleteIntent);
                        return true;
                     }
                  }
                  break menuGroup;
               default:
                  return super.onContextItemSelected(item);
               }

               // Reached only when the inner switch ends with a plain break, as after the queued
               // download of group 11 or the playTrack of groups 14 and 15.
               getEventName();
               this.getActivityTitleForAnalytics();
               return true;
            }
         } else if(this.playlist != null) {
            // Group 6 stores the item and opens progress dialog 3; onPrepareDialog(3) then starts
            // the metadata lookup for pendingTrackInfoItem.
            AudioItem audioItem = this.playlist.getItem(itemId);
            if(audioItem != null) {
               audioItem.type.isLiveStream();
               this.pendingTrackInfoItem = audioItem;
               this.showDialog(3);
            }
         }

         return true;
      }

      return super.onContextItemSelected(item);
   }

   /**
    * Sets up the controls and list, restores saved dialog and label state, then gets a playlist.
    * Expandable playlists come asynchronously through the manager service; others are built
    * synchronously from resource arrays.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Radio45099_activity_title);
      // The stub is inflated with the radio control layout. If inflation yields nothing, the stub
      // is hidden so it takes no space.
      ViewStub buttons = (ViewStub)this.findViewById(R.id.music_controls);
      if(buttons != null) {
         buttons.setLayoutResource(R.layout.radio_controls);
         // View.NO_ID keeps the inflated layout's own id, so R.id.music_controls still finds the container
         // in onToolbarSwatchReady.
         buttons.setInflatedId(View.NO_ID);
         View inflated = buttons.inflate();
         if(inflated == null) {
            buttons.setVisibility(View.GONE);
         }
      }

      // Each button is looked up once, and the activity's onClick handles all three.
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      if(this.stopButton == null) {
         this.stopButton = (ImageButton)this.findViewById(R.id.stop);
      }

      if(this.stopButton != null) {
         this.stopButton.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      // tell the view it will not change size
      this.recyclerView.setHasFixedSize(true);
      // use a linear layout manager
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.themeColor == -1) {
         this.themeColor = AppText.getDefaultResId(this);
      }

      boolean showingInfo = false;
      // A non-null pending item means a track-info lookup was in progress when the state was
      // saved; showingInfo then forces a zero maxAge for the playlist load below.
      if(savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingTrackInfoItem != null) {
            showingInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = this.getIntent();
      // Only a fresh launch reads AutoPlayTrack, so a recreated activity won't start the track
      // again.
      if(intent != null && savedInstanceState == null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.autoPlayPending = false;
      // If the playlist manager is busy loading/expanding, don't do anything yet
      if(!Radio45099_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio45099_track_types, R.array.Radio45099_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            // 86400000 ms is 24 hours. The age is 0 when a track-info dialog is being restored.
            long maxAgeMillis = !this.showingTrackInfo && !showingInfo?86400000L:0L;
            this.loadPlaylist(maxAgeMillis);
         } else {
            // The non-expandable path builds the playlist synchronously from the four resource
            // arrays, with repeat off and the current shuffle order, then binds it to the list at
            // once.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.name = "Radio45099/radio_playlist_306227_271569_45099";
            Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Radio45099_track_files, R.array.Radio45099_track_titles, R.array.Radio45099_track_descriptions, R.array.Radio45099_track_types);
            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            expander.shuffleMode = this.getPlaybackOrder();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.ownerClassName = this.getClass().getName();
            this.playlist = expander.build();
            this.setupRecyclerView();
         }
      } else {
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio45099_track_types, R.array.Radio45099_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         if(Radio45099_PlaylistManager.isExpanding(this)) {
            this.updateRefreshAction();
         }
      }

      // Stream 3 is the music stream, so the hardware volume keys adjust media volume on this
      // screen.
      this.setVolumeControlStream(3);
      AdManager.showContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      WindowManager windowService = (WindowManager)this.getSystemService("window");
      Display display = windowService.getDefaultDisplay();
      if(display != null) {
         this.displayRotation = display.getRotation();
      }

      // -1 makes applyToolbarColor derive the colors from the toolbar_theme attribute until
      // onToolbarSwatchReady supplies real ones.
      this.applyToolbarColor(-1);
   }

   /**
    * Dialog 2 shows track info and dialog 3 is the progress shown while metadata loads. Cancelling
    * dialog 3 cancels the task and removes the dialog, so the next showDialog(3) builds a new one
    * and starts a new lookup.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch(id) {
      case 2:
         LayoutInflater e = LayoutInflater.from(this);
         this.trackInfoView = e.inflate(R.layout.audio_track_info, null);
         // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
         // read its scroll position. Both OK and cancel clear showingTrackInfo, so a recreated
         // activity won't reopen the dialog.
         return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               Radio45099.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               Radio45099.this.showingTrackInfo = false;
            }
         }).create();
      case 3:
         ProgressDialog dialog = new ProgressDialog(this);
         dialog.setMessage(this.getString(R.string.getting_track_info));
         dialog.setIndeterminate(true);
         dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               // Only acts while a task is running; a cancel after the result has arrived leaves
               // the state as it is.
               if(Radio45099.this.trackInfoTask != null) {
                  Radio45099.this.trackInfoTask.cancel(true);
                  Radio45099.this.trackInfoTask = null;
                  Radio45099.this.pendingTrackInfoItem = null;
                  Radio45099.this.removeDialog(3);
               }

            }
         });
         return dialog;
      default:
         return super.onCreateDialog(id);
      }
   }

   /**
    * The share item is forced into the toolbar as an icon when sharing is shown. The refresh item
    * exists only for expandable playlists. A spinner requested before the menu existed
    * (refreshSpinning) is applied now that refreshItem is set.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      if(this.showShareAction) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            // show as action to cause the icon to be shown (overriding the default which is to show in overflow menu)
            shareItem.setShowAsAction(2);
            if(shareItem != null) {
               shareItem.setShowAsAction(2);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.needRefreshAction) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if(this.refreshSpinning) {
            this.updateRefreshAction();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Uses the row index as each item id, and the group ids that onContextItemSelected switches on.
    * An invalid index gives an empty menu. The ringtone entry is offered only on devices with
    * telephony.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, int index) {
      if(this.playlist != null && this.playlist.isValidIndex(index)) {
         AudioItem item = this.playlist.getItem(index);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneAllowed) {
            if(this.hasTelephony()) {
               menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
         }

         if(this.notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
      }

   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.showContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels any metadata lookup so its listener won't post into a destroyed activity.
    */
   @Override
   protected void onDestroy() {
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackInfoItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Share prefers the service's now-playing text when it has a current track; the no_track text
    * is not used, and a shareable URI is appended. Without a service track it builds the text from
    * the playlist's current item, and it falls back to the app text when empty. The shuffle items
    * leave handled false, so super also receives them.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      Playlist.ShuffleMode mode;
      Playlist.RepeatMode repeatMode;
      switch(item.getItemId()) {
      case R.id.share:
         String isLive = "";
         String title;
         if(this.audioService != null && this.audioService.hasCurrentTrack()) {
            title = this.audioService.getNowPlayingText();
            if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
               isLive = this.getString(R.string.listening_to, new Object[]{title});
            }

            AudioItem audioItem = this.audioService.getCurrentItem();
            if(audioItem != null && audioItem.hasShareableUri()) {
               if(isLive.length() > 0) {
                  isLive = isLive + " ";
               }

               isLive = isLive + audioItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            AudioItem audioItem = this.playlist.getCurrentItem();
            isLive = this.buildNowPlayingText(audioItem);
         }

         title = isLive;
         if(isLive.length() == 0) {
            title = this.getString(R.string.listening_to, new Object[]{AppText.getText(this, this.themeColor)});
         }

         Intent sendIntent = new Intent("android.intent.action.SEND");
         sendIntent.setType("text/plain");
         sendIntent.putExtra("android.intent.extra.TEXT", title);
         this.startActivity(sendIntent);
         handled = true;
         break;
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      case R.id.shuffle_mode_on:
         mode = Playlist.ShuffleMode.SHUFFLE;
         this.setPlaybackOrder(mode, (String)null);
         break;
      case R.id.shuffle_mode_off:
         mode = Playlist.ShuffleMode.SEQUENTIAL;
         this.setPlaybackOrder(mode, (String)null);
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            repeatMode = Playlist.RepeatMode.OFF;
            this.setRepeatMode(repeatMode, (String)null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            this.setRepeatMode(repeatMode, (String)null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            this.setRepeatMode(repeatMode, (String)null);
            handled = true;
         }
         break;
      // The list position and player state are saved before expanding, so setupRecyclerView can
      // restore the scroll position when the expanded playlist arrives.
      case R.id.refresh:
         this.savePlaybackState();
         this.expandPlaylist();
         getEventName();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
         }

         handled = true;
         break;
      default:
         break;
      }

      if(!handled) {
         if(super.onOptionsItemSelected(item)) {
            return true;
         } else {
            return false;
         }
      } else {
         return true;
      }
   }

   /**
    * retainingConfig is set again by onRetainCustomNonConfigurationInstance, which runs only for
    * configuration changes.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaybackState();
      this.retainingConfig = false;
   }

   /**
    * For dialog 2, the title line is always shown, using track_has_no_title when there is no
    * title. Artist, album, year, shoutcast and description each show or hide their heading, line
    * and text together depending on whether the value is empty. For dialog 3, the lookup that
    * fills those values is started.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleHeadingView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleHeadingView != null) {
               String localText = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title);
               titleHeadingView.setText(localText);
            }

            View titleHeadingView1 = this.trackInfoView.findViewById(R.id.artist_heading);
            View titleView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView titleView1 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(titleHeadingView1 != null) {
                  titleHeadingView1.setVisibility(View.VISIBLE);
               }

               if(titleView != null) {
                  titleView.setVisibility(View.VISIBLE);
               }

               if(titleView1 != null) {
                  titleView1.setText(this.trackInfoArtist);
                  titleView1.setVisibility(View.VISIBLE);
               }
            } else {
               if(titleHeadingView1 != null) {
                  titleHeadingView1.setVisibility(View.GONE);
               }

               if(titleView != null) {
                  titleView.setVisibility(View.GONE);
               }

               if(titleView1 != null) {
                  titleView1.setVisibility(View.GONE);
               }
            }

            View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
            View albumView = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeadingView != null) {
                  albumHeadingView.setVisibility(View.VISIBLE);
               }

               if(albumView != null) {
                  albumView.setVisibility(View.VISIBLE);
               }

               if(albumTextView != null) {
                  albumTextView.setText(this.trackInfoAlbum);
                  albumTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeadingView != null) {
                  albumHeadingView.setVisibility(View.GONE);
               }

               if(albumView != null) {
                  albumView.setVisibility(View.GONE);
               }

               if(albumTextView != null) {
                  albumTextView.setVisibility(View.GONE);
               }
            }

            View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
            View yearView = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeadingView != null) {
                  yearHeadingView.setVisibility(View.VISIBLE);
               }

               if(yearView != null) {
                  yearView.setVisibility(View.VISIBLE);
               }

               if(yearTextView != null) {
                  yearTextView.setText(this.trackInfoYear);
                  yearTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeadingView != null) {
                  yearHeadingView.setVisibility(View.GONE);
               }

               if(yearView != null) {
                  yearView.setVisibility(View.GONE);
               }

               if(yearTextView != null) {
                  yearTextView.setVisibility(View.GONE);
               }
            }

            View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeadingView != null) {
                  shoutcastHeadingView.setVisibility(View.VISIBLE);
               }

               if(shoutcastView != null) {
                  shoutcastView.setVisibility(View.VISIBLE);
               }

               if(shoutcastTextView != null) {
                  shoutcastTextView.setText(this.trackInfoShoutcast);
                  shoutcastTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeadingView != null) {
                  shoutcastHeadingView.setVisibility(View.GONE);
               }

               if(shoutcastView != null) {
                  shoutcastView.setVisibility(View.GONE);
               }

               if(shoutcastTextView != null) {
                  shoutcastTextView.setVisibility(View.GONE);
               }
            }

            View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionView = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeadingView != null) {
                  descriptionHeadingView.setVisibility(View.VISIBLE);
               }

               if(descriptionView != null) {
                  descriptionView.setVisibility(View.VISIBLE);
               }

               if(descriptionTextView != null) {
                  descriptionTextView.setText(this.trackInfoDescription);
                  descriptionTextView.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     // Posted so the scroll runs after the dialog has laid out its text; scrolling
                     // earlier would clamp to zero.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Radio45099.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(descriptionHeadingView != null) {
                  descriptionHeadingView.setVisibility(View.GONE);
               }

               if(descriptionView != null) {
                  descriptionView.setVisibility(View.GONE);
               }

               if(descriptionTextView != null) {
                  descriptionTextView.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         final AudioItem audioItem = this.pendingTrackInfoItem;
         if(audioItem != null) {
            // Live streams query stream metadata only when isNewHtml is true for the URI;
            // otherwise the dialog opens with an empty result. Files use an asset or remote tag
            // reader.
            if(audioItem.type.isLiveStream()) {
               if(this.isNewHtml(audioItem.uri)) {
                  this.pendingTrackInfoItem = audioItem;

                  ShoutcastMetadataTask.Listener callback = new ShoutcastMetadataTask.Listener() {
                     public final void onTaskCancelled(AudioItem target) {
                        // Both listeners ignore results for any item other than
                        // pendingTrackInfoItem, so a late answer from a cancelled lookup can't
                        // open a dialog.
                        if(target != null && Radio45099.this.pendingTrackInfoItem != null && target.equals(Radio45099.this.pendingTrackInfoItem)) {
                           Radio45099.this.removeDialog(3);
                           Radio45099.this.trackInfoTask = null;
                           Radio45099.this.pendingTrackInfoItem = null;
                        }

                     }

                     public final void onMetadataLoaded(DownloadResult result) { AudioItem target = audioItem;
                        if(target != null && Radio45099.this.pendingTrackInfoItem != null && target.equals(Radio45099.this.pendingTrackInfoItem)) {
                           Radio45099.this.showTrackInfo(target, result);
                        }

                     }
                  };
                  ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
                  this.trackInfoTask = task;
                  task.execute(new String[]{audioItem.uri});
               } else {
                  this.showTrackInfo(audioItem, DownloadResult.empty());
               }
            } else {
               this.pendingTrackInfoItem = audioItem;

               ShoutcastTreeTask.Listener callback = new ShoutcastTreeTask.Listener() {
                  public final void onTaskCancelled(AudioItem target) {
                     if(target != null && Radio45099.this.pendingTrackInfoItem != null && target.equals(Radio45099.this.pendingTrackInfoItem)) {
                        Radio45099.this.removeDialog(3);
                        Radio45099.this.trackInfoTask = null;
                        Radio45099.this.pendingTrackInfoItem = null;
                     }

                  }

                  public final void onMetadataLoaded(final String title, final String album, final String artist, final String year) { AudioItem target = audioItem; DownloadResult result = DownloadResult.empty();
                     if(target != null && Radio45099.this.pendingTrackInfoItem != null && target.equals(Radio45099.this.pendingTrackInfoItem)) {
                        Radio45099.this.showTrackInfo(target, result);
                        // Runs after the info fields are filled, then refreshes the dialog with
                        // the loaded values.
                        Radio45099.this.mainHandler.post(new Runnable() {
                           @Override
                           public final void run() {
                              // This runnable is posted to mainHandler after the one posted by
                              // showTrackInfo, so it runs second and overwrites the blanks that
                              // showTrackInfo set. An empty loaded title keeps the item's own
                              // title, while album, artist and year are taken as they are.
                              if(title != null && title.length() > 0) {
                                 Radio45099.this.trackInfoTitle = title;
                              }

                              Radio45099.this.trackInfoAlbum = album;
                              Radio45099.this.trackInfoArtist = artist;
                              Radio45099.this.trackInfoYear = year;
                              if(Radio45099.this.showingTrackInfo) {
                                 Radio45099.this.showDialog(2);
                              }
                           }
                        });
                     }

                  }
               };
               if(audioItem.isAsset()) {
                  AssetMetadataTask assetInfoTask = new AssetMetadataTask(callback);
                  this.trackInfoTask = assetInfoTask;

                  try {
                     String e1 = audioItem.uri;
                     // Asset paths are prefixed with the playlist folder; for example, folder
                     // "audio" and URI "a.mp3" open "audio/a.mp3".
                     String audioFolder = this.playlist != null?this.playlist.folder:null;
                     String fileName = e1;
                     if(audioFolder != null && !"".equals(audioFolder)) {
                        fileName = audioFolder + "/" + e1;
                     }

                     AssetFileDescriptor afd = this.getAssets().openFd(fileName);
                     assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.pendingTrackInfoItem = null;
                     if(this.mainHandler != null) {
                        this.mainHandler.post(new Runnable() {
                           @Override
                           public final void run() {
                              Radio45099.this.removeDialog(3);
                           }
                        });
                     }
                  }
               } else {
                  RemoteMetadataTask streamInfoTask = new RemoteMetadataTask(callback);
                  this.trackInfoTask = streamInfoTask;
                  streamInfoTask.execute(new String[]{audioItem.uri});
               }
            }
         } else if(this.mainHandler != null) {
            // With no item to look up, as after a restore without one, the progress dialog is
            // removed again.
            this.mainHandler.post(new Runnable() {
               @Override
               public final void run() {
                  Radio45099.this.removeDialog(3);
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
    * The request code is the ringtone group passed by setRingtoneWithPermission. Group 3 maps to
    * type 4, the type getRingtoneTypeName names as the alarm sound. A result of 0 is
    * PERMISSION_GRANTED. The pending fields are cleared whatever the outcome.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtone(this.pendingRequestCode, 1);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtone(this.pendingRequestCode, 2);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtone(this.pendingRequestCode, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }

      this.pendingPermissionType = -1;
      this.pendingRequestCode = -1;
   }

   /**
    * When coming back from the background, a manager that last expanded triggers another expand,
    * and a saved playlist is reloaded with the 24-hour age limit.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdManager.onActivityRestart();
         PlaylistStatus checkedStatus = Radio45099_PlaylistManager.readStatus(this);
         if(checkedStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(checkedStatus == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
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
    * Writes the keys that onCreate reads back. The dialog's scroll position is read from the live
    * view only while the info dialog is showing; otherwise the last stored value is saved.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingTrackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
      }

      outState.putString("LastBad7Html", this.lastHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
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
      outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Binds AudioService with the START action and flag 1, which is BIND_AUTO_CREATE, so the
    * service is created if needed. The three receivers are registered through
    * LocalBroadcastManager, so they receive only in-process broadcasts. Each is created only when
    * null, and onStop sets it back to null.
    */
   @Override
   protected void onStart() {
      super.onStart();

      this.playerType = PodcastPreferences.getPlayerType(this);
      Intent intentService;
      if(!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         intentService = new Intent("quavonix.british.radio.ws.audio.action.START", (Uri)null, this, AudioService.class);
         intentService.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
         this.bindService(intentService, this.playerConnection, 1);
      }

      IntentFilter e;
      if(this.audioServiceReceiver == null) {
         e = new IntentFilter("quavonix.british.radio.ws.broadcast.STATE_CHANGED");
         e.addAction("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
         e.addAction("quavonix.british.radio.ws.broadcast.POSITION_CHANGED");
         e.addAction("quavonix.british.radio.ws.broadcast.TRACK_CHANGED");
         e.addAction("quavonix.british.radio.ws.broadcast.ERROR");
         e.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, e);
         }
      }

      if(this.setRingtoneReceiver == null) {
         e = new IntentFilter("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET");
         e.addAction("quavonix.british.radio.ws.SetRingtoneService.ERROR");
         e.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if(this.setRingtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.setRingtoneReceiver, e);
         }
      }

      if(this.playlistManagerReceiver == null) {
         e = new IntentFilter("quavonix.british.radio.ws.Radio45099.PlaylistManager.broadcast.PLAYLIST_LOADED");
         e.addAction("quavonix.british.radio.ws.Radio45099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         e.addAction("quavonix.british.radio.ws.Radio45099.PlaylistManager.broadcast.PLAYLIST_SAVED");
         e.addAction("quavonix.british.radio.ws.Radio45099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         e.addAction("quavonix.british.radio.ws.Radio45099.PlaylistManager.broadcast.ERROR");
         e.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistManagerReceiver, e);
         }
      }

      this.updatePlaybackUi();
   }

   /**
    * The playlist is saved unless the manager is already saving or expanding it. The cached title
    * view and seek bar are set to null so they are looked up again after a restart.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if(this.playlistExpandable) {
         if(!Radio45099_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
         }
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      if(this.serviceBound) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }

      if(this.audioServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      this.trackTitleView = null;
      this.seekBar = null;
      this.stopRefreshSpinner();
   }

   /**
    * A primary color of -1 leaves the control bar background unchanged; the accent color is
    * applied in either case.
    */
   @Override
   protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
      if(primaryColor != -1) {
         this.toolbarColor = primaryColor;
         LinearLayout controlContainer = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controlContainer != null) {
            controlContainer.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarColor(accentColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Sets the current index before the item is looked up through the adapter. Playback starts only
    * when a service is present. trackTitleView is set to null so updatePlaybackUi reloads the
    * title, and a service that isn't bound yet is bound with the same intent.
    */
   private void playTrack(int index) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem item = adapter != null?(AudioItem)adapter.getItem(index):null;
      Intent intent;
      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.playerType = 3;
         this.audioService.setAutoPlay(false);
         intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
         intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", index);
         this.startService(intent);
         this.trackTitleView = null;
         if(!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.playerConnection, 1);
         } else {
            this.updatePlaybackUi();
         }
      }

   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * The mode is applied to the service and the local playlist, and stored as REPEAT_MODE in the
    * shared audio preferences. The menu passes a null label, so only the button tap shows a toast.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String label) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if(label != null && label.length() > 0) {
         this.showToast(label);
      }

   }

   /**
    * Needs mounted external storage and a valid index. Live streams are refused, and ringtone type
    * 1 is refused on devices without telephony. Otherwise SetRingtoneService gets the item, the
    * playlist folder and the type. ringtoneType must be 1, 2 or 4, or getRingtoneTypeName throws.
    */
   private void setRingtone(int index, int ringtoneType) {
      String state = Environment.getExternalStorageState();
      if("mounted".equals(state)) {
         if(this.playlist != null) {
            AudioItem e = null;
            if(this.playlist.isValidIndex(index)) {
               e = this.playlist.getItem(index);
            }

            if(e != null) {
               if(e.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), 1).show();
               } else if(!this.hasTelephony() && ringtoneType == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_ITEM", e);
                  intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), 1).show();
      }

   }

   /**
    * Stores the request before checking the storage permission, so the async answer can find it.
    * With the permission granted, the group is mapped to a type (3 becomes 4) right away. When a
    * rationale is due, a confirm dialog comes first. Either way, the group is the request code
    * that onRequestPermissionsResult switches on.
    */
   private void setRingtoneWithPermission(int ringtoneType, int index) {
      this.pendingPermissionType = ringtoneType;
      this.pendingRequestCode = index;
      int permission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
      if(permission != 0) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  case -2:
                     Radio45099.this.pendingPermissionType = -1;
                     Radio45099.this.pendingRequestCode = -1;
                     return;
                  case -1:
                     ActivityCompat.requestPermissions(Radio45099.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio45099.this.pendingPermissionType);
                     return;
                  default:
                     Radio45099.this.pendingPermissionType = -1;
                     Radio45099.this.pendingRequestCode = -1;
                     return;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  Radio45099.this.pendingPermissionType = -1;
                  Radio45099.this.pendingRequestCode = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
         }
      } else {
         switch(ringtoneType) {
         case 1:
            this.setRingtone(index, 1);
            break;
         case 2:
            this.setRingtone(index, 2);
            break;
         case 3:
            this.setRingtone(index, 4);
            break;
         default:
            break;
         }

         this.pendingPermissionType = -1;
         this.pendingRequestCode = -1;
      }

   }

   /**
    * OK opens the system write-settings screen for this package with request 50, which
    * onActivityResult handles. Cancel or dismiss drops the pending request.
    */
   private void requestWriteSettingsPermission(int ringtoneType, int index) {
      this.pendingPermissionType = ringtoneType;
      this.pendingRequestCode = index;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case -2:
               Radio45099.this.pendingPermissionType = -1;
               Radio45099.this.pendingRequestCode = -1;
               return;
            case -1:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:quavonix.british.radio.ws"));
               Radio45099.this.startActivityForResult(intent, 50);
               return;
            default:
               Radio45099.this.pendingPermissionType = -1;
               Radio45099.this.pendingRequestCode = -1;
               return;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialogInterface) {
            Radio45099.this.pendingPermissionType = -1;
            Radio45099.this.pendingRequestCode = -1;
         }
      });
   }

   /**
    * The same listener serves both buttons; its which argument is -1 for OK and -2 for Cancel.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * A single Toast is reused, so repeated calls update one message.
    */
   private void showToast(String msg) {
      if(msg != null && msg.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(msg);
            this.toast.show();
         }
      }

   }

   /**
    * Clears the lookup state at once, then fills the dialog fields on the main thread. A result
    * that is not, by reference, DownloadResult.empty() adds the song title after a blank line,
    * plus status, listener, peak, max and bitrate lines. A non-zero status counts as online.
    * Otherwise the item's own title is used and the shoutcast text is empty. Artist, album and
    * year are blanked, and dialog 2 is shown with its scroll position reset.
    */
   private void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
      this.trackInfoTask = null;
      this.pendingTrackInfoItem = null;
      if(this.mainHandler != null) {
         this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
               Radio45099.this.removeDialog(3);
               label58: {
                  if(downloadResult != null && downloadResult != DownloadResult.empty()) {
                     String nl = System.getProperty("line.separator");
                     if(downloadResult.getSongTitle().length() > 0) {
                        Radio45099.this.trackInfoTitle = audioItem.title + nl + nl + downloadResult.getSongTitle();
                     } else {
                        Radio45099.this.trackInfoTitle = audioItem.title;
                     }

                     StringBuilder sb = new StringBuilder();
                     String shoutcast = sb.append(Radio45099.this.getString(downloadResult.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline)).append(nl).append(Radio45099.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(downloadResult.currentListeners), Integer.valueOf(downloadResult.uniqueListeners)})).append(nl).append(Radio45099.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(downloadResult.peakListeners)})).append(nl).append(Radio45099.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(downloadResult.maxListeners)})).append(nl).append(Radio45099.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(downloadResult.bitrate)})).toString();
                     Radio45099.this.trackInfoShoutcast = shoutcast;
                     break label58;
                  }

                  Radio45099.this.trackInfoTitle = audioItem.title;
                  Radio45099.this.trackInfoShoutcast = "";
               }

               Radio45099.this.trackInfoArtist = "";
               Radio45099.this.trackInfoAlbum = "";
               Radio45099.this.trackInfoYear = "";
               Radio45099.this.trackInfoDescription = audioItem.description;
               Radio45099.this.trackInfoScrollY = 0;
               Radio45099.this.showingTrackInfo = true;
               Radio45099.this.showDialog(2);
               Radio45099.this.isNewHtml(audioItem.uri);
            }
         });
      }

   }

   /**
    * Moves the service's current track position onto a new playlist object that describes the same
    * playlist. The service playlist's index is kept when its item is the service's current item;
    * otherwise the current item is looked up in the new list, first by item and then by URI. For
    * example, index 4 with a matching item makes the new playlist's index 4 if that index is
    * valid.
    */
   private void alignPlaylistTo(Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         Playlist currentPlaylist = this.audioService.getPlaylist();
         if(currentPlaylist != null) {
            Playlist.isLoggingEnabled();
            // When the service already holds the activity's playlist, the index is left as it is
            // and only the player state is copied.
            if(!currentPlaylist.isEqualTo(this.playlist)) {
               if(!currentPlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               int index = currentPlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.isSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            newPlaylist.playerState = this.audioService.getState();
         }

         // Reached whenever the service's playlist is null or compatible with the new one, so the
         // service always ends up with the new object.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.playerType = 3;
      }

   }

   /**
    * -1 derives the text color from the toolbar_theme attribute; if the attribute can't be
    * resolved, the previous toolbarThemeColor stays. Only toolbarThemeColor is applied to the
    * views below, as a SRC_IN tint on the icons and as the text color of the labels.
    */
   private void applyToolbarColor(int accentColor) {
      if(accentColor == -1) {
         int playerArchives = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
         if(playerArchives != 0) {
            int[] arch = ThemeUtils.getToolbarColors(this, playerArchives);
            accentColor = ThemeUtils.getTextColor(arch);
            this.toolbarThemeColor = accentColor;
         }
      } else {
         this.toolbarThemeColor = accentColor;
      }

      this.toolbarAccentColor = this.toolbarThemeColor;
      int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0) {
         int[] arch = ThemeUtils.getToolbarColors(this, toolbarTheme);
         this.toolbarAccentColor = ThemeUtils.getSecondaryTextColor(arch, this.toolbarThemeColor);
      }

      ImageView playButton = (ImageView)this.findViewById(R.id.play);
      if(playButton != null) {
         playButton.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
      if(pauseButton != null) {
         pauseButton.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
      if(trackTitleView != null) {
         trackTitleView.setTextColor(this.toolbarThemeColor);
      }

      TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
      if(currentTimeView != null) {
         currentTimeView.setTextColor(this.toolbarThemeColor);
      }

      ImageView stopButton = (ImageView)this.findViewById(R.id.stop);
      if(stopButton != null) {
         stopButton.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * The manager receives a builder with the name and modes but without the fromResources call
    * used in onCreate; the track resource ids travel in the intent instead. The manager is asked
    * to save after expanding and answers with PLAYLIST_EXPANDED. The spinner starts at once.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("quavonix.british.radio.ws.Radio45099.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio45099_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.name = "Radio45099/radio_playlist_306227_271569_45099";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = this.getPlaybackOrder();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.ownerClassName = this.getClass().getName();
      Radio45099_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio45099_track_files);
      intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio45099_track_titles);
      intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio45099_track_descriptions);
      intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio45099_track_types);
      intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45099_playlist.json");
      intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.updateRefreshAction();
   }

   /**
    * The type values are 1, 2 and 4. Any other value throws, so callers must map group 3 to 4
    * first.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int id;
      switch(ringtoneType) {
      case 1:
         id = R.string.ringtone;
         break;
      case 2:
         id = R.string.notification_sound;
         break;
      case 4:
         id = R.string.alarm_sound;
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return this.getString(id);
   }

   /**
    * Produces "radio_event".
    */
   private static String getEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * A preferences file shared under the AudioActivity name, unlike getPreferences(0), which is
    * private to this activity and holds the list position.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("quavonix.british.radio.ws.AudioActivity", 0);
   }

   /**
    * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL.
    */
   private Playlist.ShuffleMode getPlaybackOrder() {
      Playlist.ShuffleMode mode = null;
      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Stores the first fully visible row, or 0 when none is, plus the playlist's player state name
    * and current index; setupRecyclerView reads listIndex back. A non-null playlist is assumed to
    * have a non-null playerState.
    */
   private void savePlaybackState() {
      if(this.layoutManager != null) {
         int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(listIndex == -1) {
            listIndex = 0;
         }

         SharedPreferences prefs = this.getPreferences(0);
         if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", listIndex);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   private boolean isPlayingPlaylist() {
      boolean matches = false;
      if(this.audioService != null && this.playlist != null) {
         matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
      }

      return matches;
   }

   /**
    * Phone type 0 is PHONE_TYPE_NONE. A missing TelephonyManager counts as telephony present.
    */
   private boolean hasTelephony() {
      boolean bTelephony = false;
      TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
      if(tm == null || tm.getPhoneType() != 0) {
         bTelephony = true;
      }

      return bTelephony;
   }

   /**
    * refreshSpinning records a spinner request made while refreshItem was null;
    * onCreateOptionsMenu applies it and the instance state keeps it.
    */
   private boolean refreshSpinning;
   private boolean needRefreshAction;
   private boolean playlistExpandable;
   private boolean autoPlayPending;
   private boolean retainingConfig;
   boolean showingTrackInfo;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private Playlist playlist;
   private PlaylistLoader playbackPoller;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private MenuItem refreshItem;
   private View trackInfoView;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info is being fetched; metadata listeners compare their result's item with it
    * and drop stale results.
    */
   AudioItem pendingTrackInfoItem;
   volatile String lastHtml;
   ShoutcastTreeTask trackInfoTask;

   private void stopRefreshSpinner() {
      if(this.refreshItem != null) {
         MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.refreshSpinning = false;
   }

   /**
    * Expands the refresh item's action view when the menu exists. Otherwise the request is
    * remembered in refreshSpinning for onCreateOptionsMenu.
    */
   private void updateRefreshAction() {
      if(this.refreshItem != null) {
         MenuItemCompat.expandActionView(this.refreshItem);
         this.refreshSpinning = false;
      } else {
         this.refreshSpinning = true;
      }

   }

   /**
    * statusText is recorded even when the view can't be found, so the text survives into the
    * instance state.
    */
   private void setTrackTitle(String trackTitle) {
      this.statusText = trackTitle;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(trackTitle);
      }

   }

   private void setCurrentTimeText(String timeText) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(timeText);
      }

   }

   /**
    * True for any non-null value that differs from lastHtml, including when lastHtml is still
    * null.
    */
   private boolean isNewHtml(String html) {
      boolean newHtml = html != null && !html.equals(this.lastHtml);
      return newHtml;
   }

   /**
    * Sets the mode on both the local and the service playlist objects, which may be the same
    * object after onServiceConnected, and stores it as PLAYLIST_MODE.
    */
   private void setPlaybackOrder(Playlist.ShuffleMode mode, String label) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
      }

      Playlist audioServicePlaylist = null;
      if(this.audioService != null) {
         audioServicePlaylist = this.audioService.getPlaylist();
      }

      if(audioServicePlaylist != null) {
         audioServicePlaylist.shuffleMode = mode;
      }

      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if(label != null && label.length() > 0) {
         this.showToast(label);
      }

   }

   /**
    * Works only while the service plays this playlist. The title is refreshed only when
    * trackTitleView was set to null, as after playTrack or onStop. A position of -1 shows 0:00.
    * While playing, progressUpdater starts one second later.
    */
   private void updatePlaybackUi() {
      if(this.audioService != null && this.isPlayingPlaylist()) {
         if(this.audioService.hasCurrentTrack()) {
            if(this.trackTitleView == null) {
               this.setTrackTitle(this.audioService.getNowPlayingText());
            }

            int value = this.audioService.getPosition();
            String localString;
            if(value != -1) {
               localString = TimeFormatter.format(value);
            } else {
               localString = "0:00";
            }

            this.setCurrentTimeText(localString);
            if(this.audioService.isPlaying() && this.currentTimeView != null) {
               this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
            }
         } else {
            this.setCurrentTimeText("0:00");
         }

         this.updatePlayPauseButtons(this.audioService.isPlaying());
      }

   }

   /**
    * Publishes the playlist through the manager's setCurrentPlaylist before sending SAVE; the
    * manager's PLAYLIST_SAVED reply takes no action in the receiver.
    */
   private void savePlaylist() {
      Intent intent = new Intent("quavonix.british.radio.ws.Radio45099.PlaylistManager.action.SAVE", (Uri)null, this, Radio45099_PlaylistManager.class);
      intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45099_playlist.json");
      Radio45099_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * The adapter is created once and afterwards only gets the new playlist. The saved list
    * position is restored. A pending AutoPlayTrack plays if the service is stopped, or paused on
    * another playlist, and is consumed either way. With autoPlayPending, track 0 plays under the
    * same test.
    */
   private void setupRecyclerView() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio45099));
         } else {
            PlaylistAdapter prefs = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(prefs != null) {
               prefs.setPlaylist(this.playlist);
            }
         }

         SharedPreferences prefs1 = this.getPreferences(0);
         if(prefs1 != null) {
            int i = prefs1.getInt("listIndex", 0);
            if(this.layoutManager != null) {
               this.layoutManager.scrollToPosition(i);
            }
         }

         if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
               boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               if(this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                  this.playTrack(this.autoPlayTrack);
               }

               this.autoPlayTrack = -1;
            } else {
               if(!this.autoPlayPending) {
                  return;
               }

               if(this.audioService.isStopped() || this.audioService.isPaused() && !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                  this.playTrack(0);
               }
            }

            this.autoPlayPending = false;
         }
      }

   }

   /**
    * Re-posts itself every 1000 ms while the service is playing and stops when it isn't;
    * updatePlaybackUi starts it again. A position of -1 is passed to the seek bar as it is, and
    * the label shows 0:00.
    */
   private final Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if(Radio45099.this.audioService != null) {
            if(Radio45099.this.seekBar != null) {
               int e = Radio45099.this.audioService.getPosition();
               if(e != -1) {
                  Radio45099.this.seekBar.setProgress(e);
                  Radio45099.this.setCurrentTimeText(TimeFormatter.format(e));
               } else {
                  Radio45099.this.seekBar.setProgress(e);
                  Radio45099.this.setCurrentTimeText("0:00");
               }

               if(Radio45099.this.audioService.isPlaying()) {
                  Radio45099.this.seekBar.postDelayed(this, 1000L);
               }
            } else {
               int e = Radio45099.this.audioService.getPosition();
               if(e != -1) {
                  Radio45099.this.setCurrentTimeText(TimeFormatter.format(e));
               } else {
                  Radio45099.this.setCurrentTimeText("0:00");
               }

               if(Radio45099.this.audioService.isPlaying()) {
                  Radio45099.this.currentTimeView.postDelayed(this, 1000L);
               }
            }
         }

      }
   };

   /**
    * The pause button is shown and play hidden only when show is true and the service plays this
    * playlist; otherwise the reverse.
    */
   private void updatePlayPauseButtons(boolean show) {
      boolean playing = show && this.isPlayingPlaylist();
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(playing) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(playing) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * On connect, the service's playlist object is adopted when it is the same playlist, so the
    * activity and the service share one object; an empty or missing service playlist is replaced
    * by ours. The pending autoplay is then consumed, with AutoPlayTrack taking precedence over
    * playing track 0.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         Radio45099.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         Radio45099.this.serviceBound = true;
         Radio45099.this.updatePlaybackUi();
         if(Radio45099.this.audioService != null && Radio45099.this.isPlayingPlaylist() && Radio45099.this.audioService.getState() == AudioService.PlayerState.Paused) {
            if(Radio45099.this.progressBlinker != null) {
               Radio45099.this.progressBlinker.start();
            }
         }

         if(Radio45099.this.playlist != null && Radio45099.this.audioService != null) {
            Playlist servicePlaylist = Radio45099.this.audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               if(Radio45099.this.playlist.isSamePlaylist(servicePlaylist)) {
                  Radio45099.this.playlist = servicePlaylist;
                  Radio45099.this.audioService.playerType = 3;
                  Radio45099.this.audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)Radio45099.this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               Radio45099.this.audioService.setPlaylist(Radio45099.this.playlist);
               Radio45099.this.audioService.playerType = 3;
               Radio45099.this.audioService.setAutoPlay(false);
            }

            if(Radio45099.this.autoPlayTrack >= 0) {
               Radio45099.this.playTrack(Radio45099.this.autoPlayTrack);
               Radio45099.this.autoPlayTrack = -1;
               Radio45099.this.autoPlayPending = false;
            } else if(Radio45099.this.autoPlayPending) {
               Radio45099.this.playTrack(0);
               Radio45099.this.autoPlayPending = false;
            }
         }

      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the bound flag is cleared; audioService keeps its last reference.
         Radio45099.this.serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         // After binding, the cache is switched to audio_cache.dat and this screen's
         // Radio45099_cache.dat records are merged in.
         Radio45099.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         Radio45099.this.cacheBound = true;
         Radio45099.this.audioCacheService.switchCache("audio_cache.dat");
         Radio45099.this.audioCacheService.loadAndMerge("Radio45099_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Radio45099.this.cacheBound = false;
         Radio45099.this.playbackPoller = null;
      }
   };

   /**
    * Assigned in the constructor. Its runnable toggles the time label between visible and
    * invisible on each call; start() runs while paused and stop() runs when playback resumes or
    * ends.
    */
   private Blinker progressBlinker;

   @Override
   public void onItemClick(int index) {
      // Negative indexes from the adapter are ignored.
      if(index >= 0) {
         this.playTrack(index);
         getEventName();
         this.getActivityTitleForAnalytics();
      }

   }

   public Radio45099() {
      this.progressBlinker = new Blinker(new Runnable() {
         @Override
         public final void run() {
            if(Radio45099.this.currentTimeView != null) {
               // blinkVisible flips after each call, so two consecutive calls show and then hide
               // the label.
               if(Radio45099.this.blinkVisible) {
                  Radio45099.this.currentTimeView.setVisibility(View.VISIBLE);
               } else {
                  Radio45099.this.currentTimeView.setVisibility(View.INVISIBLE);
               }

               Radio45099.this.blinkVisible = !Radio45099.this.blinkVisible;
            }

         }
      });
   }
}
