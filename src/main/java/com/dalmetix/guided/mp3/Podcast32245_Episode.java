/*
 * Shows one podcast episode taken from a playlist, with play and pause buttons, a seek bar,
 * elapsed and total time, a status line, and menus to stream, download, cancel, delete or rewind
 * it. onStart binds two services: a playback service and an audio cache service. Each
 * ServiceConnection fills its field and its bound flag, and onStop unbinds both. Local broadcast
 * receivers, registered in onStart and unregistered in onStop, update the page as playback state,
 * position, track, download progress and cache status change. Most decisions compare this page's
 * playlist and trackIndex with the service's playlist and currentTrackIndex to tell whether the
 * shown episode is the one the service holds. Playback commands go to AudioService as intents,
 * with the seek bar position sent as SEEK_TO and also stored as that uri's progress in the cache
 * service.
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

import java.util.Date;

public class Podcast32245_Episode extends AndromoActivity {
	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast32245_activity_title);
	}
	
	/**
	 * Stays -1 until onCreate looks it up by class name; loadTrack uses it to build a tag name.
	 */
	int podcastId = -1;
	
	/**
	 * Static, so every instance of this page shares it; when false, onPrepareOptionsMenu and the
	 * context menu hide all download entries.
	 */
	private static boolean canDownload = true;
	
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * -1 means no track is loaded. loadTrack sets it only after the playlist returns an item for
	 * the index, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;

	/**
	 * When false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean showShareAction = true;
	/**
	 * Cached by onCreateOptionsMenu so that later code can toggle visibility without looking the
	 * items up again; each stays null until the menu is created.
	 */
	private MenuItem goToTrackItem, downloadItem, cancelDownloadItem, deleteItem;
	private ProgressBar downloadProgressBar;
	
	/**
	 * Replaced from the podcast preferences on every onStart; the play button and the context
	 * menu's Play entry pass it to playByMode.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	
	private AudioService audioService;
	/**
	 * Set only when the connection delivers a non-null service, and cleared on disconnect and in
	 * onStop.
	 */
	private boolean serviceBound;
	/**
	 * Set before bindService is called so that onStart does not bind a second time while a
	 * connection is pending; onStop unbinds if either this flag or serviceBound is set.
	 */
	private boolean serviceBindRequested;
	
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	
	private FileDownloaderReceiver fileDownloaderReceiver;
	
	private Playlist playlist;
	
	private AudioCacheService audioCacheService;
	/**
	 * Unlike serviceBound, this is set as soon as the connection arrives, even if the service
	 * reference turns out to be null.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheBindRequested;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	/**
	 * Created on the thread that builds the activity; it runs the delayed status refresh after a
	 * cached file is deleted.
	 */
	private final Handler handler = new Handler();

	private SeekBar seekBar;
	private TextView timeCurrentText, timeTotalText, statusText;

	/**
	 * Flipped on every blinker tick, so the elapsed time alternates between shown and hidden while
	 * playback is paused.
	 */
	private boolean textVisible;

	// Toggles the current time text on and off.
	private RepeatingTask blinker = new RepeatingTask(new Runnable() {
		public void run() {
			if (timeCurrentText != null) {
				// The flag starts false, so the first tick hides the text and sets the flag to
				// true, and the next tick shows it again.
				timeCurrentText.setVisibility(textVisible ?
					View.VISIBLE : View.INVISIBLE);
				textVisible = !textVisible;
			}
		}
	});
	
	/**
	 * Default tint for the buttons and texts; applyThemeColor overwrites it with the theme's or
	 * the swatch's text color.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int toolbarColor;
	
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference that can yield null; in that case the method returns
			// early and serviceBound stays false.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			if (audioService == null)
				return;
			
			serviceBound = true;

			// Refreshes the seek bar first, so it shows the service position even when this page
			// has no playlist yet.
			updateSeekBar();

			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this page's playlist. An equal playlist is adopted from
				// the service so that its current index follows playback. A different playlist
				// replaces the service's one only when that one is not preparing, playing or
				// paused, so another episode's playback is never interrupted.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSame(servicePlaylist))
				{
					playlist = servicePlaylist;
				}
				else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
						servicePlaylist.state != AudioService.PlaybackState.Playing &&
						servicePlaylist.state != AudioService.PlaybackState.Paused)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Menu visibility depends on audioService, which has just become available.
				supportInvalidateOptionsMenu();

				// Restarts the blinking time when reconnecting to a service that is paused on this
				// page's track and on the same item.
				if (audioService != null &&
					playlist.getCurrentIndex() == trackIndex &&
					audioService.getState() == AudioService.PlaybackState.Paused)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
					{
						if (audioItem.matches(audioService.getCurrentItem()))
						startBlinking();
					}
				}
			}
			else
			{
				// This branch is for when there is no playlist of its own. It takes the service's
				// playlist only when it has items, was set with player type 2, and its stored
				// class name equals this class's name or its fragment is contained in it. It then
				// loads the service's current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null &&
					servicePlaylist.size() > 0 &&
					audioService.playerType == 2)
				{
					// Adopt the service's playlist if it belongs to this activity.
					final String className = Podcast32245_Episode.this.getClass().getName();
					if (className.equals(servicePlaylist.className) ||
						className.contains(servicePlaylist.classNameFragment))
					{
						playlist = servicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the playback fields are cleared; the UI keeps its last drawn state until the
			// next connection or broadcast.
			serviceBound = false;
			audioService = null;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			audioCacheBound = true;
			if (audioCacheService != null) {
				// Selects the shared cache file and merges the podcast's own cache file into it.
				// onStart repeats the same pair when the service is already bound.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeCache("Podcast32245_cache.dat");

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						updateCacheStatus(audioItem.uri);

						// Saved progress is restored only when the service is not on this track;
						// otherwise the player's live position, set through updateSeekBar and
						// progressUpdater, must not be overwritten.
						boolean isCurrentTrack = (audioService != null &&
							playlist.isSame(audioService.getPlaylist()) &&
							audioService.currentTrackIndex == trackIndex);
						if (isCurrentTrack == false)
							restoreProgress(audioItem.uri);
					}

					// Download and delete items depend on cache state, which only now is known.
					updateMenuItems();
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};
	
	/**
	 * Repeats once per second while the service plays, by reposting itself on the seek bar. It
	 * stops by itself once the service is paused or stopped, and updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
        public void run() {
        	if (seekBar != null &&
        		audioService != null &&
        		(audioService.isPlaying() ||
        		 audioService.isPaused()))
        	{
        		// The bar is written only for this page's track. On another track the loop keeps
        		// running but leaves the bar alone.
        		boolean isCurrentTrack =
    				(playlist != null && playlist.isSame(audioService.getPlaylist())) &&
    				audioService.currentTrackIndex == trackIndex;
        		if (isCurrentTrack)
        		{
        			int position = audioService.getPosition();
	        		// A position of 0 or below is shown as "0:00". For example, 65000 ms is passed
	        		// to formatMillis, while -1 resets the bar to 0.
	        		if (position > 0) {
	        			seekBar.setProgress(position);
	        			setCurrentTimeText(TimeFormatter.formatMillis(position));
	        		} else {
	        			seekBar.setProgress(0);
	        			setCurrentTimeText("0:00");
	        		}
        		}
        		if (audioService.isPlaying())
        			seekBar.postDelayed(progressUpdater, 1000);
        	}
        }
    };
	
	/**
	 * Looks the view up once and caches it; returns null if the layout has no such view.
	 */
	private ImageButton getPlayButton() {
		if (playButton == null)
			playButton = findViewById(R.id.play);
		return playButton;
	}
	
	private ImageButton getPauseButton() {
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		return pauseButton;
	}
	
	private View getButtonsView() {
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		return buttonsView;
	}
	
	private class PlayClickListener implements View.OnClickListener {
		public void onClick(final View v) {
			playByMode(playMode);
			// Besides starting playback, the click also calls the analytics title getter.
			getActivityTitleForAnalytics();
		}
	}
	
	private class PauseClickListener implements View.OnClickListener {
		public void onClick(final View v) {
			pausePlayback();
		}
	}
	
	/**
	 * With playing true, the pause button is shown and the play button hidden, and a tap on the
	 * button row pauses. With playing false it is the reverse, and the row starts playback.
	 */
	private void setPlayPauseVisible(boolean playing) {
		final ImageButton playButton = getPlayButton();
		final ImageButton pauseButton = getPauseButton();
		final View buttonsView = getButtonsView();
		
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ?
				pauseClickListener : playClickListener);
		
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	private void applyThemeColor(int accentColor) {
		// -1 means the color is taken from the toolbar theme's text color. If the theme attribute
		// resolves to 0, the previous accentColor is kept and used for the tint.
		if (accentColor == -1) {
			int themeResId = ThemeUtils.getThemeAttribute(this,
				R.attr.toolbar_theme);
			if (themeResId != 0) {
				accentColor = ThemeUtils.getColor(
					ThemeUtils.getTextColor(this, themeResId));
				this.accentColor = accentColor;
			}
		}
		else
		{
			this.accentColor = accentColor;
		}
		
		// Each view is looked up fresh and skipped if absent, so this works before and after the
		// controls stub is inflated.
		final ImageView playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(this.accentColor,
				PorterDuff.Mode.SRC_IN);
		
		final ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(this.accentColor, 
				PorterDuff.Mode.SRC_IN);
		
		final TextView currentTimeText = findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setTextColor(this.accentColor);
		
		final TextView statusText = findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setTextColor(this.accentColor);
		
		final TextView totalTimeText = findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(this.accentColor);
		
		final TextView trackText = findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(this.accentColor);
		
		final TextView dateText = findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(this.accentColor);
	}
	
	/**
	 * startService keeps the service alive beyond this binding. The bind is requested only when
	 * not bound yet; an already bound service just has its position redrawn.
	 */
	private void startPlaybackService(Intent intent) {
		startService(intent);
		if (serviceBound == false)
		{
			serviceBindRequested = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}
	
	/**
	 * The context menu can arrive with items already in it, so each id is added once at most.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResId) {
		if (menu.findItem(itemId) == null)
		{
			menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
		}
	}
	
	private void setStatusText(CacheItem.CacheStatus status) {
		if (statusText == null)
			statusText = findViewById(R.id.status_text);
		if (statusText != null)
		{
			// STOPPED and READY clear the line; every other status shows its label.
			if (status == CacheItem.CacheStatus.STOPPED ||
				status == CacheItem.CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}
	
	private void setStatusMessage(String message) {
		if (statusText == null)
			statusText = findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}
	
	/**
	 * Without the cache service nothing counts as downloadable. Any status other than QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING allows a download, including NONE and ERROR.
	 */
	private boolean isDownloadable(String fileName) {
		if (audioCacheService == null)
			return false;
		CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
		return (status != CacheItem.CacheStatus.QUEUED &&
				status != CacheItem.CacheStatus.DOWNLOADING &&
				status != CacheItem.CacheStatus.DOWNLOADED &&
				status != CacheItem.CacheStatus.PLAYING);
	}
	
	/**
	 * True only for QUEUED or DOWNLOADING; this decides whether Cancel Download is offered.
	 */
	private boolean isQueuedOrDownloading(String fileName) {
		if (audioCacheService == null)
			return false;
		CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
		return (status == CacheItem.CacheStatus.QUEUED ||
				status == CacheItem.CacheStatus.DOWNLOADING);
	}
	
	/**
	 * Calls getSeekBar so that the bar is looked up if onStop cleared the field; returns 0 when
	 * the layout has none.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null)
			return seekBar.getProgress();
		else
			return 0;
	}
	
	private void updateCacheStatus(String fileName) {
		if (audioCacheService != null)
			setStatusText(audioCacheService.getStatus(fileName));
	}
	
	/**
	 * Returns "" when there is no playlist or no item at trackIndex. Broadcast handlers first
	 * require a non-empty uri, so "" never matches them.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				return audioItem.uri;
		}
		
		return "";
	}
	
	/**
	 * Leaves the bar untouched when nothing positive was saved, so a position already shown is not
	 * reset to zero.
	 */
	private void restoreProgress(String fileName) {
		if (audioCacheService != null)
		{
			int pos = audioCacheService.getProgress(fileName);
			if (pos > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.formatMillis(pos));
			}
		}
	}
	
	/**
	 * Looked up on first use; a layout without this bar makes the call do nothing.
	 */
	private void hideDownloadProgress() {
		if (downloadProgressBar == null)
			downloadProgressBar =
				findViewById(R.id.download_progress);
		if (downloadProgressBar == null)
			return;
		downloadProgressBar.setVisibility(View.GONE);
	}
	

	private TextView getTimeCurrentText() {
		if (timeCurrentText == null)
			timeCurrentText = findViewById(R.id.time_current);
		return timeCurrentText;
	}
	
	private void setCurrentTimeText(String text) {
		final TextView timeCurrent = getTimeCurrentText();
		if (timeCurrent != null)
			timeCurrent.setText(text);
	}

	private TextView getTimeTotalText() {
		if (timeTotalText == null)
			timeTotalText = findViewById(R.id.time_total);
		return timeTotalText;
	}
	
	private void setTotalTimeText(String text) {
		final TextView timeTotal = getTimeTotalText();
		if (timeTotal != null)
			timeTotal.setText(text);
	}
	
	// Load a track from the current playlist to the activity.
	private void loadTrack(int trackIndex) {
		if (playlist == null)
			return;
		
		// An index the playlist cannot resolve returns before trackIndex changes, so the page
		// keeps showing the previous track.
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null)
			return;
		
		this.trackIndex = trackIndex;
		
		String title = audioItem.title;
		String description = audioItem.description;
		String date = "";

		// A parseable pubDate is shown relative to now, with minute resolution and abbreviated
		// units and months. An unparseable pubDate is shown as the raw string, and an empty one
		// hides the date view.
		if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
			final Date pubDate = DateParser.parse(audioItem.pubDate);
			Date currentDate = new Date();
			if (pubDate != null) {
				date = DateUtils.getRelativeTimeSpanString(
					pubDate.getTime(),
					currentDate.getTime(),
					DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = audioItem.pubDate;
			}
		}
		
		// Title
		final TextView titleText = findViewById(R.id.title_text);
		if (titleText != null)
			titleText.setText(title);
		
		// Track number
		final TextView trackText = findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null)
		{
			// The label is 1-based: trackIndex 2 in a 10-item playlist passes 3 and 10 to the
			// x_of_y string.
			String trackLabel = getString(
				R.string.x_of_y,
				this.trackIndex + 1,
				playlist.size());
			if (trackText != null) {
				trackText.setText(trackLabel);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackText != null)
				trackText.setVisibility(View.GONE);
		}
		
		// Date
		final TextView dateText = findViewById(R.id.date_text);
		if (date != null && date.length() > 0)
		{
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateText != null)
				dateText.setVisibility(View.GONE);
		}
		
		// Description
		final TextView descriptionText = 
			findViewById(R.id.description_text);
		if (descriptionText != null)
			descriptionText.setText(description == null ?
				getString(R.string.no_description) : description);
		
		final TextView artistHeading =
			findViewById(R.id.artist_heading);
		final View artistLine =
			findViewById(R.id.artist_line);
		final TextView artistText =
			findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0)
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}
		
		// Shows the cached status of the new track, so a status line left from the previous track
		// is replaced.
		updateCacheStatus(audioItem.uri);
		
		CacheItem.CacheStatus status = audioCacheService != null ?
			audioCacheService.getStatus(audioItem.uri) :
			CacheItem.CacheStatus.NONE;
		// The download bar stays visible only while this track is actually downloading.
		if (status != CacheItem.CacheStatus.DOWNLOADING)
			hideDownloadProgress();
		
		restoreProgress(audioItem.uri);
		
		// Duration is in seconds and the bar works in milliseconds, so 90 seconds becomes a max of
		// 90000. A duration of 0 leaves the total text and max as they were.
		if (audioItem.duration > 0) {
			setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
			if (getSeekBar() != null)
				seekBar.setMax(audioItem.duration * 1000);
		}
		
		updateGoToTrackItem();
		updateMenuItems();

		if (audioService != null)
		{
			// Pause is shown only when the service is playing this very track.
			setPlayPauseVisible(audioService.isPlaying() && isCurrentTrackActive());

			// State is null when the service is on another track or playlist, so none of the
			// branches below run.
			AudioService.PlaybackState state =
				isCurrentTrackActive() ? audioService.getState() : null;
			if (state == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				stopBlinking();
				setStatusText(
					resolveCacheStatus(
					getCurrentFile(), CacheItem.CacheStatus.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				startBlinking();
				setStatusText(CacheItem.CacheStatus.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				stopBlinking();
				setStatusText(
					resolveCacheStatus(
					getCurrentFile(), CacheItem.CacheStatus.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				stopBlinking();
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(this.trackIndex);
					if (playItem != null)
					{
						// "Buffering" is shown only for remote items that are not already cached,
						// because only those must be fetched before playing.
						if (playItem.isRemote())
						{
							if (audioCacheService == null ||
								audioCacheService.isCached(playItem.uri) == false)
									setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
		
		getActivityTitleForAnalytics();
		String tag = "Podcast (" +
			ActivityIds.getName(this, podcastId) + ")";
	}
	
	/**
	 * Lazily fetches the bar; onStop sets the field to null, so the next call looks it up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		return seekBar;
	}
	
	private void updateSeekBar() {
		// Always looked up again rather than cached, so the listener below is attached to the bar
		// in the current layout.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;

		final boolean isCurrentTrack =
			(playlist != null && playlist.isSame(audioService.getPlaylist())) &&
			audioService.currentTrackIndex == trackIndex;
		
		// The live player values are used only for a prepared player on this track. Max and total
		// come from the service duration in milliseconds, and the once-a-second updater is started
		// if it is playing.
		if (audioService.isPrepared() && isCurrentTrack)
		{
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getPosition();
			
			String timeText;
			if (position > 0) {
				seekBar.setProgress(position);
				timeText = TimeFormatter.formatMillis(position);
			} else {
				seekBar.setProgress(0);
				timeText = "0:00";
			}
			setCurrentTimeText(timeText);
			
			int duration = audioService.getDuration();
			setTotalTimeText(duration > 0 ?
				TimeFormatter.formatMillis(duration) :
				"0:00");
			
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
		else
		{
			// On any other track, the bar shows the progress saved in the cache for this uri, or 0
			// if there is none or the cache is not bound.
			AudioItem audioItem = null;
			if (playlist != null)
				audioItem = playlist.getItem(trackIndex);
			
			if (audioCacheService != null && audioItem != null) {
				String fileName = audioItem.uri;
				int pos = audioCacheService.getProgress(fileName);
				String timeText;
				if (pos > 0) {
					seekBar.setProgress(pos);
					timeText = TimeFormatter.formatMillis(pos);
				} else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);
			}
			else
			{
				seekBar.setProgress(0);
			}
		}
		
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    		public void onProgressChanged(SeekBar seekBar,
    			int progress, boolean fromUser)
    		{
    			// Only drags by the user count. A drag seeks the player only on the current track,
    			// but always saves the new position in the cache, so the next play of this episode
    			// starts there through SEEK_TO.
    			if (fromUser && audioService != null)
    			{
    				boolean onCurrentTrack =
    					(playlist != null && playlist.isSame(audioService.getPlaylist())) &&
    					audioService.currentTrackIndex == trackIndex;

    				if (onCurrentTrack)
    					audioService.seekTo(progress);
    					
    				setCurrentTimeText(TimeFormatter.formatMillis(progress));
    				if (audioCacheService != null)
    					audioCacheService.setProgress(getCurrentFile(), progress);
    			}
    		}
    		public void onStartTrackingTouch(SeekBar seekBar) {
    		}
    		public void onStopTrackingTouch(SeekBar seekBar) {
    		}
        }); 
        
        // audioService is non-null here because of the early return above.
        setPlayPauseVisible(audioService.isPlaying() && isCurrentTrack);
	}
	
	/**
	 * Falls back to defaultStatus when the cache has no entry (NONE) or is not bound, so a known
	 * cache state such as DOWNLOADED wins over the plain PLAYING or STOPPED.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String fileName, CacheItem.CacheStatus defaultStatus) {
		CacheItem.CacheStatus status = this.audioCacheService != null ?
			this.audioCacheService.getStatus(fileName) :
			CacheItem.CacheStatus.NONE;
		if (status != CacheItem.CacheStatus.NONE)
		{
			return status;
		}
		else
		{
			return defaultStatus;
		}
	}
	
	/**
	 * Null or empty input never matches, so broadcasts without a file are ignored.
	 */
	private boolean isCurrentFile(String chosenFile)
	{
		return (chosenFile != null &&
			chosenFile.length() > 0 &&
			chosenFile.equals(getCurrentFile()));
	}
	
	/**
	 * True only when the service holds an equal playlist and sits on this page's index; player
	 * controls such as pause, stop and rewind key off this.
	 */
	private boolean isCurrentTrackActive() {
		return (audioService != null &&
			playlist != null &&
			playlist.isSame(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == this.trackIndex);
	}
	
	/**
	 * Looser than isCurrentTrackActive: the index may differ, which is enough for stop, rewind and
	 * following track changes.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null &&
			playlist != null &&
			playlist.isSame(audioService.getPlaylist()));
	}
	
	private void playByMode(PlayMode playMode) {
		AudioItem audioItem;

		// A missing playlist or an invalid index starts nothing. Otherwise the service is handed
		// this playlist before the item type is checked, which replaces whatever it held.
		if (playlist != null &&
			playlist.isValidIndex(trackIndex))
		{
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}
		}
		else
		{
			return;
		}

		audioItem = playlist.getItem(trackIndex);
		if (audioItem == null)
			return;

		// Local and asset items play directly, live items do nothing here, and remote items go
		// through the cache. A cached or streamed item plays, and in any other mode it is
		// downloaded first.
		boolean isLocalFile = audioItem.isLocalFile();
		boolean isAsset = audioItem.isAsset();
		boolean isLive = audioItem.type.isLive();
		boolean isRemote = audioItem.isRemote();
		
		// Local and asset items always go straight to the player.
		if (isLocalFile || isAsset)
		{
			Intent playIntent = 
				new Intent("com.dalmetix.guided.mp3.audio.action.PLAY", null,
				getApplicationContext(),
				AudioService.class);
			playIntent.putExtra("com.dalmetix.guided.mp3.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 2);
			// The seek bar position is sent as the start point and also saved as this uri's
			// progress, so both stay in step.
			int seekPos = getSeekPosition();
			playIntent.putExtra("com.dalmetix.guided.mp3.extra.SEEK_TO", seekPos);
			if (audioCacheService != null)
				audioCacheService.setProgress(audioItem.uri, seekPos);
			setStatusText(CacheItem.CacheStatus.PLAYING);
			startPlaybackService(playIntent);
		}
		else if (isLive)
		{
			// Nothing to do
		}
		else if (isRemote)
		{
			// Remote items need the cache service to check, stream or download, so without it only
			// a toast is shown.
			if (audioCacheService == null)
			{
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}
			final boolean isCached = audioCacheService.isCached(audioItem.uri);
			if (isCached)
			{
				Intent playIntent =
					new Intent("com.dalmetix.guided.mp3.audio.action.PLAY", null,
					getApplicationContext(),
					AudioService.class);
				playIntent.putExtra("com.dalmetix.guided.mp3.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 2);
				int seekPos = getSeekPosition();
				playIntent.putExtra("com.dalmetix.guided.mp3.extra.SEEK_TO", seekPos);
				audioCacheService.setProgress(audioItem.uri, seekPos);
				// The status is STREAMING only if the service is already streaming this same file;
				// otherwise PLAYING.
				setStatusText(
					(audioService != null && 
					this.isCurrentFile(audioService.getCurrentItem().uri) &&
					audioService.isStreaming()) ?
					CacheItem.CacheStatus.STREAMING :
					CacheItem.CacheStatus.PLAYING);
				startPlaybackService(playIntent);				
			}
			else if (playMode == PlayMode.STREAM)
			{
				Intent playIntent =
					new Intent("com.dalmetix.guided.mp3.audio.action.PLAY", null,
					getApplicationContext(),
					AudioService.class);
				playIntent.putExtra("com.dalmetix.guided.mp3.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 2);
				int seekPos = getSeekPosition();
				playIntent.putExtra("com.dalmetix.guided.mp3.extra.SEEK_TO", seekPos);
				audioCacheService.setProgress(audioItem.uri, seekPos);
				// The status is PLAYING if the service is already playing this file from cache;
				// otherwise STREAMING.
				setStatusText(
					(audioService != null && 
					this.isCurrentFile(audioService.getCurrentItem().uri) &&
					audioService.isPlayingCached()) ?
					CacheItem.CacheStatus.PLAYING :
					CacheItem.CacheStatus.STREAMING);
				startPlaybackService(playIntent);
			}
			else
			{
				// Download-first mode: nothing happens if the item is already queued, downloading,
				// downloaded or playing.
				if (isDownloadable(audioItem.uri))
				{
					String fromUri = audioItem.uri;
					if (fromUri != null && fromUri.length() > 0) {
						if (StorageUtils.isExternalStorageAvailable())
						{
							// The current position is saved before the download starts, so
							// autoplay after the download can resume from it.
							audioCacheService.setProgress(audioItem.uri, getSeekPosition());
							
							// The PendingIntent, built with a fresh id from IdGenerator, is what
							// the cache service uses to start playback once the file arrives; a
							// false result only shows a toast.
							if (audioCacheService.startDownload(
								fromUri, false, true, Podcast32245.buildPlayIntent(this, playlist, trackIndex, audioItem.title, IdGenerator.nextId())) == false)
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
						else
						{
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Used when playback stops: the bar goes back to 0 and the text to "0:00". The saved cache
	 * progress is not changed here.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		
		setCurrentTimeText("0:00");
	}
	
	private void startBlinking() {
		// blinker is created with the activity, so this only starts the repeating toggle.
		if (blinker != null)
			blinker.start();
	}
	
	private void stopBlinking() {
		// Does nothing until the time text has been looked up. When it runs, it forces the text
		// visible so that stopping mid-blink never leaves it hidden.
		if (blinker != null && timeCurrentText != null)
		{
			blinker.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateMenuItems()
	{
		MenuItem item;
		// Only items whose visibility actually changes are counted; the menu is invalidated only
		// when the count is above 0, which avoids needless rebuilds from frequent progress
		// broadcasts.
		int changedCount = 0;
		boolean changed;
		// Without the cache service or a playlist, no download, cancel or delete action can apply,
		// so all three are hidden.
		if (audioCacheService == null || playlist == null)
		{
			item = this.downloadItem;
			if (item != null &&
				item.isVisible())
			{
				item.setVisible(false);
				++changedCount;
			}
				
			item = this.cancelDownloadItem;
			if (item != null &&
				item.isVisible())
			{
				item.setVisible(false);
				++changedCount;
			}
			
			item = this.deleteItem;
			if (item != null &&
				item.isVisible())
			{
				item.setVisible(false);
				++changedCount;
			}
		}
		else
		{
			String fileName = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// True only for remote items not yet in the cache; local and asset items never offer
			// download or cancel.
			boolean isUncachedFile = (audioItem != null && audioItem.isRemote() &&
				!audioCacheService.isCached(fileName));
			
			// Show Download if the file is not cached yet and can be downloaded.
			item = downloadItem;
			if (item != null)
			{
				changed = item.isVisible();
				boolean visible = isUncachedFile &&
					isDownloadable(fileName);
				if (changed != visible)
				{
					item.setVisible(visible);
					++changedCount;
				}
			}

			item = cancelDownloadItem;
			if (item != null)
			{
				changed = item.isVisible();
				// Unlike onPrepareOptionsMenu, cancel is shown here only while DOWNLOADING, not
				// while QUEUED.
				boolean visible = isUncachedFile &&
					(audioCacheService != null &&
						audioCacheService.getStatus(fileName) ==
					CacheItem.CacheStatus.DOWNLOADING);
				if (changed != visible)
				{
					item.setVisible(visible);
					++changedCount;
				}
			}
			
			item = deleteItem;
			if (item != null) {
				changed = item.isVisible();
				boolean visible =
					audioCacheService.isCached(getCurrentFile());
				if (changed != visible)
				{
					item.setVisible(visible);
					++changedCount;
				}
			}
		}
		
		if (changedCount > 0)
			supportInvalidateOptionsMenu();
	}
	
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			// Pausing applies only to the track the service is on; a tap on another track's page
			// sends nothing.
			boolean otherTrack =
				playlist.isSame(audioService.getPlaylist()) == false ||
				(audioService.currentTrackIndex != trackIndex);
				
			if (otherTrack == false)
			{
				if (audioCacheService != null)
				{
					// The cache status is set to PAUSED before the PAUSE intent is sent, so the
					// status line agrees as soon as the cache reports it.
					audioCacheService.setStatus(getCurrentFile(),
						CacheItem.CacheStatus.PAUSED);
				}
				
				Intent intent = new Intent("com.dalmetix.guided.mp3.audio.action.PAUSE",
					null,
					getApplicationContext(),
					AudioService.class);
				startService(intent);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
		
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast32245_activity_title);
		
		// The controls layout is inflated into the stub; if inflation yields nothing, the stub is
		// hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);

			// With NO_ID the inflated view keeps its own id from the layout.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Each getter stores its view in the field, which is why the null checks that follow read
		// the fields.
		getPlayButton();
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		getPauseButton();
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		getButtonsView();
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

        // The podcast id is looked up only once.
        if (this.podcastId == -1)
        	this.podcastId = ActivityIds.getActivityId(this, "com.dalmetix.guided.mp3.Podcast32245");
        	
		if (savedInstanceState != null)
		{
			// The restored index is kept so that onStart, which fetches the playlist, loads this
			// track instead of the one from the intent.
			this.trackIndex = savedInstanceState.getInt("Track");
			
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast32245_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}
		
		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
		
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 tells applyThemeColor to take the color from the toolbar theme until a swatch
		// arrives.
		applyThemeColor(-1);
    }
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
	}
	
	/* Handle a toolbar swatch being ready. */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves the backgrounds unchanged. The text color is always applied, and
		// -1 there again means the theme's text color.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			
			LinearLayout musicControls = 
				findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
			
			LinearLayout episodeHeader =
				findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(this.toolbarColor);
		}
		applyThemeColor(textColor);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// The parent check is static and shared by all instances of this page.
		return parentChecker.isReachable(this, "material");
    }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		// "Go to current track" is shown only when the service holds an equal playlist whose
		// current index is set and differs from the shown track.
		if (goToTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean itemVisible = 
					(playlist.isSame(audioService.getPlaylist()) &&
					playlist.getCurrentIndex() != -1 &&
					playlist.getCurrentIndex() != trackIndex);
				goToTrackItem.setVisible(itemVisible);
			}
			else
			{
				goToTrackItem.setVisible(false);
			}
		}
		
		// The download items follow the same rules as updateMenuItems, except that cancel also
		// covers QUEUED. They are recomputed on every menu preparation.
		if (canDownload && audioCacheService != null && playlist != null)
		{
			String fileName = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isUncachedFile = (audioItem != null && audioItem.isRemote() &&
				!audioCacheService.isCached(fileName));

			if (downloadItem != null)
			{
				boolean visible = isUncachedFile && isDownloadable(fileName);
				downloadItem.setVisible(visible);
			}
			if (cancelDownloadItem != null)
			{
				boolean visible = isUncachedFile && isQueuedOrDownloading(fileName);
				cancelDownloadItem.setVisible(visible);
			}
			if (deleteItem != null)
			{
				boolean visible =
					audioCacheService.isCached(getCurrentFile());
				deleteItem.setVisible(visible);
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
    
	@Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);

		// Restored in onCreate, so the page reopens on the same track after recreation.
		outState.putInt("Track", this.trackIndex);
    }
    
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		
		if (menu == null)
			return;

		// Items depend on where the track lives. An uncached remote track gets download, cancel
		// and stream entries; any other track gets play, pause and stop entries; rewind and delete
		// are added in either case.
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService != null && playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isRemote = (audioItem != null && audioItem.isRemote());
			if (isRemote && audioCacheService.isCached(getCurrentFile()) == false)
			{
				if (canDownload && isDownloadable(getCurrentFile())) {
					addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_DOWNLOAD_AND_PLAY,
						R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile()))
					addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				
				// Play in stream mode:
				boolean canStream = false;
				if (audioCacheService != null)
				{
					CacheItem.CacheStatus status =
						audioCacheService.getStatus(getCurrentFile());
					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded, playing or paused.
					canStream = (status != CacheItem.CacheStatus.STREAMING &&
						status != CacheItem.CacheStatus.DOWNLOADING &&
						status != CacheItem.CacheStatus.DOWNLOADED &&
						status != CacheItem.CacheStatus.PLAYING &&
						status != CacheItem.CacheStatus.PAUSED);
				}
				if (canStream)
					addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
				
				// Pause needs this exact track to be playing; stop also allows a paused track.
				if (isCurrentTrackActive() && audioService.isPlaying() == true)
					addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				if (isCurrentTrackActive() &&
					(audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
			}
			else if (audioService == null)
			{
				if (!isCurrentTrackActive() || audioService.isPlaying() == false)
					addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
			}
			else
			{
				if (!isCurrentTrackActive() || audioService.isPlaying() == false)
					addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
				if (isCurrentTrackActive() && audioService.isPlaying() == true)
					addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				if (isCurrentTrackActive() &&
					(audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
			}
			// Rewind is offered only once the bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_REWIND_ITEM, R.string.audio_context_menu_rewind);
			// Delete is offered for any cached file, whatever the playback state.
			if (audioCacheService.isCached(getCurrentFile()))
				addMenuItemIfMissing(menu, Podcast32247.CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioItem audioItem;
		Intent intent;
		
		// Cases that end in break fall through to the shared analytics call and return true; the
		// other cases return on their own.
		switch (item.getItemId()) {
		case Podcast32247.CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null &&
				(audioItem = playlist.getItem(trackIndex)) != null)
			{
				// A fresh request code keeps each autoplay PendingIntent distinct from earlier
				// ones.
				final int requestCode = IdGenerator.nextId();
				PendingIntent autoPlayIntent = Podcast32245.buildPlayIntent(
					Podcast32245_Episode.this,
					playlist,
					this.trackIndex,
					audioItem.title,
					requestCode);

				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFile(),
						false, true, autoPlayIntent);
				} else {
					// When the cache service is not bound, the same download with autoplay is
					// requested through a DOWNLOAD intent that carries the uri and the autoplay
					// intent.
					Intent downloadIntent =
						new Intent("com.dalmetix.guided.mp3.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(),
						AudioCacheService.class);
					downloadIntent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI",
						getCurrentFile());
					downloadIntent.putExtra("com.dalmetix.guided.mp3.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.dalmetix.guided.mp3.extra.AUTOPLAY_INTENT",
						autoPlayIntent);
					startService(downloadIntent);
				}
			}
			else
			{
				return true;
			}
			break;
		case Podcast32247.CONTEXT_MENU_DOWNLOAD_ONLY:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false);
				return true;
			}
			// The fallback when not bound: a DOWNLOAD intent with autoplay off.
			intent =
				new Intent("com.dalmetix.guided.mp3.AudioCache.action.DOWNLOAD", null,
				getApplicationContext(),
				AudioCacheService.class);
			intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI",
				getCurrentFile());
			intent.putExtra("com.dalmetix.guided.mp3.extra.AUTOPLAY", false);
			startService(intent);
			return true;
		case Podcast32247.CONTEXT_MENU_CANCEL_DOWNLOAD: // Cancel Download
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
				return true;
			}
			return true;
		case Podcast32247.CONTEXT_MENU_STREAM:
			playByMode(PlayMode.STREAM);
			break;
		case Podcast32247.CONTEXT_MENU_PLAY:
			playByMode(playMode);
			break;
		case Podcast32247.CONTEXT_MENU_PAUSE:
			if (isCurrentTrackActive())
				pausePlayback();
			return true;
		case Podcast32247.CONTEXT_MENU_STOP:
			if (isPlaylistActive()) {
				intent = 
					new Intent("com.dalmetix.guided.mp3.audio.action.STOP", null,
					getApplicationContext(),
					AudioService.class);
				startService(intent);
				return true;
			}
			return true;
		case Podcast32247.CONTEXT_MENU_REWIND_ITEM:
			if (isPlaylistActive()) {
				// Seeks the service to 0 and clears the progress of the playlist's current item.
				// The bar is reset only if this page shows that track.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)
				{
					audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						audioCacheService.setProgress(audioItem.uri, 0);
				}
				if (getSeekBar() != null && isCurrentTrackActive())
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					return true;
				}
			}
			return true;
		case Podcast32247.CONTEXT_MENU_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteCached(getCurrentFile());
				return true;
			}
			// Without a bound cache service, deletion is requested through a DELETE intent to the
			// cache service.
			intent = 
				new Intent("com.dalmetix.guided.mp3.AudioCache.action.DELETE", null,
				getApplicationContext(),
				AudioCacheService.class);
			intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", getCurrentFile());
			startService(intent);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		
		getActivityTitleForAnalytics();
		return true;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Any of these ids can be missing from the menu, so these fields may stay null; every user
		// checks for that.
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
        
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
            	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	if (shareItem != null) {
	        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        		shareItem.setIcon(R.drawable.ic_share_black_24dp);
	        	}
            }
        }
        else
        {
        	menu.removeItem(R.id.share);
        }
        
		// The superclass variant receives the inflater and a third argument of true.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AudioItem audioItem;
		
		Intent intent;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.preferences:
			intent = new Intent(Podcast32245_Episode.this,
				PodcastPreferences.class);
			startActivity(intent);
			return true;
		
		case R.id.share:
        	// Falls back to the activity title when there is no playlist. With a playlist but no
        	// item at trackIndex, the text becomes an empty string.
        	String title = this.getTitle().toString();
        	
        	if (playlist != null)
        	{
        		String chosenSubtitle = "";
        		audioItem = playlist.getItem(trackIndex);
        		if (audioItem != null)
        		{
	        		chosenSubtitle = audioItem.title;
	        		String chosenArtist = audioItem.artist;
	        		String chosenAlbum = audioItem.album;
	        		String chosenDate = audioItem.pubDate;
	        		boolean hasChosenArtist =
	            		chosenArtist != null && chosenArtist.length() > 0;
	        		boolean hasChosenAlbum =
	            		chosenAlbum != null && chosenAlbum.length() > 0;
	        		boolean hasChosenDate =
	                	chosenDate != null && chosenDate.length() > 0;
	        		
	        		// Builds "title (artist, album, date) uri". For example, title "Ep 5", artist
	        		// "A" and album "B" give "Ep 5 (A, B) " followed by the uri. An unparseable
	        		// date adds nothing, so a date-only entry that cannot be parsed gives "Ep 5 ()
	        		// " followed by the uri.
	        		if (hasChosenArtist ||
	        			hasChosenAlbum ||
	        			hasChosenDate)
	        		{
	        			chosenSubtitle += " (";
	        			Date parsedDate = null;
	        			if (hasChosenArtist)
	        			{
	        				chosenSubtitle += chosenArtist;
	        				if (hasChosenAlbum)
	        					chosenSubtitle += ", " + chosenAlbum;
	        				if (hasChosenDate) {
	        					parsedDate = DateParser.parse(chosenDate);
	        					if (parsedDate != null)
	        						chosenSubtitle +=
	        						", " + DateUtils.formatDateTime(
	        							this,
	        							parsedDate.getTime(),
	        							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	        				}
	        			}
	        			else if (hasChosenAlbum)
	        			{
	        				chosenSubtitle += chosenAlbum;
	        				if (hasChosenDate)
	        				{
	        					parsedDate = DateParser.parse(chosenDate);
	        					if (parsedDate != null)
	        					chosenSubtitle +=
	        						", " + DateUtils.formatDateTime(
	        							this,
	        							parsedDate.getTime(),
	        							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	        				}
	        			}
	        			else if (hasChosenDate) {
	    					parsedDate = DateParser.parse(chosenDate);
	    					if (parsedDate != null)
	    						chosenSubtitle +=
	    						DateUtils.formatDateTime(
	    							this,
	    							parsedDate.getTime(),
	    							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	        			}
	        			
	        			chosenSubtitle += ")";
	        		}
	        		
	        		chosenSubtitle += " ";
	        		chosenSubtitle += audioItem.uri;
        		}
        		title = chosenSubtitle;
        	}
        	
            Intent i = new Intent(android.content.Intent.ACTION_SEND);     
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_TEXT,
        		this.getString(R.string.listening_to, title));
            startActivity(i);
            return true;
		case R.id.stop:
			if (isPlaylistActive()) {
				intent = 
					new Intent("com.dalmetix.guided.mp3.audio.action.STOP", null,
					getApplicationContext(),
					AudioService.class);
				startService(intent);
				return true;
			}
			return true;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false);
				return true;
			}
			intent =
				new Intent("com.dalmetix.guided.mp3.AudioCache.action.DOWNLOAD", null,
				getApplicationContext(),
				AudioCacheService.class);
			intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI",
				getCurrentFile());
			intent.putExtra("com.dalmetix.guided.mp3.extra.AUTOPLAY", false);
			startService(intent);
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFile());
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCached(getCurrentFile());
				return true;
			}
			intent = 
				new Intent("com.dalmetix.guided.mp3.AudioCache.action.DELETE", null,
				getApplicationContext(),
				AudioCacheService.class);
			intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", getCurrentFile());
			startService(intent);
			return true;
		case R.id.rewind:
			// Same as the context menu's rewind. The saved progress is cleared for the playlist's
			// current item, which may differ from the shown track.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)
				{
					audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						audioCacheService.setProgress(audioItem.uri, 0);
				}
				if (getSeekBar() != null && isCurrentTrackActive())
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case R.id.goto_current_track:
			{
				int errorMessageResId = 0;
				if (playlist != null) {
					// Jumps to the index the playlist is on. -1 means no current track, and a
					// missing playlist shows a different error.
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1)
					{
						loadTrack(trackIndex);
						return true;
					}
					else
					{
						errorMessageResId = R.string.no_current_track;
					}
				}
				else
				{
					errorMessageResId = R.string.error_no_playlist;
				}
				Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
				return true;
			}
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
    protected void onStart() 
    {
    	super.onStart();
    	
    	// A page recreated without a playlist takes the manager's current one.
    	if (this.playlist == null)
    	{
			playlist = Podcast32245_PlaylistManager.getCurrentPlaylist();
    	}
    	
    	if (playlist != null)
    	{
    		int trackIndex;
    		// A restored or already loaded index wins over the intent's TRACK_INDEX, so rotation
    		// does not jump back to the track the page was opened with.
    		if (this.trackIndex != -1)
    		{
    			trackIndex = this.trackIndex;
				loadTrack(trackIndex);
    		}
    		else
    		{
				Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
					{
						loadTrack(trackIndex);
					}
				}
    		}
    	}
		
		playMode = PodcastPreferences.getDefaultPlayMode(this);
    	
    	// Binds only if the service is neither bound nor already pending; this binding uses the
    	// START action with player type 2.
    	if (serviceBound == false && serviceBindRequested == false)
		{
    		serviceBindRequested = true;
			Intent bindIntent = new Intent(
				"com.dalmetix.guided.mp3.audio.action.START", null,
				getApplicationContext(),
				AudioService.class);
			bindIntent.putExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioCacheBound == false && audioCacheBindRequested == false)
		{
			audioCacheBindRequested = true;
			Intent cacheServiceIntent = new Intent(
				"com.dalmetix.guided.mp3.AudioCache.action.START", null,
				getApplicationContext(),
				AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds.
			startService(cacheServiceIntent);
			
			bindService(cacheServiceIntent, cacheServiceConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound && audioCacheService != null)
		{
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache("Podcast32245_cache.dat");
		}

		// Each receiver is created and registered only if absent. onStop sets them back to null,
		// so each start registers once.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalmetix.guided.mp3.broadcast.STATE_CHANGED");
			filter.addAction("com.dalmetix.guided.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalmetix.guided.mp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalmetix.guided.mp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalmetix.guided.mp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalmetix.guided.mp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dalmetix.guided.mp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.dalmetix.guided.mp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dalmetix.guided.mp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalmetix.guided.mp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.LOADED");
			filter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		
		// Drawn last, after the playlist, track and play mode are known.
		updateSeekBar();
    }
	
	@Override
    protected void onResume() {
    	super.onResume();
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

    	// The cache is asked to save before the service reference is cleared below.
    	AudioCacheService.requestSave(this, audioCacheService);
    	
        // Unbinds even when the bind is still pending, so the connection is not leaked, then
        // resets both flags so that the next onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
        	unbindService(serviceConnection);
        	serviceBound = false;
        	serviceBindRequested = false;
        	audioService = null;
        }
        if (audioCacheBound || audioCacheBindRequested)
        {
        	unbindService(cacheServiceConnection);
        	audioCacheBound = false;
        	audioCacheBindRequested = false;
        	audioCacheService = null;
        }
        if (audioServiceReceiver != null)
        {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null)
        {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
        	fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null)
        {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
        	audioCacheServiceReceiver = null;
        }
        // The cached views are dropped, so the next start looks them up again.
        statusText = null;
		seekBar = null;
    }
    
	@Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// Stops the repeating toggle so it does not keep running after the page is destroyed.
    	blinker.stop();
    }
    
	@Override
    protected void onNewIntent(Intent intent) {
    	if (intent != null) {
    		setIntent(intent);
    		
    		// The manager's current playlist replaces this one only if it exists; a TRACK_INDEX of
    		// -1 leaves the shown track unchanged.
    		Playlist newPlaylist = Podcast32245_PlaylistManager.getCurrentPlaylist();
    		if (newPlaylist != null)
    			playlist = newPlaylist;
    		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
    		if (trackIndex != -1)
    			loadTrack(trackIndex);
    	}
    }
	
	private void updateGoToTrackItem()
	{
		if (goToTrackItem == null)
			return;
		
		boolean isVisible = goToTrackItem.isVisible();
		// Shown when the service plays this playlist at a different index. The menu is invalidated
		// only when visibility flips.
		boolean visible = (audioService != null &&
			trackIndex != -1 &&
			isPlaylistActive() &&
			playlist != null &&
			playlist.getCurrentIndex() != trackIndex);
		if (isVisible != visible)
		{
			goToTrackItem.setVisible(visible);
			supportInvalidateOptionsMenu();
		}		
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.dalmetix.guided.mp3.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.dalmetix.guided.mp3.extra.STATE");
				int playerType =
					intent.getIntExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 0);
				AudioItem audioItem;
				// A state change counts for this page only when it comes from player type 2 with a
				// current item that matches this playlist's current item, and that item is the
				// shown track.
				if (playerType == 2 &&
					playlist != null && 
					(audioItem = intent.getParcelableExtra(
						"com.dalmetix.guided.mp3.extra.CURRENT_ITEM")) != null &&
					playlist.getCurrentIndex() == trackIndex &&
					audioItem.matches(playlist.getCurrentItem()))
				{
					// The STATE extra must hold a PlaybackState name, because valueOf rejects
					// anything else.
					setPlayPauseVisible(AudioService.PlaybackState.valueOf(state) ==
						AudioService.PlaybackState.Playing);
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						
						setStatusText(
							resolveCacheStatus(
							getCurrentFile(), CacheItem.CacheStatus.PLAYING));
					}
					else if (AudioService.PlaybackState.valueOf(state) == 
						AudioService.PlaybackState.Paused)
					{
						startBlinking();
						
						setStatusText(CacheItem.CacheStatus.PAUSED);
					}
					else if (AudioService.PlaybackState.valueOf(state) == 
						AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						stopBlinking();
						
						setStatusText(
							resolveCacheStatus(
							getCurrentFile(), CacheItem.CacheStatus.STOPPED));
					}
					else if (AudioService.PlaybackState.valueOf(state) == 
						AudioService.PlaybackState.Preparing)
					{
						stopBlinking();
						
						if (playlist != null) {
							AudioItem playItem = playlist.getItem(trackIndex);
							if (playItem != null) {
								if (playItem.isRemote())
								{
									if (audioCacheService == null ||
										audioCacheService.isCached(playItem.uri) == false)
											setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					
					// Playback of this track may have moved off the track the page showed before,
					// so the go-to item is refreshed.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
						updateGoToTrackItem();
				}
				else
				{
					// Any other state change means this page's track is not the one playing, so its
					// buttons are drawn as stopped; the bar keeps its position.
					setPlayPauseVisible(false);
					stopBlinking();
				}
			}
			else if ("com.dalmetix.guided.mp3.broadcast.POSITION_CHANGED".equals(action))
			{
		    	// Only positions for the shown file move the bar. Each one is also saved as that
		    	// file's progress in the cache.
		    	String file = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILE");
		    	if (isCurrentFile(file))
		    	{
			    	int position = intent.getIntExtra("com.dalmetix.guided.mp3.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					if (audioCacheService != null)
						audioCacheService.setProgress(file, position);
		    	}
			}
			else if ("com.dalmetix.guided.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.dalmetix.guided.mp3.broadcast.TRACK_CHANGED".equals(action))
			{
				// Follows the service to a new index of this same playlist; changes from other
				// playlists or to the shown index are ignored.
				int trackIndex = intent.getIntExtra("com.dalmetix.guided.mp3.extra.TRACK_INDEX", -1);
				// A track change of this playlist moves the page to the new track.
				if (trackIndex != Podcast32245_Episode.this.trackIndex && isPlaylistActive())
					loadTrack(trackIndex);
			}
			else if ("com.dalmetix.guided.mp3.broadcast.ERROR".equals(action))
			{
		    	// Errors are shown only while the playback service is bound.
		    	if (audioService != null)
		    	{
		    		setStatusText(CacheItem.CacheStatus.ERROR);
		    	}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dalmetix.guided.mp3.AudioCache.broadcast.LOADED".equals(action))
			{
				final String fileName = intent.getStringExtra(
					"com.dalmetix.guided.mp3.extra.FILENAME");
				if (fileName != null)
				{
					// Menus are refreshed only when one of the two cache files this page uses has
					// finished loading.
					if (fileName.equals("audio_cache.dat") ||
						fileName.equals("Podcast32245_cache.dat"))
						updateMenuItems();
				}
			}
			else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = 
		    		intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
				if (fromUri != null &&
					fromUri.length() > 0)
				{
					// A download starting for the shown file changes which download items apply.
					if (fromUri.equals(getCurrentFile()))
						updateMenuItems();
				}
			}
			else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "com.dalmetix.guided.mp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = 
		    		intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
				if (fromUri != null &&
					fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile())) {
						hideDownloadProgress();
						updateMenuItems();

						setStatusText(
							CacheItem.CacheStatus.DOWNLOADED);
						if (fromUri != null &&
							audioCacheService != null &&
							playlist != null)
						{
							// Keeps the player's position with the DOWNLOADED status when the
							// service is on this track; otherwise only the status changes.
							int position =
								isCurrentTrackActive() ?
								audioService.getPosition() : -1;
							if (position != -1)
			    				audioCacheService.setProgressStatus(fromUri,
			    					position,
				    				CacheItem.CacheStatus.DOWNLOADED);
							else
								audioCacheService.setStatus(fromUri,
									CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = 
		    		intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
				if (fromUri != null &&
					fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile())) {
						// The deletion message stays for 4500 ms. Then the status line is rebuilt
						// from playback state first and cache status second, and the menus are
						// refreshed.
						setStatusMessage(
							context.getString(
							R.string.status_deleted));
						if (handler != null)
							handler.postDelayed(new Runnable() {
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying())
											setStatusText(
												CacheItem.CacheStatus.PLAYING);
										else if (audioService.isPaused())
											setStatusText(
												CacheItem.CacheStatus.PAUSED);
										else if (audioCacheService != null)
											setStatusText(
												audioCacheService.getStatus(getCurrentFile()));
									}
									else if (audioCacheService != null)
										setStatusText(
											audioCacheService.getStatus(getCurrentFile()));
									updateMenuItems();
								}
							}, 4500);
						Toast.makeText(
							Podcast32245_Episode.this,
							context.getString(
							R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri =
		    		intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
				if (fromUri != null &&
					fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile())) {
						setStatusText(
							CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri =
		    		intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILE");
				if (fromUri != null &&
					fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile())) {
						String errorText =
							intent.getStringExtra(
							"com.dalmetix.guided.mp3.extra.ERROR_MESSAGE");
						if (errorText != null &&
							errorText.length() > 0) {
							// A non-empty error message from the cache service is shown in the
							// status line; otherwise the generic ERROR label is used.
							setStatusMessage(context.getString(
								R.string.error_message, errorText));
						}
						else
						{
							setStatusText(
								CacheItem.CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file =
					intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILE");
				if (file != null &&
					file.length() > 0)
				{
					if (file.equals(getCurrentFile())) {
						String status = intent.getStringExtra(
							"com.dalmetix.guided.mp3.extra.STATUS");
						if (status != null) {
							// The STATUS extra must be a CacheStatus name for valueOf to accept
							// it.
							CacheItem.CacheStatus newStatus =
								CacheItem.CacheStatus.valueOf(status);
							setStatusText(newStatus);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dalmetix.guided.mp3.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = 
		    		intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
				if (fromUri != null &&
					fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile())) {
						long currentBytes =
							intent.getLongExtra(
							"com.dalmetix.guided.mp3.extra.PROGRESS_BYTES", 0);
						long totalBytes =
				    		intent.getLongExtra("com.dalmetix.guided.mp3.extra.TOTAL_BYTES", 0);

						// With a known total, the text shows current of total and the bar runs in
						// kilobytes, hiding itself once current reaches total. With no total, only
						// the downloaded size is shown.
						if (totalBytes > 0) {
							setStatusMessage(
								TimeFormatter.formatProgress(context,
								currentBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));
							
							int currentKb = TimeFormatter.toKilobytes(currentBytes);
					    	int totalKb = TimeFormatter.toKilobytes(totalBytes);
							if (downloadProgressBar == null)
								downloadProgressBar = findViewById(R.id.download_progress);
							if (downloadProgressBar != null) {
								downloadProgressBar.setMax(totalKb);
								downloadProgressBar.setProgress(currentKb);
								downloadProgressBar.setVisibility(
									(currentKb < totalKb) ?
									View.VISIBLE : View.GONE);
							}
						}
						else
						{
							setStatusMessage(
								TimeFormatter.formatProgress(context,
								currentBytes,
								context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.dalmetix.guided.mp3.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri =
		    		intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
				if (fromUri != null &&
					fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile())) {
						setStatusText(
							CacheItem.CacheStatus.CANCELLED);
						// The progress bar is hidden on cancel and on error, so a stopped download
						// leaves no partial bar.
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.dalmetix.guided.mp3.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri =
		    		intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
				if (fromUri != null &&
					fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile())) {
						String errorText =
							intent.getStringExtra(
							"com.dalmetix.guided.mp3.extra.ERROR_MESSAGE");
						// Same handling as the cache error: a specific message when one is given,
						// otherwise the ERROR label.
						if (errorText != null &&
							errorText.length() > 0) {
							setStatusMessage(context.getString(
								R.string.error_message, errorText));
						}
						else
						{
							setStatusText(
								CacheItem.CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}
}
