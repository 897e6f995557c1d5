package com.dalmetix.guided.mp3;

/**
 * Fallback that opens dialog 2 with only the item's title and location.
 */
final class Podcast32246$17 implements Runnable {
	final Podcast32246 podcast;
	final AudioItem item;
	Podcast32246$17(Podcast32246 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast32246.clearTrackInfo(podcast);
		// Here the view refresh comes before the fields are filled.
		Podcast32246.refreshTrackView(podcast);
		podcast.trackTitle = item.title;
		podcast.trackName = "";
		podcast.trackDescription = "";
		podcast.trackGenre = "";
		podcast.trackComment = "";
		podcast.trackLocation = item.location;
		Podcast32246.updateTrackFields(podcast);
		podcast.trackInfoUpdated = true;
		podcast.showDialog(2);
	}
}
