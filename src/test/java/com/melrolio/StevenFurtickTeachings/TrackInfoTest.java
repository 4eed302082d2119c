/*
 * Drives the track info dialog of Podcast35188 through Host. Each test places an episode at
 * playlist position 0, long-presses it, picks Track info and reads the dialog's text views, where
 * a hidden view counts as null. Tags come from Robolectric's shadow MediaMetadataRetriever, keyed
 * by data source. Stream status comes from a local HTTP server answering /7.html on the stream's
 * host and port. setUp makes AsyncTask work run on the calling thread; the cancel test instead
 * holds that work back so the task is still pending when the wait dialog is cancelled.
 */
package com.melrolio.StevenFurtickTeachings;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The track info dialog, from the context menu's track info item. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    Application app;
    Host host;
    Podcast35188 screen;
    Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.resetBroadcasts();
        // Runnable::run makes each AsyncTask's background step run at once on the thread that
        // executes it, so no test waits on another thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new Host();
        screen = host.open().get();
        // The screen keeps its playlist in a private field, so it is read reflectively; tests then
        // replace its first item or set its folder.
        playlist = ReflectionHelpers.getField(screen, "playlist");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AudioItem item(AudioItem.ItemType type, String path) {
        AudioItem.Builder b = new AudioItem.Builder();
        b.type = type;
        b.path = path;
        b.title = "Own title";
        b.description = "Own description";
        return b.build();
    }

    /** Long-presses the playlist's first episode, picks Track info and returns the dialog then showing. */
    Dialog trackInfo(AudioItem episode) {
        // Passing null keeps the playlist's own first episode.
        if (episode != null) {
            playlist.items.set(0, episode);
        }
        assertTrue(host.choose(0, R.string.audio_context_menu_track_info));
        // The dialog opened by the menu action is the latest dialog Robolectric recorded.
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog d, int id) {
        TextView v = d.findViewById(id);
        // A view that is not VISIBLE yields null, so assertNull means the field was hidden, not
        // merely empty.
        return (v.getVisibility() == View.VISIBLE) ? v.getText().toString() : null;
    }

    @Test
    public void assetEpisodeShowsItsTagsElseItsOwnTitleAndDescription() {
        playlist.folder = "audio";
        // Every file-descriptor data source maps to the key "asset", so the tags added below are
        // found whatever descriptor the screen opens for the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ALBUM, "Album B");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_YEAR, "2019");
        Dialog d = trackInfo(item(AudioItem.ItemType.ASSET, "silence.wav"));
        assertTrue(d.isShowing());
        // The asset has no title tag, so the item's own title shows; the artist, album and year
        // tags fill their own fields.
        assertEquals("Own title", text(d, R.id.title_text));
        assertEquals("Artist A", text(d, R.id.artist_text));
        assertEquals("Album B", text(d, R.id.album_text));
        assertEquals("2019", text(d, R.id.year_text));
        assertNull(text(d, R.id.shoutcast_text));
        assertEquals("Own description", text(d, R.id.description_text));
    }

    @Test
    public void remoteEpisodeShowsTheTagsReadThroughItsUrl() {
        // The default first episode is remote, and its tags are keyed by its path URL.
        AudioItem episode = playlist.itemAt(0);
        ShadowMediaMetadataRetriever.addMetadata(episode.path, METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(episode.path, METADATA_KEY_ARTIST, "Tag artist");
        Dialog d = trackInfo(null);
        assertEquals("Tag title", text(d, R.id.title_text));
        assertEquals("Tag artist", text(d, R.id.artist_text));
        // Tags that were never added leave their fields hidden.
        assertNull(text(d, R.id.album_text));
        assertNull(text(d, R.id.year_text));
        assertEquals(episode.description, text(d, R.id.description_text));
    }

    @Test
    public void liveStreamShowsTheServerStatus() throws Exception {
        // Port 0 lets the system choose a free port; the stream URL below is built from it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Per the assertions below, 12 and 9 fill the current-listener line, 40 is the peak,
            // 100 the maximum and 128 the bitrate; everything after the sixth comma, its own comma
            // included, becomes the song.
            byte[] page = "<html><body>12,1,40,100,9,128,Morning, Live</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            Dialog d = trackInfo(item(AudioItem.ItemType.STREAM, "http://127.0.0.1:" + server.getAddress().getPort() + "/stream"));
            String nl = System.getProperty("line.separator");
            // The song follows the item's title after one blank line, using the platform line
            // separator.
            assertEquals("Own title" + nl + nl + "Morning, Live", text(d, R.id.title_text));
            String status = text(d, R.id.shoutcast_text);
            // The status lines come in a fixed order: online, current listeners, peak, maximum,
            // bitrate.
            assertEquals(String.join(nl, app.getString(R.string.metadata_status_online),
                    app.getString(R.string.metadata_current_listeners, 12, 9), app.getString(R.string.metadata_peak_listeners, 40),
                    app.getString(R.string.metadata_max_listeners, 100), app.getString(R.string.metadata_bitrate, 128)), status);
            assertNull(text(d, R.id.artist_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void streamServerThatDoesNotAnswerGivesTheItemsOwnInfoWithoutStatus() throws Exception {
        int port;
        // Binding a socket and then closing it leaves a port with nothing listening, so the
        // screen's connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        Dialog d = trackInfo(item(AudioItem.ItemType.STREAM, "http://127.0.0.1:" + port + "/stream"));
        assertTrue(d.isShowing());
        // When the lookup fails, the item's own title and description still show, and the status
        // line is hidden.
        assertEquals("Own title", text(d, R.id.title_text));
        assertNull(text(d, R.id.shoutcast_text));
        assertEquals("Own description", text(d, R.id.description_text));
    }

    @Test
    public void cancellingTheWaitCancelsTheTask() {
        List<Runnable> held = new ArrayList<>();
        // Holding the runnables instead of running them leaves the task pending, so the wait
        // dialog stays up.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Dialog waiting = trackInfo(null);
        TrackInfoTask<?, ?> task = screen.trackInfoTask;
        assertTrue(waiting.isShowing());
        // Cancelling the wait dialog must cancel the task, which is checked after the main looper
        // runs.
        waiting.cancel();
        idle();
        assertTrue(task.isCancelled());
        // The held work runs only after cancellation; it must open no result dialog and must leave
        // showingTrackInfo cleared.
        held.forEach(Runnable::run);
        idle();
        assertSame(waiting, ShadowDialog.getLatestDialog());
        assertFalse(waiting.isShowing());
        assertFalse(screen.showingTrackInfo);
    }
}
