/*
 * Handles a failed track-info lookup on the Podcast32248 screen. Run ends the wait with a toast
 * built from the unable_to_get_track_info string, using the activity as its Context.
 */
package com.dalmetix.guided.mp3;

import android.widget.Toast;

final class Podcast32248_ShowInfoFailure implements Runnable {
    final Podcast32248 podcast;
    
    Podcast32248_ShowInfoFailure(final Podcast32248 podcast) {
        this.podcast = podcast;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is closed without opening dialog 2; only a long toast is shown.
        this.podcast.removeDialog(Podcast32247.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
