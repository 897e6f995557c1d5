/*
 * Connects StreamInfoTask's DownloadCallback to one podcast activity. A finished download is
 * passed on together with the AudioItem this callback was made for, so the activity knows which
 * item the result belongs to. Errors only update the activity's lastBadHtml.
 */
package com.dalmetix.guided.mp3;

/**
 * Callback for one item's download; the result goes to the podcast for that item.
 */
final class Podcast32245_StreamInfoCallback implements com.dalmetix.guided.mp3.StreamInfoTask.DownloadCallback {
    final com.dalmetix.guided.mp3.Podcast32245 podcast;
    final com.dalmetix.guided.mp3.AudioItem item;

    Podcast32245_StreamInfoCallback(Podcast32245 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloaded(com.dalmetix.guided.mp3.DownloadResult result) {
        this.podcast.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String result, int responseCode) {
        switch (responseCode) {
        // Only codes -3 and -1 record the result; every other code is ignored.
        case -3:
        case -1:
            // The latest matching error overwrites any earlier text, and nothing else is told of
            // the error here.
            this.podcast.lastBadHtml = result;
            break;
        default:
            break;
        }
    }
}
