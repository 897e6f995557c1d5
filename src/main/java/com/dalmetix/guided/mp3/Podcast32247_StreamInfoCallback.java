/*
 * Per-item download callback for the base Podcast32247 screen. A finished download goes to the
 * activity's showTrackInfo together with the AudioItem it was made for. Error text is only stored,
 * never shown from here.
 */
package com.dalmetix.guided.mp3;

final class Podcast32247_StreamInfoCallback implements StreamInfoTask.DownloadCallback
{
	final Podcast32247 podcast;
	final AudioItem item;

	Podcast32247_StreamInfoCallback(Podcast32247 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result)
	{
		this.podcast.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String result, int responseCode)
	{
		// Only codes -3 and -1 keep the response text. Other errors are dropped.
		if ((responseCode == -3) || (responseCode == -1))
		{
			// Each matching error replaces the text kept from the previous one.
			this.podcast.lastBadHtml = result;
		}
	}
}
