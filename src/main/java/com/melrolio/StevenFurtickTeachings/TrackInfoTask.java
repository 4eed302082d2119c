package com.melrolio.StevenFurtickTeachings;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background tasks that fetch what the track info dialog shows. The podcast screen keeps
 * the running one in a single field so it can cancel it; a cancelled task reports nothing.
 * The tag tasks ({@link AssetTrackInfoTask}, {@link RemoteTrackInfoTask}) read the title, artist,
 * album and year tags through {@link MediaMetadataRetriever}. The retriever has no key for a
 * description, so the description they report is always empty and the screen shows the playlist
 * item's own.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Receives the tags on the main thread; an empty tag is "". */
    public interface Listener {
        void onTrackInfo(String title, String artist, String album, String year, String description);
    }

    /**
     * Reads title, artist, album, year and description from a retriever whose data source is set,
     * then releases it.
     */
    static String[] readTags(final MediaMetadataRetriever retriever) {
        try {
            return new String[]{tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR), ""};
        } finally {
            release(retriever);
        }
    }

    /** The tags of a source the retriever could not open: all empty. */
    static String[] noTags(final MediaMetadataRetriever retriever) {
        release(retriever);
        return new String[]{"", "", "", "", ""};
    }

    private static String tag(final MediaMetadataRetriever retriever, final int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value.trim() : "";
    }

    private static void release(final MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
