/*
 * Works as an IntentService, so each request runs on a worker thread, one after another. The track
 * comes from one of three places: an asset, a URL when the item has a shareable URI, or else a
 * local path. It is copied into a public folder chosen by the ringtone type. A media-store row is
 * then inserted, and the returned URI becomes the default sound of that type. Success or failure
 * is always reported by one local broadcast.
 */
package quavonix.british.radio.ws;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset, a file or a remote file) to the shared ringtone, notification or alarm
 * folder, adds it to the media store and sets it as that default sound; then tells the screen
 * with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix for every extra and broadcast action name this service uses.
     */
    private static final String PREFIX = "quavonix.british.radio.ws.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type counts as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // An alarm type goes to the alarms folder and a notification type to the notifications
            // folder; any other value goes to the ringtones folder.
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            dir.mkdirs();
            // Example: an item URI ending in /files/Audio535697_2.wav gives the file name
            // Audio535697_2.wav. An existing file of that name is overwritten.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // Asset paths are prefixed with the AUDIO_FOLDER extra when it is non-empty, e.g.
            // folder/track.wav.
            InputStream in = item.isAsset() ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
                    : item.hasShareableUri() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
            try (OutputStream out = new FileOutputStream(file)) {
                // The whole track is read into memory before it is written out.
                out.write(Playlist.readAll(in));
            } finally {
                in.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For the three known types exactly one of these flags is true.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
