/*
 * Tag callback for the Podcast32246 screen, bound to one AudioItem. On onTrackInfo it copies the
 * item's title and uri and the tags' artist, album and year into the activity's shared info
 * fields, then hands over from the wait dialog to the info dialog.
 */
package com.dalmetix.guided.mp3;

final class Podcast32246_TrackInfoCallback implements TrackInfoCallback {
	final Podcast32246 podcast;
	final AudioItem item;
	Podcast32246_TrackInfoCallback(Podcast32246 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is the wait dialog, dialog 2 shows the track info
		podcast.removeDialog(Podcast32247.DIALOG_GETTING_TRACK_INFO);
		Podcast32246.clearTrackInfo(podcast);
		podcast.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with title and location set and other fields blank.
		if (trackInfo != null) {
			// Tag values go in unchanged, so a null field of a non-null TrackInfo stays null
			// rather than blank.
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// Shoutcast is always blank on this path, with or without tags.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.uri;
		Podcast32246.updateTrackInfoViews(podcast);
		// Set only after every field is filled, just before the refresh and dialog 2.
		podcast.showingTrackInfo = true;
		Podcast32246.refreshTrackInfoState(podcast);
		podcast.showDialog(Podcast32247.DIALOG_TRACK_INFO);
	}
}
