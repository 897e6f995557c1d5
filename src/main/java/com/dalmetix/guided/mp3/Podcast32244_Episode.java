/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, stream,
 * download, cancel, delete, rewind and share it. onStart binds two services and registers three
 * local broadcast receivers, and onStop undoes all of it: AudioService plays audio and is driven
 * by action intents, and AudioCacheService holds downloads, per-file status and the saved playback
 * position. The receivers push state, position, download and cache events into the views. The
 * shown episode is trackIndex within playlist, and most helpers reach its file through
 * getCurrentUri, so loadTrack sets trackIndex before it refreshes anything. The seek bar works in
 * milliseconds, and every position it shows is also stored in the cache service so that a later
 * visit or play resumes there.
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

import com.dalmetix.guided.mp3.AndromoActivity.ParentChecker;
import com.dalmetix.guided.mp3.AudioService.PlaybackState;
import com.dalmetix.guided.mp3.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast32244_Episode extends AndromoActivity {

	/**
	 * Static, so every instance shares it. When false, onCreateContextMenu adds no download items
	 * and onPrepareOptionsMenu hides the download, cancel and delete options items.
	 */
	private static boolean downloadEnabled = true;

	// Context menu IDs
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	// Navigation helper
	private static ParentChecker navigationHelper = new ParentChecker();

	/**
	 * Stays -1 until onCreate looks it up through ActivityIds.
	 */
	int podcastId = -1;

	/**
	 * Index in playlist of the episode on screen, or -1 while none is shown. getCurrentUri, the
	 * play paths and every active-track check read it, and onSaveInstanceState keeps it under the
	 * key "Track".
	 */
	private int trackIndex = -1;
	private boolean showShareOption = true;
	/**
	 * Replaced from PodcastPreferences on every onStart. The play button and the Play context item
	 * pass it to playWithMode, where only STREAM streams an uncached remote file and any other
	 * mode downloads it first.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;

	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * serviceBinding is set as soon as bindService is called, and serviceBound only once
	 * onServiceConnected gets a non-null service. onStart checks both so it does not bind while a
	 * connection is pending, and onStop clears both after unbinding.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	private AudioService audioService;
	/**
	 * Runs the delayed status restore that the DELETED cache broadcast queues.
	 */
	private final Handler handler = new Handler();
	/**
	 * Phase for blinkTask: a run shows the time when this is true and hides it when false, then
	 * flips it.
	 */
	private boolean blinkOn;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusText;
	private ProgressBar downloadProgress;
	/**
	 * Shared instances, so updatePlayPauseButtons can switch the buttons area between play and
	 * pause by reference.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();
	/**
	 * When the audio service holds the same playlist, onServiceConnected replaces this with the
	 * service's instance, so getCurrentIndex then reflects what the service is on.
	 */
	private Playlist playlist;
	/**
	 * The same binding and bound pairing as the audio fields, for the cache connection. Here
	 * cacheBound is set even when the binder yields no service.
	 */
	private boolean cacheBinding;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Accent used for the player controls until applyColors replaces it. If the toolbar theme
	 * attribute resolves to 0, applyColors(-1) keeps this value.
	 */
	private int accentColor = -536870913;
	/**
	 * Last toolbar color from onToolbarSwatchReady, painted behind the controls and the episode
	 * header.
	 */
	private int toolbarColor;

	// Toggles the current time text on and off while blinking
	private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
		// A run before setCurrentTime has looked up the time view does nothing, and blinkOn is
		// left as it is.
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Looks the seek bar up lazily. onStop clears the field, so after a restart the next call
	 * finds the view again. Callers test the return value and then use the seekBar field directly.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Example: when the cache reports DOWNLOADED, the result is DOWNLOADED even while the track
	 * plays. When the cache service is unbound or reports NONE, the caller's PLAYING or STOPPED
	 * comes back.
	 */
	private CacheStatus resolveCacheState(String filename, CacheStatus activeStatus) {
		CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(filename) : CacheStatus.NONE;
		if (status != CacheStatus.NONE) {
			// Prefer the cache status when it is known
			return status;
		} else {
			// Display status of active audio service
			return activeStatus;
		}
	}

	/**
	 * -1 means derive the accent from the text color of the toolbar theme; any other value is
	 * stored and used as it is. The accent then tints the play and pause icons with SRC_IN and
	 * colors the time, status, track and date texts, and views absent from the layout are skipped.
	 */
	private void applyColors(int accentColor) {
		if (accentColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getColor(ThemeUtils.getTextColor(this, toolbarTheme));
				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = accentColor;
		}
		ImageView v;
		if ((v = findViewById(R.id.play)) != null)
			v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		if ((v = findViewById(R.id.pause)) != null)
			v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		TextView tv;
		if ((tv = findViewById(R.id.time_current)) != null)
			tv.setTextColor(this.accentColor);
		if ((tv = findViewById(R.id.status_text)) != null)
			tv.setTextColor(this.accentColor);
		if ((tv = findViewById(R.id.time_total)) != null)
			tv.setTextColor(this.accentColor);
		if ((tv = findViewById(R.id.track_text)) != null)
			tv.setTextColor(this.accentColor);
		if ((tv = findViewById(R.id.date_text)) != null)
			tv.setTextColor(this.accentColor);
	}

	/**
	 * startService runs before binding, so the service keeps going after onStop unbinds this
	 * activity. When no bind is in place, onServiceConnected refreshes the seek bar once the
	 * connection arrives.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			// The audio service is already bound, so refresh the seek bar directly
			updateSeekBar();
		}
	}

	/**
	 * Skips ids that are already in the menu, so the branches of onCreateContextMenu can add the
	 * same item without duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleId);
		}
	}

	/**
	 * Serves the play button and also, while nothing plays, the whole buttons area.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			playWithMode(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * STOPPED and READY clear the status line, and every other status shows the label from
	 * CacheStatus.getLabel.
	 */
	private void showCacheStatus(CacheStatus cacheStatus) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(cacheStatus.getLabel(this));
			}
		}
	}

	/**
	 * Starts playback of the shown track using this order of precedence. A local or asset item
	 * plays directly. A live or non-remote item is left alone. A cached file plays from the
	 * cache. STREAM mode streams. Any other mode downloads the file. Each play path sends the seek
	 * bar position as SEEK_TO and also stores it as the saved progress.
	 */
	private void playWithMode(PlayMode mode) {
		// Returns at once when no playlist is set or trackIndex is out of range, for example -1
		// before any track is loaded.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		if (audioService != null) {
			// Make sure audio service has the current playlist and the podcast player type
			audioService.setPlaylist(playlist);
			// The same player type value goes into each PLAYER_TYPE extra here.
			// AudioServiceReceiver treats STATE_CHANGED events with any other type as foreign, so
			// these values must stay in step.
			audioService.playerType = 2;
			// Let the service play from the cache
			audioService.setCacheEnabled(true);
		}

		// An index that is valid but has no item starts nothing.
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}

		// A local or asset item plays from the seek bar position. This happens even when
		// the user dragged the bar while paused.
		if (item.isLocalFile() || item.isAsset()) {
			// Resume/restart the current track
			Intent intent =
					new Intent("com.dalmetix.guided.mp3.audio.action.PLAY", null, getApplicationContext(),
							AudioService.class);
			intent.putExtra("com.dalmetix.guided.mp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 2);
			// The bar holds milliseconds, so a bar at 65000 asks the service to start 65 seconds
			// in. Storing the value as well lets restoreProgress show the same point later.
			int seekPos = getSeekPosition();
			intent.putExtra("com.dalmetix.guided.mp3.extra.SEEK_TO", seekPos);
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, seekPos);
			}

			showCacheStatus(CacheStatus.PLAYING);

			// Tell the service to start/resume playing
			startAudioService(intent);
			return;
		}

		// A live or non-remote item has no
		// stream or download path below.
		if (item.type.isLive() || !item.isRemote()) {
			return;
		}

		// Both the stream path and the download path save progress through the cache service, so
		// without it the user only sees an error toast.
		if (audioCacheService == null) {
			Toast.makeText(this,
					getResources().getText(R.string.error_unable_to_access_cache),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (audioCacheService.isCached(item.uri)) {
			// Indicate the media is playing from cache
			Intent intent =
					new Intent("com.dalmetix.guided.mp3.audio.action.PLAY", null, getApplicationContext(),
							AudioService.class);
			intent.putExtra("com.dalmetix.guided.mp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 2);
			int seekPos = getSeekPosition();
			intent.putExtra("com.dalmetix.guided.mp3.extra.SEEK_TO", seekPos);
			audioCacheService.setProgress(item.uri, seekPos);

			// Shows STREAMING only when the service already streams this very file, and PLAYING
			// otherwise.
			showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
					&& audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);

			// Play the file from the cache
			startAudioService(intent);
			return;
		}

		if (mode == PlayMode.STREAM) {
			// Start playing from network
			Intent intent =
					new Intent("com.dalmetix.guided.mp3.audio.action.PLAY", null, getApplicationContext(),
							AudioService.class);
			intent.putExtra("com.dalmetix.guided.mp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 2);
			int seekPos = getSeekPosition();
			intent.putExtra("com.dalmetix.guided.mp3.extra.SEEK_TO", seekPos);
			audioCacheService.setProgress(item.uri, seekPos);

			// The reverse of the cached branch: when the service already plays this file from the
			// cache, PLAYING is shown instead of STREAMING.
			showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
					&& audioService.isPlayingCached() ? CacheStatus.PLAYING : CacheStatus.STREAMING);

			// Tell the service to start streaming
			startAudioService(intent);
			return;
		}

		// Make sure we have permission and ability to download the file
		if (!canDownload(item.uri)) {
			return;
		}

		// Make sure the URI is usable
		String uriString = item.uri;
		if (uriString == null || uriString.length() <= 0) {
			return;
		}

		// The download path shows an error toast and stops when StorageUtils reports external
		// storage unavailable.
		if (!StorageUtils.isExternalStorageAvailable()) {
			// No external storage, display error message
			Toast.makeText(
					this,
					getResources().getText(R.string.error_external_storage_not_available),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Save the current progress
		audioCacheService.setProgress(item.uri, getSeekPosition());

		// Try to download the file
		if (!audioCacheService.startDownload(uriString, false, true, Podcast32244.buildPlayIntent(this, playlist, trackIndex, item.title, IdGenerator.nextId()))) {
			Toast.makeText(this,
					getResources().getText(R.string.error_unable_to_start_download),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * true shows pause, hides play and routes taps on the buttons area to pause; false does the
	 * reverse. Each view is looked up once and then kept.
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

		if (buttonsView != null) {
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
	 * Example: NONE, PAUSED, CANCELLED or ERROR allow a download. QUEUED, DOWNLOADING, DOWNLOADED
	 * or PLAYING do not, and neither does an unbound cache service.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheStatus status = audioCacheService.getStatus(uri);
		if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING
				|| status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING) {
			return false;
		}

		return true;
	}

	/**
	 * Fills the screen for the episode at index and syncs the controls with both services. An
	 * index with no item leaves the screen and trackIndex unchanged.
	 */
	private void loadTrack(int index) {
		if (playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}

		// Assigned before any view work, because getCurrentUri, updateMenuItems and the
		// active-track checks below all read the new value.
		trackIndex = index;

		String title = item.title;
		String artist = "";

		String pubDate = item.pubDate;
		String date = "";
		if (pubDate != null && pubDate.length() > 0) {
			// A parsed date shows as a relative span at minute resolution, with abbreviated units
			// and months. A date that does not parse is shown as the raw feed text.
			Date d = DateParser.parse(pubDate);
			Date today = new Date();

			if (d != null) {
				// Date is valid, so format it as a string
				date =
						DateUtils.getRelativeTimeSpanString(d.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				// Date is not valid, so just display it as originally specified
				date = pubDate;
			}
		}

		TextView tv;
		if ((tv = findViewById(R.id.title_text)) != null) {
			tv.setText(title);
		}

		if ((tv = findViewById(R.id.track_text)) != null && trackIndex != -1
				&& playlist != null) {
			// The index is zero-based, so index 0 in a playlist of 12 fills x_of_y with 1 and 12.
			String trackText =
					getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			tv.setText(trackText);
			tv.setVisibility(View.VISIBLE);
		} else if (tv != null) {
			tv.setVisibility(View.GONE);
		}

		if ((tv = findViewById(R.id.date_text)) != null && date != null
				&& date.length() > 0) {
			tv.setText(date);
			tv.setVisibility(View.VISIBLE);
		} else if (tv != null) {
			tv.setVisibility(View.GONE);
		}
		if ((tv = findViewById(R.id.description_text)) != null) {
			String description = item.description;
			tv.setText(description != null ? description :
					getString(R.string.no_description));
		}

		TextView artistHeading = findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistName = findViewById(R.id.artist_text);
		// artist is set to "" above and is not read from the item, so this takes the else branch
		// and hides the artist heading, line and name.
		boolean hasArtist = artist.length() > 0;
		if (hasArtist) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistName != null) {
				artistName.setText(artist);
				artistName.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistName != null) {
				artistName.setVisibility(View.GONE);
			}
		}

		updateCacheStatus(item.uri);
		// The download bar stays only while this file is DOWNLOADING; after that, download
		// progress broadcasts fill it again.
		if ((audioCacheService != null ? audioCacheService
				.getStatus(item.uri) : CacheStatus.NONE) != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}
		restoreProgress(item.uri);
		// The duration is in seconds and the bar in milliseconds, so 90 gives a max of 90000. A
		// zero or negative duration leaves the earlier max and total text in place.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}

		updateGoToTrackVisibility();
		updateMenuItems();

		// Refresh the UI based on the state of the audio service
		if (audioService != null) {
			// Runs only with the service connected; otherwise onServiceConnected and the state
			// broadcasts bring the buttons in line later. The state handling mirrors
			// AudioServiceReceiver.
			updatePlayPauseButtons(audioService.isPlaying());

			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				CacheStatus status =
						resolveCacheState(getCurrentUri(), CacheStatus.PLAYING);
				showCacheStatus(status);
			} else if (state == PlaybackState.Paused) {
				startBlinking();
				showCacheStatus(CacheStatus.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();
				CacheStatus status =
						resolveCacheState(getCurrentUri(), CacheStatus.STOPPED);
				showCacheStatus(status);
			} else if (state == PlaybackState.Preparing) {
				stopBlinking();
				// Only show buffering if the item isn't already in the cache
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(trackIndex);
					if (playItem != null && playItem.isRemote()) {
						if (audioCacheService != null && audioCacheService.isCached(playItem.uri)) {
							// This recording is already in the cache, so buffering is done...
						} else {
							showStatus(getString(R.string.buffering));
						}
					}
				}
			}
		}

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ActivityIds.getName(this, podcastId)).append(")");
	}

	/**
	 * True when the service holds the same playlist as this screen, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null
				&& playlist != null
				&& playlist.isSame(audioService.getPlaylist());
	}

	/**
	 * Narrower than canDownload: only QUEUED and DOWNLOADING count, the states in which a cancel
	 * applies.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheStatus status = audioCacheService.getStatus(uri);
		if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Adds to isPlaylistActive the check that the service's track index is the one on screen.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null
				&& playlist.isSame(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * getCurrentUri returns "" when nothing is loaded, and the empty check keeps a missing or
	 * empty file from matching that.
	 */
	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentUri());
	}

	/**
	 * Does nothing unless the service is on this exact track, so pausing here never pauses another
	 * episode. The cache entry is marked PAUSED before the PAUSE action goes out, and the buttons
	 * change when the STATE_CHANGED broadcast comes back.
	 */
	private void pausePlayback() {
		boolean isActive = audioService != null
				&& playlist != null
				&& playlist.isSame(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
		if (!isActive) {
			return;
		}

		if (audioCacheService != null) {
			audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
		}

		Intent intent =
				new Intent(
						"com.dalmetix.guided.mp3.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
		startService(intent);
	}

	private void showStatus(String status) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(status);
		}
	}

	/**
	 * Milliseconds from the seek bar, or 0 when there is no bar, in which case playback starts at
	 * the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			showCacheStatus(audioCacheService.getStatus(uri));
		}
	}

	/**
	 * Returns "" rather than null when there is no playlist or item, so callers can compare with
	 * equals without a null check.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}

		return "";
	}

	/**
	 * A stored position of 0 or less leaves the bar alone. A stored 65000 moves the bar there and
	 * sets the current time text from formatMillis(65000).
	 */
	private void restoreProgress(String path) {
		if (audioCacheService != null) {
			int pos = audioCacheService.getProgress(path);
			if (pos > 0 && getSeekBar() != null) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.formatMillis(pos));
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeText == null) {
			totalTimeText = findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(timeString);
		}
	}

	/**
	 * Shows the item only when the service runs this playlist and its current index differs from
	 * the one on screen. The menu is invalidated only on a real change.
	 */
	private void updateGoToTrackVisibility() {
		if (goToTrackItem != null) {
			boolean current = goToTrackItem.isVisible();
			boolean desired = audioService != null && trackIndex != -1 && isPlaylistActive()
					&& (playlist == null || playlist.getCurrentIndex() != trackIndex);
			if (current != desired) {
				goToTrackItem.setVisible(desired);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeText == null) {
			currentTimeText = findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(timeString);
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility for the shown file and invalidates the
	 * options menu only if something changed. Download needs a remote, uncached item that
	 * canDownload allows; cancel needs a remote, uncached item in DOWNLOADING; delete needs a
	 * cached file. With no cache service or no playlist, all three are hidden.
	 */
	private void updateMenuItems() {
		// Make sure we have permission and ability to download the file
		boolean refreshOptions = false;

		if (audioCacheService != null && playlist != null) {
			String path = getCurrentUri();

			AudioItem item = playlist.getItem(trackIndex);
			boolean isValidMediaType =
					item != null && item.isRemote();

			boolean available = isValidMediaType && !audioCacheService.isCached(path);
			if (downloadItem != null) {
				boolean current = downloadItem.isVisible();
				boolean desired = available && canDownload(path);
				if (current != desired) {
					downloadItem.setVisible(desired);
					refreshOptions = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean current = cancelDownloadItem.isVisible();
				boolean desired =
						available && (audioCacheService != null && audioCacheService.getStatus(path) == CacheStatus.DOWNLOADING);
				if (current != desired) {
					cancelDownloadItem.setVisible(desired);
					refreshOptions = true;
				}
			}
			if (deleteItem != null) {
				boolean current = deleteItem.isVisible();
				boolean desired = audioCacheService.isCached(getCurrentUri());
				if (current != desired) {
					deleteItem.setVisible(desired);
					refreshOptions = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				refreshOptions = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				refreshOptions = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				refreshOptions = true;
			}
		}

		if (refreshOptions) {
			supportInvalidateOptionsMenu();
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Looks the bar up on every call, then fills it from the live service when the service has
	 * prepared this track, or from the cache service's stored position otherwise. It also installs
	 * the drag listener and syncs the buttons; it is called after binding, on every Playing event
	 * and from startAudioService.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;

		boolean isActive = (playlist != null && playlist.isSame(audioService.getPlaylist()))
				&& audioService.currentTrackIndex == trackIndex;

		// getDuration and getPosition are in milliseconds, the same unit as the bar.
		if (audioService.isPrepared() && isActive) {
			seekBar.setMax(audioService.getDuration());
			int pos = audioService.getPosition();
			if (pos > 0) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.formatMillis(pos));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int duration = audioService.getDuration();
			String totalTime = duration > 0 ? TimeFormatter.formatMillis(duration) :
					"0:00";
			setTotalTime(totalTime);

			// Starts the once-a-second progressUpdater chain, which reposts itself only while the
			// service plays.
			if (audioService.isPlaying()) {
				// Update progress about once per second
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			// Not the prepared active track: shows what was last saved for this item, so a stored
			// 120000 puts the bar two minutes in.
			AudioItem playItem = playlist != null ? playlist.getItem(trackIndex) : null;
			if (audioCacheService != null && playItem != null) {
				int pos = audioCacheService.getProgress(playItem.uri);
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatMillis(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}

		// Hook up a listener to seek to the new position if the client seeks
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				// Not needed
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				// Not needed
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user count; the setProgress calls from the updater also fire
				// this callback, with fromUser false. The position is saved even for an inactive
				// track, so a later play starts there through getSeekPosition.
				if (fromUser && audioService != null) {
					boolean isActive = (playlist != null && playlist.isSame(audioService.getPlaylist()))
							&& audioService.currentTrackIndex == trackIndex;
					if (isActive) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.formatMillis(progress));
					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentUri(), progress);
					}
				}
			}
		});

		updatePlayPauseButtons(audioService.isPlaying()
				&& (playlist != null && playlist.isSame(audioService.getPlaylist()))
				&& audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Refreshes the position once a second. It stops once the service is neither playing nor
	 * paused, or once onStop has cleared seekBar. While paused it updates once and does not
	 * repost, which ends the chain.
	 */
	private final Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar == null || audioService == null)
				return;

			// Only update while the audio service is playing or paused
			if (!(audioService.isPlaying() || audioService.isPaused())) {
				return;
			}

			boolean isActive = (playlist != null && playlist.isSame(audioService.getPlaylist()))
					&& audioService.currentTrackIndex == trackIndex;

			if (isActive) {
				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatMillis(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}

			// Update progress about once per second
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Used both by the bind in onStart and by the one in startAudioService.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder. An empty reference leaves serviceBound false and
			// nothing refreshed.
			audioService =
					(AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) {
				return;
			}

			serviceBound = true;
			updateSeekBar();

			// Hand this playlist to the service unless it is busy with another one
			if (playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// Example: a service paused on another playlist keeps it, while a stopped service
				// on another playlist is given this one.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// No active playlist, so use this playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSame(currentPlaylist)) {
					// Same playlist, so use the service's instance
					playlist = currentPlaylist;
				} else if (currentPlaylist.state == PlaybackState.Preparing
						|| currentPlaylist.state == PlaybackState.Playing
						|| currentPlaylist.state == PlaybackState.Paused) {
					// Do nothing -- keep playing to avoid inadvertently stopping any
					// background playback
				} else {
					// Use this playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Update the current item
				supportInvalidateOptionsMenu();

				if (audioService != null) {
					// Restarts the blink only when the service's paused item matches the item
					// shown, since a new connection starts with the blink off.
					if (playlist.getCurrentIndex() == trackIndex
							&& audioService.getState() == PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						AudioItem serviceItem = audioService.getCurrentItem();
						if (item != null && item.matches(serviceItem)) {
							// The current track is paused, so blink the time
							startBlinking();
						}
					}
				}

			} else {
				// With no playlist of its own, the screen takes the service's playlist when it has
				// items, the player type matches and its recorded class name equals this class or
				// contains its fragment. It then shows the service's current track.
				Playlist nowPlaying = audioService.getPlaylist();
				if ((nowPlaying != null) && (nowPlaying.size() > 0)
						&& (audioService.playerType == 2)) {
					String className = getClass().getName();
					if (className.equals(nowPlaying.className) || className.contains(nowPlaying.classNameFragment)) {
						playlist = nowPlaying;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// serviceBinding stays set, so onStop still unbinds this connection.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Leaves the time visible, so stopping during the hidden phase does not leave it blank.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeText != null) {
			blinkTask.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Registered in onStart and removed in onStop, so it updates the screen only between those
	 * calls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalmetix.guided.mp3.broadcast.STATE_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.dalmetix.guided.mp3.extra.STATE");
				int playerType = intent.getIntExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 0);

				AudioItem current = intent.getParcelableExtra("com.dalmetix.guided.mp3.extra.CURRENT_ITEM");
				// The event counts as this screen's playback only when its player type is 2, the
				// playlist's current index is the shown track and the broadcast item matches the
				// playlist's current item. Anything else resets the UI to a stopped look.
				boolean isPlayback =
						playerType == 2
								&& playlist != null
								&& current != null
								&& playlist.getCurrentIndex() == trackIndex
								&& current.matches(playlist.getCurrentItem());
				if (isPlayback) {
					// Toggle state of play/pause button
					PlaybackState state = PlaybackState.valueOf(status);
					updatePlayPauseButtons(state == PlaybackState.Playing);

					if (state == PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						String filename = getCurrentUri();
						CacheStatus cacheStatus = resolveCacheState(filename, CacheStatus.PLAYING);
						showCacheStatus(cacheStatus);
					} else if (state == PlaybackState.Paused) {
						startBlinking();
						showCacheStatus(CacheStatus.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();
						String filename = getCurrentUri();
						CacheStatus cacheStatus = resolveCacheState(filename, CacheStatus.STOPPED);
						showCacheStatus(cacheStatus);
					} else if (state == PlaybackState.Preparing) {
						stopBlinking();
						// Only show buffering if the item isn't already in the cache
						if (playlist != null) {
							AudioItem playItem = playlist.getItem(trackIndex);
							if (playItem != null && playItem.isRemote()) {
								if (audioCacheService != null && audioCacheService.isCached(playItem.uri)) {
									// This recording is already in the cache, so buffering is done...
								} else {
									showStatus(getString(R.string.buffering));
								}
							}
						}
					}
					if (PlaybackState.valueOf(status) == PlaybackState.Playing) {
						updateGoToTrackVisibility();
					}
				} else {
					// Playback state changed outside of the scope of this activity, so
					// initialize the UI to a known, stopped state
					restoreProgress(getCurrentUri());
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("com.dalmetix.guided.mp3.broadcast.POSITION_CHANGED".equals(action)) {
				String file =
						intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILE");
				// Only the file on screen is updated. The position is also saved, so returning
				// later restores it.
				if (isCurrentFile(file)) {
					int progress =
							intent.getIntExtra("com.dalmetix.guided.mp3.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					}

					if (audioCacheService != null) {
						audioCacheService.setProgress(file, progress);
					}
				}
			} else if ("com.dalmetix.guided.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.dalmetix.guided.mp3.broadcast.TRACK_CHANGED".equals(action)) {
				// This local shadows the field, and the comparison below names the outer one. The
				// track is loaded only when the service runs this playlist, so the screen follows
				// the service to the next episode.
				int trackIndex =
						intent.getIntExtra("com.dalmetix.guided.mp3.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast32244_Episode.this.trackIndex && isPlaylistActive()) {
					loadTrack(trackIndex);
				}
			} else if ("com.dalmetix.guided.mp3.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the audio service is bound.
				if (audioService != null) {
					showCacheStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Handles progress, cancel and error broadcasts from the file downloader, for the file on
	 * screen only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalmetix.guided.mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
				if (uri != null
						&& uri.length() > 0
						&& uri.equals(getCurrentUri())) {
					long progressBytes =
							intent.getLongExtra("com.dalmetix.guided.mp3.extra.PROGRESS_BYTES", 0);
					long totalBytes =
							intent.getLongExtra("com.dalmetix.guided.mp3.extra.TOTAL_BYTES", 0);
					// With a known total, the text shows x of y and the bar is filled in
					// kilobytes, hidden once progress reaches the total. With a total of 0, only
					// the byte count is shown.
					if (totalBytes > 0) {
						String progress =
								TimeFormatter.formatProgress(context, progressBytes,
										totalBytes,
										context.getString(R.string.downloading_x_of_y_bytesize));
						showStatus(progress);
						int progressKb = TimeFormatter.toKilobytes(progressBytes);
						int totalKb = TimeFormatter.toKilobytes(totalBytes);
						if (downloadProgress == null) {
							downloadProgress =
									findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalKb);
							downloadProgress.setProgress(progressKb);
							downloadProgress.setVisibility(progressKb < totalKb ?
									View.VISIBLE :
									View.GONE);
						}
					} else {
						String progress =
								TimeFormatter.formatProgress(
										context, // Context
										progressBytes, // progressBytes
										context.getString(R.string.downloading_x_bytesize)); // pattern
						showStatus(progress);
					}

					updateMenuItems();
				}
			} else if ("com.dalmetix.guided.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent
						.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
				if (uri != null
						&& uri.length() > 0
						&& uri.equals(getCurrentUri())) {
					showCacheStatus(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.dalmetix.guided.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent
						.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
				if (uri != null
						&& uri.length() > 0
						&& uri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.dalmetix.guided.mp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatus(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Reacts to cache service events for the shown file. Most events carry the file in FROM_URI,
	 * but ERROR and STATUS_CHANGE use FILE.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalmetix.guided.mp3.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFilename =
						intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILENAME");
				// Only the two cache files selected in onStart and in cacheConnection trigger a
				// menu refresh.
				if (cacheFilename != null
						&& (cacheFilename
								.equals("audio_cache.dat") || cacheFilename
									.equals("Podcast32244_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri =
						intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0
						&& uri.equals(getCurrentUri())) {
					updateMenuItems();
				}
			} else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.dalmetix.guided.mp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri =
						intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0
						&& uri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheStatus.DOWNLOADED);
					// When the audio service is on this track, its position is stored with the
					// DOWNLOADED status. When it is not, -1 marks the position as unknown and only
					// the status is set.
					if (uri != null && audioCacheService != null
							&& playlist != null) {
						int progress =
								isCurrentTrackActive() ?
										audioService.getPosition() : -1;
						if (progress != -1) {
							audioCacheService.setProgressStatus(uri, progress,
									CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setStatus(uri,
									CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.DELETED".equals(action)) {
				final String uri =
						intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0
						&& uri.equals(getCurrentUri())) {
					// The deleted notice stays for 4.5 seconds. The runnable then replaces it with
					// PLAYING or PAUSED from the service, or else with the cache status, and
					// refreshes the menu.
					showStatus(context.getString(R.string.status_deleted));

					if (handler != null) {
						handler.postDelayed(new Runnable() {
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										showCacheStatus(audioCacheService
												.getStatus(getCurrentUri()));
									}
								} else if (audioCacheService != null) {
									showCacheStatus(audioCacheService
											.getStatus(getCurrentUri()));
								}

								updateMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(
							Podcast32244_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri =
						intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
				if (uri != null
						&& uri.length() > 0
						&& uri.equals(getCurrentUri())) {
					showCacheStatus(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.ERROR".equals(action)) {
				String uri =
						intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILE");
				if (uri != null
						&& uri.length() > 0
						&& uri.equals(getCurrentUri())) {
					String errorMessage =
							intent.getStringExtra("com.dalmetix.guided.mp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatus(context.getString(R.string.error_message,
								errorMessage));
					} else {
						showCacheStatus(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename =
						intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILE");
				if (filename != null && filename.length() > 0
						&& filename.equals(getCurrentUri())) {
					String statusString =
							intent.getStringExtra("com.dalmetix.guided.mp3.extra.STATUS");
					if (statusString != null) {
						// statusString must name a CacheStatus constant, because valueOf throws
						// otherwise.
						CacheStatus status = CacheStatus.valueOf(statusString);
						showCacheStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast32244_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isParentReachable() {
		// navigationHelper is static, so every instance shares one checker.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Cases that return true are finished. MENU_PLAY, MENU_STREAM, and download-and-play with
		// an item, break out to the analytics call and the true below.
		switch (item.getItemId()) {
		case MENU_REWIND:
			// Seeks the service's current track and clears the stored progress of the playlist's
			// current item, which can differ from the one on screen. The bar is reset only when
			// the shown track is the active one.
			if (isPlaylistActive()) {
				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setProgress(audioItem.uri, 0);
					}
				}

				if (getSeekBar() != null) {
					// Also reset progress display if current file is active
					if (isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		case MENU_DOWNLOAD: {
			// When bound, the service is asked directly. Otherwise the DOWNLOAD action carries the
			// uri with AUTOPLAY false, so the file is only downloaded.
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false);
			} else {
				// The cache service is not bound, so ask it through an intent
				Intent intent =
						new Intent(
								"com.dalmetix.guided.mp3.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);

				intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.dalmetix.guided.mp3.extra.AUTOPLAY", false);
				startService(intent);
			}

			return true;
		}
		case MENU_PLAY: {
			playWithMode(playbackMode);
			break;
		}
		case MENU_DOWNLOAD_AND_PLAY: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// A new request code on each call keeps this PendingIntent from being matched
					// with an earlier one for the same play intent.
					int requestId = IdGenerator.nextId();
					PendingIntent intent =
							Podcast32244.buildPlayIntent(this, playlist, trackIndex,
									audioItem.title, requestId);
					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentUri(), false, true, intent);
					} else {
						// The cache service is not bound, so ask it through an intent
						Intent serviceIntent =
								new Intent("com.dalmetix.guided.mp3.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra(
								"com.dalmetix.guided.mp3.extra.FROM_URI", getCurrentUri());
						serviceIntent.putExtra(
								"com.dalmetix.guided.mp3.extra.AUTOPLAY", true);
						serviceIntent.putExtra(
								"com.dalmetix.guided.mp3.extra.AUTOPLAY_INTENT", intent);
						startService(serviceIntent);
					}
					break;
				}
			}

			return true;
		}
		case MENU_CANCEL: {
			// A cancel needs the bound service; no intent is sent when it is unbound.
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;
		}
		case MENU_PAUSE: {
			if (!isCurrentTrackActive()) {
				return true;
			}

			pausePlayback();
			return true;
		}
		case MENU_STOP: {
			// STOP goes out whenever the service runs this playlist, even when it is on another
			// track.
			if (!isPlaylistActive()) {
				return true;
			}

			Intent intent =
					new Intent("com.dalmetix.guided.mp3.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
			startService(intent);
			return true;
		}
		case MENU_STREAM: {
			playWithMode(PlayMode.STREAM);
			break;
		}
		case MENU_DELETE: {
			if (audioCacheService != null) {
				audioCacheService.deleteCached(getCurrentUri());
			} else {
				// The cache service is not bound, so ask it through an intent
				Intent intent =
						new Intent(
								"com.dalmetix.guided.mp3.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);

				intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		}
		default: {
			return super.onContextItemSelected(item);
		}
		}

		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set here because onStart registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast32244_activity_title);

		// Make sure the episode_controls is available
		ViewStub stub = findViewById(R.id.music_controls);
		// Replaces the stub with the episode_controls layout. NO_ID leaves the inflated root with
		// the id from its own layout.
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = stub.inflate();

			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// A long press on the play, pause or buttons view opens the menu built in
		// onCreateContextMenu.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (podcastId == -1) {
			podcastId = ActivityIds.getActivityId(this, "com.dalmetix.guided.mp3.Podcast32244");
		}

		// "Track" matches the key written by onSaveInstanceState. Loading here needs a playlist,
		// and otherwise onStart reloads trackIndex.
		if (savedInstanceState != null) {
			// Make sure to persist the track across rotations
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent startIntent = getIntent();
			if (startIntent != null) {
				int startIndex =
						startIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast32244_PlaylistManager.getCurrentPlaylist();
				loadTrack(startIndex);
			}
		}

		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyColors for the theme's toolbar text color; onToolbarSwatchReady may recolor
		// later.
		applyColors(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without the cache service or a playlist, the menu gets only its header title.
		if (audioCacheService == null || playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);
		// Local, non-remote or already cached items need no download, so this branch offers only
		// play, pause and stop.
		if (item == null
				|| !item.isRemote()
				|| audioCacheService.isCached(getCurrentUri())) {
			if (audioService == null) {
				// Not bound to the audio service
				if (!(isCurrentTrackActive() && audioService.isPlaying())) {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
			} else {
				if (!(isCurrentTrackActive() && audioService.isPlaying())) {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_PAUSE,
							R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive()
						&& (audioService.isPlaying() || audioService
								.isPaused())) {
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
		} else {
			if (downloadEnabled && canDownload(getCurrentUri())) {
				addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY,
						R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, MENU_DOWNLOAD,
						R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentUri())) {
				addMenuItem(menu, MENU_CANCEL,
						R.string.audio_context_menu_cancel_download);
			}

			String uri = getCurrentUri();
			CacheStatus currentStatus =
					audioCacheService != null ? audioCacheService.getStatus(uri)
							: CacheStatus.NONE;
			// Example: NONE or CANCELLED offers Stream. STREAMING, DOWNLOADING, DOWNLOADED,
			// PLAYING and PAUSED do not.
			boolean canStream =
					currentStatus != CacheStatus.STREAMING
							&& currentStatus != CacheStatus.DOWNLOADING
							&& currentStatus != CacheStatus.DOWNLOADED
							&& currentStatus != CacheStatus.PLAYING
							&& currentStatus != CacheStatus.PAUSED;

			if (canStream) {
				addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
			}

			if (isCurrentTrackActive() && audioService.isPlaying()) {
				addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
			}

			if (isCurrentTrackActive()
					&& (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
			}
		}

		// Reads the seekBar field without a lookup, so Rewind appears only after the bar has been
		// found and sits past 0.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
		}

		if (audioCacheService.isCached(getCurrentUri())) {
			addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Kept so that updateMenuItems and updateGoToTrackVisibility can toggle these items
		// outside onPrepareOptionsMenu.
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareOption) {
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinkTask.stop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent makes a later onStart read TRACK_INDEX from this intent instead of the
			// first one.
			setIntent(intent);
			// Pick up the current playlist, if any
			Playlist currentPlaylist = Podcast32244_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}

			// Show the track specified via the Intent
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				loadTrack(index);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.preferences: {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		}
		case R.id.share: {
			// content starts as the activity title and, when a playlist exists, becomes title,
			// optional "(artist, album, date)", then the uri. Example: title Ep 5, artist Ann, no
			// album and a parsable date give "Ep 5 (Ann, date) uri". With a playlist but no item
			// at trackIndex, content becomes empty.
			String episodeTitle = "";
			String content = getTitle().toString();

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null) {
					episodeTitle = audioItem.title;

					String artistName = audioItem.artist;
					String collectionName = audioItem.album;
					String pubDate = audioItem.pubDate;
					boolean hasArtist = artistName != null && artistName.length() > 0;
					boolean hasCollection = collectionName != null
							&& collectionName.length() > 0;
					boolean hasDate = pubDate != null && pubDate.length() > 0;
					if (hasArtist || hasCollection || hasDate) {
						episodeTitle += " (";
						if (hasArtist) {
							episodeTitle += artistName;
							if (hasCollection) {
								episodeTitle += ", " + collectionName;
							}

							if (hasDate) {
								Date d = DateParser.parse(pubDate);
								if (d != null) {
									episodeTitle +=
											", "
													+ DateUtils.formatDateTime(
															this,
															d.getTime(),
															DateUtils.FORMAT_ABBREV_ALL
																	| DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasCollection) {
							episodeTitle += collectionName;

							if (hasDate) {
								Date d = DateParser.parse(pubDate);
								if (d != null) {
									episodeTitle +=
											", "
													+ DateUtils.formatDateTime(
															this,
															d.getTime(),
															DateUtils.FORMAT_ABBREV_ALL
																	| DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasDate) {
							Date d = DateParser.parse(pubDate);
							if (d != null) {
								episodeTitle +=
										DateUtils.formatDateTime(this, d.getTime(),
												DateUtils.FORMAT_ABBREV_ALL
														| DateUtils.FORMAT_SHOW_DATE);
							}
						}

						episodeTitle += ")";
					}

					episodeTitle += " ";
					episodeTitle += audioItem.uri;
				}

				content = episodeTitle;
			}

			// Create share intent
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain"); // "text/plain" MIME type
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, content));

			startActivity(intent);
			return true;
		}
		case R.id.goto_current_track: {
			if (playlist != null) {
				// -1 means the playlist has no current track.
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					loadTrack(currentIndex);
					return true;
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					return true;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;
			}
		}
		// Works like MENU_REWIND in onContextItemSelected.
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setProgress(audioItem.uri, 0);
					}
				}

				if (getSeekBar() != null) {
					// Also reset progress display if current file is active
					if (isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		case R.id.download: {
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false);
			} else {
				// The cache service is not bound, so ask it through an intent
				Intent intent =
						new Intent(
								"com.dalmetix.guided.mp3.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);

				intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.dalmetix.guided.mp3.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		}
		case R.id.cancel_download: {
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;
		}
		case R.id.stop: {
			if (isPlaylistActive()) {
				Intent intent =
						new Intent(
								"com.dalmetix.guided.mp3.audio.action.STOP", null,
								getApplicationContext(), AudioService.class);
				startService(intent);
			}

			return true;
		}
		case R.id.delete: {
			if (audioCacheService != null) {
				audioCacheService.deleteCached(getCurrentUri());
			} else {
				// The cache service is not bound, so ask it through an intent
				Intent intent =
						new Intent(
								"com.dalmetix.guided.mp3.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);

				intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is prepared, including after supportInvalidateOptionsMenu.
		// Go-to-track needs the service on this playlist and a current index that is set and
		// differs from the one shown.
		if (goToTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isActive =
						playlist.isSame(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToTrackItem.setVisible(isActive && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				goToTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String path = getCurrentUri();

			AudioItem item = playlist.getItem(trackIndex);
			boolean isValidMediaType =
					item != null && item.isRemote();

			boolean available = isValidMediaType && !audioCacheService.isCached(path);
			if (downloadItem != null) {
				downloadItem.setVisible(available && canDownload(path));
			}
			if (cancelDownloadItem != null) {
				// Here cancel also covers QUEUED, while updateMenuItems checks only DOWNLOADING.
				cancelDownloadItem.setVisible(available && isQueuedOrDownloading(path));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isCached(getCurrentUri()));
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads it back under the same key.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The playlist comes from Podcast32244_PlaylistManager when none is held. A track already
		// on screen is reloaded; otherwise the launch intent's TRACK_INDEX is loaded.
		if (playlist == null) {
			playlist = Podcast32244_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			int index = -1;
			if (trackIndex != -1) {
				index = trackIndex;
				loadTrack(index);
			} else {
				Intent startIntent = this.getIntent();
				if (startIntent != null) {
					index = startIntent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}

		// Read on every start, so a preference change applies when the user returns.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here; startAudioService starts it on the first play.
		if (!serviceBound && !serviceBinding) {
			// Bind to the audio service
			serviceBinding = true;
			Intent intent =
					new Intent("com.dalmetix.guided.mp3.audio.action.START", null, getApplicationContext(),
							AudioService.class);
			intent.putExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 2);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding) {
			// Start and bind the audio cache service
			cacheBinding = true;
			Intent intent =
					new Intent("com.dalmetix.guided.mp3.AudioCache.action.START", null,
							getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it outlives this binding.
			// BIND_IMPORTANT asks for it to be raised to this activity's priority while bound.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE
					| Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			// Select the cache files
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService
					.mergeCache("Podcast32244_cache.dat");
		}

		// Receivers on LocalBroadcastManager get only this app's in-process broadcasts. Each
		// receiver is created once per start and removed in onStop.
		if (audioReceiver == null) {
			// Register a receiver for audio state change events
			IntentFilter filter = new IntentFilter("com.dalmetix.guided.mp3.broadcast.STATE_CHANGED");
			filter.addAction("com.dalmetix.guided.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalmetix.guided.mp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalmetix.guided.mp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalmetix.guided.mp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (downloaderReceiver == null) {
			// Register a receiver for download events
			IntentFilter filter =
					new IntentFilter("com.dalmetix.guided.mp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dalmetix.guided.mp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.dalmetix.guided.mp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dalmetix.guided.mp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalmetix.guided.mp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.LOADED");
			filter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// audioService is usually still null here, since binding completes later; updateSeekBar
		// then returns at once and onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Ask the audio cache service to save its state
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbinding leaves running playback alone when the service was started with startService.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clearing the cached views makes the lazy lookups find them again after a restart.
		statusText = null;
		seekBar = null;
	}

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		// Selects the cache files before any status or progress is read. Progress is restored only
		// when the audio service is not on this track, since updateSeekBar shows the live position
		// in that case.
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService =
					(AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			if (audioCacheService != null) {
				// Select the cache files
				audioCacheService
						.setCurrentFile("audio_cache.dat");
				audioCacheService
						.mergeCache("Podcast32244_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Show the current cache status, if available
						updateCacheStatus(item.uri);

						// Restore playback progress unless the audio service is on this track
						boolean isActive =
								(audioService != null)
										&& playlist.isSame(audioService.getPlaylist())
										&& audioService.currentTrackIndex == trackIndex;
						if (!isActive) {
							restoreProgress(item.uri);
						}
					}

					// Update menu to reflect current state
					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		// -1 means no toolbar color was found. The accent still goes to applyColors, where -1
		// falls back to the theme.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout v;
			if ((v = findViewById(R.id.music_controls)) != null)
				v.setBackgroundColor(this.toolbarColor);
			if ((v = findViewById(R.id.episode_header)) != null)
				v.setBackgroundColor(this.toolbarColor);
		}

		applyColors(accentColor);
	}

	@Override
	protected void setContentView() {
		// The layout must hold the music_controls stub and the views that this class looks up by
		// id.
		setContentView(R.layout.audio_episode_main);
	}

}
