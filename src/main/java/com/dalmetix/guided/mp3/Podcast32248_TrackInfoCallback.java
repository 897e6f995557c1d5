/*
 * Tag callback for one AudioItem on the Podcast32248 screen. onTrackInfo copies the item's title
 * and description and the tags' artist, album and year into the activity's shared info fields,
 * blanking the tags when none came. It then swaps the wait dialog for the info dialog.
 */
package com.dalmetix.guided.mp3;

final class Podcast32248_TrackInfoCallback implements TrackInfoCallback {
    final Podcast32248 podcast;
    final AudioItem item;
    
    Podcast32248_TrackInfoCallback(final Podcast32248 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed first, and dialog 2 is shown last, after every field is set.
        this.podcast.removeDialog(Podcast32247.DIALOG_GETTING_TRACK_INFO);
        Podcast32248.clearTrackInfo(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            // Values are copied unchanged, so a tag that is null inside a non-null TrackInfo stays
            // null; only a missing TrackInfo gives blanks.
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        }
        else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // The views are updated before showDialog, so the dialog opens with the new values.
        Podcast32248.updateTrackInfoViews(this.podcast);
        // The flag is true before refreshTrackInfoState and showDialog run.
        this.podcast.showingTrackInfo = true;
        Podcast32248.refreshTrackInfoState(this.podcast);
        this.podcast.showDialog(Podcast32247.DIALOG_TRACK_INFO);
    }
}
