package com.melrolio.StevenFurtickTeachings;

/**
 * Told when the status of an item of the audio cache changes.
 */
public interface AudioCacheListener {
    void onStatusChanged(String filename, CacheItem.Status status);
}
