package com.dalmetix.guided.mp3;

/**
 * Fills the podcast's info fields for the item, then shows dialog 2.
 */
final class Podcast32245$16 implements com.dalmetix.guided.mp3.TrackInfoCallback {
    final com.dalmetix.guided.mp3.Podcast32245 podcast;
    final com.dalmetix.guided.mp3.AudioItem item;

    Podcast32245$16(Podcast32245 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.podcast.removeDialog(3);
        Podcast32245.access$4700(this.podcast);
        this.podcast.infoTitle = this.item.title;
        // A null info leaves artist, album and year blank; the comment is always cleared.
        if (info != null) {
            this.podcast.infoArtist = info.artist;
            this.podcast.infoAlbum = info.album;
            this.podcast.infoYear = info.year;
        } else {
            this.podcast.infoArtist = "";
            this.podcast.infoAlbum = "";
            this.podcast.infoYear = "";
        }
        this.podcast.infoComment = "";
        this.podcast.infoUrl = this.item.url;
        Podcast32245.access$4500(this.podcast);
        // Set before showDialog so the flag is already true when the dialog is shown.
        this.podcast.showingTrackInfo = true;
        Podcast32245.access$4900(this.podcast);
        this.podcast.showDialog(2);
    }
}
