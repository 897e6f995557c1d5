/*
 * Handles a failed lookup on the base Podcast32247 screen. Running it drops the wait dialog and
 * shows the unable_to_get_track_info message as a long toast, leaving the info fields and the info
 * dialog untouched.
 */
package com.dalmetix.guided.mp3;

import android.widget.Toast;

final class Podcast32247_ShowInfoFailure implements Runnable
{
	final Podcast32247 podcast;

	Podcast32247_ShowInfoFailure(Podcast32247 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		this.podcast.removeDialog(Podcast32247.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
