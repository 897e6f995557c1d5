package com.dalmetix.guided.mp3;

/**
 * Feed 32248's episode screen: the shared episode tests, job by job, with the time watched
 * blinking while paused and steady while playing, as on the other feeds' screens, and the rules
 * of another track's playback and of the cache service's errors.
 */
public class Podcast32248EpisodeTest extends EpisodeRuleTests
{
	public Podcast32248EpisodeTest()
	{
		super(new Feed(Podcast32248.class, Podcast32248_Episode.class, 0, true, "Jun 13", "Eli Brandt, Word of the Week", "Things that last a day, and words for them.",
			"Serendipity", "Ephemeral"));
	}
}
