/*
 * Runs two tests once per parameter row, each row a feed's screen class with its episode count.
 * The tests check that a screen built on Podcast32247 still uses its own feed: its playlist's
 * first URI, its toolbar title, its saved playlist file, the episode activity it starts and the
 * intents its static buildPlayIntent makes.
 */
package com.dalmetix.guided.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.List;

/**
 * The other feeds' list screens: each is Podcast32247's screen with its own feed's parts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FeedListTest extends ListScreenHarness
{
	@Parameters(name = "{0}")
	public static List<Object[]> feeds()
	{
		// Each row pairs a screen class with the number of rows its feed lists, which launch waits
		// for.
		return Arrays.asList(new Object[][] { { Podcast32244.class, 2 }, { Podcast32245.class, 3 }, { Podcast32246.class, 2 }, { Podcast32248.class, 2 } });
	}

	private final Class<? extends Podcast32247> screen;
	private final String feed;
	private final int episodes;

	public FeedListTest(Class<? extends Podcast32247> screen, int episodes)
	{
		this.screen = screen;
		// The simple name, such as "Podcast32244", is the prefix of the feed's file names, classes
		// and actions.
		this.feed = screen.getSimpleName();
		this.episodes = episodes;
	}

	@Test
	public void listShowsItsOwnFeedSavesItsOwnPlaylistAndOpensItsOwnEpisodeScreen() throws Exception
	{
		launch(screen, episodes);
		assertEquals(HOST + feed + "_1.wav", activity.getManagerPlaylist().getItem(0).uri);
		assertEquals(app.getString(activity.getTitleId()), ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
		// The playlist file is written in the background, so the test waits for it before going
		// on.
		runUntil(() -> app.getFileStreamPath(feed + "_playlist.json").exists());

		recycler().findViewHolderForAdapterPosition(1).itemView.performClick();
		Intent episode = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.dalmetix.guided.mp3." + feed + "_Episode", episode.getComponent().getClassName());
	}

	@Test
	public void buildPlayIntentPlaysItsOwnFeed() throws Exception
	{
		launch(screen, episodes);
		// getDeclaredMethod finds only a method declared on that class itself, so each feed's
		// screen must declare its own static buildPlayIntent; invoke gets null as the receiver
		// because the method is static.
		PendingIntent play = (PendingIntent) screen.getDeclaredMethod("buildPlayIntent", android.content.Context.class, Playlist.class, int.class, String.class, int.class)
				.invoke(null, app, activity.getManagerPlaylist(), 1, "Second", 7);
		Intent intent = shadowOf(play).getSavedIntent();
		assertEquals("com.dalmetix.guided.mp3." + feed + ".PlaylistManager.", intent.getStringExtra("com.dalmetix.guided.mp3.extra.PLAYLIST_MANAGER_PREFIX"));
		// substring(7) drops "Podcast", so for Podcast32244 the id is
		// "Podcast32244/podcast_playlist_803553_633959_32244".
		assertEquals(feed + "/podcast_playlist_803553_633959_" + feed.substring(7), intent.getStringExtra("com.dalmetix.guided.mp3.extra.PLAYLIST_ID"));
		Intent load = shadowOf((PendingIntent) intent.getParcelableExtra("com.dalmetix.guided.mp3.extra.PLAYLIST_LOAD_INTENT")).getSavedIntent();
		// substring(1) drops the leading dot the short class name carries when the class is in the
		// app's package.
		assertEquals(feed + "_PlaylistManager", load.getComponent().getShortClassName().substring(1));
		assertTrue(load.getAction().startsWith("com.dalmetix.guided.mp3." + feed + ".PlaylistManager."));
	}
}
