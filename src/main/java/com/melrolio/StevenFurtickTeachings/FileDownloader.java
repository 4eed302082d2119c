/*
 * Runs a queue of HTTP downloads to files and reports each one's progress and outcome as local
 * broadcasts. onStartCommand records cancel requests in cancelTimes on the calling thread at once;
 * onHandleIntent then takes requests one at a time on the worker thread. A running download polls
 * that shared map between chunks. Every broadcast goes through send, which copies the request's
 * extras into it so receivers can tell which download it describes.
 */
package com.melrolio.StevenFurtickTeachings;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to the file TO_PATH, one request after another, and broadcasts
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE). Each broadcast carries the request's extras back (FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT...). The request asks with ACCEPT_HEADER, refuses
 * an answer whose type is one of UNACCEPTABLE_MIME_TYPES or whose status is an HTTP error, and
 * with OVERWRITE false refuses to write over an existing file. action.CANCEL stops the downloads
 * of FROM_URI requested before the cancel's TIMESTAMP, running or waiting; a stopped or failed
 * download leaves no file.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.melrolio.StevenFurtickTeachings.extra.";
    private static final String BROADCAST = "com.melrolio.StevenFurtickTeachings.FileDownloader.broadcast.";
    /**
     * Minimum time in ms between two PROGRESS broadcasts during one download.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * When each URI was last cancelled
     */
    private final ConcurrentHashMap<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A cancel is taken at once, since the download it stops is still running in the queue
        if ((intent != null) &&
            "com.melrolio.StevenFurtickTeachings.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");

            if (fromUri != null) {
                // A cancel without TIMESTAMP counts as made now, so it stops every request stamped
                // up to this moment.
                this.cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }

        // The cancel intent is queued like any request; onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(final String fromUri, final long requested) {
        final Long cancelled = this.cancelTimes.get(fromUri);

        // Inclusive: a cancel carrying the same timestamp as the request still stops it. A request
        // without TIMESTAMP counts as requested at 0, so any recorded cancel of its URI stops it.
        return (cancelled != null) && (cancelled >= requested);
    }

    private void send(final String action, final Intent request, final String errorMessage, final long progress, final long total) {
        final Intent intent = new Intent(BROADCAST + action);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match the broadcast to their request.
        intent.putExtras(request);

        if (errorMessage != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }

        // Both counts are always put, so receivers of non-progress actions read 0 unless the
        // download had started.
        intent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if ((intent == null) ||
            "com.melrolio.StevenFurtickTeachings.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            return;
        }

        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // Compared with cancelTimes so that only cancels made after this request was stamped can
        // stop it.
        final long requested = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

        if (this.isCancelled(fromUri, requested)) {
            this.send("CANCELLED", intent, null, 0, 0);
            return;
        }

        this.send("DOWNLOADING", intent, null, 0, 0);

        final File file = new File(toPath);

        if (file.exists() && ! intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            this.send("ERROR", intent, "File already exists: " + toPath, 0, 0);
            return;
        }

        HttpURLConnection connection = null;
        boolean written = false;

        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();

            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");

            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            final int code = connection.getResponseCode();

            // Only 2xx answers are downloaded; a 404 gives an ERROR such as "HTTP 404 Not Found:
            // <uri>".
            if ((code < 200) || (code >= 300)) {
                this.send("ERROR", intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri, 0, 0);
                return;
            }

            String type = connection.getContentType();

            if (type != null) {
                // Drops parameters: "audio/mpeg; charset=x" becomes "audio/mpeg". It is lowercased
                // before the lookup, so the list must hold lowercase types.
                type = type.split(";")[0].trim();

                if ((unacceptable != null) && unacceptable.contains(type.toLowerCase())) {
                    this.send("ERROR", intent, "Unacceptable content type " + type + ": " + fromUri, 0, 0);
                    return;
                }
            }

            // -1 when the server sends no length; that value is passed on as TOTAL_BYTES.
            final long total = connection.getContentLengthLong();
            long progress = 0;
            long lastSent = 0;

            // Set before the file is opened, so any failure from here on deletes the partly
            // written file.
            written = true;

            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file))
            {
                final byte[] buffer = new byte[8192];

                for (int count; (count = in.read(buffer)) >= 0; ) {
                    if (this.isCancelled(fromUri, requested)) {
                        break;
                    }

                    out.write(buffer, 0, count);
                    progress += count;

                    final long now = System.currentTimeMillis();

                    // lastSent starts at 0, so the first chunk always sends a PROGRESS; later ones
                    // go out at most every 500 ms.
                    if (now - lastSent >= PROGRESS_INTERVAL) {
                        lastSent = now;
                        this.send("PROGRESS", intent, null, progress, total);
                    }
                }
            }

            // Checked again after the streams close, since the loop's break leaves a partial file
            // that must be removed.
            if (this.isCancelled(fromUri, requested)) {
                file.delete();
                this.send("CANCELLED", intent, null, progress, total);
                return;
            }

            // A final PROGRESS with the full count, since the last chunks may have fallen inside
            // the 500 ms window.
            this.send("PROGRESS", intent, null, progress, total);
            this.send("DOWNLOADED", intent, null, progress, total);
        } catch (IOException | IllegalArgumentException | ClassCastException e) {
            if (written) {
                file.delete();
            }

            this.send("ERROR", intent, e.toString(), 0, 0);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
