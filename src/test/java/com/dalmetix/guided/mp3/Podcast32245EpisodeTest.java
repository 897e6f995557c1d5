/*
 * Runs the inherited EpisodeRuleTests against feed 32245's episode screen, passing its two screen
 * classes and a Feed whose trailing strings vary in number per feed (three here).
 */
package com.dalmetix.guided.mp3;

/**
 * Feed 32245's episode screen: the shared episode tests, job by job, and the rules of another
 * track's playback and of the cache service's errors.
 */
public class Podcast32245EpisodeTest extends EpisodeRuleTests
{
	public Podcast32245EpisodeTest()
	{
		super(new Feed(Podcast32245.class, Podcast32245_Episode.class, 0, false, "Jun 10", "Ben Okafor, Kitchen Physics", "Browning reactions in two minutes.",
			"Why Water Boils Faster With a Lid", "The Science of Toast", "Ice That Floats"));
	}
}
