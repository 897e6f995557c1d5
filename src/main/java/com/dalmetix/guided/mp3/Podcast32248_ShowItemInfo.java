package com.dalmetix.guided.mp3;

final class Podcast32248_ShowItemInfo implements Runnable {
    final Podcast32248 this$0;
    final AudioItem val$item;
    
    Podcast32248_ShowItemInfo(final Podcast32248 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Same steps as the track info callback, but with no track info at all: artist, album and
        // year are always blank.
        this.this$0.removeDialog(3);
        Podcast32248.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Podcast32248.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Podcast32248.refreshTrackInfoState(this.this$0);
        this.this$0.showDialog(2);
    }
}
