/*
 * Tests Podcast35188_PlaylistManager's load, expand, save and cancel actions under Robolectric,
 * both through intents and through the Podcast35188 screen opened with Host. setUp registers one
 * receiver for the manager's five broadcast actions. The receiver records each broadcast in heard
 * as its short action name plus any STATUS extra, so each test asserts the ordered outcomes. Every
 * request goes through run, which hands the intent to Host.handle and then idles the main looper.
 * The static loaded playlist is shared between tests, the manager and the screen, so setUp clears
 * it first.
 */
package com.melrolio.StevenFurtickTeachings;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The playlist that Podcast35188_PlaylistManager loads, expands and saves for Podcast35188. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * PRE prefixes both action names (PRE + "action.") and broadcast names (PRE + "broadcast.");
     * EXTRA prefixes extra keys and, unlike PRE, has no Podcast35188 segment.
     */
    private static final String PRE = "com.melrolio.StevenFurtickTeachings.Podcast35188.PlaylistManager.";
    private static final String EXTRA = "com.melrolio.StevenFurtickTeachings.PlaylistManager.extra.";
    private static final String FILE = "Podcast35188_playlist.json";
    /**
     * DAY is 24 * 3600 * 1000 = 86,400,000 ms. Under load(DAY) a playlist stamped now is loaded,
     * while one stamped 2 * DAY ago is reported STALE.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private Application app;
    private Host host;
    /**
     * Ordered record of broadcasts, with entries such as "PLAYLIST_SAVED" or "PLAYLIST_NOT_LOADED
     * NOT_FOUND"; tests clear it so they assert only the events that follow.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static state outlives a test: start each one with no hand-off and a fresh broadcast manager.
        Podcast35188_PlaylistManager.setLoadedPlaylist(null);
        // The screen binds the real audio and cache services, as on a device.
        host = new Host();
        Host.resetBroadcasts();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PRE + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Host.receive(filter, intent -> {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // The + 10 skips "broadcast." after PRE, so ".../broadcast.PLAYLIST_NOT_LOADED" with
            // STATUS NOT_FOUND becomes "PLAYLIST_NOT_LOADED NOT_FOUND"; with no STATUS only the
            // name is kept.
            heard.add(intent.getAction().substring(PRE.length() + 10) + (status != null ? " " + status : ""));
        });
    }

    private void run(Intent intent) {
        Host.handle(intent);
        // Idling the main looper delivers the broadcasts the work queued, so heard is complete
        // when run returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent intent(String action, String file) {
        // The explicit class name aims the intent at the manager service; the cancel test passes a
        // null file, which only sets a null FILENAME extra.
        return new Intent(PRE + "action." + action).putExtra(EXTRA + "FILENAME", file)
                .setClassName("com.melrolio.StevenFurtickTeachings", Podcast35188_PlaylistManager.class.getName());
    }

    private Intent load(long maxAge) {
        return intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        // The four array ids name the track files, titles, descriptions and types; the expand test
        // checks item 2 against entry 2 of the files and types arrays.
        return intent("EXPAND", FILE).putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast35188_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast35188_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast35188_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast35188_track_types);
    }

    /**
     * Builds two tracks with a non-default key, shuffle and repeat mode, so the round-trip test
     * notices any field lost in the file; the timestamp drives the staleness check.
     */
    private static Playlist playlist(long timestamp) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id.1", "Podcast35188");
        expander.key = "Podcast35188/podcast_playlist_0";
        expander.order = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        expander.addTracks(new String[]{"https://h/1.mp3", "live"}, new String[]{"One", "Two"},
                new String[]{"First", "Second"}, new String[]{"REMOTE", "STREAM"});
        expander.timestamp = timestamp;
        return expander.build();
    }

    private void save(Playlist playlist) {
        // SAVE carries no playlist of its own, so the playlist to write is handed over through the
        // static loaded playlist first.
        Podcast35188_PlaylistManager.setLoadedPlaylist(playlist);
        run(intent("SAVE", FILE));
    }

    private static PlaylistAdapter adapter(Podcast35188 screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private MenuItem refreshItem(Podcast35188 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void freshInstallLoadsFindsNothingExpandsSavesAndNextStartShowsSaved() {
        ActivityController<Podcast35188> first = host.open();
        // On a fresh install no file exists, so loading fails with NOT_FOUND; the screen then
        // expands the track arrays and saves the result.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(PlaylistStatus.SAVED, Podcast35188_PlaylistManager.readStatus(app));
        String[] titles = app.getResources().getStringArray(R.array.Podcast35188_track_titles);
        assertEquals(titles.length, adapter(first.get()).getItemCount());
        first.pause().stop().destroy();
        // Pumping lets the first screen's leftover work finish before heard is cleared, so the
        // second start's events stand alone.
        host.pump();
        heard.clear();

        Podcast35188 second = host.open().get();
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        // The second start finds the saved file, so nothing is expanded.
        assertFalse(heard.contains("PLAYLIST_EXPANDED"));
        assertEquals(titles.length, adapter(second).getItemCount());
        assertEquals(titles[1], adapter(second).itemAt(1).title);
    }

    @Test
    public void loadTellsFreshStaleMissingBlankAndUnreadableApart() throws Exception {
        save(playlist(System.currentTimeMillis()));
        run(load(DAY));
        save(playlist(System.currentTimeMillis() - 2 * DAY));
        run(load(DAY));
        // Mode 0 (MODE_PRIVATE) replaces the file with truncated JSON that cannot be parsed.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("{\"items\": [".getBytes());
        }
        run(load(DAY));
        app.deleteFile(FILE);
        run(load(DAY));
        run(intent("LOAD", "").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
        // Trace: a fresh save then load gives SAVED, LOADED; an old save then load gives SAVED,
        // NOT_LOADED STALE; the truncated file gives ERROR_LOADING; the deleted file gives
        // NOT_FOUND; a blank filename yields an ERROR broadcast instead.
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING"), heard);
    }

    @Test
    public void expandBuildsFromTheTrackArraysThenSaves() {
        // The template has an id and a name but no tracks; expansion must keep its playlistId
        // while filling in the tracks.
        Playlist template = new Playlist.PlaylistExpander("id.1", "Podcast35188").build();
        Podcast35188_PlaylistManager.setLoadedPlaylist(template);
        host.audio.setPlaylist(template);
        // SAVE_AFTER_EXPANDING chains a save, hence the two broadcasts and the file on disk.
        run(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(PlaylistStatus.SAVED, Podcast35188_PlaylistManager.readStatus(app));
        Playlist expanded = Podcast35188_PlaylistManager.getLoadedPlaylist();
        assertEquals("id.1", expanded.playlistId);
        assertEquals(app.getResources().getStringArray(R.array.Podcast35188_track_files)[2], expanded.uriAt(2));
        assertEquals(AudioItem.ItemType.valueOf(app.getResources().getStringArray(R.array.Podcast35188_track_types)[2]), expanded.itemAt(2).type);
        assertTrue(app.getFileStreamPath(FILE).isFile());
        // Compares references: the audio service must hold the same object the manager built.
        assertTrue(host.audio.playlist() == expanded); // the audio service now holds the expanded one
    }

    @Test
    public void loadReadsBackWhatSaveWrote() {
        Playlist saved = playlist(12345L);
        save(saved);
        run(Podcast35188_PlaylistManager.createLoadIntent(app, FILE));
        Playlist loaded = Podcast35188_PlaylistManager.getLoadedPlaylist();
        // Loading must build a new object from the file, not return the reference that was saved.
        assertNotSame(saved, loaded);
        assertEquals(saved.items, loaded.items);
        assertEquals(asList(saved.key, saved.playlistId, saved.name, saved.repeatMode, saved.shuffleMode, saved.timestamp),
                asList(loaded.key, loaded.playlistId, loaded.name, loaded.repeatMode, loaded.shuffleMode, loaded.timestamp));
        assertEquals(PlaylistStatus.FRESH, Podcast35188_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        save(playlist(System.currentTimeMillis()));
        Playlist before = Podcast35188_PlaylistManager.getLoadedPlaylist();
        for (Intent work : new Intent[]{load(DAY), expand()}) {
            // Each work intent gets a new service. CANCEL goes through onStartCommand before
            // onHandleIntent, so the work starts already cancelled.
            Podcast35188_PlaylistManager manager = Robolectric.buildService(Podcast35188_PlaylistManager.class).create().get();
            manager.onStartCommand(intent("CANCEL", null), 0, 1);
            manager.onHandleIntent(work);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // subList(1, ...) skips the initial PLAYLIST_SAVED; the load then the expand each report
        // their own cancel, in that order.
        assertEquals(asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard.subList(1, heard.size()));
        // The stored status holds the last outcome, which is the cancelled expand.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast35188_PlaylistManager.readStatus(app));
        // Neither cancelled job replaced the static playlist.
        assertTrue(Podcast35188_PlaylistManager.getLoadedPlaylist() == before);
    }

    @Test
    public void refreshSpinsUntilExpandedStopSavesAndRestartReloads() {
        ActivityController<Podcast35188> controller = host.open();
        Podcast35188 screen = controller.get();
        heard.clear();
        assertTrue(screen.onOptionsItemSelected(refreshItem(screen)));
        // The refresh item's action view stays expanded while expansion is pending and collapses
        // once it ends.
        assertTrue(MenuItemCompat.isActionViewExpanded(refreshItem(screen)));
        host.pump();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertFalse(MenuItemCompat.isActionViewExpanded(refreshItem(screen)));

        screen.onOptionsItemSelected(refreshItem(screen));
        // Clearing the loaded playlist after the refresh is queued but before it runs leaves
        // expansion nothing to work on; its ERROR lands at index 2, after the first refresh's two
        // entries.
        Podcast35188_PlaylistManager.setLoadedPlaylist(null);
        host.pump();
        assertEquals("ERROR ERROR_EXPANDING", heard.get(2));
        assertFalse(MenuItemCompat.isActionViewExpanded(refreshItem(screen)));

        heard.clear();
        // Stopping the screen triggers a save; on restart the reload's PLAYLIST_LOADED is checked
        // at index 1.
        controller.pause().stop();
        host.pump();
        assertEquals(asList("PLAYLIST_SAVED"), heard);
        assertEquals(PlaylistStatus.SAVED, Podcast35188_PlaylistManager.readStatus(app));
        controller.restart().resume();
        host.pump();
        assertEquals("PLAYLIST_LOADED", heard.get(1));
    }
}
