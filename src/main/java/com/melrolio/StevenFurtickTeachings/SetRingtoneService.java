package com.melrolio.StevenFurtickTeachings;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes an episode's file the default ringtone, notification or alarm sound
 * (Podcast35188.setAsRingtone starts it). The file is the asset at AUDIO_FOLDER/path (as the track
 * info code finds assets) or, for a FILE item, the file at its path; it is copied into the shared
 * folder for that sound type and added to the MediaStore, whose uri becomes the default. An item
 * with no such file (REMOTE or STREAM: the caller hands over no cache) gives ERROR. Results go out through the LocalBroadcastManager the podcast screen listens on.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.melrolio.StevenFurtickTeachings.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";
    public static final String MESSAGE = PREFIX + "MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            final Uri uri = store(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(RINGTONE_SET);
        } catch (IOException | SecurityException e) {
            result = new Intent(ERROR).putExtra(MESSAGE, e.getMessage());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the item's file into the shared folder of the sound type; returns its MediaStore uri. */
    private Uri store(final AudioItem item, final String folder, final int type) throws IOException {
        final String path = item.isAsset() ? item.assetPath(folder) : item.path;
        final InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(path);
        } else if (item.isLocal()) {
            in = new FileInputStream(path);
        } else {
            throw new FileNotFoundException("No file for " + item.title);
        }

        final String directory;
        final String column;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.AudioColumns.IS_ALARM;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
            column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }
        final String name = new File(path).getName();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(column, true);

        // Before Android 10 the file is written to the shared folder and added by path; from 10 on
        // the MediaStore places it and the copy goes through its uri.
        final ContentResolver resolver = getContentResolver();
        try {
            if (Build.VERSION.SDK_INT < 29) {
                final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                return insert(resolver, values);
            }
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            final Uri uri = insert(resolver, values);
            copy(in, resolver.openOutputStream(uri));
            return uri;
        } finally {
            in.close();
        }
    }

    private static Uri insert(final ContentResolver resolver, final ContentValues values) throws IOException {
        final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("Could not add " + values.getAsString(MediaStore.MediaColumns.TITLE));
        }
        return uri;
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
