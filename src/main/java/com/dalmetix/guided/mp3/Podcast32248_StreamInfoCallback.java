package com.dalmetix.guided.mp3;

final class Podcast32248_StreamInfoCallback implements StreamInfoTask.DownloadCallback {
    final Podcast32248 this$0;
    final AudioItem val$item;
    
    Podcast32248_StreamInfoCallback(final Podcast32248 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onDownloaded(final DownloadResult downloadResult) {
        // Hands the download result to the activity for the track item this callback was made for.
        this.this$0.showTrackInfo(this.val$item, downloadResult);
    }
    
    // Keeps the HTML reported with the codes -3 and -1
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Any other status code leaves the previously kept HTML in place.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
