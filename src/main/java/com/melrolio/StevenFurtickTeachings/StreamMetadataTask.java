package com.melrolio.StevenFurtickTeachings;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page of the server a live stream comes from and hands the listener a
 * {@link StreamStatus}. The page is the SHOUTCAST-style "/7.html" on the stream's host and port (the
 * name the screen's lastBadHtml field refers to): one line of HTML whose text is
 * "current listeners,online,peak,max,unique listeners,bitrate,name", the name being all that follows
 * the sixth comma. A server that does not answer, or a page in another form, gives
 * {@link StreamStatus#empty()}.
 */
public class StreamMetadataTask extends TrackInfoTask<String, StreamStatus> {

    private static final int TIMEOUT_MILLISECONDS = 10000;

    /** Receives the status on the main thread. */
    public interface Listener {
        void onStreamStatus(StreamStatus status);
    }

    private final Listener listener;

    public StreamMetadataTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStatus doInBackground(final String... urls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
            connection.setReadTimeout(TIMEOUT_MILLISECONDS);
            // These servers send the stream itself, not the page, to clients that don't name a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamStatus.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (!isCancelled() && ((count = in.read(buffer)) != -1)) {
                page.write(buffer, 0, count);
            }
            in.close();
            return parse(Html.fromHtml(page.toString("UTF-8")).toString().trim());
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            return StreamStatus.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static StreamStatus parse(final String text) {
        String[] fields = text.split(",", 7);
        if (fields.length < 6) {
            return StreamStatus.empty();
        }
        return new StreamStatus(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[5].trim()), (fields.length > 6) ? fields[6].trim() : "");
    }

    @Override
    protected void onPostExecute(final StreamStatus status) {
        listener.onStreamStatus(status);
    }
}
