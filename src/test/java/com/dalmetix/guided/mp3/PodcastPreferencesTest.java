/*
 * Checks the preferences screen under Robolectric: its toolbar title and Up icon, the default
 * play-mode list with its summary and stored value, and Up finishing the activity.
 */
package com.dalmetix.guided.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest
{
	@Test
	public void choosingDownloadChangesSummaryAndDefaultPlayMode()
	{
		PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		assertEquals("Preferences", toolbar.getTitle().toString());
		assertNotNull(toolbar.getNavigationIcon());
		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Stream", mode.getSummary().toString());
		// Before any choice, both the summary and the stored default play mode are STREAM.
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

		// Clicking the first row opens the list preference's dialog; the main looper is idled so
		// the dialog exists before getLatestDialog reads it.
		fragment.getListView().findViewHolderForAdapterPosition(0).itemView.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Picks the entry at position 1, Download, and idles again so the new value is saved and
		// the summary updated before the checks.
		choices.performItemClick(choices.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Download", mode.getSummary().toString());
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
	}

	@Test
	public void upFinishesTheScreen()
	{
		PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
		// android.R.id.home is the toolbar's Up button.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}
}
