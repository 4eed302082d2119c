/*
 * Drives the Podcast35188 screen under Robolectric, after setUp opens it through Host; titles
 * mirrors the packaged track-title array for the expected values. Tests act on the RecyclerView
 * rows, the long-press dialog and the toolbar menu, then read the next started activity or service
 * from Robolectric shadows. pick finds a dialog row by its label and idles the main looper so the
 * click's work runs. The audio service's playlist is shared state: setting its current index
 * changes what the share and go-to-current items do.
 */
package com.melrolio.StevenFurtickTeachings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The podcast screen's list, episode screen, context menu, sharing and options menu. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {
    /**
     * Prefix for the SharedPreferences file name checked in the options-menu test.
     */
    static final String P = "com.melrolio.StevenFurtickTeachings.";
    Application app;
    Host host;
    Podcast35188 screen;
    String[] titles;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.resetBroadcasts();
        // Runs AsyncTask background work inline on the calling thread, so work the screen starts
        // finishes before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new Host();
        titles = app.getResources().getStringArray(R.array.Podcast35188_track_titles);
        screen = host.open().get();
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    Intent nextActivity() {
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void listShowsARowPerEpisodeWithItsTitle() {
        assertEquals(titles.length, list().getAdapter().getItemCount());
        // Only rows that are laid out are checked; row i must show titles[i] in text1.
        for (int i = 0; i < list().getChildCount(); i++) {
            assertEquals(titles[i], ((TextView) list().getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        // Requires at least two laid-out rows so the loop above checks something.
        assertTrue(list().getChildCount() > 1);
    }

    @Test
    public void tapOpensTheEpisodeScreenWithTitleAndDescription() {
        // Uses row 1 rather than 0, so a row-to-episode index mix-up shows up as a wrong title.
        list().getChildAt(1).performClick();
        Intent intent = nextActivity();
        assertEquals(Podcast35188_Episode.class.getName(), intent.getComponent().getClassName());
        // Builds the episode screen from the captured intent, so only the extras the list put in
        // decide what it shows.
        Podcast35188_Episode episode = Robolectric.buildActivity(Podcast35188_Episode.class, intent).setup().get();
        assertEquals(titles[1], episode.titleView.getText().toString());
        assertEquals(app.getResources().getStringArray(R.array.Podcast35188_track_descriptions)[1], episode.descriptionView.getText().toString());
    }

    /** Long-presses row 1 and picks the item of the context menu with that text. */
    AlertDialog contextMenu() {
        assertTrue(list().getChildAt(1).performLongClick());
        // The dialog the long press opened is fetched as the latest one shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void pick(AlertDialog menu, int textId) {
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Rows are matched by toString() against the resolved string, so the lookup follows
            // menu labels, not positions.
            if (items.getAdapter().getItem(i).toString().equals(app.getString(textId))) {
                items.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails with the label that was not found.
        fail("no menu item " + app.getString(textId));
    }

    @Test
    public void longPressOpensTheContextMenuForThatEpisode() {
        AlertDialog menu = contextMenu();
        // The dialog is titled with the long-pressed episode's title.
        assertEquals(titles[1], shadowOf(menu).getTitle().toString());
        pick(menu, R.string.audio_context_menu_share);
        assertEquals(Intent.ACTION_SEND, nextActivity().getAction());
    }

    @Test
    public void shareSendsTheEpisodeThenWhatIsCurrentElseTheAppTitle() {
        pick(contextMenu(), R.string.audio_context_menu_share);
        String path = app.getResources().getStringArray(R.array.Podcast35188_track_files)[1];
        // Episode share text is listening_to filled with "title path", here titles[1] + " " +
        // files[1].
        assertEquals(app.getString(R.string.listening_to, titles[1] + " " + path), nextActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.share);
        // With no current track, the toolbar share falls back to the app name.
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), nextActivity().getStringExtra(Intent.EXTRA_TEXT));
        host.audio.playlist().setCurrentIndex(1);
        shadowOf(screen).clickMenuItem(R.id.share);
        // Once index 1 is current, the toolbar share gives the same text as sharing row 1.
        assertEquals(app.getString(R.string.listening_to, titles[1] + " " + path), nextActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareTextPutsArtistAndAlbumInParentheses() throws Exception {
        Playlist saved = Podcast35188_PlaylistManager.getLoadedPlaylist();
        AudioItem.Builder item = new AudioItem.Builder();
        item.path = "http://127.0.0.1/ep.mp3";
        item.title = "Ep";
        item.artist = "Ann";
        item.album = "Live";
        // Replaces item 1 with one that has an artist and an album and writes it to the playlist
        // file; the screen reopened below loads that file.
        saved.items.set(1, item.build());
        new Playlist.PlaylistLoader(saved).save(app, "Podcast35188_playlist.json");
        screen = host.open().get();
        pick(contextMenu(), R.string.audio_context_menu_share);
        // Artist and album appear in parentheses after the title, joined by ", ", then the path.
        assertEquals(app.getString(R.string.listening_to, "Ep (Ann, Live) http://127.0.0.1/ep.mp3"), nextActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuItemsDoWhatTheySay() {
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), nextActivity().getComponent().getClassName());

        // Go-to-current is hidden while no track is current; after index 2 is set, invalidating
        // and idling rebuild the menu.
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());
        host.audio.playlist().setCurrentIndex(2);
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Intent episode = nextActivity();
        assertEquals(Podcast35188_Episode.class.getName(), episode.getComponent().getClassName());
        // TRACK_INDEX carries the current index into the episode screen.
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // The repeat choice is stored under REPEAT_MODE in this preferences file and also applied
        // to the live playlist.
        assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.playlist().repeatMode);

        // The empty loop drains the queue of started services, so the next one read is the one
        // Stop sent.
        while (shadowOf(app).getNextStartedService() != null) {
            // drop the services started before Stop
        }
        shadowOf(screen).clickMenuItem(R.id.stop);
        assertEquals(host.audio.stopAction(), shadowOf(app).getNextStartedService().getAction());
    }
}
