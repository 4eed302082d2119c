package com.melrolio.StevenFurtickTeachings;

/**
 * One entry of the audio cache: what is known about the download of one episode URI.
 * {@code kept} says the downloaded file is stored, {@code fileName} is its name inside the cache
 * directory, {@code state} is the item's download or playback state, {@code size} its size (-1
 * when unknown) and {@code position} the saved playback position in ms (-1 when none is saved).
 */
public class CacheItem {
    /**
     * The states of a cache item. This one enum holds both the download states and the playback
     * states the podcast screen writes.
     */
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    public boolean kept;
    public String fileName = "";
    public Status state = Status.NONE;
    public int size = -1;
    public int position = -1;

    /**
     * @return A new item that is not stored, has no file and no state
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
