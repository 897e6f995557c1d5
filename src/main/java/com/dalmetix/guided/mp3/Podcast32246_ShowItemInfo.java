/*
 * Opens the info dialog on the Podcast32246 screen for an AudioItem without tags. It fills the
 * activity's info fields with the item's title and uri, blanks the rest, and runs the same refresh
 * steps as a tag result.
 */
package com.dalmetix.guided.mp3;

/**
 * Fallback that opens dialog 2 with only the item's title and location.
 */
final class Podcast32246_ShowItemInfo implements Runnable {
	final Podcast32246 podcast;
	final AudioItem item;
	Podcast32246_ShowItemInfo(Podcast32246 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void run() {
		podcast.removeDialog(Podcast32247.DIALOG_GETTING_TRACK_INFO);
		Podcast32246.clearTrackInfo(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.uri;
		Podcast32246.updateTrackInfoViews(podcast);
		// The flag is raised after the views are updated and before refreshTrackInfoState, the
		// same order the tag callback keeps.
		podcast.showingTrackInfo = true;
		Podcast32246.refreshTrackInfoState(podcast);
		podcast.showDialog(Podcast32247.DIALOG_TRACK_INFO);
	}
}
