package com.melrolio.StevenFurtickTeachings;

/**
 * The default play mode chosen on the preferences screen (ListPreference DEFAULT_PLAY_MODE, whose
 * values are these names). The code reads STREAM, the default; DOWNLOAD is the list's one other
 * choice: fetch the episode into the cache and play it from there.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
