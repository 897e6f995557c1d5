package com.dalmetix.guided.mp3;

final class Podcast32246$16 implements TrackInfoCallback {
	final Podcast32246 podcast;
	final AudioItem item;
	Podcast32246$16(Podcast32246 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is the wait dialog, dialog 2 shows the track info
		podcast.removeDialog(3);
		Podcast32246.clearTrackInfo(podcast);
		podcast.trackTitle = item.title;
		// A null result still opens dialog 2, with title and location set and other fields blank.
		if (trackInfo != null) {
			podcast.trackName = trackInfo.name;
			podcast.trackDescription = trackInfo.description;
			podcast.trackGenre = trackInfo.genre;
		} else {
			podcast.trackName = "";
			podcast.trackDescription = "";
			podcast.trackGenre = "";
		}
		podcast.trackComment = "";
		podcast.trackLocation = item.location;
		Podcast32246.updateTrackFields(podcast);
		// Set only after every field is filled, just before the refresh and dialog 2.
		podcast.trackInfoUpdated = true;
		Podcast32246.refreshTrackView(podcast);
		podcast.showDialog(2);
	}
}
