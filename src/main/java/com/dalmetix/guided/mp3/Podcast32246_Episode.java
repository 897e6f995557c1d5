/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download,
 * cancel and delete it. The activity holds no audio itself. It binds to AudioService for playback
 * and to AudioCacheService for download state and saved seek positions. Both bindings and three
 * local broadcast receivers are opened in onStart and torn down in onStop. loadTrack fills the
 * screen for one track index, and the service callbacks and receivers keep the status text, seek
 * bar, play/pause buttons and menu items in step as broadcasts arrive. Commands go to a bound
 * service instance directly, or through startService intents when it is not bound, and most UI
 * updates first check that the player's playlist and track match the playlist and trackIndex shown
 * here.
 */
package com.dalmetix.guided.mp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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

import java.util.Date;

/**
 * Extends AndromoActivity and overrides its hooks for toolbar colours, analytics titles, content
 * view, parent navigation and ad reloads. The layout is set in setContentView, and the episode
 * controls are inflated from a ViewStub in onCreate.
 */
public class Podcast32246_Episode extends AndromoActivity {

	/**
	 * Id of the owning podcast activity. It is -1 until onCreate resolves it through ActivityIds,
	 * and loadTrack later passes it to ActivityIds.getName.
	 */
	int podcastId = -1;
	
    /**
     * Index into playlist of the episode on screen, where -1 means none is loaded. loadTrack sets
     * it only after playlist.getItem returns an item, and onSaveInstanceState stores it under the
     * key "Track" so that onCreate can restore it.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true, the item is pinned to the
     * action bar.
     */
    private boolean shareEnabled = true;
    
    /**
     * Read by onCreateContextMenu for the two download items and by onPrepareOptionsMenu for the
     * download, cancel and delete items.
     */
    private static boolean downloadEnabled = true; // Set to false to disable download support.
    
    /**
     * Playlist being browsed. It comes from Podcast32246_PlaylistManager. After onServiceConnected
     * it may be the very instance AudioService holds, so its current index then follows the
     * player.
     */
    private Playlist playlist;

    /**
     * Bound player. It is null before onServiceConnected and after onServiceDisconnected or
     * onStop, so each use sits behind a null check or behind isCurrentTrackActive or
     * isPlaylistActive, which include one.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Mode used by the play button and the Play context item. It is STREAM until onStart reads it
     * from PodcastPreferences; the Stream context item passes STREAM whatever this holds.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    private TextView currentTimeText;

    private TextView totalTimeText;

    private SeekBar seekBar;

    private ProgressBar downloadProgress;

    private TextView statusText;

    /**
     * Options menu items captured in onCreateOptionsMenu. They stay null until the menu exists,
     * which is why every visibility update checks them first.
     */
    private MenuItem gotoTrackItem;

    private MenuItem downloadItem;

    private MenuItem cancelDownloadItem;

    private MenuItem deleteItem;

    private AudioServiceReceiver audioServiceReceiver;

    private FileDownloaderReceiver fileDownloaderReceiver;

    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Delivers the service broadcasts to the three receivers, which are registered in onStart and
     * unregistered in onStop.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Posts the delayed status refresh that follows a DELETED cache broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * serviceBinding is raised when bindService is called, and serviceBound once
     * onServiceConnected gets a live AudioService. Together they keep onStart and
     * startPlaybackService from binding twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    /**
     * Same pair for AudioCacheService: raised in onStart and cacheConnection, cleared in onStop.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Background colour from the toolbar swatch, painted on the controls bar and the episode
     * header.
     */
    private int toolbarColor;
    /**
     * Tint for the play/pause icons and the header and time texts. It keeps this starting value
     * until applyToolbarColor receives a colour or resolves one from the theme.
     */
    private int toolbarTint = 0xDFFFFFFF;

    private View buttonsView;

