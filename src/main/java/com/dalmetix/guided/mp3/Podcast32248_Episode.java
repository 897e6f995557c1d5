/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, download,
 * cancel or delete it. On start the activity binds to an audio playback service and an audio cache
 * service and registers three local broadcast receivers; on stop it saves the cache, unbinds and
 * unregisters them, so either service reference may be null at any moment. The pair playlist and
 * trackIndex picks the displayed item: loadTrack fills the views from it, playTrack turns it into
 * PLAY intents or downloads, and the receivers and the progress loop push service state, positions
 * and download progress back into the views and menus. A track counts as active only when the
 * service holds a playlist isSame as this one and its currentTrackIndex equals trackIndex, and
 * nearly every UI decision is keyed on that test.
 */
package com.dalmetix.guided.mp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmetix.guided.mp3.AudioService.PlaybackState;
import com.dalmetix.guided.mp3.CacheItem.CacheStatus;

import java.util.Date;

/**
 * The activity never keeps its own position or download state; every status, position and menu
 * visibility is re-derived from the two services, whose references exist only between
 * onServiceConnected and onStop.
 */
public class Podcast32248_Episode extends AndromoActivity {
    /**
     * Gates every download offer in both the context menu and the options menu; nothing in this
     * class assigns it after initialisation.
     */
    private static boolean canDownload = true;
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * -1 until onCreate looks the id up from the class name; later used to name the podcast when a
     * track is loaded.
     */
    int podcastId = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Tint for the player icons and texts; applyToolbarColor replaces it with either the toolbar
     * swatch color or the theme's toolbar text color.
     */
    private int toolbarIconColor = 0xDFFFFFFF;
    /**
     * Background color from the toolbar swatch, applied to the controls and header panels; it
     * stays unset when the swatch is white.
     */
    private int toolbarColor;
    /**
     * May be swapped for the service's own Playlist instance when the two are isSame, so
     * getCurrentIndex and state then reflect what the service is doing.
     */
    private Playlist playlist;
    /**
     * serviceBinding is raised when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set, because bindService registers the connection even
     * before it connects.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    /**
     * Same bind/connected pair as above, for the cache service.
     */
    private boolean cacheBinding;
    private boolean cacheBound;
    /**
     * Index of the displayed item, -1 while nothing is loaded; saved under the key "Track" and
     * reloaded in onStart.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Read from preferences in onStart; for a remote, uncached track it decides between streaming
     * and downloading with autoplay.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * These four items are captured in onCreateOptionsMenu and stay null until the menu exists, so
     * every visibility helper checks them for null.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Flipped on each blinker tick; it picks the visibility set on that tick.
     */
    private boolean blinkVisible;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    /**
     * Created on the thread that builds the activity, so posted runnables touch the views on that
     * thread; used for the delayed status refresh after a delete.
     */
    private final Handler uiHandler = new Handler();
    private Podcast32248_Episode.PlayClickListener playListener = new Podcast32248_Episode.PlayClickListener();
    private Podcast32248_Episode.PauseClickListener pauseListener = new Podcast32248_Episode.PauseClickListener();
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Reconciles the service's playlist with this screen's: adopt it when it is the same list,
        // hand ours over when the service is idle, and leave a busy service alone.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through a reference that can yield null; in that case
            // serviceBound stays false and nothing else is touched.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            if(audioService == null) {
                return;
            }
            serviceBound = true;
            // Runs before the playlist checks so the bar, its listener and the play/pause buttons
            // reflect the service as soon as it connects.
            updateSeekBar();  // Initial update
            if(playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the same list, so the service's copy is adopted for its live index
                // and state; a different list while the service is Preparing, Playing or Paused,
                // so it is left untouched and other playback is not interrupted; or any other
                // state or an empty service list, so ours is installed.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A playlist exists, see if it matches the one in this activity
                    if(playlist.isSame(servicePlaylist)) {
                        // Update local playlist with the updated data from the service
                        playlist = servicePlaylist;
                    } else if(servicePlaylist.state != PlaybackState.Preparing &&
                              servicePlaylist.state != PlaybackState.Playing &&
                              servicePlaylist.state != PlaybackState.Paused) {
                        // Set the service's playlist to the new playlist
                        audioService.setPlaylist(playlist);
                        // Player type 2 is the value this activity writes and checks everywhere;
                        // state broadcasts with any other type are treated as not concerning this
                        // screen.
                        audioService.playerType = 2;
                    }
                } else {
                    // No playlist exists, initialize it with our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Invalidating makes onPrepareOptionsMenu recompute the Go To Playing Track item
                // against the reconciled playlist.
                supportInvalidateOptionsMenu();  // Update the Go To Playing Track menu item

                // If this track is currently paused, update the blink state
                if(audioService != null) {
                    // When the service is paused on the displayed track, the time text blinks;
                    // otherwise it stays steady.
                    if(playlist.getCurrentIndex() == trackIndex) {
                        // Blink only applies when the service's current index is the displayed
                        // one, the service is Paused, and its current item matches the playlist's
                        // current item.
                        if(audioService.getState() == PlaybackState.Paused) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if(currentItem != null && currentItem.matches(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    }
                }
            } else {
                // No local playlist, adopt the service's playlist if it belongs to this activity
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no local playlist, the service's list is adopted only if it was installed
                // with player type 2 and its className equals this class name or contains its
                // classNameFragment; a playlist started from any other screen is ignored.
                if(servicePlaylist != null && servicePlaylist.size() > 0) {
                    if(audioService.playerType == 2) {
                        String activityClass = getClass().getName();
                        if(activityClass.equals(servicePlaylist.className) ||
                           activityClass.contains(servicePlaylist.classNameFragment)) {
                            // This activity should continue to work with this playlist
                            playlist = servicePlaylist;
                            // Loading the service's current index, rather than trackIndex, makes a
                            // reopened screen show the track that is actually playing.
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Only references are dropped here; serviceBinding is left for onStop, which still unbinds
        // the connection.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes every isPlaylistActive and isCurrentTrackActive check
            // return false until the service reconnects.
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * Registered in onStart and unregistered in onStop, like the other two receivers.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Once the cache service connects, it selects the shared cache file, merges this podcast's
     * file into it and refreshes status, saved position and menus for the displayed track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            // Set even when the reference is empty; the null check below then skips all cache
            // work.
            cacheBound = true;
            if(audioCacheService != null) {
                // The shared file is selected first and this podcast's file merged into it;
                // onStart repeats the same pair when already bound, and the LOADED receiver reacts
                // to either file name.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeCache("Podcast32248_cache.dat");

                if(playlist != null) {
                    // Update status to current track now that the cache service is available
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    // A null item means no valid track is displayed yet, so status and position
                    // are left as they are.
                    if(currentTrack != null) {
                        updateCacheStatus(currentTrack.uri);

                        // Set the progress to the cached amount unless the play service is on this track
                        boolean currentTrackActive = false;
                        // When the service is on this very track, updateSeekBar and
                        // progressUpdater show the live position, and restoring the saved one
                        // would overwrite it with an older value.
                        if(audioService != null) {
                            boolean playlistsSame = playlist.isSame(audioService.getPlaylist());
                            boolean sameTrack = (audioService.currentTrackIndex == trackIndex);
                            if(playlistsSame && sameTrack) {
                                currentTrackActive = true;
                            }
                        }
                        if(!currentTrackActive) {
                            restoreProgress(currentTrack.uri);
                        }
                    }
                    // The download, cancel and delete items depend on the cache, so they can only
                    // be computed now.
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Each tick shows or hides the current time text, giving the paused-track blink; startBlink
     * and stopBlink control it and onDestroy stops it.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if(currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Self-rescheduling loop that copies the service position into the bar and time text once per
     * second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // onStop nulls seekBar, so a tick arriving after the activity stops ends the loop here
            // without touching views.
            if(seekBar == null) {
                return;
            }

            // The loop also ends when the service is gone or is neither playing nor paused.
            if(audioService == null ||
               !(audioService.isPlaying() || audioService.isPaused())) {
                return;
            }

            boolean playlistsSame = (playlist != null && playlist.isSame(audioService.getPlaylist()));
            boolean sameTrack = (audioService.currentTrackIndex == trackIndex);
            // The bar is only moved for the active track; a tick for another track still
            // reschedules while the service plays.
            if(playlistsSame && sameTrack) {
                int seekPosition = audioService.getPosition();
                // Zero or negative positions both show "0:00", so a just-started track never shows
                // a negative time.
                if(seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }

            // Rescheduling happens only while playing, so pausing lets the loop die after one more
            // tick; updateSeekBar restarts it on the next Playing state.
            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);  // Update once per second
            }
        }
    };

    /**
     * Lazy lookup, needed because onStop clears the field; callers use the field right after a
     * non-null result.
     */
    private SeekBar getSeekBar() {
        if(seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Color.WHITE means "use the theme": the color comes from the toolbar_theme attribute's text
     * color, and if that attribute is missing (0) the previous toolbarIconColor is kept; onCreate
     * passes -1, which is the int value of Color.WHITE, so it takes the theme path.
     */
    private void applyToolbarColor(int iconColor) {
        if(iconColor == Color.WHITE) {
            // Use the theme's default icon color
            int iconThemeAttr = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if(iconThemeAttr != 0) {
                iconColor = ThemeUtils.getColor(ThemeUtils.getTextColor(this, iconThemeAttr));
                toolbarIconColor = iconColor;
            }
        } else {
            toolbarIconColor = iconColor;
        }

        // Update the icon colors
        final ImageView playIcon = findViewById(R.id.play);
        if(playIcon != null) {
            playIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = findViewById(R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView currentTime = findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(toolbarIconColor);
        }
        final TextView statusText = findViewById(R.id.status_text);
        if(statusText != null) {
            statusText.setTextColor(toolbarIconColor);
        }
        final TextView totalTime = findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(toolbarIconColor);
        }
        final TextView trackText = findViewById(R.id.track_text);
        if(trackText != null) {
            trackText.setTextColor(toolbarIconColor);
        }
        final TextView dateText = findViewById(R.id.date_text);
        if(dateText != null) {
            dateText.setTextColor(toolbarIconColor);
        }
    }

    /**
     * Title and type reported to analytics by the base activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32248_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * false leaves window colors to the default handling; the swatch callback below does the
     * coloring.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Class names listed in this array resource are the activities treated as parents of this
     * detail screen.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reachability of the parent is decided by the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * finish runs first, then the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Each case acts on the displayed track's uri; cache actions call the bound cache service
     * directly and otherwise fall back to a startService intent so the action still happens when
     * unbound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Builds a play PendingIntent with a fresh id and passes it as the autoplay action, so
            // the cache service can start playback when the download ends.
            case Podcast32247.CONTEXT_MENU_DOWNLOAD_AND_PLAY:  // Download and play
                if(playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if(currentItem != null) {
                        int downloadId = IdGenerator.nextId();
                        final PendingIntent completeAction = Podcast32248.buildPlayIntent(this, playlist, trackIndex, currentItem.title, downloadId);

                        // Bound path and intent path carry the same autoplay flag and completion
                        // intent.
                        if(audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUri(), false, true, completeAction);
                        } else {
                            Intent intent = new Intent("com.dalmetix.guided.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.dalmetix.guided.mp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.dalmetix.guided.mp3.extra.AUTOPLAY_INTENT", completeAction);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            // Same download but with autoplay off and no completion intent.
            case Podcast32247.CONTEXT_MENU_DOWNLOAD_ONLY:  // Download
                if(audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                    return true;
                }

                Intent intent = new Intent("com.dalmetix.guided.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", getCurrentFileUri());
                intent.putExtra("com.dalmetix.guided.mp3.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            // Cancelling only works while the cache service is bound; otherwise the selection is
            // consumed with no effect.
            case Podcast32247.CONTEXT_MENU_CANCEL_DOWNLOAD:  // Cancel download
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            // Stream ignores the preferred play mode, so an uncached remote track is streamed
            // rather than downloaded.
            case Podcast32247.CONTEXT_MENU_STREAM:  // Stream
                playTrack(PlayMode.STREAM);
                break;
            // Play follows the preference, as the play button does.
            case Podcast32247.CONTEXT_MENU_PLAY:  // Play
                playTrack(playMode);
                break;
            // Pause is ignored unless the service is on the displayed track.
            case Podcast32247.CONTEXT_MENU_PAUSE:  // Pause
                if(isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            // Stop is sent whenever the service plays this playlist, even if it is on another
            // track than the one displayed.
            case Podcast32247.CONTEXT_MENU_STOP:  // Stop
                if(isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.dalmetix.guided.mp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            // Rewind seeks whatever track the service is on and resets the saved position of the
            // playlist's current item, which may differ from the displayed one; the bar is reset
            // only when the displayed track is active.
            case Podcast32247.CONTEXT_MENU_REWIND_ITEM:  // Rewind
                if(isPlaylistActive()) {
                    audioService.seekTo(0);
                    if(audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if(getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Delete goes directly to the bound service, else through a DELETE intent that starts
            // it.
            case Podcast32247.CONTEXT_MENU_DELETE:  // Delete
                if(audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentFileUri());
                    return true;
                }

                intent = new Intent("com.dalmetix.guided.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", getCurrentFileUri());
                startService(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only through the break statements above; the other cases return directly.
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Prefers the cache's own status and falls back to defaultStatus when the cache reports NONE
     * or is unbound; for example, a downloaded file that starts playing shows DOWNLOADED rather
     * than PLAYING.
     */
    private CacheStatus resolveCacheStatus(String fileUri, CacheStatus defaultStatus) {
        CacheStatus cacheStatus;
        if(audioCacheService != null) {
            cacheStatus = audioCacheService.getStatus(fileUri);
        } else {
            cacheStatus = CacheStatus.NONE;
        }
        if(cacheStatus != CacheStatus.NONE) {
            return cacheStatus;
        }
        return defaultStatus;
    }

    /**
     * Builds the controls and wires listeners; the playlist is loaded in onStart and the services
     * are bound there, so views that need them are filled later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast32248_activity_title);

        // Initialize any dynamic controls
        final ViewStub controlsStub = findViewById(R.id.music_controls);
        // The controls layout is swapped in at runtime; View.NO_ID makes the inflated view keep
        // the id from its own layout.
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            final View controlsInflated = controlsStub.inflate();
            if(controlsInflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play, pause and the button container each get a click listener and a context menu, so a
        // long press opens the menu built in onCreateContextMenu.
        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if(controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if(controlsView != null) {
            registerForContextMenu(controlsView);
        }

        // Get the activity's Id based on the class name
        if(podcastId == -1) {
            // The id is found from this class's name string and later names the podcast in
            // loadTrack.
            podcastId = ActivityIds.getActivityId(this, "com.dalmetix.guided.mp3.Podcast32248");
        }

        if(savedInstanceState != null) {
            // Only trackIndex is restored here; onStart loads it once the playlist has been
            // fetched from the playlist manager.
            trackIndex = savedInstanceState.getInt("Track");
            if(playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if(playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if(intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                // Set the global playlist in case the Intent is using the default playlist
                playlist = Podcast32248_PlaylistManager.getCurrentPlaylist();
                // An index missing from the intent (-1) makes loadTrack return without changing
                // anything.
                loadTrack(newTrackIndex);
            }
        }

        //////
        // Ads
        //////
        final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; onDelayedAdLoad loads into the same layout again.
        AdHelper.loadBanner(this, contentAdLayout);

        // Set to use the hardware changes to the media volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 is Color.WHITE, so the icon color starts from the toolbar theme until the swatch
        // arrives.
        applyToolbarColor(-1);
    }

    /**
     * Built afresh each time the menu opens; with no cache service or playlist only the header
     * title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if(menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if(audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Remote and not yet cached: download, cancel, stream, pause and stop may be offered;
            // otherwise play, pause and stop.
            if(currentItem != null && currentItem.isRemote() &&
                    !audioCacheService.isCached(getCurrentFileUri())) {

                // Download offers need the global switch and a status that is not queued,
                // downloading, downloaded or playing.
                if(canDownload && isDownloadable((getCurrentFileUri()))) {
                    addMenuItem(menu, Podcast32247.CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, Podcast32247.CONTEXT_MENU_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
                }
                if(isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItem(menu, Podcast32247.CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered only if the file is not already streaming, downloading,
                // downloaded, playing or paused; for example QUEUED or NONE still allow it.
                boolean canStream = false;
                if(audioCacheService != null) {
                    CacheStatus cacheStatus = audioCacheService.getStatus(getCurrentFileUri());
                    canStream = (cacheStatus != CacheStatus.STREAMING &&
                            cacheStatus != CacheStatus.DOWNLOADING &&
                            cacheStatus != CacheStatus.DOWNLOADED &&
                            cacheStatus != CacheStatus.PLAYING &&
                            cacheStatus != CacheStatus.PAUSED);
                }
                if(canStream) {
                    addMenuItem(menu, Podcast32247.CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                }
                // isCurrentTrackActive is false without a service, so audioService is only
                // dereferenced when it is bound.
                if(isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, Podcast32247.CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, Podcast32247.CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else {  // File is cached or not a remote file
                // Without a service isCurrentTrackActive is false, so this branch always offers
                // Play.
                if(audioService == null) {
                    // Can play if it isn't this file or it is paused
                    if(!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, Podcast32247.CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    // Can play if it isn't this file or it is paused
                    if(!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, Podcast32247.CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if(isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, Podcast32247.CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, Podcast32247.CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Uses the field rather than getSeekBar, so Rewind is hidden once onStop has cleared
            // it.
            if(seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, Podcast32247.CONTEXT_MENU_REWIND_ITEM, R.string.audio_context_menu_rewind);
            }

            // Delete depends only on the file being in the cache, whatever branch ran above.
            if(audioCacheService.isCached(getCurrentFileUri())) {
                addMenuItem(menu, Podcast32247.CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Skips an id already in the menu, so no item can be added twice; items appear in call order.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResource) {
        MenuItem item = menu.findItem(itemId);
        if(item == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleResource);
        }
    }

    /**
     * Inflates the options menu and keeps references to the items whose visibility changes with
     * playback and cache state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToTrackItem = menu.findItem(R.id.goto_current_track);  // For updating visibility
        downloadItem = menu.findItem(R.id.download);  // For updating visibility
        cancelDownloadItem = menu.findItem(R.id.cancel_download);  // For updating visibility
        deleteItem = menu.findItem(R.id.delete);  // For updating visibility

        // Force the display of the share action
        if(shareEnabled) {
            // The share item is forced into the toolbar with an icon when sharing is on and
            // removed otherwise.
            final MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The base class receives the inflater and the extra flag to finish building the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Shows free text such as download progress or errors; setStatusText below shows a CacheStatus
     * label instead.
     */
    private void setStatusMessage(String message) {
        if(statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if(statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * STOPPED and READY clear the line; every other status shows its getLabel text.
     */
    private void setStatusText(CacheStatus status) {
        if(statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if(statusText != null) {
            if(status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Shows Go To Playing Track when the service plays this playlist but its current index differs
     * from trackIndex; for example service at 3 and this screen at 1 shows it.
     */
    private void updateGoToTrackItem() {
        // Make sure the UI hasn't been destroyed
        if(goToTrackItem != null) {
            // The menu is invalidated only on a real change, so repeated calls do not keep
            // rebuilding it.
            boolean itemCurrentlyVisible = goToTrackItem.isVisible();

            // Show the Go To Playing Track menu item if the service plays this playlist
            // but the active track is different from this one
            boolean itemShouldBeVisible = false;
            if(audioService != null && trackIndex != -1 && isPlaylistActive() &&
               !(playlist != null && playlist.getCurrentIndex() == trackIndex)) {
                itemShouldBeVisible = true;
            }
            if(itemCurrentlyVisible != itemShouldBeVisible) {
                goToTrackItem.setVisible(itemShouldBeVisible);

                // Update the ActionBar and/or menu
                supportInvalidateOptionsMenu();
            }
        }
    }


    /**
     * True when the service is bound and holds the same playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on the displayed index.
     */
    private boolean isCurrentTrackActive() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSame(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Installs this playlist in the service and then either sends a PLAY intent or, for an
     * uncached remote track in download mode, starts a download that plays when done.
     */
    private void playTrack(PlayMode playMode) {
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            if(audioService != null) {
                // Setting the playlist first makes the TRACK_INDEX extra refer to this list when
                // the service handles PLAY.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);  // The play message will be sent below
            }

            AudioItem currentItem = playlist.getItem(trackIndex);
            if(currentItem != null) {
                // Local files and assets play directly; live or non-remote items do nothing;
                // remote items need the cache service to choose between cache, stream and
                // download, and without it a toast reports the problem.
                CacheStatus cacheStatus;
                if(currentItem.isLocalFile() || currentItem.isAsset()) {
                    // Stream from resource or asset
                    Intent audioIntent = new Intent("com.dalmetix.guided.mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    // The PLAY extras are the same in every path: index, player type 2 and SEEK_TO
                    // in milliseconds.
                    audioIntent.putExtra("com.dalmetix.guided.mp3.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 2);
                    // The resume point is the bar's position in milliseconds, so playback
                    // continues where the bar shows, and the cache records it as the track's saved
                    // progress.
                    int resumePosition = getSeekPosition();
                    audioIntent.putExtra("com.dalmetix.guided.mp3.extra.SEEK_TO", resumePosition);
                    if(audioCacheService != null) {
                        audioCacheService.setProgress(currentItem.uri, resumePosition);  // Set current position in cache service
                    }
                    setStatusText(CacheStatus.PLAYING);

                    // Execute the intent
                    startAndBindAudio(audioIntent);
                } else if(currentItem.type.isLive() || !currentItem.isRemote()) {
                    // Nothing to do for other item types
                } else if(audioCacheService != null) {
                    // Check the cache for the file to see if it can be loaded
                    // from the cache or if it needs to be streamed.

                    if(audioCacheService.isCached(currentItem.uri)) {
                        // Stream from the cache
                        Intent audioIntent = new Intent("com.dalmetix.guided.mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        // Cached file: playback comes from the cache, so the status starts as
                        // PLAYING.
                        audioIntent.putExtra("com.dalmetix.guided.mp3.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 2);
                        int resumePosition = getSeekPosition();
                        audioIntent.putExtra("com.dalmetix.guided.mp3.extra.SEEK_TO", resumePosition);
                        audioCacheService.setProgress(currentItem.uri, resumePosition);  // Set current position in cache service

                        // If the service is already on this file and streaming it, the label says
                        // STREAMING instead.
                        cacheStatus = CacheStatus.PLAYING;
                        if(audioService != null) {
                            if(isCurrentFile(audioService.getCurrentItem().uri)) {
                                if(audioService.isStreaming()) {
                                    cacheStatus = CacheStatus.STREAMING;
                                }
                            }
                        }
                        setStatusText(cacheStatus);

                        // Execute the intent
                        startAndBindAudio(audioIntent);
                    } else {  // Should stream from the web
                        // The parameter, not the field, decides here, so the context menu's Stream
                        // option takes this path for any preference.
                        if(playMode == PlayMode.STREAM) {
                            // Stream from the web
                            Intent audioIntent = new Intent("com.dalmetix.guided.mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            audioIntent.putExtra("com.dalmetix.guided.mp3.extra.TRACK_INDEX", trackIndex);
                            audioIntent.putExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 2);
                            int resumePosition = getSeekPosition();
                            audioIntent.putExtra("com.dalmetix.guided.mp3.extra.SEEK_TO", resumePosition);
                            audioCacheService.setProgress(currentItem.uri, resumePosition);  // Set current position in cache service

                            // Mirror of the cached case: STREAMING by default, PLAYING if the
                            // service is already on this file and playing it from the cache.
                            cacheStatus = CacheStatus.STREAMING;
                            if(audioService != null) {
                                if(isCurrentFile(audioService.getCurrentItem().uri)) {
                                    if(audioService.isPlayingCached()) {
                                        cacheStatus = CacheStatus.PLAYING;
                                    }
                                }
                            }
                            setStatusText(cacheStatus);

                            // Execute the intent
                            startAndBindAudio(audioIntent);
                        } else {  // Should only play from the cache

                            // Now we know it should be downloaded.
                            // Make sure it isn't already downloaded or being downloaded
                            if(isDownloadable(currentItem.uri)) {
                                // Reached in download mode only when isDownloadable allows it; a
                                // queued, downloading, downloaded or playing file gets no new
                                // download.
                                String downloadUrl = currentItem.uri;
                                if(downloadUrl != null && downloadUrl.length() > 0) {
                                    // Without external storage a toast is shown and no progress or
                                    // download is recorded.
                                    if(!StorageUtils.isExternalStorageAvailable()) {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    } else {
                                        // Set the current cache position so it can be shown immediately
                                        int resumePosition = getSeekPosition();
                                        // Recording the position first lets the saved point show
                                        // while the download runs and be used when it autoplays.
                                        audioCacheService.setProgress(currentItem.uri, resumePosition);  // Set current position in cache service

                                        // As in Download and play, autoplay comes with the play
                                        // intent, which the cache service sends when the download
                                        // ends.
                                        boolean started = audioCacheService.startDownload(downloadUrl, false, true, Podcast32248.buildPlayIntent(this, playlist, trackIndex, currentItem.title, IdGenerator.nextId()));
                                        if(!started) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Plays the current track
     */
    private final class PlayClickListener implements View.OnClickListener {
        /**
         * The play button and, while idle, the controls container use this listener.
         */
        @Override
        public void onClick(View v) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Acts only when the service is on the displayed track: records PAUSED in the cache for the
     * file, then sends PAUSE to the service.
     */
    private void pausePlayback() {
        if(audioService != null &&
           playlist != null &&
           playlist.isSame(audioService.getPlaylist()) &&
           audioService.currentTrackIndex == trackIndex) {
            if(audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
            }
            Intent audioIntent = new Intent("com.dalmetix.guided.mp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(audioIntent);
        }
    }

    /**
     * Bound to the pause button and, while playing, to the controls container.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * playing true shows pause and hides play and makes a tap on the container pause; false does
     * the reverse.
     */
    private void updateControls(boolean playing) {
        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }

        if(controlsView != null) {
            controlsView.setOnClickListener(playing ? pauseListener : playListener);
        }
        if(playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Moves the bar and time text to the cache's saved position; a zero or missing position leaves
     * both unchanged.
     */
    private void restoreProgress(String fileUri) {
        if(audioCacheService != null) {
            // Check the cache progress and update the UI with the update position
            int progress = audioCacheService.getProgress(fileUri);
            if(progress > 0) {
                if(getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    /**
     * Reads the bar in milliseconds, 0 when the bar cannot be found.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if(getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * Returns "" when there is no playlist or trackIndex is not a valid item, so comparisons with
     * broadcast uris fail instead of throwing.
     */
    private String getCurrentFileUri() {
        if(playlist != null) {
            AudioItem currentTrack = playlist.getItem(trackIndex);
            if(currentTrack != null) {
                return currentTrack.uri;
            }
        }
        return "";
    }

    /**
     * null and empty never match, even though getCurrentFileUri can itself return "".
     */
    private boolean isCurrentFile(String fileUri) {
        return (fileUri != null
                && fileUri.length() > 0
                && fileUri.equals(getCurrentFileUri()));
    }

    /**
     * Does nothing while the cache service is unbound, keeping the last status shown.
     */
    private void updateCacheStatus(String fileUri) {
        if(audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(fileUri));
        }
    }

    /**
     * Hides the download bar; it is shown again only by a PROGRESS broadcast with a known total.
     */
    private void hideDownloadProgress() {
        if(downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if(downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Both time setters cache their view the first time they find it; the blink helpers rely on
     * currentTimeText being set this way.
     */
    private void setCurrentTimeText(String text) {
        if(currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if(currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if(totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if(totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Makes newTrackIndex the displayed track and refreshes every view from it and from the
     * services; an invalid index returns early, leaving trackIndex unchanged.
     */
    private void loadTrack(int newTrackIndex) {
        if(playlist != null) {
            AudioItem audioItem = playlist.getItem(newTrackIndex);
            if(audioItem == null) {
                return;
            }

            // Update the current track
            trackIndex = newTrackIndex;
            String titleText = audioItem.title;
            String descriptionText = audioItem.description;
            String dateText = "";
            if(audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
                // Parse date string
                Date pubDate = DateParser.parse(audioItem.pubDate);
                Date now = new Date();  // Calculate relative time in text "3 days ago"

                // Create a pretty date string
                if(pubDate != null) {
                    // The span is measured against now with minute resolution and abbreviated
                    // units and months.
                    CharSequence timespan = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                    dateText = timespan.toString();
                } else {
                    dateText = audioItem.pubDate;
                }
            }

            // Display the title
            final TextView title = findViewById(R.id.title_text);
            if(title != null) {
                title.setText(titleText);
            }

            // Display the track number
            final TextView trackText = findViewById(R.id.track_text);
            if(trackIndex != -1 && playlist != null) {
                // The count is one-based: trackIndex 0 in a 5-item playlist passes 1 and 5 to the
                // x_of_y string.
                String trackCount = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                if(trackText != null) {
                    trackText.setText(trackCount);
                    trackText.setVisibility(View.VISIBLE);
                }
            } else {
                if(trackText != null) {
                    trackText.setVisibility(View.GONE);
                }
            }

            // Display the date/time
            final TextView date = findViewById(R.id.date_text);
            // An empty date hides the date view instead of showing a blank line.
            if(dateText != null && dateText.length() > 0) {
                if(date != null) {
                    date.setText(dateText);
                    date.setVisibility(View.VISIBLE);
                }
            } else {
                if(date != null) {
                    date.setVisibility(View.GONE);
                }
            }

            // Display the description / summary
            final TextView description = findViewById(R.id.description_text);
            if(description != null) {
                // A missing description shows the no_description string.
                description.setText(descriptionText != null ? descriptionText : getString(R.string.no_description));
            }

            // Display the author
            TextView artistHeading = findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            final TextView artist = findViewById(R.id.artist_text);
            String author = "";
            if(author.length() > 0) {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if(artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if(artist != null) {
                    artist.setText(author);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if(artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if(artist != null) {
                    artist.setVisibility(View.GONE);
                }
            }

            // Show the cache status
            final String url = audioItem.uri;
            // Status comes from the cache first; the playback state checks below may replace it.
            updateCacheStatus(url);

            // Hide the download file progress bar if not downloading
            boolean isDownloading = false;
            if(audioCacheService != null) {
                CacheStatus cacheStatus = audioCacheService.getStatus(url);
                isDownloading = (cacheStatus == CacheStatus.DOWNLOADING);
            }
            // The download bar stays only while the cache reports DOWNLOADING for this uri.
            if(!isDownloading) {
                hideDownloadProgress();
            }

            // With no duration the total time text and the bar max keep their previous values.
            if(audioItem.duration > 0) {
                setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));

                if(getSeekBar() != null) {
                    // duration is in seconds but the bar works in milliseconds; 95 s gives
                    // a max of 95000. Durations above 2147483 s overflow the int product.
                    // updateSeekBar replaces this max with the service's duration once the track
                    // is prepared.
                    seekBar.setMax(audioItem.duration * 1000);  // Set as milliseconds
                }
            }

            // Set the starting time to the position in the cache
            restoreProgress(audioItem.uri);

            // Update the Go To Playing Track menu item
            updateGoToTrackItem();

            // Update cache menu items
            updateCacheMenuItems();

            // Update play/pause buttons
            if(audioService != null) {
                // Buttons show pause only when the service is playing this exact track.
                updateControls(audioService.isPlaying() && isCurrentTrackActive());

                // The service is active, update the UI state
                PlaybackState serviceState = isCurrentTrackActive() ? audioService.getState() : null;
                // serviceState is null for a track the service is not on, so none of these
                // branches run and the cache status set above stays.
                if(serviceState == PlaybackState.Playing) {
                    updateSeekBar();
                    stopBlink();

                    // Set status
                    String currentFile = getCurrentFileUri();
                    // While playing, a cache status other than NONE wins over PLAYING.
                    setStatusText(resolveCacheStatus(currentFile, CacheStatus.PLAYING));
                } else if(serviceState == PlaybackState.Paused) {

                    startBlink();
                    setStatusText(CacheStatus.PAUSED);

                } else if(serviceState == PlaybackState.Stopped) {

                    // Stopped resets the bar to 0 and uses the cache status or STOPPED, which
                    // shows as an empty line.
                    resetSeekBar();

                    stopBlink();

                    // Set status
                    String currentFile = getCurrentFileUri();
                    setStatusText(resolveCacheStatus(currentFile, CacheStatus.STOPPED));

                } else if(serviceState == PlaybackState.Preparing) {

                    stopBlink();

                    // While preparing, "buffering" appears only for a remote file the cache does
                    // not hold.
                    if(playlist != null) {
                        final AudioItem audioItemPreparing = playlist.getItem(trackIndex);
                        if(audioItemPreparing != null) {
                            if(audioItemPreparing.isRemote()) {
                                // Check the cache for the file
                                boolean isCached = false;
                                if(audioCacheService != null) {
                                    isCached = audioCacheService.isCached(audioItemPreparing.uri);
                                }
                                if(!isCached) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                }
            }

            getActivityTitleForAnalytics();
            String activityCategory = "Podcast (" + ActivityIds.getName(this, podcastId) + ")";
        }
    }

    /**
     * Sets the time text even when the bar is missing.
     */
    private void resetSeekBar() {
        if(getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Re-finds the bar each call, then either mirrors the service's prepared active track or shows
     * the cache's saved position, installs the drag listener and refreshes the buttons.
     */
    private void updateSeekBar() {
        // Update seek bar
        seekBar = findViewById(R.id.seekbar);
        // Without a bar or a service nothing is set, including the listener; the connection
        // callback calls this again once the service is bound.
        if(seekBar == null) {
            return;
        }
        if(audioService == null) {
            return;
        }
        boolean currentTrackActive = false;
        if(playlist != null &&
           playlist.isSame(audioService.getPlaylist()) &&
           audioService.currentTrackIndex == trackIndex) {
            currentTrackActive = true;
        }
        // Live values are used only when the service is prepared and on this track; otherwise the
        // cache's saved position is shown.
        if(audioService.isPrepared() && currentTrackActive) {
            int duration = audioService.getDuration();
            // From here on the bar max is the service's duration, which replaces the max loadTrack
            // derived from duration.
            seekBar.setMax(duration);

            // Refresh the seek bar position
            int seekPosition = audioService.getPosition();
            if(seekPosition > 0) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            // Update the total time display
            int totalDuration = audioService.getDuration();
            if(totalDuration > 0) {
                setTotalTimeText(TimeFormatter.formatMillis(totalDuration));
            } else {
                setTotalTimeText("0:00");
            }

            // Starts the once-per-second loop; progressUpdater keeps it going only while playing.
            if(audioService.isPlaying()) {
                // Start the view update loop to auto-update the timer
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Show the position saved in the cache
            AudioItem audioItem = null;
            // No cache or no valid item leaves the bar at 0 without touching the time text.
            if(playlist != null) {
                audioItem = playlist.getItem(trackIndex);
            }
            int currentTime = 0;
            if(audioCacheService != null && audioItem != null) {
                currentTime = audioCacheService.getProgress(audioItem.uri);
                if(currentTime > 0) {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.formatMillis(currentTime));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // Seek bar changed listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only drags by the user count, and only while the service is bound: the service seeks
            // only for the active track, but the time text and saved cache position always follow,
            // so a drag on an idle track sets the point playTrack resumes from.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    if(audioService != null) {
                        // Update position
                        boolean playlistsSame = (playlist != null && playlist.isSame(audioService.getPlaylist()));
                        boolean sameTrack = (audioService.currentTrackIndex == trackIndex);
                        if(playlistsSame && sameTrack) {
                            audioService.seekTo(progress);
                        }

                        // Update current time display
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));

                        // Update record in cache service
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // Make sure play/pause buttons are up-to-date
        updateControls(audioService.isPlaying() && currentTrackActive);
    }

    /**
     * Preferences and share build an intent and fall through to startActivity; every other handled
     * item returns directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch(item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.goto_current_track:
                if(playlist != null) {
                    final int playingTrackIndex = playlist.getCurrentIndex();
                    if(playingTrackIndex != -1) {
                        loadTrack(playingTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            // The share text is the title, an optional "(author, album, date)" part and the uri;
            // for example title T, author A and a readable date D give "T (A, D) U" for uri U.
            case R.id.share:
                // Compose share string
                String title = getTitle().toString();

                // Get the current playlist entry to share
                String playing = "";
                if(playlist != null) {
                    AudioItem latestTrack = playlist.getItem(trackIndex);
                    if(latestTrack != null) {
                        playing = latestTrack.title;
                        final String author = latestTrack.artist;
                        final String album = latestTrack.album;
                        final String pubDate = latestTrack.pubDate;
                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
                        // The parenthesis is added only if at least one of author, album and date
                        // is present; a date that cannot be parsed adds nothing inside it.
                        if((hasAuthor || hasAlbum || hasPubDate)) {
                            playing += " (";

                            if(hasAuthor) {
                                playing += author;
                                if(hasAlbum)
                                    playing += ", " + album;

                                if(hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if(date != null)
                                        playing += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if(hasAlbum) {
                                playing += album;

                                if(hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if(date != null)
                                        playing += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if(hasPubDate) {
                                // Only the pubDate is known
                                Date date = DateParser.parse(pubDate);
                                if(date != null)
                                    playing += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }

                            playing += ")";
                        }

                        playing += " " + latestTrack.uri;
                    }
                    // Once a playlist exists, the composed string replaces the activity title in
                    // the share text.
                    title = playing;
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The composed text is placed into the listening_to format string and sent as
                // plain text.
                String shareText = getString(R.string.listening_to, title);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                break;
            // Same rewind logic as the context menu: the service seeks, the playlist's current
            // item's saved position goes to 0, and the bar resets only for the active track.
            case R.id.rewind:
                if(isPlaylistActive()) {
                    audioService.seekTo(0);
                    if(audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if(getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Stop goes out as an intent only when the service plays this playlist.
            case R.id.stop:
                if(isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.dalmetix.guided.mp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            // Download without autoplay, through the bound service or a starting intent.
            case R.id.download:
                // Call audio cache service
                if(audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                    return true;
                }

                // Start audio cache service if the activity is no longer bound to it
                intent = new Intent("com.dalmetix.guided.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", getCurrentFileUri());
                intent.putExtra("com.dalmetix.guided.mp3.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            // Cancel works only while the cache service is bound.
            case R.id.cancel_download:
                // Call audio cache service
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            // Delete through the bound service or a DELETE intent that starts it.
            case R.id.delete:
                // Call audio cache service
                if(audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentFileUri());
                    return true;
                }

                // Start audio cache service if the activity is no longer bound to it
                intent = new Intent("com.dalmetix.guided.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", getCurrentFileUri());
                startService(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Only the preferences and share cases get here.
        startActivity(intent);
        return true;
    }

    /**
     * By this time the layout exists, so the banner can be loaded into it.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the ad (layout already exists at this point)
        final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // The blinker is stopped so it no longer toggles the time text after destruction.
        super.onDestroy();
        blinker.stop();
    }

    /**
     * A new intent for the already-open screen takes the manager's current playlist if it has one
     * and loads TRACK_INDEX; a missing index keeps the displayed track.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if(intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast32248_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null) {
                playlist = newPlaylist;  // Set the global playlist in case the Intent is using the default playlist
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if(newTrackIndex != -1) {
                loadTrack(newTrackIndex);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Recomputes the Go To Playing Track and cache items each time the menu is prepared,
     * independent of the change-only helpers.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show the Go To Playing Track menu item if the active playlist matches this one
        // and the active track is different from this one
        if(goToTrackItem != null) {
            if(playlist != null && audioService != null) {
                boolean audioActive = playlist.isSame(audioService.getPlaylist());
                final int serviceTrackIndex = playlist.getCurrentIndex();
                // Shown when the service plays this playlist and its current index is neither -1
                // nor the displayed one.
                boolean showGoToTrackMenuItem = (audioActive && serviceTrackIndex != -1 && serviceTrackIndex != trackIndex);
                goToTrackItem.setVisible(showGoToTrackMenuItem);
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        // Update the cache options based on the current track
        if(canDownload && audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFileUri();
            boolean isUncachedFile = false;
            AudioItem currentTrack = playlist.getItem(trackIndex);
            // As in updateCacheMenuItems, isUncachedFile means a remote track not yet cached.
            if(currentTrack != null &&
                    currentTrack.isRemote() &&
                    !audioCacheService.isCached(currentFile)) {
                isUncachedFile = true;
            }

            if(downloadItem != null) {
                downloadItem.setVisible(isUncachedFile && isDownloadable(currentFile));
            }

            if(cancelDownloadItem != null) {
                // Cancel here uses isQueuedOrDownloading, so a queued file can be cancelled too.
                cancelDownloadItem.setVisible(isUncachedFile && isQueuedOrDownloading(currentFile));
            }

            if(deleteItem != null) {
                // Delete is offered whenever the displayed file is in the cache, remote or not.
                deleteItem.setVisible(audioCacheService.isCached(getCurrentFileUri()));
            }
        } else {
            if(downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if(deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * False while unbound; QUEUED, DOWNLOADING, DOWNLOADED and PLAYING block a new download, while
     * statuses such as PAUSED, STREAMING or NONE allow one.
     */
    private boolean isDownloadable(String fileUri) {
        if(audioCacheService == null) {
            return false;
        }

        boolean isDownloadable = true;
        CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);
        if(cacheStatus == CacheStatus.QUEUED ||
                cacheStatus == CacheStatus.DOWNLOADING ||
                cacheStatus == CacheStatus.DOWNLOADED ||
                cacheStatus == CacheStatus.PLAYING) {
            isDownloadable = false;
        }
        return isDownloadable;
    }

    /**
     * True only for QUEUED or DOWNLOADING; false while unbound.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        if(audioCacheService == null) {
            return false;
        }

        boolean isQueued = true;
        CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);
        if(cacheStatus != CacheStatus.QUEUED &&
           cacheStatus != CacheStatus.DOWNLOADING) {
            isQueued = false;
        }
        return isQueued;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist and track, reads the play mode, binds both services and registers the
     * receivers; onStop undoes all of it, so each start begins unbound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Initialize the playlist
        if(playlist == null)
            playlist = Podcast32248_PlaylistManager.getCurrentPlaylist();
        // A saved or previously set trackIndex wins over the intent's TRACK_INDEX.
        if(playlist != null) {
            if(trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if(intent != null) {
                    final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if(newTrackIndex != -1) {
                        loadTrack(newTrackIndex);
                    }
                }
            }
        }

        // Read on every start, so a preference change applies when the screen returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to the audio service
        if(!serviceBound && !serviceBinding) {
            // The flag is raised before bindService so a second onStart does not bind twice while
            // the connection is pending.
            serviceBinding = true;
            // Bind to the audio service (also creates the service if it isn't already running)
            Intent audioIntent = new Intent("com.dalmetix.guided.mp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the audio service if needed; it is only started later, by
            // the PLAY intent in startAndBindAudio.
            bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Connect to the audio cache service
        if(!cacheBound && !cacheBinding) {
            // The cache service is started before it is bound, so it keeps running after onStop
            // unbinds.
            cacheBinding = true;
            Intent audioCacheIntent = new Intent("com.dalmetix.guided.mp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Start the service before binding to it
            startService(audioCacheIntent);
            bindService(audioCacheIntent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if(cacheBound) {
            // When already bound, the same file selection and merge as in the connection callback
            // is repeated.
            if(audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeCache("Podcast32248_cache.dat");
            }
        }

        // Create broadcast receiver methods
        if(audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dalmetix.guided.mp3.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dalmetix.guided.mp3.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dalmetix.guided.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dalmetix.guided.mp3.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dalmetix.guided.mp3.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if(fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.dalmetix.guided.mp3.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.dalmetix.guided.mp3.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.dalmetix.guided.mp3.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.dalmetix.guided.mp3.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }
        if(audioCacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("com.dalmetix.guided.mp3.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.DOWNLOADING");
            audioCacheFilter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if(audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }

        // audioService is usually still null here, so this mainly finds the bar; the connection
        // callback repeats the call with the service.
        updateSeekBar();
    }

    /**
     * Saves the cache, unbinds both services and drops the receivers and cached views; the order
     * matters because the save needs the service reference that the unbind clears.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the audio cache
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding also covers a bind still in progress, and the flags are reset so onStart binds
        // again.
        if(serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if(cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        // Destroy broadcast receivers
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Clear controls
        statusText = null;
        // Clearing seekBar also ends a running progressUpdater at its next tick.
        seekBar = null;
    }

    /**
     * A white background is ignored so the panels keep their layout colors; the icon color is
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if(backgroundColor != Color.WHITE) {
            toolbarColor = backgroundColor;

            // Controls background
            final LinearLayout playerBackground = findViewById(R.id.music_controls);
            if(playerBackground != null) {
                playerBackground.setBackgroundColor(toolbarColor);
            }
            final LinearLayout headerBackground = findViewById(R.id.episode_header);
            if(headerBackground != null) {
                headerBackground.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(iconColor);
    }

    @Override
    protected void setContentView() {
        // The episode layout has to exist before onCreate looks up the controls stub.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Starts the service with the PLAY intent so it keeps running after unbinding, then binds if
     * needed; when already bound the connection callback will not run again, so the bar is
     * refreshed here.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if(!serviceBound) {
            // Bind to the audio service
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Update the seek bar
            updateSeekBar();
        }
    }

    /**
     * Reacts to playback broadcasts: state changes, positions, track changes and errors, each
     * filtered to the displayed track or playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.dalmetix.guided.mp3.broadcast.STATE_CHANGED".equals(action)) {
                // Get extra data included in the Intent
                String stateName = intent.getStringExtra("com.dalmetix.guided.mp3.extra.STATE");
                int playerType = intent.getIntExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 0);
                // The UI follows a state change only if the player type is 2, the playlist's
                // current index is the displayed one and the broadcast item matches the playlist's
                // current item; any other state gives the idle look below.
                AudioItem currentItem = intent.getParcelableExtra("com.dalmetix.guided.mp3.extra.CURRENT_ITEM");

                // Only refresh the UI if this is the active playlist
                if(playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.matches(playlist.getCurrentItem())) {
                    // If the service is playing, set UI to playing, otherwise set to stopped

                    PlaybackState state = PlaybackState.valueOf(stateName);
                    // Play/pause buttons follow the new state before the per-state work.
                    updateControls(state == PlaybackState.Playing);

                    if(state == PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();

                        // Set status
                        String currentFile = getCurrentFileUri();
                        // Same status rule as in loadTrack: a cache status other than NONE wins
                        // over PLAYING.
                        setStatusText(resolveCacheStatus(currentFile, CacheStatus.PLAYING));
                    } else if(state == PlaybackState.Paused) {

                        startBlink();
                        setStatusText(CacheStatus.PAUSED);

                    } else if(state == PlaybackState.Stopped) {

                        resetSeekBar();

                        stopBlink();

                        // Set status
                        String currentFile = getCurrentFileUri();
                        setStatusText(resolveCacheStatus(currentFile, CacheStatus.STOPPED));

                    } else if(state == PlaybackState.Preparing) {

                        stopBlink();

                        if(playlist != null) {
                            final AudioItem audioItem = playlist.getItem(trackIndex);
                            if(audioItem != null) {
                                if(audioItem.isRemote()) {
                                    // Check the cache for the file
                                    boolean isCached = false;
                                    if(audioCacheService != null) {
                                        isCached = audioCacheService.isCached(audioItem.uri);
                                    }
                                    if(!isCached) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }

                    }

                    // Enable or disable the Go To Playing Track menu item
                    if(PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
                        // Only the Playing state refreshes the Go To Playing Track item.
                        updateGoToTrackItem();
                    }
                } else {
                    // Idle look: saved position, play button shown, time text steady.
                    restoreProgress(getCurrentFileUri());
                    // Shows the play button and stops any blink while the track is not the active
                    // one.
                    updateControls(false);
                    stopBlink();
                }
            } else if("com.dalmetix.guided.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Get extra data included in the Intent
                final String file = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILE");
                // Positions for other files are dropped, so a background track cannot move this
                // bar.
                boolean isCurrentFile = isCurrentFile(file);
                if(!isCurrentFile) {
                    return;
                }
                // The position is shown and also saved as the file's cache progress, so it
                // survives when playback stops.
                final int seekPosition = intent.getIntExtra("com.dalmetix.guided.mp3.extra.SEEK_POSITION", 0);
                if(getSeekBar() != null) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
                if(audioCacheService != null) {
                    audioCacheService.setProgress(file, seekPosition);
                }
            } else if("com.dalmetix.guided.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not shown in this activity
            } else if("com.dalmetix.guided.mp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Update the UI if this activity isn't already showing the new track
                int newTrackIndex = intent.getIntExtra("com.dalmetix.guided.mp3.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when it plays this playlist; for
                // example, moving from 2 to 3 while 2 is shown loads 3.
                if(newTrackIndex != trackIndex && isPlaylistActive()) {
                    loadTrack(newTrackIndex);
                }
            } else if("com.dalmetix.guided.mp3.broadcast.ERROR".equals(action)) {
                if(audioService != null) {
                    // Errors are shown only while the service is bound.
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles downloader progress, cancel and error broadcasts for the displayed file only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.dalmetix.guided.mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Get extra data included in the Intent
                final String fileUri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
                // Every branch compares the broadcast uri with the displayed one; null and empty
                // uris are ignored.
                if(fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    long bytesRead = intent.getLongExtra("com.dalmetix.guided.mp3.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.dalmetix.guided.mp3.extra.TOTAL_BYTES", 0);

                    // With a known total the text shows "x of y" and the bar is used; with an
                    // unknown total only the bytes read are shown and the bar is untouched.
                    if(bytesTotal > 0) {
                        String progressFormatString = context.getString(R.string.downloading_x_of_y_bytesize);

                        String message = TimeFormatter.formatProgress(context, bytesRead, bytesTotal, progressFormatString);
                        setStatusMessage(message);

                        // Update the progress bar amount
                        int progress = TimeFormatter.toKilobytes(bytesRead);
                        // Both sizes go through toKilobytes into ints for the bar; the bar stays
                        // visible while progress is below max, so equal values hide it.
                        int max = TimeFormatter.toKilobytes(bytesTotal);
                        if(downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if(downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String progressFormatString = context.getString(R.string.downloading_x_bytesize);
                        String message = TimeFormatter.formatProgress(context, bytesRead, progressFormatString);
                        setStatusMessage(message);
                    }

                    // Menus are refreshed on each progress event, so the cancel item appears once
                    // downloading starts.
                    updateCacheMenuItems();
                }
            } else if("com.dalmetix.guided.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Get extra data included in the Intent
                final String fileUri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
                if(fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    setStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if("com.dalmetix.guided.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                // Get extra data included in the Intent
                final String fileUri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
                if(fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.dalmetix.guided.mp3.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        // Show an error message
                        final String message = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(message);
                    } else {
                        // Without a message text, the generic ERROR label is shown.
                        setStatusText(CacheStatus.ERROR);
                    }

                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts and keeps status, download bar, saved status and menus in
     * step with the displayed file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.dalmetix.guided.mp3.AudioCache.broadcast.LOADED".equals(action)) {
                // Get extra data included in the Intent
                String filename = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILENAME");
                if(filename != null) {
                    // Either the shared cache file or this podcast's file finishing loading means
                    // cache answers may have changed.
                    if(filename.equals("audio_cache.dat") ||
                       filename.equals("Podcast32248_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            } else if("com.dalmetix.guided.mp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Get extra data included in the Intent
                String fromUri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateCacheMenuItems();
                }
            } else if("com.dalmetix.guided.mp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.dalmetix.guided.mp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Get extra data included in the Intent
                final String fromUri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
                // A finished download and a file already in the cache are handled the same way.
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // Remove the progress bar
                    hideDownloadProgress();
                    updateCacheMenuItems();

                    setStatusText(CacheStatus.DOWNLOADED);

                    // Mark as downloaded, keeping the current playback position if there is one
                    if(fromUri != null && audioCacheService != null && playlist != null) {
                        // -1 means the service is not on this track. Only the status is then set and the
                        // stored position left alone; otherwise the service's position is kept
                        // with the new status.
                        int seekPosition = -1;
                        // The playing position is read only when the service is on the displayed
                        // track; otherwise the -1 marker stays.
                        if(isCurrentTrackActive()) {
                            seekPosition = audioService.getPosition();
                        }
                        if(seekPosition != -1) {
                            audioCacheService.setProgressStatus(fromUri, seekPosition, CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if("com.dalmetix.guided.mp3.AudioCache.broadcast.DELETED".equals(action)) {
                // Get extra data included in the Intent
                final String fromUri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // Show an alert
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // After the delete message, a runnable posted for 4.5 seconds later restores
                    // the normal status: PLAYING or PAUSED from the service, otherwise the cache's
                    // status.
                    if(uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Update the status
                                if(audioService != null) {
                                    if(audioService.isPlaying()) {
                                        setStatusText(CacheStatus.PLAYING);
                                    } else if(audioService.isPaused()) {
                                        setStatusText(CacheStatus.PAUSED);
                                    } else if(audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                } else if(audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                }

                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }

                    // The toast is shown at once, independent of the delayed status refresh.
                    final String message = context.getString(R.string.downloaded_file_deleted);
                    Toast.makeText(Podcast32248_Episode.this, message, Toast.LENGTH_LONG).show();
                }
            } else if("com.dalmetix.guided.mp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Get extra data included in the Intent
                final String fromUri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
                // Same cancel handling as the downloader's, without touching the download bar.
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusText(CacheStatus.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if("com.dalmetix.guided.mp3.AudioCache.broadcast.ERROR".equals(action)) {
                // Get extra data included in the Intent
                final String fromUri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILE");
                // This error broadcast carries the uri in FILE, not FROM_URI.
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.dalmetix.guided.mp3.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        // Show an error message
                        final String message = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(message);
                    } else {
                        setStatusText(CacheStatus.ERROR);
                    }

                    updateCacheMenuItems();
                }
            } else if("com.dalmetix.guided.mp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Download status of a file changed
                String filename = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILE");
                if(filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri())) {
                    String statusName = intent.getStringExtra("com.dalmetix.guided.mp3.extra.STATUS");
                    if(statusName != null) {
                        // The status arrives as an enum name and is turned back with valueOf
                        // before being shown.
                        CacheStatus status = CacheStatus.valueOf(statusName);
                        setStatusText(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * The blinker may have left the text hidden, so it is shown again after stopping.
     */
    private void stopBlink() {
        // Both blink helpers do nothing until setCurrentTimeText has cached the time view.
        if(blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The text is made visible on start, so the blink begins from a visible state.
     */
    private void startBlink() {
        if(blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings download, cancel and delete visibility in line with the cache and invalidates the
     * menu only if one of them changed; all three are hidden without a cache service or playlist.
     */
    private void updateCacheMenuItems() {
        boolean itemsChanged = false;
        if(audioCacheService == null || playlist == null) {
            if(downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                itemsChanged = true;
            }
            if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                itemsChanged = true;
            }
            if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                itemsChanged = true;
            }
        } else {
            // The uri and item are read once and reused for all three decisions.
            String fileUri = getCurrentFileUri();
            AudioItem currentTrack = playlist.getItem(trackIndex);
            boolean isUncachedFile = false;
            // isUncachedFile is true only for a remote track that the cache does not yet hold.
            if(currentTrack != null &&
                    currentTrack.isRemote() &&
                    !audioCacheService.isCached(fileUri)) {
                isUncachedFile = true;
            }

            if(downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean showMenuItem = isUncachedFile && isDownloadable(fileUri);
                if(isVisible != showMenuItem) {
                    downloadItem.setVisible(showMenuItem);
                    itemsChanged = true;
                }
            }

            // Cancel is offered only while DOWNLOADING. This differs from the context menu and
            // onPrepareOptionsMenu, which use isQueuedOrDownloading and also include QUEUED.
            if(cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean showMenuItem = isUncachedFile &&
                        (audioCacheService != null && audioCacheService.getStatus(fileUri) == CacheStatus.DOWNLOADING);
                if(isVisible != showMenuItem) {
                    cancelDownloadItem.setVisible(showMenuItem);
                    itemsChanged = true;
                }
            }

            if(deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean showMenuItem = audioCacheService.isCached(getCurrentFileUri());
                if(isVisible != showMenuItem) {
                    deleteItem.setVisible(showMenuItem);
                    itemsChanged = true;
                }
            }
        }

        // A single invalidation covers any number of changed items.
        if(itemsChanged) {
            supportInvalidateOptionsMenu();
        }
    }
}
