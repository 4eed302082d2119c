/*
 * Exercises the podcast screen's download, cancel, delete and download-and-play menu items end to
 * end against a local HTTP server, with Host starting the downloader and cache services as the
 * system would. Each test begins from a saved four-item playlist, so rows 0 to 3 are ep1, page,
 * missing and slow. Cache broadcasts are collected in heard by their last word, and intents meant
 * for the audio service are only recorded in played. State that must outlive a service is checked
 * by destroying the cache service and binding the screen to a new one through start().
 */
package com.melrolio.StevenFurtickTeachings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Downloads and the audio cache, from the podcast screen's context menu through the services. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    static final String P = "com.melrolio.StevenFurtickTeachings.";
    /**
     * Holds back the second half of a slow answer until counted down; the cancel and other-cache
     * tests open it themselves, and tearDown opens it for any handler still waiting.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Cache broadcast actions with the common prefix removed, e.g. DOWNLOADING then DOWNLOADED for
     * one successful download.
     */
    final List<String> heard = new ArrayList<>();
    /**
     * Intents started for AudioService, recorded and never played, so download-and-play is checked
     * without a player.
     */
    final List<Intent> played = new ArrayList<>();
    HttpServer server;
    String base;
    Application app;
    AudioCacheService cache;
    ActivityController<Podcast35188> screen;
    Host host;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base carries the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Every answer is 20000 zero bytes, which is why a finished download must be exactly
            // 20000 long.
            byte[] body = new byte[20000];
            ex.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html" : "audio/mpeg");
            // A path containing missing answers 404 with length -1, which for HttpExchange means
            // no body; any other path declares the full 20000 bytes.
            ex.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.contains("missing") ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, 0, 10000);
                out.flush();
                // For slow paths the first 10000 bytes are already flushed, so the client sees the
                // download begun and can report DOWNLOADING while the rest waits on the gate for
                // up to 2 seconds.
                if (path.contains("slow")) {
                    gate.await(2, TimeUnit.SECONDS);
                }
                out.write(body, 10000, 10000);
            } catch (Exception e) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        Host.resetBroadcasts();
        // Runs AsyncTask work on the calling thread, so it is finished once the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.playlistId = P + "Podcast35188_Episode";
        saved.timestamp = System.currentTimeMillis();
        // The order fixes the row indexes the tests pick by: ep1 0, page 1, missing 2, slow 3.
        for (String name : new String[] {"ep1.mp3", "page.mp3", "missing.mp3", "slow.mp3"}) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.path = base + name;
            item.title = name;
            saved.items.add(item.build());
        }
        // The screen reads this file when it opens, so it must be written before start().
        saved.save(app, "Podcast35188_playlist.json");
        IntentFilter filter = filter(P + "AudioCache.broadcast.DOWNLOADING");
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // Registered once; the receiver stays with the broadcast manager for the whole test,
        // across the service restarts that start() makes.
        Host.receive(filter, intent -> heard.add(intent.getAction().replace(P + "AudioCache.broadcast.", "")));
        start();
        // Drops what the first start broadcast, so each test sees only its own actions.
        heard.clear();
        played.clear(); // the screen's bind, which Robolectric lists among the started intents
    }

    static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @After
    public void tearDown() {
        // Opened before the stop, so a handler waiting inside a slow answer returns at once
        // instead of after its 2 seconds.
        gate.countDown();
        server.stop(0);
    }

    /** Starts the podcast screen bound to a new cache service instance, as in a new process. */
    void start() {
        // Only on a restart: destroys the old cache service and runs what its teardown started
        // before a new one takes over.
        if (host != null) {
            cache.onDestroy();
            host.pump();
        }
        // Clears the map held under audio_cache.dat, so the new service reads its cache from
        // storage instead of reusing the old instance's.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        host = new Host() {
            @Override
            void startAudio(Intent intent) {
                played.add(intent);
            }
        };
        cache = host.cache;
        screen = host.open();
    }

    void waitFor(BooleanSupplier done) throws Exception {
        // Polls every 5 ms for up to 5 seconds, pumping the host each round so started services
        // and posted broadcasts keep moving; fails with timed out.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.pump();
        }
    }

    void download(String name, CacheItem.Status end) throws Exception {
        // Picks the row by name: ep1.mp3 is 0, page.mp3 is 1 and any other name 2; fails when the
        // download item is not offered.
        assertTrue(host.choose(name.equals("ep1.mp3") ? 0 : name.equals("page.mp3") ? 1 : 2, R.string.audio_context_menu_download));
        waitFor(() -> cache.getStatus(base + name) == end);
    }

    String row(int index) {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // Reads the row's second line, where the screen shows the cache state in words such as
        // Downloaded or Stopped; the row must be laid out, or the holder is null.
        return ((TextView) list.findViewHolderForAdapterPosition(index).itemView.findViewById(android.R.id.text2)).getText().toString();
    }

    @Test
    public void downloadFetchesTheEpisodeIntoTheCache() throws Exception {
        String[] shown = new String[1];
        // Captures the download notification at each progress broadcast as its text and its
        // maximum.
        Host.receive(filter(P + "FileDownloader.broadcast.PROGRESS"), intent -> {
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
            shown[0] = notification.extras.getString(Notification.EXTRA_TEXT) + " " + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
        });
        download("ep1.mp3", CacheItem.Status.DOWNLOADED);
        File file = new File(cache.getPath(base + "ep1.mp3"));
        assertTrue(cache.isStored(base + "ep1.mp3"));
        assertEquals(new File(cache.getCacheDirectory(), "ep1.mp3"), file);
        assertEquals(20000, file.length());
        // The text is the file name and the maximum is the 20000 bytes the server declared.
        assertEquals("ep1.mp3 20000", shown[0]);
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), heard);
        assertEquals("Downloaded", row(0));
        // A second DOWNLOAD for a URI already stored, sent straight to the service with a new
        // start id.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", base + "ep1.mp3"), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ALREADY_IN_CACHE", heard.get(2));
        assertTrue("no download runs, so no foreground notification", shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerOrHttpErrorEndsInError() throws Exception {
        download("page.mp3", CacheItem.Status.ERROR);
        // The HTML answer is refused by its content type and the 404 by its status, each named in
        // a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("text/html"));
        download("missing.mp3", CacheItem.Status.ERROR);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
        assertFalse(cache.isStored(base + "page.mp3") || cache.isStored(base + "missing.mp3"));
        // No partial file is left on disk by a failed download.
        assertFalse(new File(cache.getPath(base + "page.mp3")).exists());
    }

    @Test
    public void downloadAndPlayStartsPlaybackOnCompletion() throws Exception {
        assertTrue(host.choose(0, R.string.audio_context_menu_download_and_play));
        waitFor(() -> !played.isEmpty());
        assertTrue(cache.isStored(base + "ep1.mp3"));
        assertEquals(P + "audio.action.PLAY", played.get(0).getAction());
        // The play intent names the row that was downloaded.
        assertEquals(0, played.get(0).getIntExtra(P + "extra.TRACK_INDEX", -1));
    }

    @Test
    public void cancelStopsADownloadInProgress() throws Exception {
        String slow = base + "slow.mp3";
        assertTrue(host.choose(3, R.string.audio_context_menu_download));
        // Reached once the first 10000 bytes arrive, while the server holds back the rest.
        waitFor(() -> cache.getStatus(slow) == CacheItem.Status.DOWNLOADING);
        // Reaches the same downloader instance that runs the download, since Host keeps only one.
        assertTrue(host.choose(3, R.string.audio_context_menu_cancel_download));
        // Lets the server send the rest, so the download returns from its read and can end as
        // cancelled.
        gate.countDown();
        waitFor(() -> cache.getStatus(slow) == CacheItem.Status.CANCELLED);
        assertFalse(cache.isStored(slow));
        assertFalse(new File(cache.getPath(slow)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        download("ep1.mp3", CacheItem.Status.DOWNLOADED);
        File file = new File(cache.getPath(base + "ep1.mp3"));
        assertTrue(host.choose(0, R.string.audio_context_menu_delete));
        assertFalse(file.exists());
        assertFalse(cache.isStored(base + "ep1.mp3"));
        assertTrue(heard.contains("DELETED"));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCacheOutlivesTheService() throws Exception {
        download("ep1.mp3", CacheItem.Status.DOWNLOADED);
        // A change stamped in the same millisecond as the last save counts as none (hasChanged)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // Position 1 is the value the save below writes.
        cache.setSavedPosition(base + "ep1.mp3", 1);
        // The service starts the save as an intent, which the next line runs on its own worker
        // instance.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 3);
        Host.handle(shadowOf(app).getNextStartedService()); // written; SAVED not yet received
        // Moves the clock on one millisecond, so the next change is stamped after the save.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 1);
        cache.setSavedPosition(base + "ep1.mp3", 1234); // changed while the save was running
        // Delivers the save's completion; the change made after the save started must not be lost
        // with it.
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().stop();
        // A new service instance reads the cache back from storage, so 1234 shows the change made
        // during the save was written too.
        start();
        assertTrue(cache.isStored(base + "ep1.mp3"));
        assertEquals(1234, cache.savedPosition(base + "ep1.mp3"));
        assertEquals("Downloaded", row(0));
    }

    @Test
    public void mergeCacheTakesInTheOldFileAndDeletesIt() throws Exception {
        screen.pause().stop();
        AudioCacheMap old = new AudioCacheMap(1024, null);
        old.setStatus(base + "page.mp3", CacheItem.Status.PAUSED);
        // An old per-podcast cache file holding one PAUSED entry.
        AudioCacheSaver.write(app, "Podcast35188_cache.dat", old);
        // The first start found no such file and marked it so; an old file left by an earlier run
        app.getSharedPreferences("AudioCacheService", 0).edit().clear().commit();
        start();
        assertEquals(CacheItem.Status.PAUSED, cache.getStatus(base + "page.mp3"));
        // The entry is merged into the current cache and the old file removed.
        assertFalse(app.getFileStreamPath("Podcast35188_cache.dat").exists());
    }

    @Test
    public void downloadForAnotherCacheIsRecordedThere() throws Exception {
        assertTrue(host.choose(3, R.string.audio_context_menu_download));
        waitFor(() -> cache.getStatus(base + "slow.mp3") == CacheItem.Status.DOWNLOADING);
        // Switches the service to another cache file while the download is still held at its first
        // half.
        cache.selectCache("other.dat");
        gate.countDown();
        waitFor(() -> heard.contains("DOWNLOADED"));
        // The finished download is not recorded in the cache now selected.
        assertFalse(cache.contains(base + "slow.mp3"));
        // Dropping the held map makes the reselect read audio_cache.dat from storage, where the
        // download was recorded.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        cache.selectCache("audio_cache.dat");
        host.pump();
        assertTrue(cache.isStored(base + "slow.mp3"));
    }

    @Test
    public void cacheSyncCorrectsStatesAgainstTheFiles() throws Exception {
        download("ep1.mp3", CacheItem.Status.DOWNLOADED);
        // A PLAYING state with no playback behind it, for the sync to correct.
        cache.setStatus(base + "page.mp3", CacheItem.Status.PLAYING);
        // Removes the file behind a DOWNLOADED state.
        new File(cache.getPath(base + "ep1.mp3")).delete();
        // Restarting the screen runs the sync against the files.
        screen.pause().stop().restart();
        host.pump();
        assertFalse(cache.isStored(base + "ep1.mp3"));
        // The PLAYING entry with no playback now shows as Stopped.
        assertEquals("Stopped", row(1));
        // On a second restart the entry whose file is gone drops to no status at all.
        screen.stop().restart();
        host.pump();
        assertEquals(CacheItem.Status.NONE, cache.getStatus(base + "ep1.mp3"));
        assertEquals("", row(0));
        // With no status left, the download item is offered again.
        assertTrue(host.choose(0, R.string.audio_context_menu_download));
    }
}
