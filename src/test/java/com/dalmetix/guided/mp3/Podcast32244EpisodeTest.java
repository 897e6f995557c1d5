/*
 * Runs the inherited episode tests against feed 32244's episode screen and adds two tests that
 * each drive one menu through a sequence: the options menu (share, rewind and stop, preferences)
 * and the long-press menu (stream, pause, stop, download and play, then delete).
 */
package com.dalmetix.guided.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Feed 32244's episode screen (its own copy of the screen): the shared episode tests, with its
 * options-menu and long-press jobs tested together.
 */
public class Podcast32244EpisodeTest extends EpisodeTests
{
	public Podcast32244EpisodeTest()
	{
		super(new Feed(Podcast32244.class, Podcast32244_Episode.class, 0, false, "Jun 9", "Ada Fern, Garden Notes", "Pinching tips so basil keeps growing.",
			"Tomatoes in June", "Keeping Basil Happy"));
	}

	@Test
	public void optionsMenuSharesStopsRewindsAndOpensPreferences() throws Exception
	{
		open(1);
		shareSendsTheEpisode();
		rewindAndStop();
		preferencesOpen();
	}

	@Test
	public void longPressMenuDownloadsAndPlaysStreamsPausesAndDeletes() throws Exception
	{
		open(1);
		// assertEquals compares the whole list, so before any playback the menu must hold exactly
		// these three items in this order; later checks use containsAll, which lets other items
		// appear too.
		assertEquals(list(11, 12, 14), longPress());
		choose(14);
		runUntil(() -> playing(uri2));
		assertTrue(longPress().containsAll(list(16, 17)));
		choose(16);
		runUntil(() -> audio().isPaused());
		longPress();
		choose(17);
		runUntil(() -> audio().isStopped());
		longPress();
		choose(11);
		// Called before the wait, on the path the cache gives for uri2, so the wait can end only
		// when the episode both plays and is cached.
		addMediaInfo(cache().getFilePath(uri2));
		runUntil(() -> playing(uri2) && cache().isCached(uri2));
		tap(R.id.pause);
		runUntil(() -> audio().isPaused());
		// Pause comes from the screen's pause button instead of the menu; the menu must then offer
		// 15 and 19, and choosing 19 removes the cached file.
		assertTrue(longPress().containsAll(list(15, 19)));
		choose(19);
		runUntil(() -> !cache().isCached(uri2));
	}
}
