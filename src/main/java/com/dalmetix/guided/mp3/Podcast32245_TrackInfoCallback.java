/*
 * Handles a tag lookup result for one AudioItem. When the TrackInfo arrives, it replaces the
 * waiting dialog with the track-info dialog. The title and description come from the item, and
 * artist, album and year come from the tags. All values are written into the activity's shared
 * trackInfo fields before updateTrackInfoViews and refreshTrackInfoState are called with that
 * activity.
 */
package com.dalmetix.guided.mp3;

/**
 * Fills the podcast's info fields for the item, then shows dialog 2.
 */
final class Podcast32245_TrackInfoCallback implements com.dalmetix.guided.mp3.TrackInfoCallback {
    final com.dalmetix.guided.mp3.Podcast32245 podcast;
    final com.dalmetix.guided.mp3.AudioItem item;

    Podcast32245_TrackInfoCallback(Podcast32245 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.podcast.removeDialog(Podcast32247.DIALOG_GETTING_TRACK_INFO);
        Podcast32245.clearTrackInfo(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year blank; the comment is always cleared.
        if (info != null) {
            // Tag values are copied as they are, so a null artist inside a non-null TrackInfo
            // stays null rather than becoming blank.
            this.podcast.trackInfoArtist = info.artist;
            this.podcast.trackInfoAlbum = info.album;
            this.podcast.trackInfoYear = info.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // Shoutcast is blanked on this path with or without tags, and the description field takes
        // the item's uri, not a text description.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.uri;
        Podcast32245.updateTrackInfoViews(this.podcast);
        // Set before showDialog so the flag is already true when the dialog is shown.
        this.podcast.showingTrackInfo = true;
        Podcast32245.refreshTrackInfoState(this.podcast);
        this.podcast.showDialog(Podcast32247.DIALOG_TRACK_INFO);
    }
}
