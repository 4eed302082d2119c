package com.melrolio.StevenFurtickTeachings;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the cache map registered under extra FILENAME (AudioCacheService.getCacheMap) to that
 * file in the app's files, as JSON, and broadcasts SAVED, or ERROR when there is no such map or
 * the file can't be written. AudioCacheService starts it as a foreground service, so it shows a
 * notification on the service's "audio_cache" channel while it runs.
 */
public class AudioCacheSaver extends IntentService {
    static final int NOTIFICATION_ID = 0x0ac5;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    /**
     * The notification AudioCacheSaver and AudioCacheUpdater show while in the foreground
     */
    static android.app.Notification foregroundNotification(final Context context) {
        return new NotificationCompat.Builder(context, "audio_cache").
            setContentTitle(context.getString(R.string.audio_manager_notification_channel)).
            setSmallIcon(android.R.drawable.stat_sys_download_done).
            setOnlyAlertOnce(true).
            build();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.FILENAME");
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        final Intent result = new Intent("com.melrolio.StevenFurtickTeachings.AudioCacheSaver.broadcast.SAVED");

        try {
            if (cacheMap == null) {
                throw new IOException("No cache map for " + filename);
            }

            write(this, filename, cacheMap);
        } catch (IOException | JSONException e) {
            result.setAction("com.melrolio.StevenFurtickTeachings.AudioCacheSaver.broadcast.ERROR");
            result.putExtra("com.melrolio.StevenFurtickTeachings.extra.ERROR_MESSAGE", e.getMessage());
        }

        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.melrolio.StevenFurtickTeachings.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes the map to the file of that name in the app's files
     */
    static void write(final Context context, final String filename, final AudioCacheMap cacheMap)
        throws IOException, JSONException
    {
        final JSONArray items = new JSONArray();

        synchronized (cacheMap) {
            for (Map.Entry<String, CacheItem> entry : cacheMap.items.entrySet()) {
                final CacheItem item = entry.getValue();

                items.put(new JSONObject().
                    put("uri", entry.getKey()).
                    put("kept", item.kept).
                    put("fileName", item.fileName).
                    put("state", item.state.name()).
                    put("size", item.size).
                    put("position", item.position));
            }
        }

        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(new JSONObject().put("items", items).toString().getBytes("UTF-8"));
        }
    }
}
