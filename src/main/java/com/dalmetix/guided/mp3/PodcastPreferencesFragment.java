package com.dalmetix.guided.mp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the preference screen and keeps each list preference's summary in step with its selected
 * entry.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        // Must run after super.onCreate, otherwise this exception is thrown.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            // inflate the preference screen and install it as the new root
            PreferenceScreen newRoot = this.a_4.a(this.d_3, this.b());
            PreferenceManager preferenceManager = this.a_4;
            boolean result = false;
            if (newRoot != preferenceManager.c) {
                if (preferenceManager.c != null) {
                    preferenceManager.c.l();
                }

                preferenceManager.c = newRoot;
                result = true;
            }

            if (result && newRoot != null) {
                this.b = true;
                // The hasMessages check keeps at most one message 1 queued.
                if (this.c && !this.e.hasMessages(1)) {
                    this.e.obtainMessage(1).sendToTarget();
                }
            }

            // custom init.
            playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
        }
    }

    @Override
    public void onPause() {

        // Registration in onResume and removal here stay paired, so changes are handled only while
        // the fragment is resumed.
        super.onPause();
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // show the currently selected entry.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // instanceof is false for null, so keys with no matching preference and non-list
        // preferences are ignored.
        Preference pref = a(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
