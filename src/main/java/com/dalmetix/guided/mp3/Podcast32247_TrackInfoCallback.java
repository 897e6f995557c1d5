/*
 * Tag callback for one AudioItem on the base Podcast32247 screen. When a result arrives, it writes
 * the item's title and description into the activity's info fields, along with artist, album and
 * year when tags came. It then replaces the wait dialog with the info dialog.
 */
package com.dalmetix.guided.mp3;

final class Podcast32247_TrackInfoCallback implements TrackInfoCallback
{
	final Podcast32247 podcast;
	final AudioItem item;

	Podcast32247_TrackInfoCallback(Podcast32247 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.podcast.removeDialog(Podcast32247.DIALOG_GETTING_TRACK_INFO);
		// Clearing comes right after the wait dialog is removed and before any field is written.
		Podcast32247.clearTrackInfo(this.podcast);
		this.podcast.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		}
		else
		{
			// A null TrackInfo gives blanks, not nulls, for the three tag fields.
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		Podcast32247.updateTrackInfoViews(this.podcast);
		// Set before dialog 2 is shown.
		this.podcast.showingTrackInfo = true;
		Podcast32247.refreshTrackInfoState(this.podcast);
		this.podcast.showDialog(Podcast32247.DIALOG_TRACK_INFO);
	}
}
