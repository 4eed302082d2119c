package com.melrolio.StevenFurtickTeachings;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache file, keyed by episode URI, in the order they were added.
 * The map holds at most maxItems items: adding one more drops the oldest, and when the dropped
 * item had a stored file that file is deleted and deleteListener told. Status changes go to
 * statusListener. Downloads go to the public Podcasts directory of the external storage (the
 * callers give the map no Context; the podcast screen asks for WRITE_EXTERNAL_STORAGE and checks
 * the external storage state before it trusts the files).
 */
public class AudioCacheMap {
    /**
     * Told when the map has tried to delete the file of an item it dropped
     */
    public interface CacheMapListener {
        void onDeleted(String fromUri, String toPath, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

    final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private final int maxItems;
    public CacheMapListener deleteListener;
    public AudioCacheListener statusListener;

    public AudioCacheMap(final int maxItems, final CacheMapListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /**
     * @return The item for the URI, added when missing (the caller holds the lock)
     */
    private CacheItem item(final String fromUri) {
        CacheItem item = this.items.get(fromUri);

        if (item == null) {
            item = CacheItem.empty();
            this.items.put(fromUri, item);

            if (this.items.size() > this.maxItems) {
                final Map.Entry<String, CacheItem> eldest = this.items.entrySet().iterator().next();

                this.items.remove(eldest.getKey());
                this.deleteFile(eldest.getKey(), eldest.getValue());
            }
        }

        return item;
    }

    private void deleteFile(final String fromUri, final CacheItem dropped) {
        if (dropped.kept && (dropped.fileName.length() > 0)) {
            final String path = new File(this.getCacheDirectory(), dropped.fileName).getAbsolutePath();

            new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                @Override
                public void onComplete(final boolean deleted) {
                    final CacheMapListener listener = AudioCacheMap.this.deleteListener;

                    if (listener != null) {
                        listener.onDeleted(fromUri, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    public synchronized boolean contains(final String fromUri) {
        return this.items.containsKey(fromUri);
    }

    /**
     * @return The item, or CacheItem.empty() when the URI isn't in the map
     */
    public synchronized CacheItem getItem(final String fromUri) {
        final CacheItem item = this.items.get(fromUri);

        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(final String fromUri) {
        return this.getItem(fromUri).state;
    }

    /**
     * Sets the status, adding the item when missing; statusListener hears of a real change
     */
    public void setStatus(final String fromUri, final CacheItem.Status status) {
        final boolean changed;

        synchronized (this) {
            final CacheItem item = this.item(fromUri);

            changed = (item.state != status);
            item.state = status;
        }

        final AudioCacheListener listener = this.statusListener;

        if (changed && (listener != null)) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized int getSize(final String fromUri) {
        return this.getItem(fromUri).size;
    }

    public synchronized void setSize(final String fromUri, final int size) {
        this.item(fromUri).size = size;
    }

    public void setSizeAndStatus(final String fromUri, final int size, final CacheItem.Status status) {
        this.setSize(fromUri, size);
        this.setStatus(fromUri, status);
    }

    public synchronized boolean isStored(final String fromUri) {
        return this.getItem(fromUri).kept;
    }

    public synchronized void setStored(final String fromUri, final boolean stored) {
        this.item(fromUri).kept = stored;
    }

    /**
     * @return The saved playback position in ms, -1 when none is saved
     */
    public synchronized int savedPosition(final String fromUri) {
        return this.getItem(fromUri).position;
    }

    public synchronized void setSavedPosition(final String fromUri, final int position) {
        this.item(fromUri).position = position;
    }

    /**
     * @return The name of the item's file in the cache directory, "" when it has none
     */
    public synchronized String getFileName(final String fromUri) {
        return this.getItem(fromUri).fileName;
    }

    /**
     * @return The full path of the item's file, "" when it has none
     */
    public synchronized String getPath(final String fromUri) {
        final String fileName = this.getItem(fromUri).fileName;

        return (fileName.length() > 0) ? new File(this.getCacheDirectory(), fileName).getAbsolutePath() : "";
    }

    public synchronized void setPath(final String fromUri, final String toPath) {
        this.item(fromUri).fileName = new File(toPath).getName();
    }

    /**
     * Makes a path in the cache directory for downloading the URI: the last segment of the URI,
     * with a number in front while another item uses that name or a file of that name exists.
     */
    public synchronized String createPath(final String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();

        if ((name == null) || (name.length() == 0)) {
            name = "audio";
        }

        final ArrayList<String> used = new ArrayList<String>();

        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            if (! entry.getKey().equals(fromUri)) {
                used.add(entry.getValue().fileName);
            }
        }

        final String directory = this.getCacheDirectory();
        String fileName = name;

        for (int n = 1; used.contains(fileName) || new File(directory, fileName).exists(); n++) {
            fileName = n + "_" + name;
        }

        return new File(directory, fileName).getAbsolutePath();
    }

    public String getCacheDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    /**
     * Copies the other map's items into this one; where both hold a URI, the other's item wins
     */
    public void merge(final AudioCacheMap other) {
        final ArrayList<Map.Entry<String, CacheItem>> entries;

        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                this.items.remove(entry.getKey());
                this.item(entry.getKey());
                this.items.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
