package com.dalmetix.guided.mp3;

final class Podcast32247$15 implements Downloader.DownloadCallback
{
	final Podcast32247 podcast;
	final AudioItem val$track;

	Podcast32247$15(Podcast32247 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.val$track = item;
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		Podcast32247.access$2700(this.podcast, this.val$track, result);
	}

	@Override
	public final void onError(String result, int responseCode)
	{
		// Only codes -3 and -1 keep the response text. Other errors are dropped.
		if ((responseCode == -3) || (responseCode == -1))
		{
			this.podcast.lastBadHtml = result;
		}
	}
}
