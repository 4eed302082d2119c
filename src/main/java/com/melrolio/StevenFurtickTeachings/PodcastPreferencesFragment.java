package com.melrolio.StevenFurtickTeachings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the podcast preferences and keeps the summaries of list preferences up to date.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onCreatePreferences. onResume dereferences it, so that must run first, and the screen
     * must hold a ListPreference with this key.
     */
    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // Load handles to the preferences:
        playModePreference = (ListPreference) findPreference(
                "DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister for changes to preference updates:
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if( sharedPreferences != null ) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * The summary is refreshed here because the listener is off while paused, so changes made
     * during that time would otherwise not show.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Refresh the displayed value of the play mode preference:
        playModePreference.setSummary(playModePreference.getEntry().toString());

        // register for changes to preference updates:
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if( sharedPreferences != null ) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // A key that is not on this screen gives null, which fails the instanceof test and is
        // ignored.
        final Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
