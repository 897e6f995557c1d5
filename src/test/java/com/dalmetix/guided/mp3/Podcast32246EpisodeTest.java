/*
 * Runs the inherited EpisodeRuleTests against feed 32246's episode screen, with a Feed built from
 * its screen classes and two trailing strings.
 */
package com.dalmetix.guided.mp3;

/**
 * Feed 32246's episode screen: the shared episode tests, job by job, and the rules of another
 * track's playback and of the cache service's errors.
 */
public class Podcast32246EpisodeTest extends EpisodeRuleTests
{
	public Podcast32246EpisodeTest()
	{
		super(new Feed(Podcast32246.class, Podcast32246_Episode.class, 0, false, "Jun 11", "Chen Li, Night Sky Minutes", "Craters you can spot from a balcony.",
			"Finding the Summer Triangle", "The Moon Through Binoculars"));
	}
}
