/*
 * The IntentService handles one intent at a time on its worker thread. onHandleIntent opens the
 * source, save picks the folder and writes the sound out, and copy moves the bytes in 8 KiB
 * chunks. From Android 10, save writes through the media store; before that, it writes a file and
 * then adds a media-store row for it. Any IOException or RuntimeException along the way ends in
 * the ERROR broadcast, and an HTTP connection is disconnected in both outcomes.
 */
package com.obrevik.nussadanraramp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset, or a
 * remote file by download) into the public folder for that type, registers the copy with the
 * media store and sets it as the default. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
@SuppressWarnings("deprecation")
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.obrevik.nussadanraramp3.SetRingtoneService.";
    /**
     * Applied to both connecting and reading, so a stalled server fails the request after 15 s
     * instead of holding the worker thread.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the type is a ringtone; the same value picks the folder and the IS_*
        // flags in save.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        Intent result;
        HttpURLConnection connection = null;
        try {
            InputStream in;
            // Asset uris are relative to the optional folder: folder "audio" and uri "a.mp3" open
            // "audio/a.mp3", while a null or empty folder opens "a.mp3".
            if (item.isAsset()) {
                in = getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // Only 200 is accepted; any other code becomes an IOException carrying the code
                // and uri, which ends up in the error message.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + item.uri);
                }
                in = connection.getInputStream();
            }
            // try-with-resources closes the stream whether or not save or setting the default
            // fails.
            try (InputStream input = in) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, save(input, item, type));
            }
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra("com.obrevik.nussadanraramp3.extra.ERROR_MESSAGE",
                    getString(R.string.set_ringtone_error, item.title, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A receiver's filter must list CATEGORY_DEFAULT to get this broadcast, because every
        // category of an intent has to be present in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the public folder of the type, named after the uri's last segment, and
     * registers it as a sound of that type. From Android 10 the media store owns the file: it is
     * registered first and written through the store, as the store refuses a given path there.
     */
    private Uri save(InputStream in, AudioItem item, int type) throws IOException {
        // Notification and alarm types go to their own public folders; any other type, ringtone
        // included, goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // The uri ".../audio/bell.mp3" gives the name "bell.mp3"; its extension also chooses the
        // MIME type, which is null for an unknown extension.
        String name = Uri.parse(item.uri).getLastPathSegment();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // At most one of the three flags is true, the one matching the type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // With RELATIVE_PATH set, the store places the new row in the public folder, and the
            // bytes are then written through the returned uri.
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException(getString(R.string.set_ringtone_not_registered));
            }
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                copy(in, out);
            } catch (IOException | RuntimeException e) {
                // A failed copy deletes the row, so no empty or partial sound stays registered;
                // the original exception is then rethrown.
                getContentResolver().delete(uri, null, null);
                throw e;
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is not checked; if the folder cannot be made, the
            // FileOutputStream below throws.
            dir.mkdirs();
            File file = new File(dir, name);
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            } catch (IOException e) {
                // A partial copy is no use as a sound.
                file.delete();
                throw e;
            }
            // Before Android 10 the DATA column tells the store which existing file the row
            // describes.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // getContentUriForPath chooses the internal or the external audio table from the
            // file's path.
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException(getString(R.string.set_ringtone_not_registered));
            }
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 only at end of stream; each pass writes just the n bytes read, so a
        // short last chunk is not padded.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
