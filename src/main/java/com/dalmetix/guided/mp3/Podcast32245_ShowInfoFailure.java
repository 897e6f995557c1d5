/*
 * Handles a failed track-info lookup on the Podcast32245 screen. When run, it removes the waiting
 * dialog from the activity it was given and shows a toast in place of the info dialog.
 */
package com.dalmetix.guided.mp3;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast; no info fields are changed.
 */
final class Podcast32245_ShowInfoFailure implements java.lang.Runnable {
    final com.dalmetix.guided.mp3.Podcast32245 podcast;

    Podcast32245_ShowInfoFailure(Podcast32245 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast32247.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
