/*
 * Shows the preferences screen: the activity puts PodcastPreferencesFragment into its content
 * container and sets up a toolbar with up navigation that closes the screen. Through the static
 * getDefaultPlayMode, other code reads the "DEFAULT_PLAY_MODE" value that the fragment's list
 * preference stores in the default shared preferences.
 */
package com.dalmetix.guided.mp3;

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
     * Returns STREAM when the key is absent; because the stored string goes through
     * PlayMode.valueOf, the list values must be exact enum names or the call throws.
     */
    public static PlayMode getDefaultPlayMode(Context context) {

        PlayMode value = PlayMode.STREAM;

        String key = "DEFAULT_PLAY_MODE";

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            if (prefs.contains(key)) {
                String setting = prefs.getString(key, PlayMode.STREAM.name());
                value = PlayMode.valueOf(setting);
            }
        }

        return value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // Using replace keeps a single fragment in the container when onCreate runs again.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Up finishes this activity, then still falls through to the superclass handler.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();
        // AdHelper.onStop runs after the superclass stop.
        AdHelper.onStop(this);
    }
}
