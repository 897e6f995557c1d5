/*
 * Inflates the preference screen and shows the chosen entry of list preferences as their summary.
 * It keeps the summaries current by listening to the default shared preferences only between
 * onResume and onPause.
 */
package com.dalmetix.guided.mp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Looked up once in onCreatePreferences; onResume dereferences it, so the XML must define
     * "DEFAULT_PLAY_MODE" as a list preference.
     */
    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // inflate the preference screen and install it as the new root
        addPreferencesFromResource(R.xml.podcast_preferences);

        // custom init.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {

        super.onPause();
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // Unregistering here pairs with the registration in onResume, so no change callbacks
            // arrive while the fragment is paused.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // show the currently selected entry.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not on this screen give null, which fails the instanceof test and is ignored, as is
        // every non-list preference.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
