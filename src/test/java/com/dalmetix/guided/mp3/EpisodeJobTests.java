/*
 * Drives the episode screen one job at a time. The options-menu tests each open row 1 and hand off
 * to a shared step of EpisodeTests. The long-press tests walk the context menu, checking which
 * items it offers in each state and waiting with runUntil for the player or the cache service to
 * reach the state each choice should cause. The subclass supplies the feed whose screen is tested.
 */
package com.dalmetix.guided.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalmetix.guided.mp3.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/**
 * The episode screen's tests of the copies tested job by job (all but feed 44's): each
 * options-menu and long-press job on its own.
 */
abstract class EpisodeJobTests extends EpisodeTests
{
	EpisodeJobTests(Feed feed)
	{
		super(feed);
	}

	@Test
	public void optionsMenuSharesTheEpisode() throws Exception
	{
		open(1);
		shareSendsTheEpisode();
	}

	@Test
	public void optionsMenuRewindsAndStops() throws Exception
	{
		open(1);
		rewindAndStop();
	}

	@Test
	public void optionsMenuOpensPreferences() throws Exception
	{
		open(1);
		preferencesOpen();
	}

	@Test
	public void longPressStreamsPausesRewindsAndStops() throws Exception
	{
		open(1);
		// Before any playback the long-press menu offers items 11, 12 and 14; once the episode
		// streams and is seeked, it offers 11, 12, 16, 17 and 18 instead.
		assertEquals(list(11, 12, 14), longPress());
		choose(14);
		runUntil(() -> playing(uri2));
		seek(20000);
		assertEquals(list(11, 12, 16, 17, 18), longPress());
		choose(16);
		runUntil(() -> audio().isPaused());
		longPress();
		choose(18);
		// Choosing 18 resets the saved progress of the episode to 0 at once, so no wait is needed
		// before the check.
		assertEquals(0, cache().getProgress(uri2));
		longPress();
		choose(17);
		runUntil(() -> audio().isStopped());
	}

	@Test
	public void longPressDownloadsPlaysAndDeletes() throws Exception
	{
		open(1);
		longPress();
		choose(12);
		runUntil(() -> cache().isCached(uri2));
		// ShadowMediaPlayer needs media info for the downloaded file's path before it can play
		// that file, so it is added as soon as the file is cached.
		addMediaInfo(cache().getFilePath(uri2));
		assertEquals(list(15, 19), longPress());
		choose(15);
		runUntil(() -> playing(uri2));
		assertEquals(CacheStatus.PLAYING, cache().getStatus(uri2));
		tap(R.id.pause);
		runUntil(() -> audio().isPaused());
		longPress();
		choose(19);
		runUntil(() -> !cache().isCached(uri2));
	}

	@Test
	public void longPressDownloadAndPlayPlaysTheFileWhenDownloaded() throws Exception
	{
		open(1);
		longPress();
		choose(11);
		addMediaInfo(cache().getFilePath(uri2));
		runUntil(() -> playing(uri2));
		assertTrue(cache().isCached(uri2));
	}

	@Test
	public void longPressCancelsARunningDownload() throws Exception
	{
		// slowHost binds the port PodcastHost uses, so the host is stopped first; the finally
		// stops the slow host even when an assertion fails.
		PodcastHost.stop();
		HttpServer slowHost = slowHost();
		try
		{
			open(1);
			longPress();
			choose(12);
			runUntil(() -> cache().getStatus(uri2) == CacheStatus.DOWNLOADING);
			assertTrue(longPress().contains(13));
			choose(13);
			runUntil(() -> cache().getStatus(uri2) == CacheStatus.CANCELLED);
			assertFalse(cache().isCached(uri2));
		}
		finally
		{
			slowHost.stop(0);
		}
	}
}
