/*
 * Shows one episode of a podcast playlist, with play and pause controls, a seek bar, a status
 * line, and download, cancel and delete actions backed by an audio cache. onStart binds
 * AudioService and AudioCacheService and registers three local broadcast receivers; onStop saves
 * the cache, unbinds both services and unregisters the receivers. The fields playlist, trackIndex,
 * audioService and audioCacheService are shared by nearly every method, and the service fields
 * stay null until the bindings connect, so most methods check them for null first. User actions
 * become intents sent to the services, for example playWithMode sending a PLAY intent. The
 * services report back through broadcasts, and the receivers use those to update the status text,
 * seek bar, buttons and menu items for the loaded track. loadTrack fills the screen for a given
 * index and brings it in line with the current playback state.
 */
package com.dalmetix.guided.mp3;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import com.dalmetix.guided.mp3.CacheItem.CacheStatus;

public class Podcast32247_Episode extends AndromoActivity
{
	/**
	 * Gates the download entries in the context menu and the download, cancel and delete options
	 * in onPrepareOptionsMenu. Being static, its value is shared by every instance of this screen.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Holds -1 until onCreate looks the id up through ActivityIds, so the lookup happens once per
	 * instance.
	 */
	int podcastId = -1;
	
	/**
	 * Static and shared by all instances; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	/**
	 * Set by audioConnection when the binding connects, and cleared by onStop or an unexpected
	 * disconnect, so any use must tolerate null.
	 */
	private com.dalmetix.guided.mp3.AudioService audioService;
	/**
	 * Set by cacheConnection and cleared in onStop or on disconnect. Download, delete and progress
	 * calls fall back to intents or do nothing while it is null.
	 */
	private com.dalmetix.guided.mp3.AudioCacheService audioCacheService;
	/**
	 * Set to true as soon as bindService is called, before the connection arrives, so onStart does
	 * not bind a second time; only onStop clears it.
	 */
	private boolean serviceBinding;
	/**
	 * Set to true only once onServiceConnected has a live service. startAudioService uses it to
	 * choose between binding and just refreshing the seek bar.
	 */
	private boolean serviceBound;
	/**
	 * Plays the same role for the cache binding as serviceBinding does for the audio binding.
	 */
	private boolean cacheServiceBinding;
	/**
	 * Set in cacheConnection even when the service reference it gets back is null.
	 */
	private boolean cacheServiceBound;
	/**
	 * Obtained in onCreate; the three receivers are registered on it in onStart and removed in
	 * onStop.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Non-null only between onStart and onStop, which lets onStart skip registering this receiver
	 * a second time.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Comes from Podcast32247_PlaylistManager, or is replaced by the service's own playlist object
	 * in audioConnection when the two are the same list.
	 */
	private Playlist playlist;
	/**
	 * -1 means no track is loaded. loadTrack changes it only when the playlist has an item at the
	 * new index, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;

	private boolean showShareItem = true;

	/**
	 * Starts as STREAM and is replaced in onStart by the value from PodcastPreferences. Play
	 * clicks and the context-menu Play item use it; the Stream item always passes STREAM.
	 */
	private com.dalmetix.guided.mp3.PlayMode playerMode = com.dalmetix.guided.mp3.PlayMode.STREAM;

	/**
	 * Looked up lazily by getSeekBar, re-read on every call to refreshSeekBar, and set to null in
	 * onStop so it is looked up again after a restart.
	 */
	private android.widget.SeekBar seekBar;

	/**
	 * Created when the activity object is constructed. It runs the delayed status restore that
	 * follows a DELETED broadcast.
	 */
	private final android.os.Handler uiHandler = new android.os.Handler();

	/**
	 * These four menu items are captured in onCreateOptionsMenu and stay null until the options
	 * menu has been created.
	 */
	private android.view.MenuItem downloadItem;
	private android.view.MenuItem cancelDownloadItem;
	private android.view.MenuItem deleteItem;
	private android.view.MenuItem gotoTrackItem;

	private android.widget.ProgressBar downloadProgressBar;

	private android.widget.TextView statusView;
	private android.widget.TextView currentTimeView;
	private android.widget.TextView totalTimeView;

