/*
 * Runs as an AsyncTask: doInBackground checks every given path off the main thread, and
 * onPostExecute hands the combined result to the callback, which may be null.
 */
package com.melrolio.StevenFurtickTeachings;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them are gone.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean deleted = true;

        for (String path : paths) {
            final File file = new File(path);

            // A path with no file counts as deleted, so an empty path list or files that are
            // already gone give true; one failed delete makes the whole result false.
            if (file.exists() && ! file.delete()) {
                deleted = false;
            }
        }

        return deleted;
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        if (this.callback != null) {
            this.callback.onComplete(deleted);
        }
    }
}
