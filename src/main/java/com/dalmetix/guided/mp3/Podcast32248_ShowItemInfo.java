/*
 * Opens the Podcast32248 info dialog for an AudioItem using its own title and description when no
 * tag result is used. It writes the activity's shared info fields, then runs the refresh and show
 * steps.
 */
package com.dalmetix.guided.mp3;

final class Podcast32248_ShowItemInfo implements Runnable {
    final Podcast32248 podcast;
    final AudioItem item;
    
    Podcast32248_ShowItemInfo(final Podcast32248 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same steps as the track info callback, but with no track info at all: artist, album and
        // year are always blank.
        this.podcast.removeDialog(Podcast32247.DIALOG_GETTING_TRACK_INFO);
        Podcast32248.clearTrackInfo(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        // Shoutcast is blanked here, as on every path shown that sets these fields.
        this.podcast.trackInfoDescription = this.item.description;
        Podcast32248.updateTrackInfoViews(this.podcast);
        // Raised just before refreshTrackInfoState, so that call runs with the flag already true.
        this.podcast.showingTrackInfo = true;
        Podcast32248.refreshTrackInfoState(this.podcast);
        this.podcast.showDialog(Podcast32247.DIALOG_TRACK_INFO);
    }
}
