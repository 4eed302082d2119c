package com.melrolio.StevenFurtickTeachings;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: action
 * SET_DOWNLOADED marks item KEY of cache file AUDIO_CACHE_FILENAME as stored at PATH with status
 * DOWNLOADED, in the registered map of that name or else in the file itself, and saves the file.
 * It broadcasts SAVED, or ERROR when the file can't be read or written, with the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). AudioCacheService starts it as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(AudioCacheSaver.NOTIFICATION_ID + 1, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (! "com.melrolio.StevenFurtickTeachings.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }

        final String filename = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.KEY");
        final String path = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.PATH");
        final Intent result = new Intent("com.melrolio.StevenFurtickTeachings.AudioCacheUpdater.broadcast.SAVED");

        result.putExtras(intent);

        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }

            cacheMap.setPath(key, path);
            cacheMap.setStored(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cacheMap);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result.setAction("com.melrolio.StevenFurtickTeachings.AudioCacheUpdater.broadcast.ERROR");
            result.putExtra("com.melrolio.StevenFurtickTeachings.extra.ERROR_MESSAGE", e.getMessage());
        }

        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