	/**
	 * Static, so all instances of this activity share one checker; isParentReachable queries it
	 * with the key "material".
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast32246_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Called with the swatch colours picked for the toolbar. The primary colour paints the
     * controls bar and the episode header. The contrast colour, or the theme text colour when it
     * is -1, tints the icons and texts through applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int contrastColor) {

        // A primary colour of -1 leaves both backgrounds unchanged, but the tint is still applied
        // below.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }

	        LinearLayout episodeLayout = findViewById(R.id.episode_header);
	        if (episodeLayout != null) {
		        episodeLayout.setBackgroundColor(toolbarColor);
	        }
        }

        applyToolbarColor(contrastColor);
    }

    /**
     * Stores the tint in toolbarTint and applies it to the play and pause images and to the five
     * header and time texts. Any view missing from the layout is skipped.
     */
    private void applyToolbarColor(int color) {

        // -1 means: take the color from the toolbar theme.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute (0), toolbarTint keeps its previous value, and that
            // value is reapplied to the views.
            if (themeResId != 0) {
                color = ThemeUtils.getColor(ThemeUtils.getTextColor(this, themeResId));
                this.toolbarTint = color;
            }
        } else {
            this.toolbarTint = color;
        }

        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentText = findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(this.toolbarTint);
        }

	    TextView statusText = findViewById(R.id.status_text);
	    if (statusText != null) {
		    statusText.setTextColor(this.toolbarTint);
	    }

        TextView timeTotalText = findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(this.toolbarTint);
        }

	    TextView trackText = findViewById(R.id.track_text);
	    if (trackText != null) {
		    trackText.setTextColor(this.toolbarTint);
	    }

	    TextView dateText = findViewById(R.id.date_text);
	    if (dateText != null) {
		    dateText.setTextColor(this.toolbarTint);
	    }
    }

    /**
     * Finds the seek bar once and caches it. onStop clears the cache so that the next call looks
     * the bar up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache service's status for the uri when it is not NONE; otherwise returns the
     * playback status passed in. Example: a DOWNLOADED file that starts playing shows DOWNLOADED,
     * not PLAYING. Without a bound cache service the status stays NONE, so activeStatus is
     * returned.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String currentUri, CacheItem.CacheStatus activeStatus) {
        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            cacheStatus = audioCacheService.getStatus(currentUri);
        }
        if (cacheStatus != CacheItem.CacheStatus.NONE) {
            // Cache statuses override playback states.
            return cacheStatus;
        }
        return activeStatus;
    }

    /**
     * Sends the play intent and makes sure the activity is bound to the player. Because the intent
     * goes through startService, the service keeps running when this activity unbinds in onStop.
     */
    private void startPlaybackService(Intent playIntent) {
        startService(playIntent);
        // While not bound, serviceBinding is raised so that onStart does not bind again while this
        // bind is pending. onServiceConnected refreshes the seek bar once it arrives.
        if (!this.serviceBound) {
            this.serviceBinding = true;
            bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Already bound, so no onServiceConnected will follow; the seek bar and buttons are
            // refreshed here instead.
            updateSeekBar();
        }
    }

    /**
     * Adds the item only if the menu has none with that id, so repeated calls for one id leave a
     * single entry.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleRes) {
        MenuItem existing = menu.findItem(itemId);
        if (existing == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleRes);
        }
    }

    /**
     * Shows the label of a cache status in the status line. STOPPED and READY clear the line
     * instead, so an idle episode shows no status text. The view is looked up once and cached in
     * statusText.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Shows free text in the status line, such as buffering, download progress or error messages.
     * The next setStatusText call replaces it.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Current seek bar value in milliseconds, or 0 when the layout has no seek bar. It becomes the
     * SEEK_TO extra of each play intent.
     */
    private int getSeekPosition() {
        int seekPos = 0;
        if (getSeekBar() != null) {
            seekPos = seekBar.getProgress();
        }
        return seekPos;
    }

    /**
     * Starts the displayed track. Local files and assets play at once. A remote non-live item
     * plays from the download cache when cached, streams when mode is STREAM, and otherwise starts
     * a download. Nothing happens for an invalid trackIndex or a live item. Where the cache
     * service is bound, the start position is stored in it first.
     */
    private void startPlayback(PlayMode mode) {

        // Is there a valid playlist?
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // A bound player is given this playlist before the intent is sent, so the TRACK_INDEX
            // extra indexes into this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }

            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {

                // Is it a local file?
                if (currentItem.isLocalFile() || currentItem.isAsset()) {
                    // The PLAY intent carries the track index, the player type 2 that the
                    // STATE_CHANGED handler filters on, and the start position in milliseconds.
                    Intent playIntent = new Intent("com.dalmetix.guided.mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.dalmetix.guided.mp3.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 2);

                    int seekPos = getSeekPosition();
                    playIntent.putExtra("com.dalmetix.guided.mp3.extra.SEEK_TO", seekPos);

                    if (audioCacheService != null) {
                        // Stores the start position so that restoreSeekProgress and updateSeekBar
                        // can show it while the player is on another track.
                        audioCacheService.setProgress(currentItem.uri, seekPos);
                    }

                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startPlaybackService(playIntent);

                // Is it a remote file?
                } else if (!currentItem.type.isLive() && currentItem.isRemote()) {
                    // A remote item needs the cache service to choose between cache, stream and
                    // download, so without it only an error toast appears.
                    if (audioCacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();

                    // Is the file in the local (download) cache?
                    } else if (audioCacheService.isCached(currentItem.uri)) {
                        Intent playIntent = new Intent("com.dalmetix.guided.mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.dalmetix.guided.mp3.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 2);

                        int seekPos = getSeekPosition();
                        playIntent.putExtra("com.dalmetix.guided.mp3.extra.SEEK_TO", seekPos);

                        audioCacheService.setProgress(currentItem.uri, seekPos);

                        // Shows PLAYING for playback from the cache, but STREAMING if the player
                        // is already streaming this same uri.
                        CacheItem.CacheStatus activeStatus = CacheItem.CacheStatus.PLAYING;
                        if (audioService != null
                                && isCurrentFile(audioService.getCurrentItem().uri)
                                && audioService.isStreaming()) {
                            activeStatus = CacheItem.CacheStatus.STREAMING;
                        }
                        setStatusText(activeStatus);
                        startPlaybackService(playIntent);

                    // If streaming, stream the file.
                    } else if (mode == PlayMode.STREAM) {
                        Intent playIntent = new Intent("com.dalmetix.guided.mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.dalmetix.guided.mp3.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 2);

                        int seekPos = getSeekPosition();
                        playIntent.putExtra("com.dalmetix.guided.mp3.extra.SEEK_TO", seekPos);

                        // audioCacheService cannot be null here, because the first remote branch
                        // handles that case.
                        audioCacheService.setProgress(currentItem.uri, seekPos);

                        // The reverse of the cached branch: shows STREAMING, but PLAYING if the
                        // player is already playing this uri from the cache.
                        CacheItem.CacheStatus activeStatus = CacheItem.CacheStatus.STREAMING;
                        if (audioService != null
                                && isCurrentFile(audioService.getCurrentItem().uri)
                                && audioService.isPlayingCached()) {
                            activeStatus = CacheItem.CacheStatus.PLAYING;
                        }
                        setStatusText(activeStatus);
                        startPlaybackService(playIntent);

                    // Otherwise, download the file.
                    } else if (canDownload(currentItem.uri)) {
                        // Reached only when mode is not STREAM and the file is not cached, and
                        // canDownload has allowed its current status.
                        String fromUri = currentItem.uri;
                        if (fromUri != null && fromUri.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                // The seek position is saved before the download starts.
                                // startDownload receives a PendingIntent from
                                // Podcast32246.buildPlayIntent for this track, built with a fresh
                                // IdGenerator id. A false return shows an error toast.
                                audioCacheService.setProgress(currentItem.uri, getSeekPosition());

                                // Start download.
                                if (!audioCacheService.startDownload(fromUri, false, true, Podcast32246.buildPlayIntent(this, playlist, trackIndex, currentItem.title, IdGenerator.nextId()))) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons and points the whole button area's click
     * listener at the matching action. Views are looked up lazily, and missing ones are skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // The whole button area toggles between play and pause.
        if (buttonsView != null) {
            // Tapping anywhere in the area pauses while playing and plays otherwise, matching the
            // visible button.
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Play button handler. It plays the displayed track in playbackMode, the mode that onStart
     * reads from the preferences.
     */
    private final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            startPlayback(playbackMode);

		    // Report analytics.
		    getActivityTitleForAnalytics();
        }
    }

    /**
     * One instance of each listener is shared by the buttons and the button area, so
     * updatePlayPauseButtons can swap them.
     */
    private PlayClickListener playListener = new PlayClickListener();

    private final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * True when a download may be offered or started for the uri. The cache service must be bound,
     * and the uri must not be QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
     */
    private boolean canDownload(String currentUri) {
        boolean canDownload = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(currentUri);
            // Example: NONE, STREAMING, PAUSED, CANCELLED or ERROR give true. DOWNLOADING gives
            // false, so a download that is already running is not requested again.
            canDownload = (cacheStatus != CacheItem.CacheStatus.QUEUED
                    && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                    && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                    && cacheStatus != CacheItem.CacheStatus.PLAYING);
        }
        return canDownload;
    }

    /**
     * Fills the screen for one playlist entry, then aligns the controls with the player. The steps
     * run in this order: text details, cache status line, download bar, saved seek position,
     * duration, menu items, and finally the player state, which overrides the cache status when
     * the player is on this track. An index with no item leaves trackIndex and the screen
     * unchanged.
     */
    private void loadTrack(int trackIndex) {
        if (playlist != null) {

            // Fetch item.
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {

                // trackIndex changes before the details are shown, because getCurrentItemUri, the
                // menu updates and isCurrentTrackActive below all read it.
                this.trackIndex = trackIndex;

                // Load details.
                String title = audioItem.title;
                String description = audioItem.description;
                String dateString = "";
                // A missing or empty pubDate leaves dateString empty, which hides the date line
                // below.
                if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
                    Date pubDate = DateParser.parse(audioItem.pubDate);
                    Date now = new Date();
                    if (pubDate != null) {
                        // Relative time measured from now, at minute resolution with abbreviated
                        // units and months. A date DateParser cannot parse is shown as its raw
                        // string.
                        dateString = DateUtils.getRelativeTimeSpanString(
                                pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        // Show the raw date string.
                        dateString = audioItem.pubDate;
                    }
                }
                String artist = "";

                // Set TextViews.
                TextView titleText = findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // Positions are shown one-based: trackIndex 0 in a playlist of 12 formats
                    // x_of_y with 1 and 12.
                    String trackString = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());

                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(dateString);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description string; an empty one is shown as
                    // it is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }

                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                if (artist != null && artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The status line is first set from the cache status, so an idle track shows its
                // download state.
                updateCacheStatus(audioItem.uri);

                // Restore prior state.
                String currentUri = audioItem.uri;

                CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
                if (audioCacheService != null) {
                    cacheStatus = audioCacheService.getStatus(currentUri);
                }
                // The download bar stays only while this uri is downloading, so a bar left over
                // from another track disappears.
                if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Shows the saved position for this uri when it is above 0.
                restoreSeekProgress(audioItem.uri);

                // A duration of 0 or less leaves the total time and the bar maximum as they were.
                // updateSeekBar sets both from the prepared player later.
                if (audioItem.duration > 0) {
                    String duration = TimeFormatter.formatSeconds(audioItem.duration);
                    setTotalTimeText(duration);
                    if (getSeekBar() != null) {
						seekBar.setMax(audioItem.duration * 1000);    // time unit is seconds, we need milliseconds
                    }
                }

                // Both menu updates find the uri through trackIndex, so they must run after it is
                // set above.
                updateGotoMenuItem();
                updateDownloadMenuItems();

                // Unless the player is on this track, the buttons and status keep whatever the cache status
                // set above.
                if (audioService != null) {

                    // The pause button shows only while the player is playing this very track;
                    // another track of the same playlist shows play.
                    boolean playing = audioService.isPlaying() && isCurrentTrackActive();
                    updatePlayPauseButtons(playing);

                    // For a player on another track the state is null, which matches no branch
                    // below, so the status set from the cache remains.
                    AudioService.PlaybackState pbState = isCurrentTrackActive() ? audioService.getState() : null;

                    if (pbState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();

                        // Playing: blinking stops, and a recorded cache status is shown in place
                        // of PLAYING through resolveCacheStatus.
                        setStatusText(resolveCacheStatus(getCurrentItemUri(), CacheItem.CacheStatus.PLAYING));

                    } else if (pbState == AudioService.PlaybackState.Paused) {
                        // Paused: the current time blinks and PAUSED is shown.
                        startBlinking();

                        setStatusText(CacheItem.CacheStatus.PAUSED);

                    } else if (pbState == AudioService.PlaybackState.Stopped) {
                        // Stopped: the bar and time return to 0:00, and the cache status is shown,
                        // or blank when none is recorded.
                        resetSeekBar();
                        stopBlinking();

                        setStatusText(resolveCacheStatus(getCurrentItemUri(), CacheItem.CacheStatus.STOPPED));

                    } else if (pbState == AudioService.PlaybackState.Preparing) {
                        // Preparing: buffering is shown only for a remote file that is not in the
                        // cache.
                        stopBlinking();

                        if (playlist != null) {
                            AudioItem currentAudioItem = playlist.getItem(trackIndex);
                            if (currentAudioItem != null
                                    && currentAudioItem.isRemote()
                                    && (audioCacheService == null
                                    || !audioCacheService.isCached(currentAudioItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                // Report analytics.
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityIds.getName(this, podcastId)).append(")");
            }
        }
    }

    /**
     * True when the bound player holds a playlist the same as this one, whatever track it is on.
     * Stop, rewind and track-change handling use it.
     */
    private boolean isPlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * True for QUEUED or DOWNLOADING; false when the cache service is not bound.
     */
    private boolean isQueuedOrDownloading(String currentUri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(currentUri);
            return (cacheStatus == CacheItem.CacheStatus.QUEUED
                    || cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
        }
        return false;
    }

    /**
     * Stricter than isPlaylistActive, because the player must also be on the displayed trackIndex.
     * Updates that reflect live playback are gated on it.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null
                && playlist != null
                && playlist.isSame(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Compares a uri from a broadcast with the displayed item's uri. Null and empty values return
     * false, so an empty extra cannot match the empty string getCurrentItemUri returns when no
     * item exists.
     */
    private boolean isCurrentFile(String filename) {
        String currentItemUri = getCurrentItemUri();
        return filename != null
                && filename.length() > 0
                && filename.equals(currentItemUri);
    }

    /**
     * Pauses only when the player is on the displayed track. The cache status is set to PAUSED
     * before the PAUSE intent is sent through startService.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            if (playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {

                // Update status.
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentItemUri(), CacheItem.CacheStatus.PAUSED);
                }

                // Pause playback.
                Intent pauseIntent = new Intent("com.dalmetix.guided.mp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Shows the cache status for the uri. Without the cache service the status line is left as it
     * is.
     */
    private void updateCacheStatus(String currentUri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(currentUri);
            setStatusText(cacheStatus);
        }
    }

    /**
     * Uri of the displayed item, or an empty string when there is no playlist or no item at
     * trackIndex. Broadcast handlers compare against it to ignore other files.
     */
    private String getCurrentItemUri() {
        String currentUri = "";
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                currentUri = currentItem.uri;
            }
        }
        return currentUri;
    }

    /**
     * Puts the stored position for the uri on the bar and the time text. A stored value of 0 or
     * less leaves both untouched, so this method never moves the bar back to 0.
     */
    private void restoreSeekProgress(String currentUri) {
        if (audioCacheService != null) {
            int seekPos = audioCacheService.getProgress(currentUri);
            if (seekPos > 0) {
                getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(seekPos);

                    String currentTime = TimeFormatter.formatMillis(seekPos);
                    setCurrentTimeText(currentTime);
                }
            }
        }
    }

    /**
     * Hides the download progress bar, looking it up once and caching it in downloadProgress.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setTotalTimeText(String durationString) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(durationString);
        }
    }

    /**
     * Shows the go-to-current-track item only when the player holds this playlist but the
     * playlist's current index differs from the displayed track. The menu is invalidated only when
     * the item's visibility changes.
     */
    private void updateGotoMenuItem() {
        boolean visible = false;
        if (gotoTrackItem != null) {
            visible = gotoTrackItem.isVisible();
            // Example: the playlist's current index is 3 while the screen shows index 1, so
            // shouldBeVisible is true. Choosing the item calls loadTrack(3).
            boolean shouldBeVisible = (audioService != null
                    && trackIndex != -1
                    && isPlaylistActive()
                    && !(playlist != null && playlist.getCurrentIndex() == trackIndex));
            if (visible != shouldBeVisible) {
                gotoTrackItem.setVisible(shouldBeVisible);
                visible = shouldBeVisible;

                // Rebuilds the options menu, which makes onPrepareOptionsMenu run against the new
                // state.
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setCurrentTimeText(String currentTimeString) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTimeString);
        }
    }

    /**
     * Matches the visibility of the download, cancel and delete items to the cache state of the
     * displayed uri, and invalidates the options menu once if any of them changed. Without the
     * cache service or a playlist, all three are hidden.
     */
    private void updateDownloadMenuItems() {
        boolean changed = false;
        if (audioCacheService != null && playlist != null) {

            // Fetch menu items states.
            String currentUri = getCurrentItemUri();

            // downloadable means a remote item not yet in the cache. Local files and cached files
            // get neither download nor cancel.
            boolean downloadable = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote()) {
                if (!audioCacheService.isCached(currentUri)) {
                    downloadable = true;
                }
            }

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean showDownloadButton = downloadable && canDownload(currentUri);
                if (visible != showDownloadButton) {
                    downloadItem.setVisible(showDownloadButton);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel is shown for a downloadable file whose status is DOWNLOADING.
                boolean showCancelButton = downloadable
                        && (audioCacheService != null
                        && audioCacheService.getStatus(currentUri) == CacheItem.CacheStatus.DOWNLOADING);
                if (visible != showCancelButton) {
                    cancelDownloadItem.setVisible(showCancelButton);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete is shown for any cached file.
                boolean showDeleteButton = audioCacheService.isCached(getCurrentItemUri());
                if (visible != showDeleteButton) {
                    deleteItem.setVisible(showDeleteButton);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        // One invalidate covers all changes, so the menu is not rebuilt once per item.
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Puts the bar at 0 and the current time at 0:00; used when the player reports Stopped.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Blinks the current time while paused.
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {

        // Flips on each run. Starting from false, the first run hides the time, the next shows it,
        // and so on.
        private boolean timeVisible;

        @Override
        public void run() {
            // Does nothing until setCurrentTimeText has looked up and cached the view.
            if (currentTimeText != null) {
                int visibility = View.INVISIBLE;
                if (timeVisible) {
                    visibility = View.VISIBLE;
                }
                currentTimeText.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar, the time texts, the seek listener and the buttons from the player.
     * With the player prepared on this track, it shows the live position and duration in
     * milliseconds; otherwise it shows the position saved in the cache service. Does nothing
     * without a seek bar or a bound player.
     */
    private void updateSeekBar() {
        // Looks the bar up again on every call instead of relying on getSeekBar's cached value.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {

            // Update current time.
            boolean thisTrackActive = this.playlist != null
                    && this.playlist.isSame(this.audioService.getPlaylist())
                    && this.audioService.currentTrackIndex == this.trackIndex;

            if (this.audioService.isPrepared() && thisTrackActive) {
                // Update current time.
                this.seekBar.setMax(this.audioService.getDuration());
                // A position of 0 or less is shown as 0:00 instead of being formatted.
                int currentPosition = this.audioService.getPosition();
                String currentTime = "0:00";
                if (currentPosition > 0) {
                    this.seekBar.setProgress(currentPosition);
                    currentTime = TimeFormatter.formatMillis(currentPosition);
                } else {
                    this.seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);
                // A duration of 0 or less is shown as a total of 0:00.
                int totalTime = this.audioService.getDuration();
                String totalTimeString = "0:00";
                if (totalTime > 0) {
                    totalTimeString = TimeFormatter.formatMillis(totalTime);
                }
                setTotalTimeText(totalTimeString);

                if (this.audioService.isPlaying()) {
                    // Starts the one-second progress loop while playing; progressUpdater reposts
                    // itself as long as the player keeps playing.
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }

            } else {
                // Player not prepared or on another track: shows the stored position for the
                // displayed uri, or 0 when none is stored.
                AudioItem audioItem = null;
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(this.trackIndex);
                }
                if (this.audioCacheService != null && audioItem != null) {
                    int currentPosition = this.audioCacheService.getProgress(audioItem.uri);
                    String currentTime = "0:00";
                    if (currentPosition > 0) {
                        this.seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.formatMillis(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                } else {
                    // With no cache service or no item, the bar goes to 0 but the time text is
                    // left as it was.
                    this.seekBar.setProgress(0);
                }
            }
            // A new listener is installed on each call and replaces the one set before.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act on the player. Programmatic setProgress calls from
                    // progressUpdater and the receivers arrive with fromUser false, so they do not
                    // send seeks back.
                    if (fromUser && audioService != null) {

                        // Courtesy check.
                        boolean thisTrackActive = playlist != null
                                && playlist.isSame(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;
                        // The player is moved only when it is on this track. Otherwise the drag
                        // changes just the stored position, which startPlayback then sends as
                        // SEEK_TO.
                        if (thisTrackActive) {
                            audioService.seekTo(progress);
                        }

                        String currentTime = TimeFormatter.formatMillis(progress);
                        setCurrentTimeText(currentTime);

                        // Update cache.
                        if (audioCacheService != null) {
                            // Storing the position keeps it for restoreSeekProgress and for the
                            // next play intent.
                            audioCacheService.setProgress(getCurrentItemUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // noop
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // noop
                }
            });
            // The buttons show whether the player is playing this very track.
            this.updatePlayPauseButtons(this.audioService.isPlaying() && thisTrackActive);
        }
    }

    /**
     * Starts the repeating blink of the current time used while paused.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops blinking and forces the time visible, so a run that left it hidden does not keep it
     * hidden. Skipped while currentTimeText has never been looked up, since the blinker has hidden
     * nothing then.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One tick of the progress loop. While the player is playing or paused and on this track, it
     * copies the position to the bar and the time text. It reposts itself after 1000 ms only while
     * playing, so a pause ends the loop after one more update.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                // A player in any other state ends the loop without an update.
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean thisTrackActive = playlist != null
                            && playlist.isSame(audioService.getPlaylist())
                            && audioService.currentTrackIndex == trackIndex;

                    if (thisTrackActive) {
                        int currentPosition = audioService.getPosition();

                        String currentTime = "0:00";
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            currentTime = TimeFormatter.formatMillis(currentPosition);
                        } else {
                            seekBar.setProgress(0);
                            currentTime = "0:00";
                        }
                        setCurrentTimeText(currentTime);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles the AudioService binding. It takes the service from the binder and refreshes the
     * seek bar, then reconciles the playlists: an empty or idle player takes this playlist, a
     * player holding the same playlist lends its instance, and a player busy with another playlist
     * keeps it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            // The reference can yield null, in which case serviceBound stays false and nothing
            // else happens.
            audioService = (AudioService) binder.serviceReference.get();

            if (audioService == null) {
                return;
            }
            serviceBound = true;

            updateSeekBar();

            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty player takes this playlist together with the player type that all
                // intents from this screen use.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {

                    // Hand this playlist to the player.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                } else if (playlist.isSame(currentPlaylist)) {
                    // Sharing one instance lets playlist.getCurrentIndex follow the player, which
                    // the goto item and the STATE_CHANGED filter rely on.
                    playlist = currentPlaylist;
                } else {

                    // If not playing, hand this playlist to the player.
                    if (!(currentPlaylist.state == AudioService.PlaybackState.Preparing
                            || currentPlaylist.state == AudioService.PlaybackState.Playing
                            || currentPlaylist.state == AudioService.PlaybackState.Paused)) {

                        // The other playlist is replaced only when its state is not Preparing,
                        // Playing or Paused, so an episode in progress there is not cut off.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Menu items that depend on the player, such as go to current track, are
                // recomputed.
                supportInvalidateOptionsMenu();

                if (audioService != null) { // re-check
                    // Returning to a paused track restarts the blinking time, provided the
                    // playlist's current item matches the item the player holds.
                    if (playlist.getCurrentIndex() == trackIndex
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        AudioItem currentAudioItem = playlist.getCurrentItem();
                        if (currentAudioItem != null) {
                            if (currentAudioItem.matches(audioService.getCurrentItem())) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else {
                // With no playlist of its own, the activity adopts the player's playlist, but only
                // if the player type is 2 and this class name equals the playlist's className or
                // contains its classNameFragment. It then shows the player's current track.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0) {
                    if (audioService.playerType == 2) { // player type

                        String clientClassName = Podcast32246_Episode.this.getClass().getName();
                        if (clientClassName.equals(currentPlaylist.className)
                                || clientClassName.contains(currentPlaylist.classNameFragment)) { // class check

                            Podcast32246_Episode.this.playlist = currentPlaylist;
                            loadTrack(Podcast32246_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The reference is cleared, so every guarded call treats the player as absent.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Binds to AudioCacheService. It selects the shared cache file, then passes the per-podcast
     * file to mergeCache before any status or seek position is read.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            // The cache service may be null here; cacheBound is still raised, and everything below
            // is skipped.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeCache("Podcast32246_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);

                        // When the player is on this track, the live position shown by
                        // updateSeekBar is kept; otherwise the stored position is shown.
                        boolean thisTrackActive = audioService != null
                                && playlist.isSame(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;
                        if (!thisTrackActive) {
                            restoreSeekProgress(audioItem.uri);
                        }
                    }

                    // Menu items are updated only once a playlist is loaded.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the reference cleared, canDownload returns false and the menus hide their
            // download items on the next update.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Handles player broadcasts: state changes, position updates, track changes and errors. Most
     * branches first check that the broadcast concerns the displayed episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.dalmetix.guided.mp3.broadcast.STATE_CHANGED".equals(intent.getAction())) {

                String stringState = intent.getStringExtra("com.dalmetix.guided.mp3.extra.STATE");
                int playerType = intent.getIntExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.dalmetix.guided.mp3.extra.CURRENT_ITEM");
                // A state counts here only if it comes from player type 2, this playlist's current
                // index is the displayed track, and the broadcast item matches the playlist's
                // current item.
                if (playerType == 2
                        && playlist != null
                        && audioItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioItem.matches(playlist.getCurrentItem())) {

                    // The STATE extra holds the name of a PlaybackState constant and is parsed
                    // with valueOf.
                    boolean isPlaying = AudioService.PlaybackState.valueOf(stringState) == AudioService.PlaybackState.Playing;
                    updatePlayPauseButtons(isPlaying);

                    if (AudioService.PlaybackState.valueOf(stringState) == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        CacheItem.CacheStatus cacheStatus = resolveCacheStatus(getCurrentItemUri(), CacheItem.CacheStatus.PLAYING);
                        setStatusText(cacheStatus);
                        // The player may now be on a track other than the one shown, so the goto
                        // item is recomputed.
                        updateGotoMenuItem();

                    } else if (AudioService.PlaybackState.valueOf(stringState) == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheItem.CacheStatus.PAUSED);

                    } else if (AudioService.PlaybackState.valueOf(stringState) == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        CacheItem.CacheStatus cacheStatus = resolveCacheStatus(getCurrentItemUri(), CacheItem.CacheStatus.STOPPED);
                        setStatusText(cacheStatus);

                    } else if (AudioService.PlaybackState.valueOf(stringState) == AudioService.PlaybackState.Preparing) {
                        stopBlinking();

                        if (playlist != null) {
                            AudioItem currentAudioItem = playlist.getItem(trackIndex);
                            if (currentAudioItem != null
                                    && currentAudioItem.isRemote()
                                    && (audioCacheService == null
                                    || !audioCacheService.isCached(currentAudioItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                } else {
                    // The state concerns another track or player, so this screen shows idle,
                    // stopped controls; the bar keeps its position.

                    updatePlayPauseButtons(false);

                    stopBlinking();
                }
            } else if ("com.dalmetix.guided.mp3.broadcast.POSITION_CHANGED".equals(intent.getAction())) {
                // Courtesy check.
                String currentFile = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILE");
                // Position broadcasts for other files are ignored.
                boolean thisFileActive = isCurrentFile(currentFile);
                if (thisFileActive) {
                    int currentPosition = intent.getIntExtra("com.dalmetix.guided.mp3.extra.SEEK_POSITION", 0);

                    getSeekBar();
                    if (seekBar != null) {
                        // A setProgress from code reaches the seek listener with fromUser false,
                        // so the player is not sent a seek back.
                        seekBar.setProgress(currentPosition);

                        String currentTime = TimeFormatter.formatMillis(currentPosition);
                        setCurrentTimeText(currentTime);
                    }

                    // Update cache.
                    if (audioCacheService != null) {
                        // Each position update is stored, so the position outlives this screen.
                        audioCacheService.setProgress(currentFile, currentPosition);
                    }
                }
            } else if ("com.dalmetix.guided.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intent.getAction())) {
                // Now-playing text is not shown.
            } else if ("com.dalmetix.guided.mp3.broadcast.TRACK_CHANGED".equals(intent.getAction())) {
                // The default -1 is passed on to loadTrack when no index is sent. Reloading is
                // skipped when the index already matches or the player is on another playlist.
                int newTrackIndex = intent.getIntExtra("com.dalmetix.guided.mp3.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.dalmetix.guided.mp3.broadcast.ERROR".equals(intent.getAction())) {
                // A player error shows the ERROR status while the player is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles download broadcasts for the displayed uri: progress text and bar, cancellation and
     * errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dalmetix.guided.mp3.FileDownloader.broadcast.PROGRESS".equals(intent.getAction())) {
                // Courtesy check.
                String fromUri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
                // Only progress for the displayed item's uri is shown.
                boolean thisUriActive = fromUri != null
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentItemUri());
                if (thisUriActive) {
                    long progressBytes = intent.getLongExtra("com.dalmetix.guided.mp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.dalmetix.guided.mp3.extra.TOTAL_BYTES", 0);
                    // With a known size, the text shows done and total, and the bar tracks
                    // kilobytes. With a size of 0, only the bytes done are shown, and the bar is
                    // left as it is.
                    if (totalBytes > 0) {
                        String progressMessage =
                                TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progressMessage);

                        int progressKb = TimeFormatter.toKilobytes(progressBytes);
                        int totalKb = TimeFormatter.toKilobytes(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKb);
                            downloadProgress.setProgress(progressKb);
                            // Example: 512 of 2048 kilobytes fills a quarter of the visible bar.
                            // Once progress reaches the total, the bar is hidden.
                            downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String progressMessage =
                                TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progressMessage);
                    }
                    // Progress can change which menu items apply, such as cancel while
                    // downloading.
                    updateDownloadMenuItems();
                }
            } else if ("com.dalmetix.guided.mp3.FileDownloader.broadcast.CANCELLED".equals(intent.getAction())) {
                // Courtesy check.
                String fromUri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
                boolean thisUriActive = fromUri != null
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentItemUri());
                if (thisUriActive) {
                    // A cancelled download shows CANCELLED, hides the bar and brings back the
                    // download item.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);

                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("com.dalmetix.guided.mp3.FileDownloader.broadcast.ERROR".equals(intent.getAction())) {
                // Courtesy check.
                String fromUri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
                boolean thisUriActive = fromUri != null
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentItemUri());
                if (thisUriActive) {
                    String errorMessage = intent.getStringExtra("com.dalmetix.guided.mp3.extra.ERROR_MESSAGE");
                    // A message from the downloader is placed inside error_message; without one,
                    // the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts: cache file loads, download start and finish, deletion,
     * cancellation, errors and status changes. Each branch acts only for the displayed uri or for
     * the two cache files this screen uses.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dalmetix.guided.mp3.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                String filename = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILENAME");
                // Only the shared cache file and this podcast's file, the two selected in onStart
                // and cacheConnection, trigger a menu refresh.
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast32246_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.DOWNLOADING".equals(intent.getAction())) {
                // Courtesy check.
                String fromUri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
                boolean thisUriActive = fromUri != null
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentItemUri());
                if (thisUriActive) {
                    updateDownloadMenuItems();
                }
            } else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.DOWNLOADED".equals(intent.getAction())
                    || "com.dalmetix.guided.mp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intent.getAction())) {
                // Courtesy check.
                String fromUri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
                boolean thisUriActive = fromUri != null
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentItemUri());
                if (thisUriActive) {
                    // Once the file is downloaded or already cached, the bar is hidden, and the
                    // menus show delete in place of download.
                    hideDownloadProgress();
                    updateDownloadMenuItems();

                    // Update UI.
                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                    // Update cache.
                    if (fromUri != null && audioCacheService != null && playlist != null) {
                        // -1 marks "player not on this track": only the status is updated. Otherwise the
                        // player's current position is stored with it.
                        int seekPosition = -1;
                        if (isCurrentTrackActive()) {
                            // Retrieve current seek position
                            seekPosition = audioService.getPosition();
                        }
                        if (seekPosition != -1) {
                            audioCacheService.setProgressStatus(fromUri, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.DELETED".equals(intent.getAction())) {
                // Courtesy check.
                String fromUri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
                boolean thisUriActive = fromUri != null
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentItemUri());
                if (thisUriActive) {

                    // Show the deleted message first.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // After a delay, update status based on the current playback state.
                    if (handler != null) {
                        // The deleted message stays for 4500 ms. The status is then recomputed,
                        // preferring PLAYING or PAUSED from the player over the cache status, and
                        // the menu is refreshed.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The player is checked when the task fires, so a player unbound
                                // during the delay falls back to the cache status.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(getCurrentItemUri());
                                        setStatusText(cacheStatus);
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(getCurrentItemUri());
                                        setStatusText(cacheStatus);
                                    }
                                }

                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }

                    // A toast confirms the deletion in addition to the status line.
                    Toast.makeText(Podcast32246_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.CANCELLED".equals(intent.getAction())) {
                // Courtesy check.
                String fromUri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
                boolean thisUriActive = fromUri != null
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentItemUri());
                if (thisUriActive) {
                    // A cancellation from the cache side shows CANCELLED and brings back the
                    // download item.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                // Courtesy check.
                String fromUri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILE");
                // Error broadcasts carry the uri in the FILE extra rather than in FROM_URI.
                boolean thisUriActive = fromUri != null
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentItemUri());
                if (thisUriActive) {
                    String errorMessage = intent.getStringExtra("com.dalmetix.guided.mp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction())) {
                // Courtesy check.
                String filename = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILE");
                boolean thisFileActive = filename != null
                        && filename.length() > 0
                        && filename.equals(getCurrentItemUri());
                if (thisFileActive) {
                    String statusCode = intent.getStringExtra("com.dalmetix.guided.mp3.extra.STATUS");
                    if (statusCode != null) {
                        // STATUS holds the name of a CacheStatus constant; a null extra is
                        // ignored.
                        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(statusCode);
                        setStatusText(cacheStatus);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

	/**
	 * Inflates the controls, wires the play/pause buttons and their context menu, resolves the
	 * podcast id and restores trackIndex. onStart then loads the playlist, binds the services and
	 * registers the receivers.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast32246_activity_title);

        // The controls come from a ViewStub replaced by episode_controls; if nothing is inflated,
        // the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
	        stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID lets the inflated layout keep the root id defined in episode_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
	            stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playListener);
            // Registering the buttons and the button area lets a long press open the menu built in
            // onCreateContextMenu.
            registerForContextMenu(this.playButton);
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseListener);
            registerForContextMenu(this.pauseButton);
        }

        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            registerForContextMenu(this.buttonsView);
        }

		// Resolved from the class name of the Podcast32246 activity.
		if (this.podcastId == -1) {
			this.podcastId = ActivityIds.getActivityId(this, "com.dalmetix.guided.mp3.Podcast32246");
		}

        if (savedInstanceState != null) {

            // Restore value of members from saved state
            int trackIndex = savedInstanceState.getInt("Track");
            // getInt returns 0 when the key is missing. The restored index is kept even without a
            // playlist, and onStart loads it later.
            this.trackIndex = trackIndex;
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // Load intent and display file contents.
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // TRACK_INDEX defaults to -1 when the intent lacks it, and loadTrack ignores
                // indexes with no item.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                // Get playlist instance.
                this.playlist = Podcast32246_PlaylistManager.getCurrentPlaylist();

                // Load the track.
                loadTrack(trackIndex);
            }
        }

		// Load ad
		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));

        // Volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set colors of play/pause buttons.
        this.applyToolbarColor(-1);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Asks the shared checker whether a parent screen is reachable under the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Reuses this instance for a new episode request. The new intent replaces the stored one, the
	 * manager's playlist replaces the current one unless it is null, and a TRACK_INDEX other than
	 * -1 is loaded.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {

			// Save the new intent so it can be fetched via getIntent()
			setIntent(intent);

            // Get new playlist instance.
            Playlist newPlaylist = Podcast32246_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                this.playlist = newPlaylist;
            }

            // Load the track.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
		}
	}

	/**
	 * Builds the long-press menu from the cache and player state of the displayed track, and adds
	 * nothing unless the cache service is bound and a playlist is loaded. A remote uncached file
	 * gets download, cancel, stream, pause and stop as they apply; any other file gets play, pause
	 * and stop.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

		menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (this.audioCacheService != null && this.playlist != null) {

            boolean downloadable = false;
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            if (audioItem != null && audioItem.isRemote()) {
                if (!this.audioCacheService.isCached(getCurrentItemUri())) {
                    downloadable = true;
                }
            }

            if (downloadable) {

                // The download items also need downloadEnabled and a status that canDownload
                // allows.
                if (downloadEnabled && this.canDownload(getCurrentItemUri())) {
                    addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
                }
                // Cancel is offered while the download is queued or running.
                if (this.isQueuedOrDownloading(getCurrentItemUri())) {
                    addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Offer streaming unless the file is already streaming, downloading, downloaded or active.
                String currentUri = getCurrentItemUri();
                boolean streamable = false;
                if (this.audioCacheService != null) {
                    CacheItem.CacheStatus cacheStatus = this.audioCacheService.getStatus(currentUri);
                    // Example: a file with status NONE or CANCELLED can be streamed. One that is
                    // STREAMING, PAUSED or PLAYING is not offered streaming again.
                    streamable = cacheStatus != CacheItem.CacheStatus.STREAMING
                            && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                            && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                            && cacheStatus != CacheItem.CacheStatus.PLAYING
                            && cacheStatus != CacheItem.CacheStatus.PAUSED;
                }
                if (streamable) {
                    addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                }

                // Pause needs the player on this track and playing; stop needs it on this track
                // and either playing or paused.
                if (isCurrentTrackActive() && this.audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }

            } else if (this.audioService == null) {

                // Add a menu option to play the file, starting AudioService.
                if (!(isCurrentTrackActive() && audioService.isPlaying())) {
                    // With no bound player isCurrentTrackActive is false, so the play item is
                    // always added in this branch.
                    addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }

            } else {

                // Add a menu option to play the file.
                if (!(isCurrentTrackActive() && this.audioService.isPlaying())) {
                    // Play is left out only while this track is playing.
                    addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }

                // If playing, add a menu option to pause the current track.
                if (isCurrentTrackActive() && this.audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }

                // Add a menu option to stop playback if the current track is playing or paused.
                if (isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears when the bar is past 0.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0) {
                    addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_REWIND_ITEM, R.string.audio_context_menu_rewind);
                }
            }

            // Delete appears for any cached file, whichever branch ran above.
            if (this.audioCacheService.isCached(getCurrentItemUri())) {
                addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Carries out the context menu choice. Cache actions call the bound cache service, or start it
     * with an intent carrying the request when it is not bound. Player actions go through
     * startPlayback, pausePlayback or STOP intents.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {

            // Download and play
            case Podcast32247.CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (this.playlist != null) {
                    AudioItem currentItem = this.playlist.getItem(this.trackIndex);
                    if (currentItem != null) {
                        if (this.audioCacheService != null) {
                            // A PendingIntent for this track, built with a fresh IdGenerator id,
                            // is handed to startDownload together with the uri.
                            PendingIntent autoplayIntent =
                                    Podcast32246.buildPlayIntent(this, this.playlist, this.trackIndex, currentItem.title, IdGenerator.nextId());
                            this.audioCacheService.startDownload(getCurrentItemUri(), false, true, autoplayIntent);
                        } else {

                            // Start the cache service with a download request.
                            PendingIntent autoplayPendingIntent = Podcast32246.buildPlayIntent(this, this.playlist, this.trackIndex, currentItem.title, IdGenerator.nextId());
                            // When the service is not bound, the DOWNLOAD action carries AUTOPLAY
                            // true and the same kind of PendingIntent, and is sent through
                            // startService.
                            intent = new Intent("com.dalmetix.guided.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", getCurrentItemUri());
                            intent.putExtra("com.dalmetix.guided.mp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.dalmetix.guided.mp3.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                            startService(intent);
                        }

                        // Report analytics.
                        getActivityTitleForAnalytics();
                    }
                }

                return true;
            }

            // Download
            case Podcast32247.CONTEXT_MENU_DOWNLOAD_ONLY:
            {

                // Download only: no PendingIntent is passed, and the AUTOPLAY extra is false when
                // the service has to be started.
                if (this.audioCacheService != null) {

                    // Download the file to a local cache.
                    this.audioCacheService.download(getCurrentItemUri(), false);

                } else {

                    // Start the cache service with a download request.
                    intent = new Intent("com.dalmetix.guided.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", getCurrentItemUri());
                    intent.putExtra("com.dalmetix.guided.mp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            // Cancel download
            case Podcast32247.CONTEXT_MENU_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound service; otherwise this choice does nothing.
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentItemUri());
                }

                return true;
            }

            // Delete
            case Podcast32247.CONTEXT_MENU_DELETE: {
                // Deletion calls the service directly when it is bound, or sends a DELETE intent
                // for the uri; the DELETED broadcast then updates the screen.
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentItemUri());
                } else {

                    // Start the cache service with a delete request.
                    intent = new Intent("com.dalmetix.guided.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", getCurrentItemUri());
                    startService(intent);
                }
                return true;
            }

            // Stream
            case Podcast32247.CONTEXT_MENU_STREAM: {
		        // Stream passes STREAM whatever the preferred playbackMode is.
		        startPlayback(PlayMode.STREAM);

                // Report analytics.
	            getActivityTitleForAnalytics();

                return true;
            }

            // Play
            case Podcast32247.CONTEXT_MENU_PLAY: {
		        startPlayback(playbackMode);

                // Report analytics.
	            getActivityTitleForAnalytics();

                return true;
            }

            // Pause
            case Podcast32247.CONTEXT_MENU_PAUSE: {
                // pausePlayback checks the same condition again before acting.
                if (isCurrentTrackActive()) {

                    // Pause playback.
                    pausePlayback();
                }
                return true;
            }

            // Stop
            case Podcast32247.CONTEXT_MENU_STOP: {
                // Stop requires only that the player hold this playlist, not that it be on the
                // displayed track.
                if (isPlaylistActive()) {

                    // Stop playback.
                    intent = new Intent("com.dalmetix.guided.mp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            // Rewind
            case Podcast32247.CONTEXT_MENU_REWIND_ITEM: {
                if (isPlaylistActive()) {
                    // Seeks the player to 0 and stores 0 for the playlist's current item, which is
                    // the player's track and can differ from the one displayed.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    // Update seek bar and current time of displayed track.
                    getSeekBar();
                    // The displayed bar moves to 0 only when the player is on the displayed track.
                    if (seekBar != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {

		Podcast32246_Episode.this.finish();

        super.onBackPressed();
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Inflates the options menu and keeps the items that updateGotoMenuItem,
	 * updateDownloadMenuItems and onPrepareOptionsMenu toggle.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu items for use in the action bar.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);

		// Share is either pinned to the action bar with its icon, or removed from the menu.
		if (shareEnabled) {
			// Share button
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Recomputes item visibility each time the menu is shown or invalidated.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

        if (this.gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSame(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Go to current track shows when the player holds this playlist and the current
                // index is set and differs from the displayed track.
                this.gotoTrackItem.setVisible(playlistActive && currentIndex != -1 && currentIndex != this.trackIndex);
            } else {
                this.gotoTrackItem.setVisible(false);
            }
        }

        // The download-related items need downloadEnabled, the cache service and a playlist;
        // without these, all three are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String currentUri = getCurrentItemUri();

            boolean downloadable = false;
            AudioItem audioItem = playlist.getItem(this.trackIndex);
            if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(currentUri)) {
                downloadable = true;
            }

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(currentUri));
            }
            if (cancelDownloadItem != null) {
                // Cancel shows for a remote uncached file while its download is queued or running.
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isCached(getCurrentItemUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Handles options menu choices. Share breaks out to the startActivity call at the end, while
	 * every other case returns inside the switch.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Process the user's menu selection.
		Intent intent;
		switch (item.getItemId()) {

            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    // If the playlist has no current index, a toast appears instead of a track
                    // change.
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.download:
            {

                // Same download path as the context menu's download-only item.
                if (this.audioCacheService != null) {

                    // Download the file to a local cache.
                    this.audioCacheService.download(getCurrentItemUri(), false);

                } else {

                    // Start the cache service with a download request.
                    intent = new Intent("com.dalmetix.guided.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", getCurrentItemUri());
                    intent.putExtra("com.dalmetix.guided.mp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case R.id.cancel_download:
            {
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentItemUri());
                }

                return true;
            }

            case R.id.delete:
            {
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentItemUri());
                } else {

                    // Start the cache service with a delete request.
                    intent = new Intent("com.dalmetix.guided.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", getCurrentItemUri());
                    startService(intent);
                }
                return true;
            }

            case R.id.rewind: {
                // Same behaviour as the rewind context item: player seek, stored 0, and the bar
                // moved only for the active track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    // Update seek bar and current time of displayed track.
                    getSeekBar();
                    if (seekBar != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }

            case R.id.stop: {
                // STOP is sent only when the player holds this playlist.
                if (isPlaylistActive()) {

                    // Stop playback.
                    intent = new Intent("com.dalmetix.guided.mp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

			// Builds plain text from the title, then artist, album and publish date in
			// parentheses, then the uri, and wraps the result in listening_to. Without a playlist,
			// the activity title is shared.
			case R.id.share: {

				// Build sharing string.
				String contentString = getTitle().toString();
				if (playlist != null) {
					String shareText = "";
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						String title = currentItem.title;
						String author = currentItem.artist;
						String channel = currentItem.album;
						String pubDateString = currentItem.pubDate;
						
						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasChannel = channel != null && channel.length() > 0;
						boolean hasPubDate = pubDateString != null && pubDateString.length() > 0;
						
						// Example: title "Episode 5", no artist, album "Weekly Show" and a
						// parseable date give "Episode 5 (Weekly Show, <formatted date>) <uri>". A
						// date that fails to parse is left out, but the parentheses stay.
						if (hasAuthor || hasChannel || hasPubDate) {
							title += " (";
							if (hasAuthor) {
								title += author;
								if (hasChannel) {
						    		title += ", " + channel;
								}
								if (hasPubDate) {
						    		Date pubDate = DateParser.parse(pubDateString);
						    		if (pubDate != null) {
						    			title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
						    				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						    		}
								}
							} else if (hasChannel) {
								title += channel;
								if (hasPubDate) {
						    		Date pubDate = DateParser.parse(pubDateString);
						    		if (pubDate != null) {
						    			title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
						    				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						    		}
								}
							} else if (hasPubDate) {
					    		Date pubDate = DateParser.parse(pubDateString);
					    		if (pubDate != null) {
					    			title += DateUtils.formatDateTime(this, pubDate.getTime(),
					    				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					    		}
							}
							title += ")";
						}
						
						shareText = title + " " + currentItem.uri;
					}
					// With a playlist but no item at trackIndex, the shared text is empty.
					contentString = shareText;
				}

				// Set up intent.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, contentString));
			}
				// Only share reaches the startActivity below, and it sets the intent on the way.
				break;

            // Settings
			case R.id.preferences: {
				// Opens the podcast preferences; a changed play mode takes effect at the next
				// onStart.
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}

			default:
				return super.onOptionsItemSelected(item);
		}

		startActivity(intent);
		return true;
	}
	
	/**
	 * Loads the playlist and track, reads the play mode, binds both services, registers the
	 * receivers and refreshes the seek bar. onStop undoes the bindings and registrations, so each
	 * visible period has its own connections.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        // The manager is asked only when no playlist is held, so a playlist adopted from the
        // player survives a stop and restart.
        if (this.playlist == null) {
            this.playlist = Podcast32246_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            // A trackIndex already known, kept or restored in onCreate, takes precedence over the
            // intent's TRACK_INDEX.
            if (this.trackIndex != -1) {
                loadTrack(this.trackIndex);
            } else {
                // Load intent and display file contents.
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Read playback mode.
        this.playbackMode = PodcastPreferences.getDefaultPlayMode(this);
 
		// Bind to the audio player service.
        if (!this.serviceBound && !this.serviceBinding) {
            // The player is bound without startService. BIND_AUTO_CREATE creates it for the
            // binding, and startService is issued only when playback starts, in
            // startPlaybackService.
            this.serviceBinding = true;

            // Connect to the audio player service.
            Intent bindIntent = new Intent("com.dalmetix.guided.mp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            bindIntent.putExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            // Start the service.
            Intent cacheIntent = new Intent("com.dalmetix.guided.mp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while the binding lasts.
            startService(cacheIntent);

            // Connect to the cache service.
            bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Reload the cache files.
            if (this.cacheBound && this.audioCacheService != null) {

                // When a binding is already in place, the cache files are selected and merged
                // again, as cacheConnection does on connection.
                this.audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeCache("Podcast32246_cache.dat");
            }
        }

        // Listen for broadcast intents.
        if (this.audioServiceReceiver == null) {
            // Each receiver is created and registered once per start, guarded by its null field,
            // and is unregistered and cleared in onStop.
            IntentFilter stateFilter = new IntentFilter("com.dalmetix.guided.mp3.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.dalmetix.guided.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.dalmetix.guided.mp3.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.dalmetix.guided.mp3.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.dalmetix.guided.mp3.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, stateFilter);
            }
        }
        if (this.fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.dalmetix.guided.mp3.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dalmetix.guided.mp3.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dalmetix.guided.mp3.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dalmetix.guided.mp3.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            
            if (this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, downloaderFilter);
            }
        }
        if (this.audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.dalmetix.guided.mp3.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new AudioCacheServiceReceiver();

            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, cacheFilter);
            }
        }

        // Shows the live or stored position right away. With the player not bound yet this does
        // nothing, and onServiceConnected calls it again.
        updateSeekBar();
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves trackIndex under "Track", which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override protected void onPause() {
        super.onPause();
    }

    /**
     * Asks the cache service to save, unbinds both services, unregisters the receivers and drops
     * the cached views.
     */
    @Override protected void onStop() {
    	super.onStop();

        // Runs before unbinding, while audioCacheService still refers to the bound instance; after
        // the unbind below it is null.
        AudioCacheService.requestSave(this, this.audioCacheService);

        // Unbind and clear the audio connection.
        if (this.serviceBound || this.serviceBinding) {
            // A binding that is still pending is unbound too, so no connection callback arrives
            // after the stop.
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
            this.audioService = null;
        }
        if (this.cacheBound || this.cacheBinding) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
            this.audioCacheService = null;
        }

        // Stop listening for broadcast intents.
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        // Cleared so that the next start looks up the status text and seek bar again instead of
        // reusing these views.
        statusText = null;
        seekBar = null;
    }

	/**
	 * Stops the blinker so that it does not run on after the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinker.stop();
	}

	/**
	 * Reloads the banner in contentAdLayout when the base class signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// Reload ad.
		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

}
