package com.melrolio.StevenFurtickTeachings;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by extra FILENAME from the app's files (the JSON AudioCacheSaver
 * writes), registers the map under that name (AudioCacheService.putCacheMap) and broadcasts
 * LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be read. Every broadcast
 * carries FILENAME and the request's MERGE_AND_DELETE flag back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.FILENAME");
        final Intent result = new Intent("com.melrolio.StevenFurtickTeachings.AudioCacheLoader.broadcast.LOADED");

        try {
            AudioCacheService.putCacheMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result.setAction("com.melrolio.StevenFurtickTeachings.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result.setAction("com.melrolio.StevenFurtickTeachings.AudioCacheLoader.broadcast.ERROR");
            result.putExtra("com.melrolio.StevenFurtickTeachings.extra.ERROR_MESSAGE", e.getMessage());
        }

        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.melrolio.StevenFurtickTeachings.extra.FILENAME", filename);
        result.putExtra("com.melrolio.StevenFurtickTeachings.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("com.melrolio.StevenFurtickTeachings.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Reads the cache file of that name from the app's files
     *
     * @throws FileNotFoundException when there is no such file
     */
    static AudioCacheMap read(final Context context, final String filename) throws IOException, JSONException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try (FileInputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
            final byte[] buffer = new byte[8192];

            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
        }

        final JSONArray items = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
        final AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

        for (int i = 0; i < items.length(); i++) {
            final JSONObject json = items.getJSONObject(i);
            final CacheItem item = CacheItem.empty();

            item.kept = json.getBoolean("kept");
            item.fileName = json.getString("fileName");
            item.state = CacheItem.Status.valueOf(json.getString("state"));
            item.size = json.getInt("size");
            item.position = json.getInt("position");
            cacheMap.items.put(json.getString("uri"), item);
        }

        return cacheMap;
    }
}
