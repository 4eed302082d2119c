/*
 * Drives AudioService through the podcast screen's context menu and player buttons, with
 * Robolectric's ShadowMediaPlayer standing in for real playback. The saved playlist has three
 * rows: an asset, episode 1, which setUp places in the cache as a downloaded file, and episode 2,
 * which only plays from its URL. Each source lasts 60000 ms and is prepared after 100 ms of looper
 * time, so listen() advancing the clock drives progress, track ends and repeat. Started intents
 * reach the service through Host, which forwards them to AudioService.runningService.
 */
package com.melrolio.StevenFurtickTeachings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Playback through AudioService, from the podcast screen as the app binds the service. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    static final String P = "com.melrolio.StevenFurtickTeachings.";
    static final String EP = "http://127.0.0.1/ep";
    /**
     * Menu titles: rows held locally offer Play, the remote row Stream.
     */
    static final int PLAY = R.string.audio_context_menu_play, STREAM = R.string.audio_context_menu_stream;
    final List<String> heard = new ArrayList<>();
    Application app;
    AudioCacheService cache;
    AudioService audio;
    ActivityController<Podcast35188> screen;
    Host host;
    String stored;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.resetBroadcasts();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clears any cache map held under audio_cache.dat by an earlier test, so the service
        // starts empty.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // The saved playlist the screen loads: an asset episode, then two on the podcast's server
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(P + "Podcast35188_Episode", "Podcast35188");
        saved.key = "Podcast35188/podcast_playlist_0";
        saved.folder = "audio";
        // Parallel arrays with one entry per track: source, title, an empty third value and the
        // kind, ASSET or REMOTE.
        saved.addTracks(new String[]{"silence.wav", EP + "1.mp3", EP + "2.mp3"}, new String[]{"Asset", "One", "Two"},
                new String[]{"", "", ""}, new String[]{"ASSET", "REMOTE", "REMOTE"});
        new Playlist.PlaylistLoader(saved.build()).save(app, "Podcast35188_playlist.json");
        host = new Host() {
            @Override
            void startAudio(Intent intent) {
                AudioService.runningService.onStartCommand(intent, 0, 1); // the one running, as a test may build another
            }
        };
        cache = host.cache;
        audio = host.audio;
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        Host.receive(filter, intent -> heard.add(intent.getAction().replace(P + "broadcast.", "")));
        screen = host.open();
        // Episode 1 is downloaded (what FileDownloader leaves behind)
        File file = new File(cache.getCacheDirectory(), "ep1.mp3");
        file.getParentFile().mkdirs();
        file.createNewFile();
        stored = file.getPath();
        // The map is the service's own private field, so marking episode 1 stored here needs no
        // download; the file can be empty because the shadow player never reads it.
        AudioCacheMap map = ReflectionHelpers.getField(cache, "cacheMap");
        map.setPath(EP + "1.mp3", stored);
        map.setStored(EP + "1.mp3", true);
        // A source opened by file descriptor maps to the key asset, which is how the asset row is
        // matched.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        for (String source : new String[]{"asset", stored, EP + "1.mp3", EP + "2.mp3"}) {
            // Each source lasts 60000 ms and becomes prepared 100 ms after it is asked to.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 100));
        }
    }

    @After
    public void tearDown() {
        // Otherwise the static service reference would reach the next test's Host.
        AudioService.runningService = null;
    }

    void listen(long ms) {
        // Advances the main looper clock, which moves the shadow player's position and fires
        // completions, then runs started services.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
    }

    void click(int id) {
        // Calls the screen's click handler directly instead of performing a click on the view.
        screen.get().onClick(screen.get().findViewById(id));
        host.pump();
    }

    DataSource source() {
        // The data source set on the service's private player.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(audio, "player")).getDataSource();
    }

    @Test
    public void playAndStreamPlayAssetDownloadedAndRemoteEpisodes() {
        // The asset plays by file descriptor, episode 1 from its cached file and episode 2 from
        // its URL.
        String[] sources = {"asset", stored, EP + "2.mp3"};
        for (int i = 0; i < 3; i++) {
            heard.clear();
            assertTrue(host.choose(i, (i == 2) ? STREAM : PLAY));
            // 500 ms covers the 100 ms prepare and leaves at least 300 ms of play.
            listen(500);
            assertTrue(audio.isPlaying() && audio.hasTrack());
            assertEquals(AudioService.PlaybackState.Playing, audio.playbackState());
            assertSame(audio.playlist().itemAt(i), audio.currentItem());
            assertEquals(new String[]{"Asset", "One", "Two"}[i], audio.currentTitle());
            // Only the remote row counts as streaming.
            assertEquals(i == 2, audio.isStreaming());
            assertEquals(DataSource.toDataSource(sources[i]), source());
            assertTrue(audio.position() >= 300);
            // Each start brings one track change, then two state changes.
            assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED", "STATE_CHANGED"), heard);
        }
        assertEquals(P + "Podcast35188_Episode", audio.playlist().playlistId);
    }

    @Test
    public void pauseStopRewindPlayerButtonsRepeatAndTrackEnd() {
        // Nothing is loaded yet, so play starts the first row.
        click(R.id.play);
        listen(1000);
        assertEquals(0, audio.playlist().currentIndex());
        assertTrue(host.choose(0, R.string.audio_context_menu_pause));
        // 1000 ms less the 100 ms prepare puts the position past 900.
        assertTrue(audio.isPaused() && (audio.position() >= 900));
        assertTrue(host.choose(0, R.string.audio_context_menu_rewind));
        assertEquals(0, audio.position());
        assertTrue(host.choose(0, R.string.audio_context_menu_stop));
        assertEquals(AudioService.PlaybackState.Stopped, audio.playbackState());
        click(R.id.play);
        click(R.id.next);
        // Two nexts from index 0 reach the last row, episode 2.
        click(R.id.next);
        listen(500);
        assertTrue(audio.isPlaying());
        assertEquals(EP + "2.mp3", audio.currentItem().path);
        click(R.id.prev);
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(EP + "1.mp3", audio.currentItem().path);
        click(R.id.play);
        click(R.id.indicator_repeat);
        // 61000 ms outlasts the 60000 ms track, so it ends once; index 1 still playing shows the
        // indicator's first state repeats the current track.
        listen(61000);
        assertEquals(1, audio.playlist().currentIndex());
        assertTrue(audio.isPlaying());
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // Two track ends: index 1 to 2, then 2 wraps to 0 under repeat-all.
        listen(61000);
        listen(61000);
        assertEquals(0, audio.playlist().currentIndex());
        click(R.id.indicator_repeat); // the indicator goes on from repeat-all to off
        assertEquals(Playlist.RepeatMode.OFF, audio.playlist().repeatMode);
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.playbackState());
    }

    @Test
    public void anEpisodeLeftMidwayResumesThereUntilRewound() {
        assertTrue(host.choose(2, STREAM));
        // Five seconds of streaming, whose position is saved at the pause.
        listen(5000);
        assertTrue(host.choose(2, R.string.audio_context_menu_pause));
        int left = cache.savedPosition(EP + "2.mp3");
        assertTrue(left >= 4900);
        // Playing another row moves the service off episode 2 and leaves its saved position
        // behind.
        assertTrue(host.choose(1, PLAY));
        assertTrue(host.choose(2, STREAM));
        listen(500);
        // Streaming episode 2 again resumes from where it was left.
        assertTrue(audio.position() >= left);
        assertTrue(host.choose(1, PLAY));
        // Rewind on a row that is not playing clears its saved position.
        assertTrue(host.choose(2, R.string.audio_context_menu_rewind));
        assertEquals(0, cache.savedPosition(EP + "2.mp3"));
        // With nothing saved, the rewind item is no longer offered.
        assertFalse(host.choose(2, R.string.audio_context_menu_rewind));
    }

    @Test
    public void aPlayForAPlaylistTheServiceLacksHasItLoadedFirst() throws Exception {
        // The PLAY that Download and play leaves with the cache, sent after the screen and its service are gone
        PendingIntent play = Podcast35188.buildPlayPendingIntent(screen.get(), audio.playlist(), 2, "Two", 7);
        screen.pause().stop().destroy();
        host.pump();
        // A fresh service with no playlist; Host forwards to AudioService.runningService, and
        // audio is reassigned only so the test can inspect it.
        audio = Robolectric.buildService(AudioService.class).create().get();
        play.send();
        host.pump();
        listen(500);
        assertTrue(audio.isPlaying());
        assertEquals(EP + "2.mp3", audio.currentItem().path);
        Playlist held = audio.playlist();
        // The service loaded the whole saved playlist, all three tracks, to play the intent's
        // track index 2.
        assertEquals(3, held.size());
        // A later load of the same playlist replaces the one held, at the same track
        Host.handle(Podcast35188_PlaylistManager.createLoadIntent(app, "Podcast35188_playlist.json"));
        host.pump();
        assertNotSame(held, audio.playlist());
        assertEquals(2, audio.playlist().currentIndex());
    }

    @Test
    public void aSourceThatFailsShowsTheErrorInTheTrackTitle() {
        // Setting episode 2 as the data source throws, so playback fails before any prepare.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EP + "2.mp3"), new IOException("unreachable"));
        assertTrue(host.choose(2, STREAM));
        assertTrue(heard.contains("ERROR"));
        assertEquals(AudioService.PlaybackState.Stopped, audio.playbackState());
        assertEquals(app.getString(R.string.error_playing, "Two"),
                ((TextView) screen.get().findViewById(R.id.track_title)).getText().toString());
        // A prepare the player reports as failed ends the same way
        assertTrue(host.choose(1, PLAY));
        // Reports a player error after the source was set, as a failed prepare would.
        shadowOf((MediaPlayer) ReflectionHelpers.getField(audio, "player")).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        host.pump();
        assertEquals(app.getString(R.string.error_playing, "One"),
                ((TextView) screen.get().findViewById(R.id.track_title)).getText().toString());
        // After the error the service reports -1 as its position.
        assertEquals(-1, audio.position());
    }

    @Test
    public void theLastEpisodeEndingWithRepeatOffStopsAndForgetsItsPosition() {
        assertTrue(host.choose(2, STREAM));
        // 61000 ms runs past the 60000 ms end of the last row.
        listen(61000);
        assertEquals(AudioService.PlaybackState.Stopped, audio.playbackState());
        assertEquals(2, audio.playlist().currentIndex());
        // A finished episode keeps no resume position, so rewind is not offered.
        assertEquals(0, cache.savedPosition(EP + "2.mp3"));
        assertFalse(host.choose(2, R.string.audio_context_menu_rewind));
    }
}
