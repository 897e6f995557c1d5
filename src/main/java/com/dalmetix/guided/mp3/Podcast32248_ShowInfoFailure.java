package com.dalmetix.guided.mp3;

import android.widget.Toast;

final class Podcast32248_ShowInfoFailure implements Runnable {
    final Podcast32248 this$0;
    
    Podcast32248_ShowInfoFailure(final Podcast32248 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is closed without opening dialog 2; only a long toast is shown.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