	// Toggles the visibility of the current time text on each run
	private com.dalmetix.guided.mp3.RepeatingTask blinker = new com.dalmetix.guided.mp3.RepeatingTask(new Runnable()
	{
		@Override
		public void run()
		{
			// The view is found lazily by setCurrentTime, so the task may run before it exists.
			// Because timeVisible starts false, the first run hides the time and the next run
			// shows it again.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeVisible ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Flipped on each blink. stopBlinking forces the view back to visible but leaves this flag as
	 * it is.
	 */
	private boolean timeVisible;

	private android.widget.ImageButton playButton;
	private android.widget.ImageButton pauseButton;
	private android.view.View buttonsView;
	/**
	 * Tint applied by applyIconTint. It keeps this starting value when the tint passed in is white
	 * and the toolbar theme attribute resolves to 0.
	 */
	private int iconColor = 0xDFFFFFFF;
	/**
	 * Updated only when onToolbarSwatchReady receives a swatch that is not white.
	 */
	private int swatchColor;

	private final class PlayClickListener implements android.view.View.OnClickListener
	{
		@Override
		public void onClick(android.view.View view)
		{
			// Starts playback in the preferred mode, which onStart reads from preferences.
			playWithMode(playerMode);
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements android.view.View.OnClickListener
	{
		@Override
		public void onClick(android.view.View view)
		{
			// pausePlayback does nothing unless the service is on this playlist and this track.
			pausePlayback();
		}
	}

	/**
	 * Single instances, so updateControlButtons can swap the buttons container's listener between
	 * play and pause on each state change.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Called from play clicks and from the context-menu Play and Stream items. The status text is
	 * set before the service is started, so it shows the expected state until a STATE_CHANGED
	 * broadcast updates it.
	 */
	private void playWithMode(com.dalmetix.guided.mp3.PlayMode newMode)
	{
		// Nothing happens without a playlist item at trackIndex. Local and embedded items play
		// directly. For remote items: a cached file plays from the cache, STREAM mode streams, and
		// any other mode starts a download. Live streams, and items that are neither local,
		// embedded nor remote, take no action.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// The service receives this playlist and player type 2 before any PLAY intent below is
			// sent. If the service is not bound yet, only the intent extras carry the track index
			// and player type.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}

			// getItem can return null, in which case nothing happens.
			com.dalmetix.guided.mp3.AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				if (!audioItem.isLocalFile() && !audioItem.isAsset())
				{
					if (!audioItem.type.isLive() && audioItem.isRemote())
					{
						if (audioCacheService == null)
						{
							// The cache service is not connected yet, for example right after
							// onStart, so cache state cannot be checked and nothing is played.
							android.widget.Toast.makeText(this, com.dalmetix.guided.mp3.R.string.error_unable_to_access_cache, android.widget.Toast.LENGTH_LONG).show();
						}
						else if (audioCacheService.isCached(audioItem.uri))
						{
							// Cached file -> start player using cache
							android.content.Intent playIntent = new android.content.Intent("com.dalmetix.guided.mp3.audio.action.PLAY", null, getApplicationContext(), com.dalmetix.guided.mp3.AudioService.class);
							// Every PLAY intent here carries the track index, player type 2 and
							// the seek bar position. The same position is saved as the file's
							// cache progress, so the screen shows it again later.
							playIntent.putExtra("com.dalmetix.guided.mp3.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							playIntent.putExtra("com.dalmetix.guided.mp3.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(audioItem.uri, seekTo);
							// Starts as PLAYING and changes to STREAMING only when the service's
							// current item is this same file and the service reports that it is
							// streaming.
							CacheStatus cacheStatus = CacheStatus.PLAYING;
							if (audioService != null)
							{
								String currentFile = audioService.getCurrentItem().uri;
								if (isCurrentFile(currentFile))
								{
									if (audioService.isStreaming())
									{
										cacheStatus = CacheStatus.STREAMING;
									}
									else
									{
										cacheStatus = CacheStatus.PLAYING;
									}
								}
							}
							setStatusText(cacheStatus);
							startAudioService(playIntent);
						}
						else if (newMode == com.dalmetix.guided.mp3.PlayMode.STREAM)
						{
							android.content.Intent playIntent = new android.content.Intent("com.dalmetix.guided.mp3.audio.action.PLAY", null, getApplicationContext(), com.dalmetix.guided.mp3.AudioService.class);
							playIntent.putExtra("com.dalmetix.guided.mp3.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							playIntent.putExtra("com.dalmetix.guided.mp3.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(audioItem.uri, seekTo);
							CacheStatus cacheStatus = CacheStatus.STREAMING;
							if (audioService != null)
							{
								String currentFile = audioService.getCurrentItem().uri;
								if (isCurrentFile(currentFile))
								{
									if (audioService.isPlayingCached())
									{
										cacheStatus = CacheStatus.PLAYING;
									}
									else
									{
										cacheStatus = CacheStatus.STREAMING;
									}
								}
							}
							setStatusText(cacheStatus);
							startAudioService(playIntent);
						}
						
						else if (canStartDownload(audioItem.uri))
						{
							String fileUrl = audioItem.uri;
							if (fileUrl != null && fileUrl.length() > 0)
							{
								if (com.dalmetix.guided.mp3.StorageUtils.isExternalStorageAvailable())
								{
									// The seek position is saved before the download starts. The
									// pending intent built by Podcast32247.buildPlayIntent, with a
									// fresh id, is handed over for the cache service to use once
									// the download is done.
									audioCacheService.setProgress(audioItem.uri, getSeekPosition());
									if (!audioCacheService.startDownload(fileUrl, false, true, Podcast32247.buildPlayIntent(this, playlist, trackIndex, audioItem.title, com.dalmetix.guided.mp3.IdGenerator.nextId())))
									{
										android.widget.Toast.makeText(this, com.dalmetix.guided.mp3.R.string.error_unable_to_start_download, android.widget.Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									android.widget.Toast.makeText(this, com.dalmetix.guided.mp3.R.string.error_external_storage_not_available, android.widget.Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				else
				{
					// Local files and assets skip every cache check. Progress is saved only if the
					// cache service happens to be connected.
					android.content.Intent playIntent = new android.content.Intent("com.dalmetix.guided.mp3.audio.action.PLAY", null, getApplicationContext(), com.dalmetix.guided.mp3.AudioService.class);
					playIntent.putExtra("com.dalmetix.guided.mp3.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					playIntent.putExtra("com.dalmetix.guided.mp3.extra.SEEK_TO", seekTo);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(audioItem.uri, seekTo);
					}
					setStatusText(CacheStatus.PLAYING);
					startAudioService(playIntent);
				}
			}
		}
	}

	private void pausePlayback()
	{
		// The service must hold this playlist and be on this track. Pausing from a screen that
		// shows a different episode would otherwise pause unrelated playback.
		if (isCurrentTrackActive())
		{
			if (audioCacheService != null)
			{
				// The PAUSED status is written to the cache before the PAUSE intent is sent. This
				// intent goes straight to startService without binding, unlike startAudioService.
				audioCacheService.setStatus(getCurrentFileUrl(), CacheStatus.PAUSED);
			}
			startService(new android.content.Intent("com.dalmetix.guided.mp3.audio.action.PAUSE", null, getApplicationContext(), com.dalmetix.guided.mp3.AudioService.class));
		}
	}

	/**
	 * Swaps the visible button and the container's click action. For example, playing = true hides
	 * play, shows pause, and makes a tap on the container pause.
	 */
	private void updateControlButtons(boolean playing)
	{
		if (playButton == null)
		{
			playButton = findViewById(com.dalmetix.guided.mp3.R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(com.dalmetix.guided.mp3.R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(com.dalmetix.guided.mp3.R.id.buttons);
		}
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(playing ? android.view.View.GONE : android.view.View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? android.view.View.VISIBLE : android.view.View.GONE);
		}
	}

	private int getSeekPosition()
	{
		android.widget.SeekBar seek = getSeekBar();
		// Falls back to 0 when the layout has no seek bar. The value is on the same scale as the
		// seek bar maximum, audioItem.duration * 1000.
		return seek != null ? seek.getProgress() : 0;
	}

	private boolean canStartDownload(String fileUrl)
	{
		// Without the cache service a download cannot be requested, so the answer is false.
		if (audioCacheService == null)
		{
			return false;
		}
		CacheStatus status = audioCacheService.getStatus(fileUrl);
		// Only the four statuses listed block a new download. Any other status, such as CANCELLED
		// or ERROR, allows one.
		return !(status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING);
	}

	private void updateGotoItemVisibility()
	{
		if (gotoTrackItem != null)
		{
			boolean visible = gotoTrackItem.isVisible();
			// For example, if the service holds this playlist at current index 2 and this screen
			// shows track 5, the item is shown; if the screen shows track 2, it is hidden.
			boolean shouldShow = (audioService != null && trackIndex != -1 && isPlaylistActive());
			if (shouldShow)
			{
				boolean isCurrent = (playlist != null && playlist.getCurrentIndex() == trackIndex);
				shouldShow = !isCurrent;
			}
			// The menu is invalidated only when visibility actually changes, so repeated calls
			// from receivers do not rebuild it each time.
			if (visible != shouldShow)
			{
				gotoTrackItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * isUncachedFile means a remote item not yet in the cache. The menu is invalidated only when
	 * some item's visibility changed. Without a cache service or playlist, all three items are
	 * hidden.
	 */
	private void updateMenuItems()
	{
		boolean changed = false;
		if (audioCacheService != null && playlist != null)
		{
			String fileUrl = getCurrentFileUrl();
			com.dalmetix.guided.mp3.AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isUncachedFile = (audioItem != null) && audioItem.isRemote() && !audioCacheService.isCached(fileUrl);
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean shouldShow = isUncachedFile && canStartDownload(fileUrl);
				if (visible != shouldShow)
				{
					downloadItem.setVisible(shouldShow);
					changed = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				// Here the cancel item shows only for DOWNLOADING. onPrepareOptionsMenu, which
				// runs again after the invalidate below, also counts QUEUED.
				boolean shouldShow = isUncachedFile && (audioCacheService != null && audioCacheService.getStatus(fileUrl) == CacheStatus.DOWNLOADING);
				if (visible != shouldShow)
				{
					cancelDownloadItem.setVisible(shouldShow);
					changed = true;
				}
			}
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				// The delete item depends only on whether the file is cached, whether or not the
				// item is remote.
				boolean shouldShow = (audioCacheService.isCached(fileUrl));
				if (visible != shouldShow)
				{
					deleteItem.setVisible(shouldShow);
					changed = true;
				}
			}
		}
		else
		{
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					changed = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}
			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					changed = true;
				}
			}
		}

		if (changed)
		{
			supportInvalidateOptionsMenu();
		}
	}

	private void hideDownloadProgress()
	{
		// Lazy lookup, because the progress bar sits in the inflated controls and may not be found
		// before the stub is inflated.
		if (downloadProgressBar == null)
		{
			downloadProgressBar = findViewById(com.dalmetix.guided.mp3.R.id.download_progress);
		}
		if (downloadProgressBar != null)
		{
			downloadProgressBar.setVisibility(android.view.View.GONE);
		}
	}

	private void setStatusText(com.dalmetix.guided.mp3.CacheItem.CacheStatus status) {
		if (statusView == null) {
			statusView = findViewById(R.id.status_text);
		}

		if (statusView != null) {
			// STOPPED and READY clear the line. Every other status shows its own label from
			// getLabel.
			if (status == com.dalmetix.guided.mp3.CacheItem.CacheStatus.STOPPED
					|| status == com.dalmetix.guided.mp3.CacheItem.CacheStatus.READY) {
				statusView.setText("");
			} else {
				statusView.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Used for free text that no CacheStatus label covers, such as buffering, deleted, error
	 * details or downloaded byte counts.
	 */
	private void setStatusMessage(String message)
	{
		if (statusView == null)
		{
			statusView = findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			statusView.setText(message);
		}
	}

	private android.widget.SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(com.dalmetix.guided.mp3.R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Only the view is reset; the progress saved in the cache service is left unchanged.
	 */
	private void resetProgress()
	{
		android.widget.SeekBar seekBar = getSeekBar();
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void refreshSeekBar()
	{
		// Unlike getSeekBar, this always looks the view up again, so a reference dropped in onStop
		// is picked up afresh. Nothing happens until audioService is connected.
		seekBar = findViewById(com.dalmetix.guided.mp3.R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean isAudioPlayerPlayingThisTrack = false;
			if (playlist != null)
			{
				isAudioPlayerPlayingThisTrack = playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			}
			// Live values are used only when the player is prepared and on this exact track;
			// otherwise the position saved in the cache is shown.
			if (audioService.isPrepared() && isAudioPlayerPlayingThisTrack)
			{
				if (seekBar != null)
				{
					// For example, a duration of 185000 sets the maximum to 185000, and a position
					// of 62000 shows formatMillis(62000).
					seekBar.setMax(audioService.getDuration());
					int seekPos = audioService.getPosition();
					if (seekPos > 0)
					{
						seekBar.setProgress(seekPos);
						setCurrentTime(com.dalmetix.guided.mp3.TimeFormatter.formatMillis(seekPos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTime((duration > 0) ? com.dalmetix.guided.mp3.TimeFormatter.formatMillis(duration) : "0:00");
					if (audioService.isPlaying())
					{
						// Starts the one-second polling loop in progressUpdater. The loop ends on
						// its own once the service is no longer playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				// The maximum is not changed on this path; it keeps the value loadTrack set from
				// the item's duration.
				com.dalmetix.guided.mp3.AudioItem audioItem = null;
				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && audioItem != null)
				{
					int progress = audioCacheService.getProgress(audioItem.uri);
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						setCurrentTime(com.dalmetix.guided.mp3.TimeFormatter.formatMillis(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}
			// The listener is installed again on each refresh and acts only on drags by the user.
			// It seeks the service only when the service is on this track; otherwise the dragged
			// position is only saved, and playWithMode later reads it back from the seek bar as
			// SEEK_TO.
			seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						boolean isAudioPlayerPlayingThisTrack = false;
						if (playlist != null)
						{
							isAudioPlayerPlayingThisTrack = playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						}
						if (isAudioPlayerPlayingThisTrack)
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(com.dalmetix.guided.mp3.TimeFormatter.formatMillis(progress));
						// Save progress during drag
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(getCurrentFileUrl(), progress);
						}
					}
				}
				@Override
				public void onStartTrackingTouch(android.widget.SeekBar seekBar)
				{
				}
				@Override
				public void onStopTrackingTouch(android.widget.SeekBar seekBar)
				{
				}
			});

			// The pause button shows only when the service is playing and this screen's track is
			// the one playing.
			updateControlButtons(audioService.isPlaying() && isAudioPlayerPlayingThisTrack);
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing. When paused, it updates the
	 * position once and stops. It checks the track on every tick, so a track change in the service
	 * stops the bar from moving.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean isAudioPlayerPlayingThisTrack = false;
					if (playlist != null)
					{
						isAudioPlayerPlayingThisTrack = playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
					}

					if (isAudioPlayerPlayingThisTrack)
					{
						int seekPos = audioService.getPosition();
						if (seekPos > 0)
						{
							seekBar.setProgress(seekPos);
							setCurrentTime(com.dalmetix.guided.mp3.TimeFormatter.formatMillis(seekPos));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
		{
			// Found lazily, like the other views, because the controls come from an inflated stub.
			totalTimeView = findViewById(com.dalmetix.guided.mp3.R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(com.dalmetix.guided.mp3.R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	private void stopBlinking()
	{
		// Forces the time text back to visible, so a stop in the middle of a blink never leaves it
		// hidden.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(android.view.View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}


	/**
	 * A white tint is taken to mean "use the toolbar theme's text colour". If that theme attribute
	 * resolves to 0, the earlier iconColor is kept. The result tints the play and pause icons and
	 * the five text views below.
	 */
	private void applyIconTint(int color) {
		if (color == android.graphics.Color.WHITE)
		{
			int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getColor(ThemeUtils.getTextColor(this, toolbarTheme));
				iconColor = color;
			}
		}
		else
		{
			iconColor = color;
		}

		android.widget.ImageView icon;
		icon = findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		android.widget.TextView textView;
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
	}

	/**
	 * Does nothing when there is no playlist or no item at the index, so trackIndex keeps its old
	 * value. For example, loadTrack(-1) coming from an intent without TRACK_INDEX leaves the
	 * screen unchanged.
	 */
	private void loadTrack(int trackIndex)
	{
		if (null != playlist)
		{
			com.dalmetix.guided.mp3.AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				this.trackIndex = trackIndex;
				String title = audioItem.title;
				String description = audioItem.description;
				String dateText = "";
				// Parsed dates are shown relative to now at minute resolution with abbreviated
				// units; text that cannot be parsed is shown as it is.
				if (audioItem.pubDate != null && audioItem.pubDate.length() > 0)
				{
					java.util.Date date = com.dalmetix.guided.mp3.DateParser.parse(audioItem.pubDate);
					java.util.Date currentDate = new java.util.Date();
					if (date != null)
					{
						dateText = android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						// Use the unparsed date text
						dateText = audioItem.pubDate;
					}
				}

				android.widget.TextView textView;
				textView = findViewById(com.dalmetix.guided.mp3.R.id.title_text);
				if (textView != null)
				{
					textView.setText(title);
				}

				textView = findViewById(com.dalmetix.guided.mp3.R.id.track_text);
				if (this.trackIndex != -1 && playlist != null)
				{
					// trackIndex is zero-based, so track 2 of a 10-item list passes 3 and 10 to
					// the x_of_y string.
					String trackText = getString(com.dalmetix.guided.mp3.R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (textView != null)
					{
						textView.setText(trackText);
						textView.setVisibility(android.view.View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
					{
						textView.setVisibility(android.view.View.GONE);
					}
				}

				textView = findViewById(com.dalmetix.guided.mp3.R.id.date_text);
				if (dateText != null && dateText.length() > 0)
				{
					if (textView != null)
					{
						textView.setText(dateText);
						textView.setVisibility(android.view.View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
					{
						textView.setVisibility(android.view.View.GONE);
					}
				}

				textView = findViewById(com.dalmetix.guided.mp3.R.id.description_text);
				if (textView != null)
				{
					// A null description shows the no_description string; an empty description is
					// shown as empty.
					textView.setText((description == null) ? getString(com.dalmetix.guided.mp3.R.string.no_description) : description);
				}

				android.widget.TextView artistHeadingText = findViewById(com.dalmetix.guided.mp3.R.id.artist_heading);
				android.view.View artistLine = findViewById(com.dalmetix.guided.mp3.R.id.artist_line);
				android.widget.TextView artistText = findViewById(com.dalmetix.guided.mp3.R.id.artist_text);
				String artist = "";
				if (artist.length() > 0)
				{
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(android.view.View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(android.view.View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(android.view.View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(android.view.View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(android.view.View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(android.view.View.GONE);
					}
				}

				// The cached status is set first. If the audio service is connected, the
				// playback-state branch below may overwrite it.
				updateCacheStatus(audioItem.uri);

				boolean isDownloading = false;
				String fileUrl = audioItem.uri;

				com.dalmetix.guided.mp3.CacheItem.CacheStatus status = com.dalmetix.guided.mp3.CacheItem.CacheStatus.NONE;
				if (audioCacheService != null)
				{
					status = audioCacheService.getStatus(fileUrl);
				}
				isDownloading = status == com.dalmetix.guided.mp3.CacheItem.CacheStatus.DOWNLOADING;

				// The byte-progress bar stays visible only while this file is downloading;
				// FileDownloaderReceiver updates it during the download.
				if (!isDownloading)
				{
					hideDownloadProgress();
				}
				// The duration is in seconds while the seek bar works in thousandths. For example,
				// 90 sets the total text from formatSeconds(90) and the seek bar maximum to 90000.
				if (audioItem.duration > 0)
				{
					setTotalTime(com.dalmetix.guided.mp3.TimeFormatter.formatSeconds(audioItem.duration));
					if (getSeekBar() != null)
					{
						seekBar.setMax(audioItem.duration * 1000);
					}
				}
				// Shows the position saved for this file, if any, before the live state below may
				// replace it.
				restoreProgress(audioItem.uri);

				// The goto item and menu items depend on trackIndex, so they are refreshed only
				// after it has been updated above.
				updateGotoItemVisibility();

				updateMenuItems();

				if (audioService != null)
				{
					// Sync button state
					updateControlButtons(audioService.isPlaying());
					// Sync status line with current playback state
					com.dalmetix.guided.mp3.AudioService.PlaybackState playbackState = audioService.getState();
					// Playing reads the live position and prefers a saved cache status over plain
					// PLAYING. Paused makes the time blink, and Stopped resets the bar. Preparing
					// shows the buffering text only for remote items that are not cached.
					if (playbackState == com.dalmetix.guided.mp3.AudioService.PlaybackState.Playing)
					{
						refreshSeekBar();
						stopBlinking();
						setStatusText(resolveCacheStatus(getCurrentFileUrl(), com.dalmetix.guided.mp3.CacheItem.CacheStatus.PLAYING));
					}
					else if (playbackState == com.dalmetix.guided.mp3.AudioService.PlaybackState.Paused)
					{
						startBlinking();
						setStatusText(com.dalmetix.guided.mp3.CacheItem.CacheStatus.PAUSED);
					}
					else if (playbackState == com.dalmetix.guided.mp3.AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						stopBlinking();
						setStatusText(resolveCacheStatus(getCurrentFileUrl(), com.dalmetix.guided.mp3.CacheItem.CacheStatus.STOPPED));
					}
					else if (playbackState == com.dalmetix.guided.mp3.AudioService.PlaybackState.Preparing)
					{
						stopBlinking();
						// Show buffering status if not yet cached
						if (playlist != null)
						{
							com.dalmetix.guided.mp3.AudioItem playItem = playlist.getItem(this.trackIndex);
							if (playItem != null && playItem.isRemote() && !(audioCacheService != null && audioCacheService.isCached(playItem.uri)))
							{
								setStatusMessage(getString(com.dalmetix.guided.mp3.R.string.buffering));
							}
						}
					}
				}

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ActivityIds.getName(this, podcastId)).append(")");
			}
		}
	}

	/**
	 * Does nothing while the cache service is not connected, which leaves the status text as it
	 * was.
	 */
	private void updateCacheStatus(String fileUrl)
	{
		if (audioCacheService != null)
		{
			com.dalmetix.guided.mp3.CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
			setStatusText(status);
		}
	}

	private String getCurrentFileUrl()
	{
		if (playlist != null)
		{
			com.dalmetix.guided.mp3.AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				return audioItem.uri;
			}
		}
		// With no playlist or no item at trackIndex, an empty string is returned. isCurrentFile
		// never treats an empty string as a match.
		return "";
	}

	private void restoreProgress(String fileUrl)
	{
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fileUrl);
			// A saved progress of 0 or less leaves the seek bar where it is.
			if (progress > 0) {
				android.widget.SeekBar seekBar = getSeekBar();
				if (seekBar != null) {
					seekBar.setProgress(progress);
					setCurrentTime(com.dalmetix.guided.mp3.TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	/*
	 Returns the saved cache status of the file, or the fallback if it has none.
	*/
	private com.dalmetix.guided.mp3.CacheItem.CacheStatus resolveCacheStatus(String fileUrl, com.dalmetix.guided.mp3.CacheItem.CacheStatus fallback) {
		// NONE counts as "no saved status". For example, a saved DOWNLOADED with fallback PLAYING
		// shows DOWNLOADED, while a saved NONE shows PLAYING.
		com.dalmetix.guided.mp3.CacheItem.CacheStatus status = com.dalmetix.guided.mp3.CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(fileUrl);
		}
		if (status != com.dalmetix.guided.mp3.CacheItem.CacheStatus.NONE) {
			return status;
		}
		return fallback;
	}

	private boolean isCurrentFile(String currentFile) {
		// Null and empty strings never match, so broadcasts without a file, and screens without a
		// track, are ignored.
		return currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFileUrl());
	}

	/**
	 * True when the service holds this playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
	}

	/**
	 * Stricter than isPlaylistActive: the service's current track must also be this screen's
	 * track.
	 */
	private boolean isCurrentTrackActive() {
		return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
	}

	private boolean isQueuedOrDownloading(String fileUrl) {
		if (audioCacheService == null) {
			return false;
		}
		com.dalmetix.guided.mp3.CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
		// Used for the Cancel entries in the context menu and in onPrepareOptionsMenu, where
		// QUEUED downloads can be cancelled too.
		return (status == com.dalmetix.guided.mp3.CacheItem.CacheStatus.QUEUED || status == com.dalmetix.guided.mp3.CacheItem.CacheStatus.DOWNLOADING);
	}

	/*
	 Broadcast receivers
	*/

	// AudioService

	public class AudioServiceReceiver extends android.content.BroadcastReceiver
	{
		/**
		 * Registered in onStart for the five player actions below and removed in onStop, so
		 * broadcasts sent while the screen is stopped are never seen.
		 */
		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent)
		{
			// Each branch checks that the broadcast concerns this screen's file or track before
			// touching the views.
			String action = intent.getAction();

			if ("com.dalmetix.guided.mp3.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.dalmetix.guided.mp3.extra.STATE");
				int type = intent.getIntExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 0);

				com.dalmetix.guided.mp3.AudioItem audioItem = intent.getParcelableExtra("com.dalmetix.guided.mp3.extra.CURRENT_ITEM");

				// Only state changes from player type 2 that concern this item update the
				// controls. The playlist's current index must equal this screen's track. Any other
				// state change resets this screen to a stopped look: saved progress, play button
				// shown, no blinking.
				if (type == 2
						&& playlist != null
						&& audioItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& audioItem.matches(playlist.getCurrentItem())
						)
				{
					// The STATE extra must be the exact name of a PlaybackState constant;
					// Enum.valueOf throws for any other string or for null.
					com.dalmetix.guided.mp3.AudioService.PlaybackState playbackState = com.dalmetix.guided.mp3.AudioService.PlaybackState.valueOf(state);

					updateControlButtons(playbackState == com.dalmetix.guided.mp3.AudioService.PlaybackState.Playing);

					if (playbackState == com.dalmetix.guided.mp3.AudioService.PlaybackState.Playing)
					{
						refreshSeekBar();
						stopBlinking();
						setStatusText(resolveCacheStatus(getCurrentFileUrl(), com.dalmetix.guided.mp3.CacheItem.CacheStatus.PLAYING));
					}
					else if (playbackState == com.dalmetix.guided.mp3.AudioService.PlaybackState.Paused)
					{
						startBlinking();
						setStatusText(com.dalmetix.guided.mp3.CacheItem.CacheStatus.PAUSED);
					}
					else if (playbackState == com.dalmetix.guided.mp3.AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						stopBlinking();
						setStatusText(resolveCacheStatus(getCurrentFileUrl(), com.dalmetix.guided.mp3.CacheItem.CacheStatus.STOPPED));
					}
					else if (playbackState == com.dalmetix.guided.mp3.AudioService.PlaybackState.Preparing)
					{
						stopBlinking();
						// Show buffering status if not yet cached
						if (playlist != null)
						{
							com.dalmetix.guided.mp3.AudioItem playItem = playlist.getItem(trackIndex);
							if (playItem != null && playItem.isRemote() && !(audioCacheService != null && audioCacheService.isCached(playItem.uri)))
							{
								setStatusMessage(getString(com.dalmetix.guided.mp3.R.string.buffering));
							}
						}
					}
					// Update the goto item once playback has started
					if (com.dalmetix.guided.mp3.AudioService.PlaybackState.valueOf(state) == com.dalmetix.guided.mp3.AudioService.PlaybackState.Playing)
					{
						// Once this track starts playing, the playlist's current index equals
						// trackIndex, so the goto item gets hidden.
						updateGotoItemVisibility();
					}
				}
				else
				{
					// The screen shows the saved cache position instead of a live one and always
					// shows the play button.
					restoreProgress(getCurrentFileUrl());

					updateControlButtons(false);
					stopBlinking();
				}
			}

			else if ("com.dalmetix.guided.mp3.broadcast.POSITION_CHANGED".equals(action))
			{
				String currentUrl = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILE");
				// Position updates for other files are ignored. For this file, the position is
				// also saved to the cache so it can be restored later.
				if (isCurrentFile(currentUrl))
				{
					int seekPosition = intent.getIntExtra("com.dalmetix.guided.mp3.extra.SEEK_POSITION", 0);
					android.widget.SeekBar seekBar = getSeekBar();
					if (seekBar != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(com.dalmetix.guided.mp3.TimeFormatter.formatMillis(seekPosition));
					}
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(currentUrl, seekPosition);
					}
				}
			}

			else if ("com.dalmetix.guided.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}

			else if ("com.dalmetix.guided.mp3.broadcast.TRACK_CHANGED".equals(action))
			{
				// Follows the service to its new track only when it plays this playlist and the
				// index differs. A missing extra gives -1, which loadTrack ignores.
				int trackIndex = intent.getIntExtra("com.dalmetix.guided.mp3.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast32247_Episode.this.trackIndex && isPlaylistActive())
				{
					loadTrack(trackIndex);
				}
			}

			else if ("com.dalmetix.guided.mp3.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while the audio service is bound.
				if (audioService != null)
				{
					setStatusText(com.dalmetix.guided.mp3.CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	//
	// Audio Cache Service receiver
	//

	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver
	{
		/**
		 * Registered in onStart for the eight cache actions below. Broadcasts for files other than
		 * the current one are ignored.
		 */
		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent)
		{
			String action = intent.getAction();

			if ("com.dalmetix.guided.mp3.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILENAME");
				if (filename != null)
				{
					// Only the two cache files this screen selects and merges in cacheConnection
					// or onStart trigger a menu refresh.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast32247_cache.dat"))
					{
						// Update menu items
						updateMenuItems();
					}
				}
			}

			else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					// Refreshes the menu so Download is hidden and Cancel appears while this file
					// is downloading.
					if (fromUri.equals(getCurrentFileUrl()))
					{
						updateMenuItems();
					}
				}
			}

			else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.dalmetix.guided.mp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// A new download and a file that was already in the cache are handled the same
				// way.
				String fromUri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						hideDownloadProgress();
						updateMenuItems();
						setStatusText(com.dalmetix.guided.mp3.CacheItem.CacheStatus.DOWNLOADED);
						// Store progress if it was playing
						if (fromUri != null && audioCacheService != null && playlist != null)
						{
							// A value of -1 means the service is not on this track. In that case only the
							// DOWNLOADED status is stored and any saved progress is left as it is.
							int seek = -1;
							// The live position is stored only when the service is on this track,
							// so the saved resume point matches playback at the moment the
							// download finished.
							if (isCurrentTrackActive())
							{
								seek = audioService.getPosition();
							}
							if (seek != -1)
							{
								audioCacheService.setProgressStatus(fromUri, seek, com.dalmetix.guided.mp3.CacheItem.CacheStatus.DOWNLOADED);
							}
							else
							{
								audioCacheService.setStatus(fromUri, com.dalmetix.guided.mp3.CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}

			else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						// Shows "deleted" for 4500 ms, then restores a status. The delayed task
						// reads the current file when it runs, so a track change in between shows
						// the new track's status.
						setStatusMessage(context.getString(com.dalmetix.guided.mp3.R.string.status_deleted));
						// Restore the status after a while
						if (uiHandler != null)
						{
							uiHandler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											setStatusText(com.dalmetix.guided.mp3.CacheItem.CacheStatus.PLAYING);
										}
										else if (audioService.isPaused())
										{
											setStatusText(com.dalmetix.guided.mp3.CacheItem.CacheStatus.PAUSED);
										}
										else
										{
											if (audioCacheService != null)
											{
												setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
											}
										}
									}
									else
									{
										if (audioCacheService != null)
										{
											setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
										}
									}
									updateMenuItems();
								}
							}, 4500);
						}
						// The toast is shown right away; only the status line waits for the delay.
						Toast.makeText(Podcast32247_Episode.this, context.getString(com.dalmetix.guided.mp3.R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}

			else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						// The status and menu are updated so Download is offered again for this
						// file.
						setStatusText(com.dalmetix.guided.mp3.CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}

			else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.ERROR".equals(action))
			{
				// Unlike the other cache actions, this one carries the file in the FILE extra, not
				// FROM_URI.
				String fromUri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILE");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						String errorMessage = intent.getStringExtra("com.dalmetix.guided.mp3.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							// A non-empty error message is shown in the error_message template;
							// otherwise the generic ERROR label is shown.
							setStatusMessage(context.getString(com.dalmetix.guided.mp3.R.string.error_message, errorMessage));
						}
						else
						{
							setStatusText(com.dalmetix.guided.mp3.CacheItem.CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			}

			else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileName = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILE");
				if (fileName != null && fileName.length() > 0)
				{
					if (fileName.equals(getCurrentFileUrl()))
					{
						String statusText = intent.getStringExtra("com.dalmetix.guided.mp3.extra.STATUS");
						if (statusText != null)
						{
							// The STATUS extra must be the exact name of a CacheStatus constant,
							// because valueOf throws for anything else.
							com.dalmetix.guided.mp3.CacheItem.CacheStatus status = com.dalmetix.guided.mp3.CacheItem.CacheStatus.valueOf(statusText);
							setStatusText(status);
							updateMenuItems();
						}
					}
				}
			}

		}
	}

	//
	// AudioFileDownloader Service receiver
	//

	public class FileDownloaderReceiver extends android.content.BroadcastReceiver
	{
		/**
		 * Handles byte progress, cancel and error for downloads of the current file, keeping the
		 * status line, progress bar and menu in step.
		 */
		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalmetix.guided.mp3.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						long progress = intent.getLongExtra("com.dalmetix.guided.mp3.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.dalmetix.guided.mp3.extra.TOTAL_BYTES", 0);

						// A known total shows "x of y" along with the bar. With an unknown total
						// (0 or less) only the received size is shown, and the bar is left as it
						// is.
						if (total > 0)
						{
							setStatusMessage(com.dalmetix.guided.mp3.TimeFormatter.formatProgress(context, progress, total, context.getString(com.dalmetix.guided.mp3.R.string.downloading_x_of_y_bytesize)));

							int progressKb = com.dalmetix.guided.mp3.TimeFormatter.toKilobytes(progress);
							int totalKb = com.dalmetix.guided.mp3.TimeFormatter.toKilobytes(total);
							if (downloadProgressBar == null)
							{
								downloadProgressBar = findViewById(R.id.download_progress);
							}
							if (downloadProgressBar != null)
							{
								downloadProgressBar.setMax(totalKb);
								downloadProgressBar.setProgress(progressKb);
								// Bytes are converted to kilobytes before reaching the int-based
								// ProgressBar. For example, 512 KB of 2048 KB shows the bar at a
								// quarter, and the bar hides once progress reaches the total.
								downloadProgressBar.setVisibility(progressKb < totalKb ? android.view.View.VISIBLE : android.view.View.GONE);
							}
						}
						else
						{
							setStatusMessage(com.dalmetix.guided.mp3.TimeFormatter.formatProgress(context, progress, context.getString(com.dalmetix.guided.mp3.R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			}

			else if ("com.dalmetix.guided.mp3.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						// The status shows CANCELLED, and the menu refresh below offers Download
						// again.
						setStatusText(com.dalmetix.guided.mp3.CacheItem.CacheStatus.CANCELLED);
						// Always restore menu items and hide download progress
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}

			else if ("com.dalmetix.guided.mp3.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						String errorMessage = intent.getStringExtra("com.dalmetix.guided.mp3.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusMessage(context.getString(com.dalmetix.guided.mp3.R.string.error_message, errorMessage));
						}
						else
						{
							setStatusText(com.dalmetix.guided.mp3.CacheItem.CacheStatus.ERROR);
						}
						// Always restore menu items and hide download progress
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	// AndromoActivity code

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textSwatchColor)
	{
		// A white swatch leaves the control and header backgrounds as they are. The text swatch is
		// passed to applyIconTint in every case.
		if (swatchColor != android.graphics.Color.WHITE)
		{
			this.swatchColor = swatchColor;

			android.widget.LinearLayout layout;

			layout = findViewById(com.dalmetix.guided.mp3.R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.swatchColor);
			}
			layout = findViewById(R.id.episode_header);
			if (layout != null)
			{
				layout.setBackgroundColor(this.swatchColor);
			}
		}

		applyIconTint(textSwatchColor);
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(android.os.Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The array names the parent screens that navigation may return to.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static helper, passing "material" as the second argument.
		return this.navigationHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast32247_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	public void onCreate(android.os.Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast32247_activity_title);

		android.view.ViewStub stub;
		// The controls are inflated into a ViewStub. NO_ID keeps the inflated layout's own id, so
		// the play, pause, seekbar and other ids found later resolve inside it.
		stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(android.view.View.NO_ID);
			android.view.View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(android.view.View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the play, pause and button container views means a long press on them
			// opens the context menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// The podcast id is looked up only once per instance.
		if (podcastId == -1)
		{
			podcastId = ActivityIds.getActivityId(this, "com.dalmetix.guided.mp3.Podcast32247");
		}

		if (savedInstanceState != null)
		{
			// Restores the index saved by onSaveInstanceState; onStart loads the track once a
			// playlist is available.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && this.trackIndex != -1)
			{
				loadTrack(this.trackIndex);
			}
			// Note: if track index has not been restored to saved instance state
			//       at this point onStart() will do it
		}

		if (playlist != null && trackIndex == -1)
		{
			android.content.Intent intent = getIntent();
			if (intent != null)
			{
				// The intent's TRACK_INDEX picks the episode; a missing extra gives -1, which
				// loadTrack ignores.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast32247_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		// Ads
		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));

		// While this screen is shown, the volume keys adjust the music stream.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		// A white tint makes applyIconTint use the toolbar theme's text colour until
		// onToolbarSwatchReady supplies a swatch.
		applyIconTint(android.graphics.Color.WHITE);
	}

	private static void addMenuItemIfMissing(android.view.ContextMenu menu, int itemId, int titleResId) {
		// Skips ids the menu already has, so calling onCreateContextMenu more than once, or items
		// added by the superclass, never produce duplicate entries.
		if (menu.findItem(itemId) == null) {
			menu.add(android.view.Menu.NONE, itemId, android.view.Menu.NONE, titleResId);
		}
	}

	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, android.view.View v, android.view.ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(com.dalmetix.guided.mp3.R.string.audio_context_menu_title);

		// Without the cache service or a playlist, only the header title is set and the menu has
		// no items.
		if (audioCacheService != null && playlist != null)
		{
			com.dalmetix.guided.mp3.AudioItem playItem = playlist.getItem(trackIndex);
			// Remote files that are not cached get the download and stream choices. Local files,
			// assets and cached files get play, pause and stop.
			if (playItem != null && playItem.isRemote() && !audioCacheService.isCached(getCurrentFileUrl()))
			{
				if (downloadsEnabled)
				{
					if (canStartDownload(getCurrentFileUrl()))
					{
						addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_DOWNLOAD_AND_PLAY, com.dalmetix.guided.mp3.R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_DOWNLOAD_ONLY, com.dalmetix.guided.mp3.R.string.audio_context_menu_download);
					}
				}
				if (isQueuedOrDownloading(getCurrentFileUrl()))
				{
					addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_CANCEL_DOWNLOAD, com.dalmetix.guided.mp3.R.string.audio_context_menu_cancel_download);
				}
				String fileUrl = getCurrentFileUrl();
				boolean streaming = false;
				if (audioCacheService != null)
				{
					com.dalmetix.guided.mp3.CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
					// The Stream entry is hidden when the file's status shows it is already
					// streaming, downloading, downloaded, playing or paused.
					streaming =
							(
									status == com.dalmetix.guided.mp3.CacheItem.CacheStatus.STREAMING ||
											status == com.dalmetix.guided.mp3.CacheItem.CacheStatus.DOWNLOADING ||
											status == com.dalmetix.guided.mp3.CacheItem.CacheStatus.DOWNLOADED ||
											status == com.dalmetix.guided.mp3.CacheItem.CacheStatus.PLAYING ||
											status == com.dalmetix.guided.mp3.CacheItem.CacheStatus.PAUSED
							);
				}
				if (!streaming) {
					addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_STREAM, com.dalmetix.guided.mp3.R.string.audio_context_menu_stream);
				}

				if (isCurrentTrackActive() && audioService != null && audioService.isPlaying())
				{
					addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_PAUSE, com.dalmetix.guided.mp3.R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackActive() && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_STOP, com.dalmetix.guided.mp3.R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// isCurrentTrackActive is false whenever audioService is null, so short-circuit
				// evaluation stops the isPlaying calls here from being reached without a service.
				if (!isCurrentTrackActive() || !audioService.isPlaying())
				{
					addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_PLAY, com.dalmetix.guided.mp3.R.string.audio_context_menu_play);
				}

				if (isCurrentTrackActive() && audioService.isPlaying())
				{
					addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_PAUSE, com.dalmetix.guided.mp3.R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_STOP, com.dalmetix.guided.mp3.R.string.audio_context_menu_stop);
				}
			}

			// Rewind is offered only when the bar shows a position past the start.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_REWIND_ITEM, com.dalmetix.guided.mp3.R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isCached(getCurrentFileUrl()))
			{
				addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_DELETE, com.dalmetix.guided.mp3.R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		switch (item.getItemId())
		{
			// Every handled entry returns true; unknown ids go to the superclass.
			case Podcast32247.CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					com.dalmetix.guided.mp3.AudioItem playItem = playlist.getItem(trackIndex);
					if (playItem != null)
					{
						int loadId = com.dalmetix.guided.mp3.IdGenerator.nextId();
						// Builds the pending intent that plays this track. Without a bound cache
						// service, the same request goes out as a DOWNLOAD intent with AUTOPLAY
						// set and that pending intent attached.
						android.app.PendingIntent playIntent = Podcast32247.buildPlayIntent(this, playlist, trackIndex, playItem.title, loadId);
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(getCurrentFileUrl(), false, true, playIntent);
						}
						else
						{
							android.content.Intent downloadIntent = new android.content.Intent("com.dalmetix.guided.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.dalmetix.guided.mp3.AudioCacheService.class);
							downloadIntent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", getCurrentFileUrl());
							downloadIntent.putExtra("com.dalmetix.guided.mp3.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.dalmetix.guided.mp3.extra.AUTOPLAY_INTENT", playIntent);
							startService(downloadIntent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;

			case Podcast32247.CONTEXT_MENU_DOWNLOAD_ONLY:
				if (audioCacheService != null)
				{
					// Downloads without playing; the unbound fallback sends AUTOPLAY false.
					audioCacheService.download(getCurrentFileUrl(), false);
					return true;
				}
				else
				{
					android.content.Intent downloadIntent = new android.content.Intent("com.dalmetix.guided.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.dalmetix.guided.mp3.AudioCacheService.class);
					downloadIntent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", getCurrentFileUrl());
					downloadIntent.putExtra("com.dalmetix.guided.mp3.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}

			case Podcast32247.CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (audioCacheService != null)
				{
					// Without a bound cache service, a cancel request does nothing.
					audioCacheService.cancelDownload(getCurrentFileUrl());
					return true;
				}
				else
				{
					return true;
				}

			case Podcast32247.CONTEXT_MENU_STREAM:
				// Play and stream the file forcibly
				playWithMode(com.dalmetix.guided.mp3.PlayMode.STREAM);
				// Forces streaming whatever the preferred mode is.
				getActivityTitleForAnalytics();
				return true;

			case Podcast32247.CONTEXT_MENU_PLAY:
				// Play using the preferred mode
				playWithMode(playerMode);
				// Uses the preferred mode, so it may download instead of streaming.
				getActivityTitleForAnalytics();
				return true;

			case Podcast32247.CONTEXT_MENU_PAUSE:
				// Pause if already playing this track
				if (isCurrentTrackActive())
				{
					// The track check is repeated here, and pausePlayback also checks it.
					pausePlayback();
					return true;
				}
				return true;

			case Podcast32247.CONTEXT_MENU_STOP:
				// Stop
				if (isPlaylistActive())
				{
					// STOP is sent whenever the service holds this playlist, even if it is on
					// another track.
					android.content.Intent stopIntent = new android.content.Intent("com.dalmetix.guided.mp3.audio.action.STOP", null, getApplicationContext(), com.dalmetix.guided.mp3.AudioService.class);
					startService(stopIntent);
					return true;
				}
				return true;

			case Podcast32247.CONTEXT_MENU_REWIND_ITEM:
				// Rewind within current track
				if (isPlaylistActive())
				{
					// Seeks whenever the service holds this playlist. The saved progress is reset
					// for the playlist's current item, which may differ from the track shown here.
					// The bar is reset only when this track is the active one.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						com.dalmetix.guided.mp3.AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
						return true;
					}
				}
				return true;

			case Podcast32247.CONTEXT_MENU_DELETE:
				// Delete current file
				if (audioCacheService != null)
				{
					// Without a bound cache service, the deletion is requested through a DELETE
					// intent with the file's address.
					audioCacheService.deleteCached(getCurrentFileUrl());
					return true;
				}
				else
				{
					android.content.Intent intent = new android.content.Intent("com.dalmetix.guided.mp3.AudioCache.action.DELETE", null, getApplicationContext(), com.dalmetix.guided.mp3.AudioCacheService.class);
					intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
					return true;
				}

			default:
				break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu)
	{
		android.view.MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Keeps references to these items so updateMenuItems and onPrepareOptionsMenu can show or
		// hide them later.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareItem)
		{
			android.view.MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				// Share is pinned to the toolbar as an action with its own icon.
				shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.dalmetix.guided.mp3.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Passes the inflater, the menu and true to the superclass overload.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			case R.id.download:
				if (audioCacheService != null)
				{
					// Same download-only request as the context menu entry, including the intent
					// fallback.
					audioCacheService.download(getCurrentFileUrl(), false);
					return true;
				}
				else
				{
					android.content.Intent downloadIntent = new android.content.Intent("com.dalmetix.guided.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.dalmetix.guided.mp3.AudioCacheService.class);
					downloadIntent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", getCurrentFileUrl());
					downloadIntent.putExtra("com.dalmetix.guided.mp3.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			case R.id.cancel_download:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;

			case R.id.delete:
				if (audioCacheService != null)
				{
					audioCacheService.deleteCached(getCurrentFileUrl());
					return true;
				}
				else
				{
					android.content.Intent deleteIntent = new android.content.Intent("com.dalmetix.guided.mp3.AudioCache.action.DELETE", null, getApplicationContext(), com.dalmetix.guided.mp3.AudioCacheService.class);
					deleteIntent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", getCurrentFileUrl());
					startService(deleteIntent);
					return true;
				}

			case R.id.goto_current_track:
				if (playlist != null)
				{
					// Jumps to the playlist's current index. An index of -1, meaning nothing is
					// current, shows a toast instead.
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1)
					{
						loadTrack(currentTrackIndex);
					}
					else
					{
						android.widget.Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.stop:
				// Stop
				if (isPlaylistActive())
				{
					// Like the context menu Stop, this acts whenever the service holds this
					// playlist.
					android.content.Intent stopIntent = new android.content.Intent("com.dalmetix.guided.mp3.audio.action.STOP", null, getApplicationContext(), com.dalmetix.guided.mp3.AudioService.class);
					startService(stopIntent);
				}
				return true;

			case R.id.rewind:
				// Rewind within current track
				if (isPlaylistActive())
				{
					// Same rules as the context menu Rewind. The bar is reset only when this track
					// is the active one.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						com.dalmetix.guided.mp3.AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case R.id.preferences:
				intent = new android.content.Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			case R.id.share:
			{
				// The window title is used only when there is no playlist. With a playlist but no
				// item at trackIndex, the shared title ends up empty.
				String shareTitle = getTitle().toString();
				if (playlist != null)
				{
					shareTitle = "";
					com.dalmetix.guided.mp3.AudioItem audioItem = playlist.getItem(this.trackIndex);
					if (audioItem != null)
					{
						String playingTitle = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String dateText = audioItem.pubDate;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = dateText != null && dateText.length() > 0;

						// The suffix lists artist, album and date in that order, separated by
						// commas. For example, artist A with a parseable date and no album gives
						// "Title (A, date) uri"; a date that cannot be parsed is left out.
						if (hasArtist || hasAlbum || hasDate)
						{
							playingTitle += " (";
							// (Artist, Album, Date)
							if (hasArtist)
							{
								playingTitle += artist;
								if (hasAlbum)
								{
									playingTitle += ", " + album;
								}
								if (hasDate)
								{
									java.util.Date date = com.dalmetix.guided.mp3.DateParser.parse(dateText);
									if (date != null)
									{
										playingTitle += ", " + android.text.format.DateUtils.formatDateTime(this, date.getTime(),
												android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum)
							{
								// (Album)
								playingTitle += album;
								if (hasDate)
								{
									java.util.Date date = com.dalmetix.guided.mp3.DateParser.parse(dateText);
									if (date != null)
									{
										playingTitle += ", " + android.text.format.DateUtils.formatDateTime(this, date.getTime(),
												android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								// (Date)
								java.util.Date date = com.dalmetix.guided.mp3.DateParser.parse(dateText);
								if (date != null)
								{
									playingTitle += android.text.format.DateUtils.formatDateTime(this, date.getTime(),
											android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							playingTitle += ")";
						}
						shareTitle = playingTitle + " ";
						shareTitle += audioItem.uri;
					}
				}

				// Shares the text through the ACTION_SEND chooser as plain text.
				String shareText = getString(R.string.listening_to, shareTitle);
				intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

				startActivity(intent);
				return true;
			}

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		// Recomputed each time the menu is prepared. Goto shows only when the service holds this
		// playlist and its current index is neither -1 nor this track.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistActive = playlist.isSame(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(playlistActive && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		// Uses the same rules as updateMenuItems, except that Cancel also covers QUEUED and every
		// item is hidden when downloadsEnabled is false.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String fileUrl = getCurrentFileUrl();
			com.dalmetix.guided.mp3.AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isUncachedFile = (audioItem != null) && audioItem.isRemote() && !audioCacheService.isCached(fileUrl);

			if (downloadItem != null) {
				downloadItem.setVisible(isUncachedFile && canStartDownload(fileUrl));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isUncachedFile && isQueuedOrDownloading(fileUrl));
			}
			if (deleteItem != null) {
				deleteItem.setVisible((audioCacheService.isCached(getCurrentFileUrl())));
			}
		}
		else {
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

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder must be a ServiceBinder. If its reference yields no service, serviceBound
			// stays false and nothing else is set up.
			audioService = (com.dalmetix.guided.mp3.AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null)
			{
				return;
			}
			serviceBound = true;
			// Runs before the playlist handling below, so the seek bar reflects the service's
			// state as it was when binding completed.
			refreshSeekBar();

			if (playlist != null)
			{
				com.dalmetix.guided.mp3.Playlist serviceCurrentPlaylist = audioService.getPlaylist();
				if (serviceCurrentPlaylist != null && serviceCurrentPlaylist.size() != 0)
				{
					// When the service holds the same list, its object is adopted so current index
					// and state are shared. When it is busy with another list, that list is left
					// alone. Otherwise the service is preloaded with this list as player type 2.
					if (playlist.isSame(serviceCurrentPlaylist))
					{
						playlist = serviceCurrentPlaylist;
					}
					else if (serviceCurrentPlaylist.state == AudioService.PlaybackState.Preparing ||
							serviceCurrentPlaylist.state == AudioService.PlaybackState.Playing ||
							serviceCurrentPlaylist.state == AudioService.PlaybackState.Paused)
					{
						// Do not load other playlist
					}
					else
					{
						// Preload this playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				else
				{
					// Preload this playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// The menu is rebuilt now that the service is known, which lets the goto item
				// appear.
				supportInvalidateOptionsMenu();

				// Blink the time if this track is paused
				if (audioService != null)
				{
					if (playlist.getCurrentIndex() == trackIndex)
					{
						// Starts blinking only when the service is paused on this very item,
						// matching what the STATE_CHANGED handler does.
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							com.dalmetix.guided.mp3.AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null && audioItem.matches(audioService.getCurrentItem()))
							{
								startBlinking();
							}
						}
					}
				}
			}
			else
			{
				com.dalmetix.guided.mp3.Playlist serviceCurrentPlaylist = audioService.getPlaylist();
				if (serviceCurrentPlaylist != null)
				{
					// With no playlist of its own, the screen adopts the service's list only if it
					// was started as player type 2 and its class name matches this screen's, or
					// contains the stored fragment.
					if (serviceCurrentPlaylist.size() > 0 && audioService.playerType == 2)
					{
						String className = Podcast32247_Episode.this.getClass().getName();

						if (className.equals(serviceCurrentPlaylist.className) || className.contains(serviceCurrentPlaylist.classNameFragment))
						{
							playlist = serviceCurrentPlaylist;
							// Reload current track index
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className)
		{
			// serviceBinding is left true here, so onStart will not bind again until onStop clears
			// both flags.
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder must be a ServiceBinder; the fields are set even if the reference it
			// holds is empty.
			audioCacheService = (com.dalmetix.guided.mp3.AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				// Selects the shared cache file and merges this podcast's own cache file into it.
				// onStart repeats this when the service is already bound.
				audioCacheService.setCurrentFile("audio_cache.dat");

				audioCacheService.mergeCache("Podcast32247_cache.dat");

				if (playlist != null) {
					com.dalmetix.guided.mp3.AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateCacheStatus(audioItem.uri);
						// Restore progress if this track is not the one being played
						boolean playing = audioService != null
								&& playlist.isSame(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex;
						// When the service is on this track, the live position from refreshSeekBar
						// wins over the saved one.
						if (!playing) {
							restoreProgress(audioItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		// called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className)
		{
			// Broadcast receivers stay registered; the cache calls they make check this field for
			// null.
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	private void startAudioService(android.content.Intent playIntent) {
		// The service is started before it is bound, so it keeps running after this screen unbinds
		// in onStop.
		startService(playIntent);
		if (!serviceBound) {
			serviceBinding = true;
			// Binds with the same PLAY intent when not yet bound; audioConnection then refreshes
			// the seek bar once it connects.
			bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
		} else {
			refreshSeekBar();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (playlist == null) {
			// The playlist manager is asked only when no playlist is held, for example on the
			// first start.
			playlist = Podcast32247_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A restored index takes priority over the one in the launching intent.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				android.content.Intent intent = getIntent();
				if (null != intent) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binding happens once until onStop. The START intent carries player type 2 but is only
		// bound, not started.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			android.content.Intent intent = new android.content.Intent("com.dalmetix.guided.mp3.audio.action.START", null, getApplicationContext(), com.dalmetix.guided.mp3.AudioService.class);
			intent.putExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			android.content.Intent intent = new android.content.Intent("com.dalmetix.guided.mp3.AudioCache.action.START", null, getApplicationContext(), com.dalmetix.guided.mp3.AudioCacheService.class);
			// The cache service is started and then bound with BIND_IMPORTANT.
			startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheServiceBound) {
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");

				audioCacheService.mergeCache("Podcast32247_cache.dat");
			}
		}

		// The receivers are created and registered only when absent, so a second onStart before
		// onStop registers nothing twice.
		if (audioReceiver == null) {
			android.content.IntentFilter filter;
			filter = new android.content.IntentFilter("com.dalmetix.guided.mp3.broadcast.STATE_CHANGED");
			filter.addAction("com.dalmetix.guided.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalmetix.guided.mp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalmetix.guided.mp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalmetix.guided.mp3.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (downloadReceiver == null) {
			android.content.IntentFilter filter;
			// The filter includes DOWNLOADED, but FileDownloaderReceiver handles only PROGRESS,
			// CANCELLED and ERROR.
			filter = new android.content.IntentFilter("com.dalmetix.guided.mp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dalmetix.guided.mp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.dalmetix.guided.mp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dalmetix.guided.mp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			android.content.IntentFilter filter;
			filter = new android.content.IntentFilter("com.dalmetix.guided.mp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.LOADED");
			filter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Does nothing on the first start, because audioService is still null; audioConnection
		// refreshes the bar once the service connects.
		refreshSeekBar();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save cache data
		com.dalmetix.guided.mp3.AudioCacheService.requestSave(this, audioCacheService);

		// The cache save is requested before unbinding, while audioCacheService still refers to
		// the service. Both flags are cleared so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}

		// Receivers are removed so that no broadcast reaches the screen while it is stopped;
		// onStart creates new ones.
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropping these references forces them to be looked up again after a restart.
		statusView = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the blink task, which would otherwise keep running after the screen is gone.
		blinker.stop();
	}

	@Override
	public void onSaveInstanceState(android.os.Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores -1 when no track is loaded, and onCreate restores whatever value was saved.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onNewIntent(android.content.Intent intent)
	{
		if (intent != null)
		{
			// Replacing the intent means later getIntent calls in onStart see the new TRACK_INDEX.
			setIntent(intent);

			com.dalmetix.guided.mp3.Playlist activePlaylist = Podcast32247_PlaylistManager.getCurrentPlaylist();
			if (activePlaylist != null)
			{
				// The manager's playlist replaces the current one only when it is not null.
				playlist = activePlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				// Only a valid TRACK_INDEX reloads the screen; a missing extra keeps the current
				// episode.
				loadTrack(trackIndex);
			}
		}
	}

}
