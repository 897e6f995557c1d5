/*
 * Connects a StreamInfoTask download for one AudioItem to the Podcast32248 screen. The result is
 * passed on with that item, while error text is stored in the activity's lastBadHtml.
 */
package com.dalmetix.guided.mp3;

final class Podcast32248_StreamInfoCallback implements StreamInfoTask.DownloadCallback {
    final Podcast32248 podcast;
    final AudioItem item;
    
    Podcast32248_StreamInfoCallback(final Podcast32248 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onDownloaded(final DownloadResult downloadResult) {
        // Hands the download result to the activity for the track item this callback was made for.
        this.podcast.showTrackInfo(this.item, downloadResult);
    }
    
    // Keeps the HTML reported with the codes -3 and -1
    @Override
    public final void onError(final String lastBadHtml, final int responseCode) {
        // Any other status code leaves the previously kept HTML in place.
        if (responseCode == -3 || responseCode == -1) {
            // This overwrites, so only the text of the latest matching error is kept.
            this.podcast.lastBadHtml = lastBadHtml;
        }
    }
}
