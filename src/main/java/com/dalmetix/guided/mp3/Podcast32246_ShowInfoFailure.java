/*
 * Handles a track-info lookup on the Podcast32246 screen that ends with nothing. Running it leaves
 * only a long toast, so the activity's info fields keep whatever they held.
 */
package com.dalmetix.guided.mp3;

import android.widget.Toast;

final class Podcast32246_ShowInfoFailure implements Runnable {
	final Podcast32246 podcast;
	Podcast32246_ShowInfoFailure(Podcast32246 podcast) {
		this.podcast = podcast;
	}
	@Override
	public final void run() {
		// Closes the wait dialog and shows a toast in place of dialog 2.
		podcast.removeDialog(Podcast32247.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
