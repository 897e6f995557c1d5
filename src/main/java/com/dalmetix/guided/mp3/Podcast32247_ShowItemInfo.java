/*
 * Shows the info dialog on the base Podcast32247 screen from an AudioItem alone. Title and
 * description come from the item, and artist, album, year and shoutcast are blanked. The views,
 * flag and state are then refreshed before the dialog opens.
 */
package com.dalmetix.guided.mp3;

final class Podcast32247_ShowItemInfo implements Runnable
{
	final Podcast32247 podcast;
	final AudioItem item;

	Podcast32247_ShowItemInfo(Podcast32247 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.podcast.removeDialog(Podcast32247.DIALOG_GETTING_TRACK_INFO);
		Podcast32247.clearTrackInfo(this.podcast);
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		Podcast32247.updateTrackInfoViews(this.podcast);
		// showingTrackInfo is raised only after updateTrackInfoViews, the same order
		// Podcast32247_TrackInfoCallback keeps.
		this.podcast.showingTrackInfo = true;
		Podcast32247.refreshTrackInfoState(this.podcast);
		this.podcast.showDialog(Podcast32247.DIALOG_TRACK_INFO);
	}
}
