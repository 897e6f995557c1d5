/*
 * One running instance owns a MediaPlayer and the current Playlist. A PLAY for a playlist it does
 * not hold fires the request's load PendingIntent and parks the request until a manager hands the
 * playlist over through the static callbacks. start releases the old player, chooses the cached
 * file or the uri, broadcasts the track change and prepares asynchronously. onPrepared then seeks
 * and starts, and a runnable reports and stores the position once a second. Each state change is
 * copied to the playlist and broadcast, and each transition stores status and position with the
 * cache service.
 */
package com.dalmetix.guided.mp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dalmetix.guided.mp3.CacheItem.CacheStatus;

import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer: a downloaded item from its cached file, any
 * other from its uri. Bound by the screens (action START) and started with PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT; reports through local broadcasts and records position and status in the
 * AudioCacheService.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, ServiceConnection
{
	public enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION = "com.dalmetix.guided.mp3.audio.action.";
	private static final String BROADCAST = "com.dalmetix.guided.mp3.broadcast.";
	private static final String EXTRA = "com.dalmetix.guided.mp3.extra.";

	/**
	 * Set in onCreate and cleared in onDestroy only if no newer instance has replaced it, so a
	 * hand-over reaches the live service or nothing.
	 */
	private static AudioService instance;

	/**
	 * Taken from each PLAY request, keeping the last value when the extra is missing, and echoed
	 * in every STATE_CHANGED broadcast.
	 */
	public int playerType;
	/**
	 * -1 until the first track starts; a PLAY without TRACK_INDEX uses this index.
	 */
	public int currentTrackIndex = -1;

	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	/**
	 * True only from onPrepared until release; it guards the player calls in getPosition,
	 * getDuration and seekTo.
	 */
	private boolean prepared;
	private boolean fromCache;
	private boolean cacheEnabled = true;
	/**
	 * Applied in onPrepared only when above zero; a PLAY without SEEK_TO sets -1, so the track
	 * starts at the beginning.
	 */
	private int startPosition;
	private String nowPlayingText;
	/**
	 * The last PLAY waiting for its playlist to load; a newer request that sends a load intent
	 * replaces it.
	 */
	private Intent pendingPlay;
	private AudioCacheService cacheService;
	private LocalBroadcastManager broadcastManager;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The runnable stops rescheduling itself once the state leaves Playing, so pausing
			// ends the loop.
			if (state == PlaybackState.Playing)
			{
				int position = getPosition();
				Intent intent = broadcast("POSITION_CHANGED");
				intent.putExtra(EXTRA + "FILE", currentItem.uri);
				intent.putExtra(EXTRA + "SEEK_POSITION", position);
				broadcastManager.sendBroadcast(intent);
				if (cacheService != null)
				{
					cacheService.setProgress(currentItem.uri, position);
				}
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * A playlist manager loaded a playlist: a pending PLAY for its id plays now, and a held
	 * playlist with the same id is replaced by it.
	 */
	public static void onPlaylistLoaded(Playlist loaded)
	{
		handOver(loaded);
	}

	public static void onPlaylistExpanded(Playlist expanded)
	{
		handOver(expanded);
	}

	private static void handOver(final Playlist newPlaylist)
	{
		// The managers call from their worker thread; the service is used on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if ((instance != null) && (newPlaylist != null))
				{
					instance.takePlaylist(newPlaylist);
				}
			}
		});
	}

	private void takePlaylist(Playlist newPlaylist)
	{
		// A parked request for this playlist plays first; otherwise a new copy of the held
		// playlist replaces it and the current track is kept.
		if ((pendingPlay != null) && newPlaylist.id.equals(pendingPlay.getStringExtra(EXTRA + "PLAYLIST_ID")))
		{
			Intent intent = pendingPlay;
			pendingPlay = null;
			playlist = newPlaylist;
			play(intent);
		}
		else if ((playlist != null) && newPlaylist.id.equals(playlist.id))
		{
			// Example: if the playing item moved from index 2 to 3 in the new list, both indexes
			// become 3; if it is gone, currentTrackIndex keeps its old value and the new list's
			// index is not set.
			int index = newPlaylist.indexOf(currentItem);
			if (index >= 0)
			{
				currentTrackIndex = index;
				newPlaylist.setCurrentIndex(index);
			}
			newPlaylist.state = state;
			playlist = newPlaylist;
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		nowPlayingText = getString(R.string.no_track);
		// The cache service arrives later, in onServiceConnected; until then nothing plays from
		// cache and record stores nothing.
		bindService(new Intent("com.dalmetix.guided.mp3.AudioCache.action.START", null, this, AudioCacheService.class), this, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy()
	{
		release();
		unbindService(this);
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = (intent != null) ? intent.getAction() : null;
		if ((ACTION + "PLAY").equals(action))
		{
			play(intent);
		}
		else if ((ACTION + "PAUSE").equals(action))
		{
			pause();
		}
		else if ((ACTION + "STOP").equals(action))
		{
			stop();
		}
		else if ((ACTION + "PREVIOUS").equals(action) && (playlist != null) && playlist.previous())
		{
			// Previous and next always start at position 0; when the playlist refuses to move,
			// nothing happens.
			start(playlist.getCurrentIndex(), 0, null);
		}
		else if ((ACTION + "NEXT").equals(action) && (playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL))
		{
			start(playlist.getCurrentIndex(), 0, null);
		}
		// After killing the service, the system does not recreate it to deliver a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		cacheService = null;
	}

	private void play(Intent intent)
	{
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		// A request without PLAYLIST_ID always plays from the playlist held.
		if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id)))
		{
			// Not the playlist held: the feed's manager loads it and hands it over through
			// onPlaylistLoaded, which plays this request.
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			if (loadIntent != null)
			{
				try
				{
					loadIntent.send();
					// The request is parked only after the load intent was sent. A cancelled
					// intent drops it together with any earlier parked request. A request without
					// a load intent is ignored.
					pendingPlay = intent;
				}
				catch (PendingIntent.CanceledException e)
				{
					pendingPlay = null;
				}
			}
			return;
		}
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", currentTrackIndex);
		int seekPosition = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
		// Resuming reuses the paused player without preparing it again, but only for the same
		// index and an item that still matches. Example: a PLAY with TRACK_INDEX 4 while paused on
		// item 4 resumes, seeking first if SEEK_TO is given; any other case restarts the track.
		if ((state == PlaybackState.Paused) && (index == currentTrackIndex) && (playlist != null) && AudioItem.isSame(currentItem, playlist.getItem(index)))
		{
			if (seekPosition >= 0)
			{
				player.seekTo(seekPosition);
			}
			player.start();
			playing();
		}
		else
		{
			start(index, seekPosition, intent.getStringExtra(EXTRA + "TITLE"));
		}
	}

	private void start(int index, int seekPosition, String title)
	{
		// With no playlist, or when getItem gives null, the request changes nothing and the
		// current player is left as it is.
		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		if (item == null)
		{
			return;
		}
		// The outgoing position must be stored before release, because getPosition reads the
		// player.
		if (state != PlaybackState.Stopped)
		{
			// The outgoing item is left as stop() leaves it.
			record(CacheStatus.STOPPED, getPosition());
		}
		release();
		playlist.setCurrentIndex(index);
		currentTrackIndex = index;
		currentItem = item;
		startPosition = seekPosition;
		// The cached file is used only when caching is enabled, the cache service is connected and
		// the uri is flagged downloaded; the choice holds for this item until the next start.
		fromCache = cacheEnabled && (cacheService != null) && cacheService.isCached(item.uri);
		nowPlayingText = (title != null) ? title : item.title;
		broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
		Intent trackChanged = broadcast("TRACK_CHANGED");
		trackChanged.putExtra(EXTRA + "TRACK_INDEX", index);
		trackChanged.putExtra(EXTRA + "CURRENT_ITEM", item);
		broadcastManager.sendBroadcast(trackChanged);

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			player.setDataSource(fromCache ? cacheService.getFilePath(item.uri) : item.uri);
			setState(PlaybackState.Preparing);
			// prepareAsync returns at once; playback begins in onPrepared, and a failed prepare
			// arrives in onError.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			error(String.valueOf(e.getMessage()));
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		prepared = true;
		if (startPosition > 0)
		{
			mediaPlayer.seekTo(startPosition);
		}
		mediaPlayer.start();
		playing();
	}

	private void playing()
	{
		setState(PlaybackState.Playing);
		record(fromCache ? CacheStatus.PLAYING : CacheStatus.STREAMING, getPosition());
		// Removing the runnable first keeps a single update loop, even when playing() runs again
		// on resume.
		handler.removeCallbacks(positionUpdater);
		handler.post(positionUpdater);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		// Position 0 is stored, so the finished item starts from the top next time.
		record(CacheStatus.STOPPED, 0);
		release();
		// The playlist's repeat mode: the same item again, or the next one (wrapping only when all
		// tracks repeat); after the last one playback stops.
		if ((playlist != null) && ((playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) || playlist.next(Playlist.AdvanceReason.MANUAL)))
		{
			start(playlist.getCurrentIndex(), 0, null);
		}
		else
		{
			setState(PlaybackState.Stopped);
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		error(getString(R.string.error_playback, what, extra));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and advance the playlist.
		return true;
	}

	private void error(String message)
	{
		// After release no position can be read, so the position already stored is kept.
		release();
		record(CacheStatus.STOPPED, -1);
		setState(PlaybackState.Stopped);
		Intent intent = broadcast("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_message, message));
		broadcastManager.sendBroadcast(intent);
	}

	private void pause()
	{
		// A pause while preparing is ignored, so a track that is still loading starts once it is
		// prepared.
		if (state == PlaybackState.Playing)
		{
			player.pause();
			record(CacheStatus.PAUSED, getPosition());
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		if (state != PlaybackState.Stopped)
		{
			record(CacheStatus.STOPPED, getPosition());
			release();
			setState(PlaybackState.Stopped);
		}
		// stopSelf runs even when playback has already stopped; screens still bound keep the
		// service alive until they unbind.
		stopSelf();
	}

	private void release()
	{
		handler.removeCallbacks(positionUpdater);
		if (player != null)
		{
			player.release();
			player = null;
		}
		prepared = false;
	}

	/**
	 * Records status and position (a negative position keeps the stored one) of the current
	 * item in the download cache.
	 */
	private void record(CacheStatus status, int position)
	{
		if ((cacheService != null) && (currentItem != null))
		{
			if (position >= 0)
			{
				cacheService.setProgressStatus(currentItem.uri, position, status);
			}
			else
			{
				cacheService.setStatus(currentItem.uri, status);
			}
		}
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
		{
			// Copies the state into the playlist, so whoever holds the playlist sees the same
			// state.
			playlist.state = newState;
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
		broadcastManager.sendBroadcast(intent);
	}

	private Intent broadcast(String name)
	{
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	public void seekTo(int position)
	{
		// Before preparation the position is stored and applied in onPrepared; the next start
		// overwrites a value stored while no track is loading.
		if (prepared)
		{
			player.seekTo(position);
		}
		else
		{
			startPosition = position;
		}
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Replaces the playlist without touching the player, the state or currentTrackIndex.
	 */
	public void setPlaylist(Playlist newPlaylist)
	{
		playlist = newPlaylist;
	}

	/**
	 * Set by the screens after setPlaylist: a downloaded item plays from its cached file.
	 */
	public void setCacheEnabled(boolean enabled)
	{
		cacheEnabled = enabled;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.PlaybackOrder getPlaybackOrder()
	{
		return (playlist != null) ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
	}

	/**
	 * @return the item being played, or an empty item when there is none (never null)
	 */
	public AudioItem getCurrentItem()
	{
		return (currentItem != null) ? currentItem : AudioItem.empty();
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isPrepared()
	{
		return prepared;
	}

	public boolean isStreaming()
	{
		// Both are false when stopped; while preparing they already reflect the chosen source.
		return (state != PlaybackState.Stopped) && !fromCache;
	}

	public boolean isPlayingCached()
	{
		return (state != PlaybackState.Stopped) && fromCache;
	}

	/**
	 * @return the play position in milliseconds, -1 when no item is loaded
	 */
	public int getPosition()
	{
		// Also -1 while preparing, because prepared becomes true only in onPrepared.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * @return the duration in milliseconds, 0 when no item is loaded
	 */
	public int getDuration()
	{
		return prepared ? player.getDuration() : 0;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getPreviousAction()
	{
		return ACTION + "PREVIOUS";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}
}
