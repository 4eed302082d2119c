/*
 * Activity that shows the podcast preferences fragment under a toolbar with an up button, and
 * offers a static reader for the stored default play mode. getDefaultPlayMode reads the same
 * "DEFAULT_PLAY_MODE" key that the fragment edits, and falls back to STREAM.
 */
package com.melrolio.StevenFurtickTeachings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Returns the PlayMode named by the string stored under "DEFAULT_PLAY_MODE", or STREAM when
     * the key is absent; a stored string that names no PlayMode makes valueOf throw
     * IllegalArgumentException.
     */
    public static PlayMode getDefaultPlayMode( final Context context ) {
        // Read the stored play mode from the default preferences:
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if( sharedPreferences != null ) {
            final String persistString = sharedPreferences.getString(
                    "DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            return PlayMode.valueOf( persistString );
        }

        return PlayMode.STREAM;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold podcast_pref_content, the container the fragment replaces below;
        // the toolbar is optional because of the null check.
        setContentView(R.layout.podcast_preferences_layout);

        // Insert the preferences fragment:
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
                new PodcastPreferencesFragment()).commit();

        // Set up the toolbar:
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        if( this.toolbar != null ) {
            setSupportActionBar(this.toolbar);
        }

        // Reads back whichever action bar is in place, which is the toolbar if one was set, so the
        // title and up-arrow setup still runs without a toolbar.
        final ActionBar actionBar = getSupportActionBar();
        if( actionBar != null ) {
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled( false);
            actionBar.setDisplayShowTitleEnabled( true );

            actionBar.setDisplayHomeAsUpEnabled( true );
            actionBar.setHomeButtonEnabled( true );
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // The up arrow just closes this screen; super still runs for every item, including home.
        if( menuItem.getItemId() == android.R.id.home ) {
            finish();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        AdBannerLoader.onActivityStop(this);
    }
}
