/*
 * Handles a track-info request on the Podcast32245 screen when there are no tags to show. It swaps
 * the waiting dialog for the info dialog and fills the activity's shared trackInfo fields from the
 * AudioItem alone, with the item's uri put in the description field.
 */
package com.dalmetix.guided.mp3;

/**
 * Shows the info dialog with only the item's title and url, leaving artist, album, year and
 * comment blank.
 */
final class Podcast32245_ShowItemInfo implements java.lang.Runnable {
    final com.dalmetix.guided.mp3.Podcast32245 podcast;
    final com.dalmetix.guided.mp3.AudioItem item;

    Podcast32245_ShowItemInfo(Podcast32245 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast32247.DIALOG_GETTING_TRACK_INFO);
        // Every trackInfo field set below is written anew, so none of them keeps a value from an
        // earlier item.
        Podcast32245.clearTrackInfo(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.uri;
        // The order is: fields, then updateTrackInfoViews, then the showingTrackInfo flag and
        // refreshTrackInfoState, then showDialog. The dialog opens only once the podcast's fields
        // hold this item.
        Podcast32245.updateTrackInfoViews(this.podcast);
        this.podcast.showingTrackInfo = true;
        Podcast32245.refreshTrackInfoState(this.podcast);
        this.podcast.showDialog(Podcast32247.DIALOG_TRACK_INFO);
    }
}
