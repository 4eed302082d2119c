package com.melrolio.StevenFurtickTeachings;

/**
 * Where Podcast35188_PlaylistManager's last load, expansion or save stands. The manager keeps it
 * in its preferences (by name) and sends it with its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
