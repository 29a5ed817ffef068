/*
 * Each intent runs on the IntentService's worker thread, one at a time. onHandleIntent reads the
 * extras and calls setSound, which picks the folder and file name, streams the audio from
 * openAudio through copy, then replaces the media store row and sets the default. Any IOException
 * or RuntimeException along that path becomes an ERROR broadcast, so a caller always gets exactly
 * one broadcast per intent. Toasts go through mainHandler because the work is not on the main
 * thread.
 */
package nl.aldatia.apps;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: it copies the track's audio
 * (an asset under AUDIO_FOLDER, or the file at the track's address) into the shared Ringtones,
 * Notifications or Alarms folder, registers the copy in the media store as that kind of sound,
 * makes it the default with RingtoneManager, and says so with a toast and a local broadcast,
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "nl.aldatia.apps.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "nl.aldatia.apps.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "nl.aldatia.apps.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "nl.aldatia.apps.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "nl.aldatia.apps.SetRingtoneService.ERROR";

    /**
     * Thirty seconds, used for both the connect and the read timeout of a download; a timeout
     * surfaces as an IOException and so as an ERROR broadcast.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * Bound to the main looper, so toasts posted from the worker thread run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the sound is a ringtone; any type other than notification or alarm is
        // also named and filed as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String soundName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        // An empty title still gives readable messages, and setSound then names the file "sound".
        String title = item != null && item.title != null && item.title.length() > 0 ? item.title : "";
        Intent result;
        try {
            setSound(item, folder, type, title);
            result = new Intent(BROADCAST_RINGTONE_SET);
            toast(getString(R.string.sound_set, title, soundName));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(BROADCAST_ERROR);
            toast(getString(R.string.unable_to_set_sound, title, soundName));
        }
        // Receivers that register with the default category need it to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type, String title) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // Empty when the address has no recognisable extension; the file then gets no suffix.
        String extension = MimeTypeMap.getFileExtensionFromUrl(item.url);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Characters other than letters, digits, space, dot, underscore and hyphen become
        // underscores: the title "Rock & Roll!" with extension mp3 gives "Rock _ Roll_.mp3". The
        // same title always maps to the same file, so a second call overwrites the first copy.
        File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                (title.length() > 0 ? title : "sound").replaceAll("[^A-Za-z0-9 ._-]", "_")
                        + (extension.length() > 0 ? "." + extension : ""));
        // The result is not checked; if the folder still does not exist, opening the file in copy
        // throws and the error broadcast follows.
        target.getParentFile().mkdirs();
        copy(openAudio(item, folder), target);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        // Used when the extension maps to no MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri collection = MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath());
        // Removes any earlier row for this path, so overwriting the file does not leave two
        // entries for it.
        getContentResolver().delete(collection, MediaStore.MediaColumns.DATA + "=?",
                new String[]{target.getAbsolutePath()});
        Uri sound = getContentResolver().insert(collection, values);
        // Turning a refused insert into an IOException makes onHandleIntent report an error
        // instead of setting a null default.
        if (sound == null) {
            throw new IOException("The media store did not take " + target);
        }
        // The same RingtoneManager type that chose the folder and the IS_ flags picks which
        // default is changed.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }

    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(Playlist.assetPath(folder, item.url));
        }
        // For an HTTP address, a failed connection or an error response makes getInputStream throw
        // an IOException.
        if (item.url.startsWith("http://") || item.url.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            return connection.getInputStream();
        }
        return new FileInputStream(Uri.parse(item.url).getPath());
    }

    /** Copies in to target and closes in, also when target cannot be written. */
    private static void copy(InputStream in, File target) throws IOException {
        // Declaring input first means it is closed even when the FileOutputStream constructor
        // throws.
        try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[16384];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    private void toast(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
