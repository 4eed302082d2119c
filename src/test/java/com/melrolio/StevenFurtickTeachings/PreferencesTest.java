/*
 * Tests the PodcastPreferences screen: its toolbar title and up button, the DEFAULT_PLAY_MODE
 * list's summary, and how the stored mode reaches PodcastPreferences.getDefaultPlayMode and the
 * podcast screen. playModeOf finds the list preference in the fragment held in
 * podcast_pref_content. The last test reads the mode back after the screen is destroyed, which
 * shows the choice was stored.
 */
package com.melrolio.StevenFurtickTeachings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private static ListPreference playModeOf(final PodcastPreferences activity) {
        final PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void opensTitledAndUpFinishes() {
        final PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        final Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle().toString());
        View up = null;
        // Takes the last ImageButton child of the toolbar as the up button; the test expects one
        // to exist.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                up = toolbar.getChildAt(i);
            }
        }
        up.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void summaryShowsStoredModeAndFollowsChoice() {
        // commit() writes synchronously before the screen is built, so the summary starts from
        // DOWNLOAD.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        final ListPreference list = playModeOf(Robolectric.buildActivity(PodcastPreferences.class).setup().get());
        // The summary shows the entry label ("Download"), not the stored value ("DOWNLOAD").
        assertEquals("Download", list.getSummary().toString());
        list.setValue("STREAM");
        assertEquals("Stream", list.getSummary().toString());
    }

    @Test
    public void defaultPlayModeIsStreamUntilChosen() throws Exception {
        final ActivityController<PodcastPreferences> screen = Robolectric.buildActivity(PodcastPreferences.class).setup();
        // With nothing stored yet the default is STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen.get()));
        playModeOf(screen.get()).setValue("DOWNLOAD");
        screen.pause().stop().destroy();
        // Reading through the application after the screen is destroyed shows the choice
        // persisted.
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
        // The podcast screen takes it on onStart (into playerType, which nothing else shows).
        final Field playerType = Podcast35188.class.getDeclaredField("playerType");
        // The field is read by reflection, and setAccessible lets a non-public field be read.
        playerType.setAccessible(true);
        // Host is built before the screen, as the other tests do in setUp.
        new Host();
        assertEquals(PlayMode.DOWNLOAD, playerType.get(Robolectric.buildActivity(Podcast35188.class).setup().get()));
    }
}
