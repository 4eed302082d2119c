package com.melrolio.StevenFurtickTeachings;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote episode through its URL and hands them to the listener.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, String[]> {

    private final Listener listener;

    public RemoteTrackInfoTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(final String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one the retriever takes for network URLs.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            e.printStackTrace();
            return noTags(retriever);
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(final String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3], tags[4]);
    }
}
