package com.melrolio.StevenFurtickTeachings;

/**
 * Read access to the audio cache, keyed by the item's URI. AudioCacheService implements it.
 */
public interface AudioCache {
    /**
     * @return The item's size, -1 when unknown
     */
    int getSize(String fromUri);

    /**
     * @return The item's status, NONE when it isn't in the cache
     */
    CacheItem.Status getStatus(String fromUri);
}
