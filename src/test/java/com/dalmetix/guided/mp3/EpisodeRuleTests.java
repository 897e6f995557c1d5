/*
 * Adds two rules to the job tests. Opening another episode by a new intent while row 0 plays must
 * show that episode idle. An error broadcast from the cache service must appear in the status line
 * with "Error: " in front of its message.
 */
package com.dalmetix.guided.mp3;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.junit.Test;

/**
 * The episode screen's rules tested on the copies of feeds 45, 46 and 48 only: another track's
 * playback and the cache service's errors.
 */
abstract class EpisodeRuleTests extends EpisodeJobTests
{
	EpisodeRuleTests(Feed feed)
	{
		super(feed);
	}

	@Test
	public void anotherTracksPlaybackIsNotShownOnThisEpisode() throws Exception
	{
		open(0);
		tap(R.id.play);
		runUntil(() -> playing(uri1));
		// The new intent goes to the running screen, so the check is that it shows row 1's title
		// with the play button rather than row 0's playback state.
		episodeController.newIntent(new Intent(app, feed.episode).putExtra("TRACK_INDEX", 1));
		idle();
		assertEquals(feed.titles[1], text(R.id.title_text));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
		assertEquals("", text(R.id.status_text));
	}

	@Test
	public void aFailedDeleteShowsTheCacheServicesMessage() throws Exception
	{
		open(1);
		// The cache service's error is faked by sending its broadcast straight through
		// LocalBroadcastManager; idle() then runs the main looper so the screen's receiver gets
		// it.
		Intent error = new Intent("com.dalmetix.guided.mp3.AudioCache.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.dalmetix.guided.mp3.extra.FILE", uri2);
		error.putExtra("com.dalmetix.guided.mp3.extra.ERROR_MESSAGE", "Unable to delete");
		LocalBroadcastManager.getInstance(app).sendBroadcast(error);
		idle();
		assertEquals("Error: Unable to delete", text(R.id.status_text));
	}
}
