package com.dalmetix.guided.mp3;

final class Podcast32248_TrackInfoCallback implements TrackInfoCallback {
    final Podcast32248 this$0;
    final AudioItem val$item;
    
    Podcast32248_TrackInfoCallback(final Podcast32248 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed first, and dialog 2 is shown last, after every field is set.
        this.this$0.removeDialog(3);
        Podcast32248.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The views are updated before showDialog, so the dialog opens with the new values.
        Podcast32248.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Podcast32248.refreshTrackInfoState(this.this$0);
        this.this$0.showDialog(2);
    }
}
