package com.dalmetix.guided.mp3;

final class Podcast32246$15 implements Downloader.DownloadCallback {
	final Podcast32246 podcast;
	final AudioItem item;
	Podcast32246$15(Podcast32246 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onDownloadResult(DownloadResult result) {
		Podcast32246.handleDownloadResult(podcast, item, result);
	}
	@Override
	public final void onDownloadError(String url, int statusCode) {
		// Only codes -3 and -1 record the failing URL; other codes are ignored.
		switch (statusCode) {
		case -3:
		case -1:
			podcast.errorUrl = url;
			break;
		}
	}
}
