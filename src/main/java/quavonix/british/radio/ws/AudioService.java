/*
 * Owns one MediaPlayer and the current Playlist, and turns start intents and player callbacks into
 * state changes. Every change goes through setState, which copies the state into the playlist,
 * broadcasts STATE_CHANGED with the player type and refreshes the foreground notification. play
 * releases any old player, sets the playlist's index, broadcasts TRACK_CHANGED and prepares
 * asynchronously. onPrepared then starts playback, and onCompletion either advances or stops. A
 * static instance lets PlaylistManagers hand over reloaded playlists, which start by themselves
 * when autoPlay is set and the service is stopped.
 */
package quavonix.british.radio.ws;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a Playlist with a MediaPlayer, started by intent actions (play, pause, stop, next,
 * previous) and bound by the screens. It reports its state, now-playing text, position and errors
 * as local broadcasts, and shows a notification while a track is playing or paused.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_START = "quavonix.british.radio.ws.audio.action.START";
    static final String ACTION_PLAY = "quavonix.british.radio.ws.audio.action.PLAY";
    static final String ACTION_PAUSE = "quavonix.british.radio.ws.audio.action.PAUSE";
    static final String ACTION_STOP = "quavonix.british.radio.ws.audio.action.STOP";
    static final String ACTION_NEXT = "quavonix.british.radio.ws.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "quavonix.british.radio.ws.audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = "quavonix.british.radio.ws.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "quavonix.british.radio.ws.extra.PLAYER_TYPE";
    /**
     * Prefix of every broadcast action: receivers match this prefix followed by names such as
     * STATE_CHANGED, TRACK_CHANGED or ERROR.
     */
    private static final String BROADCAST = "quavonix.british.radio.ws.broadcast.";
    private static final String CHANNEL = "audio_service";
    /**
     * Every startForeground call uses this id, so each update replaces the earlier notification.
     */
    private static final int NOTIFICATION_ID = 1;
    /** The cache that the screens share (the one they switch AudioCacheService to). */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, told by the PlaylistManagers about playlists they load or expand. */
    private static volatile AudioService instance;

    /**
     * Taken from EXTRA_PLAYER_TYPE when a start intent carries it and kept otherwise; it is echoed
     * in every STATE_CHANGED broadcast.
     */
    public int playerType;
    /**
     * Volatile, since the static callbacks replace it as well as the service's own methods.
     */
    private volatile Playlist playlist;
    private volatile boolean autoPlay;
    /**
     * Changed only in setState, so every change comes with its broadcast and notification update.
     */
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private LocalBroadcastManager broadcastManager;

    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = instance;
        // The new list is taken only while stopped and only when it is the same playlist, so a
        // finished load never interrupts playback or swaps in an unrelated list.
        if (service != null && loaded != null && service.isStopped() && loaded.isSamePlaylist(service.playlist)) {
            service.playlist = loaded;
            if (service.autoPlay) {
                // Starts at the loaded list's current track, or at the first when none is set
                // (-1).
                service.play(loaded.getCurrentIndex() != -1 ? loaded.getCurrentIndex() : 0);
            }
        }
    }

    static void onPlaylistExpanded(Playlist expanded) {
        // An expanded playlist is handled exactly like a freshly loaded one.
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only while it still points here, so an older instance never wipes a
        // newer one's registration.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only from API 26; on earlier versions NotificationCompat ignores the
        // channel id passed to its builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent has no action and matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            // A play with no index while paused resumes where the track stopped instead of
            // restarting it.
            if (state == PlayerState.Paused && !intent.hasExtra(EXTRA_TRACK_INDEX)) {
                resume();
            } else {
                // No track chosen yet (-1): the playlist plays from its first track.
                int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0), 0);
                // An index that names the paused track, whose item still matches, resumes it; any
                // other index starts that track from the beginning.
                if (state == PlayerState.Paused && playlist != null && playlist.isCurrentIndex(index)
                        && AudioItem.isSame(currentItem, playlist.getItem(index))) {
                    resume();
                } else {
                    play(index);
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // A new track starts only when the playlist reports that it moved; otherwise nothing
            // changes.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stop releases the player and drops the foreground notification before the instance is
        // cleared.
        stop();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a playlist that a PlaylistManager loads for this service starts playing by itself. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing || state == PlayerState.Preparing;
    }

    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.type.isLiveStream();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null && state != PlayerState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public String getNowPlayingText() {
        return currentItem != null && state != PlayerState.Stopped ? currentItem.title : getString(R.string.no_track);
    }

    /** The position in milliseconds, or -1 when no track is ready to play. */
    public int getPosition() {
        // Preparing and Stopped give -1, so the player is never queried before it is prepared or
        // after it is released.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 when no track is ready to play. */
    public int getDuration() {
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            player.seekTo(position);
            // The broadcast carries the requested position, not where the player lands after
            // seeking.
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void play(int index) {
        // The old player is released first, even when the index then proves invalid and the
        // service only stops.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            setState(PlayerState.Stopped);
            return;
        }
        // The index is stored before preparing, so the playlist points at this track even if
        // preparing fails.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist's folder when it has one: folder "music"
                // with uri "a.mp3" opens "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !folder.isEmpty()
                        ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has taken the descriptor by now, so it is closed right away.
                fd.close();
            } else {
                // A track that the cache holds plays from its downloaded file.
                AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
                // Looked up under CACHE_FILE on every play, so a map registered later is used from
                // the next track on; without a map or a complete entry the path stays empty.
                String cached = cache != null && cache.isCached(currentItem.uri) ? cache.getFilePath(currentItem.uri) : "";
                // Falls back to the remote uri when the cached file is no longer on disk.
                player.setDataSource(cached.length() > 0 && new File(cached).exists() ? cached : currentItem.uri);
            }
            // Set before prepareAsync, so the switch to Playing in onPrepared always follows
            // Preparing.
            setState(PlayerState.Preparing);
            sendNowPlayingText();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // I/O failures and illegal argument or state failures all end in fail, which stops the
            // player and broadcasts ERROR.
            fail(e.getMessage());
        }
    }

    private void resume() {
        // Works only from Paused; in any other state resume does nothing.
        if (player != null && state == PlayerState.Paused) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void pause() {
        if (player != null && state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Stopping twice sends no second broadcast.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
            sendNowPlayingText();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as preparing finishes.
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED tells the playlist the track ended by itself, unlike MANUAL from ACTION_NEXT;
        // if the playlist does not advance, the service stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_playing_track, what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        // Unlike stop, fail does not resend the now-playing text; the ERROR broadcast carries the
        // message.
        setState(PlayerState.Stopped);
        Intent intent = broadcast("ERROR");
        intent.putExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        // When stopped this sends an empty text, not the no_track string that getNowPlayingText
        // would give.
        intent.putExtra("quavonix.british.radio.ws.extra.NOW_PLAYING_TEXT", state != PlayerState.Stopped ? getNowPlayingText() : "");
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist so that code holding only the playlist can read the player
            // state.
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra("quavonix.british.radio.ws.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** While a track plays or is paused the service runs in the foreground with its notification. */
    private void updateNotification() {
        if (state == PlayerState.Stopped) {
            // Removes the notification; the service itself goes on running while it is bound.
            stopForeground(true);
            return;
        }
        Intent open = new Intent();
        if (playlist != null && playlist.ownerClassName != null) {
            open.setClassName(this, playlist.ownerClassName);
        }
        // Tapping opens the screen named as the playlist's owner, and the extra lets that screen
        // tell it was opened from the notification.
        open.putExtra("fromNotification", true);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(state == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .addAction(android.R.drawable.ic_media_pause, getString(R.string.pause),
                        PendingIntent.getService(this, 1, new Intent(ACTION_PAUSE, null, this, AudioService.class), PendingIntent.FLAG_IMMUTABLE))
                .addAction(android.R.drawable.ic_delete, getString(R.string.stop),
                        PendingIntent.getService(this, 2, new Intent(ACTION_STOP, null, this, AudioService.class), PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(state == PlayerState.Playing)
                .build();
        // Each call both posts and updates the notification under NOTIFICATION_ID.
        startForeground(NOTIFICATION_ID, notification);
    }
}
