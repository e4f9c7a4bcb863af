/*
 * Handles one request at a time on the IntentService worker thread. The intent carries the item,
 * an optional asset folder and a RingtoneManager type. onHandleIntent picks the shared folder and
 * builds the media-store values, then opens the source. On Q and later the media store creates the
 * file and the track is copied into it; on older versions the file is written first and its path
 * is then registered. The new entry's URI becomes the default for the type, and any failure along
 * the way turns the local broadcast reply into ERROR.
 */
package com.mivorio.dev711371.app906305;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: the track, an asset or a
 * URL's download, is copied into the shared folder for that kind of sound, added to the media
 * store as one, and made the default. The screens hear RINGTONE_SET, or ERROR with its message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix for the extra keys and broadcast actions, so callers and receivers must build them
     * the same way.
     */
    private static final String PREFIX = "com.mivorio.dev711371.app906305.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no extras to read, so no reply is sent.
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Any type other than ringtone or notification, an unknown value included, lands in
            // the alarms folder.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES :
                    type == RingtoneManager.TYPE_NOTIFICATION ?
                            Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            // A null item fails here with a NullPointerException, which the catch turns into
            // ERROR.
            String source = item.source;
            // The name is what follows the last slash, so "tones/bell.mp3" gives "bell.mp3", and a
            // source with no slash is used whole.
            String name = source.substring(source.lastIndexOf('/') + 1);
            // The prefix only changes where the asset is opened: "bell.mp3" in folder "ringtones"
            // opens "ringtones/bell.mp3", and the stored name stays "bell.mp3".
            if (item.isAsset() && folder != null && !folder.isEmpty()) source = folder + "/" + source;

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The type is guessed from the extension, and an unknown extension gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                    type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            try (InputStream in = item.isAsset() ? getAssets().open(source) : new URL(source).openStream()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The media store makes the file in the shared folder, and the copy goes into
                    // it. A copy that fails takes its entry away again.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) throw new IOException(getString(R.string.unable_to_add_sound, item.title));
                    try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                        copy(in, out);
                    } catch (IOException | RuntimeException e) {
                        getContentResolver().delete(uri, null, null);
                        throw e;
                    }
                } else {
                    // The copy goes into the shared folder, and the media store is told of the file.
                    File folderFile = Environment.getExternalStoragePublicDirectory(directory);
                    // An existing folder is kept, and a failed mkdirs with no folder present stops
                    // the request before anything is written.
                    if (!folderFile.isDirectory() && !folderFile.mkdirs()) {
                        throw new IOException(getString(R.string.unable_to_create_folder, folderFile.getPath()));
                    }
                    File file = new File(folderFile, name);
                    // A file of the same name in the folder is overwritten.
                    try (OutputStream out = new FileOutputStream(file)) {
                        copy(in, out);
                    }
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(
                            MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                    if (uri == null) throw new IOException(getString(R.string.unable_to_add_sound, item.title));
                }
            }
            // Runs only once the entry exists. A SecurityException from a missing settings-write
            // permission is a RuntimeException, so it also ends in ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            // The message can be null, for example when the exception was thrown without one.
            result.putExtra("com.mivorio.dev711371.app906305.extra.ERROR_MESSAGE", e.getMessage());
        }
        // Both replies carry the default category, so receivers that filter on it match either
        // one.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads 16 KB at a time until the end of the stream; neither stream is closed here, as the
        // callers own them.
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
    }
}
