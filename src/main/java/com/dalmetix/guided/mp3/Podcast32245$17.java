package com.dalmetix.guided.mp3;

/**
 * Shows the info dialog with only the item's title and url, leaving artist, album, year and
 * comment blank.
 */
final class Podcast32245$17 implements java.lang.Runnable {
    final com.dalmetix.guided.mp3.Podcast32245 podcast;
    final com.dalmetix.guided.mp3.AudioItem item;

    Podcast32245$17(Podcast32245 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast32245.access$4700(this.podcast);
        Podcast32245.access$4900(this.podcast);
        this.podcast.infoTitle = this.item.title;
        this.podcast.infoArtist = "";
        this.podcast.infoAlbum = "";
        this.podcast.infoYear = "";
        this.podcast.infoComment = "";
        this.podcast.infoUrl = this.item.url;
        Podcast32245.access$4500(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
