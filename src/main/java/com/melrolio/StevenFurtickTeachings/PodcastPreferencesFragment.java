package com.melrolio.StevenFurtickTeachings;

import android.content.SharedPreferences;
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
     * Set in a(). onResume dereferences it, so a() must run first, and the screen must hold a
     * ListPreference with this key.
     */
    private ListPreference playModePreference;

    @Override
    public final void a() {
        // a is set by super.onCreate, so calling this earlier throws.
        if (a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final PreferenceScreen screen = this.a.a(d_3, b());
        boolean changed = false;
        PreferenceManager preferenceManager = this.a;
        if (screen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = screen;
            changed = true;
        }
        if (changed && screen != null) {
            this.b = true;
            // Message 1 is only posted when c is set and no message 1 is already pending.
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // Load handles to the preferences:
        playModePreference = (ListPreference) b().c(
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
        playModePreference.a((CharSequence) playModePreference.f().toString());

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
        final Preference pref = a(key);
        if (pref instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
