/*
 * Download callback made per AudioItem for the Podcast32246 screen. A result goes to showTrackInfo
 * along with that item, and error text is stored on the activity rather than shown.
 */
package com.dalmetix.guided.mp3;

final class Podcast32246_StreamInfoCallback implements StreamInfoTask.DownloadCallback {
	final Podcast32246 podcast;
	final AudioItem item;
	Podcast32246_StreamInfoCallback(Podcast32246 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onDownloaded(DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}
	@Override
	public final void onError(String result, int responseCode) {
		// Only codes -3 and -1 record the result; other codes are ignored.
		switch (responseCode) {
		case -3:
		case -1:
			podcast.lastBadHtml = result;
			break;
		}
	}
}
