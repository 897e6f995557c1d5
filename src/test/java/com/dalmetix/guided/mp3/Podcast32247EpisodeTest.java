/*
 * Runs the inherited EpisodeJobTests against feed 32247's episode screen, with a Feed built from
 * its screen classes and three trailing strings.
 */
package com.dalmetix.guided.mp3;

/**
 * Feed 32247's episode screen: the shared episode tests, job by job, with the time watched
 * blinking while paused.
 */
public class Podcast32247EpisodeTest extends EpisodeJobTests
{
	public Podcast32247EpisodeTest()
	{
		super(new Feed(Podcast32247.class, Podcast32247_Episode.class, 2, true, "Jun 12", "Dana Moss, Guided Breathing", "A slow exhale to wind down at night.",
			"Box Breathing", "Breathing for Sleep", "A One-Minute Reset"));
	}
}
