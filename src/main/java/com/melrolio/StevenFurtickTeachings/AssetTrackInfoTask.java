package com.melrolio.StevenFurtickTeachings;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an episode bundled in the app's assets, from the asset's file descriptor, and
 * hands them to the listener. The descriptor is closed once read.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final Listener listener;

    public AssetTrackInfoTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(final AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } catch (RuntimeException e) {
            e.printStackTrace();
            close(file);
            return noTags(retriever);
        }
        String[] tags = readTags(retriever);
        close(file);
        return tags;
    }

    private static void close(final AssetFileDescriptor file) {
        try {
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(final String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3], tags[4]);
    }
}
