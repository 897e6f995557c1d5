/*
 * Shows one feed's tracks in a scrolling list and drives their playback, download caching,
 * ringtone assignment and track-info dialogs. On start it binds the audio service and the cache
 * service, and registers local broadcast receivers for those services, for the ringtone service
 * and for the feed's playlist manager. On stop it undoes each of these steps. The playlist is
 * either built here from resource arrays or loaded and expanded by the playlist manager service,
 * whose broadcasts replace the playlist, hand it to the audio service and refresh the adapter. A
 * background task reconciles each track's cache status with the files on storage and with the
 * player's state whenever either service connects or the cache finishes loading.
 */
package com.dalmetix.guided.mp3;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmetix.guided.mp3.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is handed to the TrackListAdapter in updateAdapter as its listeners. Row taps,
 * control clicks and long-press menus for the list therefore arrive in onItemClick, onClick and
 * onContextMenu below.
 */
public class Podcast32247 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnItemClickListener, TrackListAdapter.OnContextMenuListener
{
	/**
	 * Set in onStart once the cache service has been started and a bind requested, before the
	 * connection arrives. Together with cacheBound it stops a later onStart from starting and
	 * binding a second time. onStop clears both flags.
	 */
	private boolean cacheStarted;
	private boolean cacheBound;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Taken from the binder in cacheConnection. It is null before the connection arrives and again
	 * after onStop, so callers test it before use.
	 */
	private AudioCacheService cacheService;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Static, so its value is shared by every instance of this activity. It decides whether
	 * onContextMenu offers the download entries for remote tracks that are not cached.
	 */
	private static boolean showDownloadActions = true;
	/**
	 * AsyncTask that updates the cache status of each track in the list. Executed
	 * when the services connect and when the cache has been loaded.
	 */
	final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Runs in the background.
		 */
		@Override
		protected Boolean doInBackground(Void... params)
		{

			// Becomes true whenever a download flag or status is written, so onPostExecute redraws
			// the list only when something changed.
			boolean trackChanged = false;
			// The services are read once: onStop and onDestroy clear the fields while this walk,
			// or an earlier task's, may still run.
			AudioCacheService cacheService = Podcast32247.this.cacheService;
			AudioService audioService = Podcast32247.this.audioService;
			// Without a playlist or a connected cache service there is nothing to reconcile, and
			// the task returns false.
			if ((playlist != null) && (cacheService != null))
			{
				boolean hasStorageCard = StorageUtils.isExternalStorageAvailable();
				boolean externalStorageWriteable = StorageUtils.isExternalStorageWriteable();

				// Determine the track that is current for this playlist, if any.
				AudioItem currentItem = null;
				boolean playlistIsCurrent = false;

				// With an audio service the walk also fixes playback statuses. Without one, the
				// else branch below only checks files.
				if (audioService != null)
				{
					// When the service is playing another playlist, currentItem becomes an empty
					// item. matches() below then finds no current track, so every PLAYING or
					// STREAMING mark in this list is reset to STOPPED.
					playlistIsCurrent = playlist.isSame(audioService.getPlaylist());
					if (playlistIsCurrent)
					{
						currentItem = audioService.getCurrentItem();
					}
					else
					{
						currentItem = AudioItem.empty();
					}

					// Iterate over the tracks in the playlist and handle each
					// individually.
					int numTracks = playlist.size();
					// isCancelled is checked before each track, so the cancel(true) in onStop ends
					// the walk between tracks rather than in the middle of one.
					for (int x = 0; (x < numTracks) && (!isCancelled()); x++)
					{
						AudioItem item = playlist.getItem(x);
						if (item != null)
						{
							String fromUri = item.uri;
							boolean isCurrentTrack = item.matches(currentItem);

							// If the track is known to the cache, check to be
							// sure the file still exists.
							if (cacheService.isTracked(fromUri))
							{
								CacheItem cacheItem = cacheService.getItem(fromUri);
								if (cacheItem.downloaded)
								{
									// If the downloaded file is missing, clear the
									// download flag.
									boolean validCache = false;
									// Without external storage or a recorded file name, validCache
									// stays false. The downloaded flag is then cleared without the
									// file being looked at.
									if (hasStorageCard && (cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										File cacheFile = new File(cacheService.getFilePath(fromUri));
										validCache = cacheFile.exists();
									}
									if (!validCache)
									{
										cacheService.setDownloadFlag(fromUri, false);
										trackChanged = true;
									}
								}
								else if (cacheItem.status == CacheStatus.DOWNLOADED)
								{
									// If the downloaded file exists, set the
									// download flag, otherwise clear the status.
									boolean validCache = false;
									if (hasStorageCard && (cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										File cacheFile = new File(cacheService.getFilePath(fromUri));
										validCache = cacheFile.exists();
									}
									if (validCache)
									{
										cacheService.setDownloadFlag(fromUri, true);
									}
									else
									{
										cacheService.setStatus(fromUri, CacheStatus.NONE);
									}
									trackChanged = true;
								}
								CacheStatus status = cacheItem.status;
								// A track left QUEUED gets its download requested again, but only
								// while storage is writable and only for remote, non-live items.
								if (externalStorageWriteable && (status == CacheStatus.QUEUED))
								{
									if ((item.isRemote()) && (!item.type.isLive()))
									{
										cacheService.download(item.uri, false);
									}
								}
								else if ((status == CacheStatus.PLAYING) || (status == CacheStatus.STREAMING))
								{
									// A stale PLAYING or STREAMING mark on a track the service is
									// not playing becomes STOPPED. The current track is marked
									// again just below.
									if ((!playlistIsCurrent) || (!isCurrentTrack))
									{
										cacheService.setStatus(fromUri, CacheStatus.STOPPED);
										trackChanged = true;
									}
								}
							}

							// If playback is active and the track is the
							// current track, set the playing or streaming
							// status.
							if (playlistIsCurrent && isCurrentTrack)
							{
								// Only the current track of the current playlist gets PLAYING,
								// STREAMING or PAUSED. A stopped player leaves whatever status the
								// steps above wrote.
								if (audioService.isPlaying())
								{
									CacheStatus status = CacheStatus.PLAYING;
									if (audioService.isStreaming())
									{
										status = CacheStatus.STREAMING;
									}
									cacheService.setStatus(fromUri, status);
									trackChanged = true;
								}
								else if (audioService.isPaused())
								{
									cacheService.setStatus(fromUri, CacheStatus.PAUSED);
									trackChanged = true;
								}
							}
						}
					} // for loop
				}
				else
				// No audio service.
				{
					// This branch repeats the file checks of the branch above but sets no playback
					// statuses, because without the service there is no current track.
					int numTracks = playlist.size();
					for (int x = 0; (x < numTracks) && (!isCancelled()); x++)
					{
						AudioItem item = playlist.getItem(x);
						if (item != null)
						{
							String fromUri = item.uri;
							if (cacheService.isTracked(fromUri))
							{
								CacheItem cacheItem = cacheService.getItem(fromUri);
								if (cacheItem.downloaded)
								{
									// If the downloaded file is missing, clear the
									// download flag.
									boolean validCache = false;
									if (hasStorageCard && (cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										File cacheFile = new File(cacheService.getFilePath(fromUri));
										validCache = cacheFile.exists();
									}
									if (!validCache)
									{
										cacheService.setDownloadFlag(fromUri, false);
										trackChanged = true;
									}
								}
								else if (cacheItem.status == CacheStatus.DOWNLOADED)
								{
									// If the downloaded file exists, set the
									// download flag, otherwise clear the status.
									boolean validCache = false;
									if (hasStorageCard && (cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										File cacheFile = new File(cacheService.getFilePath(fromUri));
										validCache = cacheFile.exists();
									}
									if (validCache)
									{
										cacheService.setDownloadFlag(fromUri, true);
									}
									else
									{
										cacheService.setStatus(fromUri, CacheStatus.NONE);
									}
									trackChanged = true;
								}
							}
						}
					} // for loop
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = cacheService;
			}
			// The result is handed to onPostExecute on the main thread.
			return trackChanged;

		}

		/**
		 * Called when the task has been cancelled.
		 */
		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Called after the background thread has finished the data refresh. Update
		 * the list adapter if anything has changed.
		 */
		@Override
		protected void onPostExecute(Boolean updated)
		{
			// A cancelled task, an unchanged list or a missing list view skips the redraw.
			if (!isCancelled() && updated && (recyclerView != null))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * BroadcastReceiver that handles cache service broadcasts
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Called when an Intent has been posted to the LocalBroadcastManager
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Action strings must match the cache filter registered in onStart; an action added
			// here also needs an addAction there.
			String action = intent.getAction();
			if ("com.dalmetix.guided.mp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// A status change only needs a redraw, because the adapter reads statuses from the
				// cache service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.dalmetix.guided.mp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null))
				{
					playlist.indexOfUri(fromUri);
				}
			}
			else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null))
				{
					// indexOfUri returns -1 for a URI outside this playlist. The toast is shown
					// only when the deleted file belongs to one of this feed's tracks.
					int item = playlist.indexOfUri(fromUri);
					if (item != -1)
					{
						Toast.makeText(Podcast32247.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILENAME");
				// Only a load of the shared "audio_cache.dat" or of this feed's own cache file
				// matters here. The list is redrawn at once and again when the reconciliation task
				// finds a change.
				if ((fileName != null) && (fileName.equals("audio_cache.dat") || fileName.equals(getCacheFileName())))
				{
					// Update the UI.
					cacheUpdateTask = new CacheUpdateTask();
					if (cacheUpdateTask != null)
					{
						cacheUpdateTask.execute(new Void[0]);
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.dalmetix.guided.mp3.AudioCache.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.dalmetix.guided.mp3.extra.ERROR_MESSAGE");
				if ((error != null) && (error.length() > 0))
				{
					Toast.makeText(Podcast32247.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service instance, so calls below go straight
			// to the service object.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Select the cache files to use.
			cacheService.setCurrentFile("audio_cache.dat");
			// This is the same file pair onStart selects when the service is already bound, so
			// both paths leave the cache in one state.
			cacheService.mergeCache(getCacheFileName());

			// Caching is enabled on the player only when it is playing this activity's playlist.
			if ((audioService != null) && (playlist != null))
			{
				if (playlist.isSame(audioService.getPlaylist()))
				{
					audioService.setCacheEnabled(true);
				}
			}

			// The adapter needs the cache to show each row's download status. The reconciliation
			// task started below then corrects those statuses.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				((TrackListAdapter) adapter).setAudioCache(cacheService);
			}
			cacheUpdateTask = new CacheUpdateTask();
			if (cacheUpdateTask != null)
			{
				cacheUpdateTask.execute(new Void[0]);
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// The cacheService field is kept here and cleared only in onStop, but the adapter
			// stops reading from the cache at once.
			cacheBound = false;
			trackDataSource = null;

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				((TrackListAdapter) adapter).setAudioCache(null);
			}
		}
	};
	private CacheUpdateTask cacheUpdateTask;
	private View trackInfoView;
	/**
	 * trackInfoScrollY and the trackInfo strings below hold the content of the track-info dialog.
	 * onSaveInstanceState stores them and onCreate restores them, so the dialog can be rebuilt
	 * after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingItem is the track whose info is being fetched. When it survives recreation, onCreate
	 * treats track info as showing and loads the playlist with a maximum age of 0.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingInfoTask;
	/**
	 * Stays -1 until onCreate fills it from ActivityIds. The share actions use it for their
	 * fallback text.
	 */
	int activityId = -1;
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh launch that did not come from a notification. It is consumed,
	 * and cleared, by updateAdapter or by the audio connection, whichever first finds both a
	 * playlist and a service.
	 */
	private boolean autoStartPending;
	private boolean nonConfigRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation is requested before the refresh menu item exists.
	 * onCreateOptionsMenu then starts the animation once the item is created.
	 */
	private boolean progressWanted;
	/**
	 * Keeps the refresh item in the options menu. It is true only for playlists the manager can
	 * expand.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi trackDataSource;
	/**
	 * The request code and track index wait here across permission dialogs and the settings
	 * screen. -1 in both means no request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private AudioService audioService;
	private PlayMode playbackMode = PlayMode.STREAM;
	private Toast toast = null;
	private int uiFlags = -536870913;
	private int uiFlagsMask = -536870913;
	private int toolbarColor;
	private String statusText;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * serviceConnected is true only while the audio connection is live. serviceBindRequested stops
	 * onStart and playTrack from binding again while a bind is in flight.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private boolean ringtonePermitted = false;
	private boolean notificationPermitted = false;
	private boolean alarmPermitted = false;
	private boolean timeViewHidden = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Read from the launch intent's "AutoPlayTrack" extra. Any value of 0 or more names a track to
	 * start, and it takes precedence over autoStartPending.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Toggles the visibility of the current time view.
	 */
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable()
	{
		@Override
		public void run()
		{
			// Each run flips the current-time view between visible and invisible. timeViewHidden
			// records which state it was left in.
			if (timeCurrentView != null)
			{
				if (timeViewHidden)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeViewHidden = !timeViewHidden;
			}
		}
	});

	/**
	 * Updates the seek bar and the current time while playback is active.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means there is none, so the seek bar gets -1 and the time
					// shows "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The runnable posts itself again after 1000 ms only while playing. After a
					// pause or stop it ends on its next run.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Podcast32247.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * BroadcastReceiver that handles playlist manager broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Called when an Intent has been posted to the LocalBroadcastManager
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			PlaylistStatus status;
			// Action names carry this feed's manager prefix, the same prefix the filter in onStart
			// is built with.
			if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action))
			{
				boolean playlistIsPlaying = false;
				if (audioService != null)
				{
					// This must be worked out before the playlist field is replaced, because it
					// compares against the old playlist. A service with no playlist also counts as
					// playing this one.
					playlistIsPlaying = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSame(playlist);
				}

				// The repeat mode is stored by enum name under REPEAT_MODE, defaulting to "OFF".
				// valueOf throws if the stored name is not a RepeatMode constant.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.dalmetix.guided.mp3.SoundBoardActivity", Context.MODE_PRIVATE).getString(PREFERENCE_REPEAT_MODE, "OFF"));
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

				Playlist unmarshalled = getManagerPlaylist();
				if (unmarshalled != null)
				{
					playlist = unmarshalled;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					applyCurrentPlaylist(playlist);

					// Update the list.
					updateAdapter();

					// A loaded playlist is saved again here. The expanded branch below does not
					// save, because the expand request already asks the manager to save after
					// expanding.
					savePlaylist();
					if (playlistIsPlaying)
					{
						// audioService is non-null here, because playlistIsPlaying can only be
						// true when it was non-null above.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} // PLAYLIST_LOADED
			else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
			{
				// There is no saved playlist or the saved playlist was too old.
				expandPlaylist();
			} // PLAYLIST_NOT_LOADED
			else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action))
			{
				boolean playlistIsPlaying = false;
				if (audioService != null)
				{
					playlistIsPlaying = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSame(playlist);
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.dalmetix.guided.mp3.SoundBoardActivity", Context.MODE_PRIVATE).getString(PREFERENCE_REPEAT_MODE, "OFF"));
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

				Playlist unmarshalled = getManagerPlaylist();
				if (unmarshalled != null)
				{
					playlist = unmarshalled;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					applyCurrentPlaylist(playlist);

					// Update the list.
					updateAdapter();

					if (playlistIsPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The refresh animation stops even when no playlist came back, so the menu item
				// does not keep spinning.
				stopRefreshAnimation();
			} // PLAYLIST_EXPANDED
			else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action))
			{
			} // PLAYLIST_SAVED
			else if ((getPlaylistManagerPrefix() + "broadcast.ERROR").equals(action))
			{
				String statusValue = intent.getStringExtra("com.dalmetix.guided.mp3.PlaylistManager.extra.STATUS");
				if (statusValue != null)
				{
					// valueOf throws if the extra does not name a PlaylistStatus constant. Only an
					// expansion error has UI to undo, namely the refresh animation.
					status = PlaylistStatus.valueOf(statusValue);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			} // ERROR
		}
	}

	/**
	 * BroadcastReceiver that handles ringtone and alarm sound returns from the
	 * SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Called when an Intent has been posted to the LocalBroadcastManager
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.dalmetix.guided.mp3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.dalmetix.guided.mp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * BroadcastReceiver that handles audio service broadcasts
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Called when an Intent has been posted to the LocalBroadcastManager
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about some other playlist are dropped, so playback in another feed never
			// moves this list's seek bar or redraws its rows.
			if (!isPlaybackActiveForPlaylist())
			{
				return;
			}

			if ("com.dalmetix.guided.mp3.broadcast.STATE_CHANGED".equals(action))
			{
				String playerStateString = intent.getStringExtra("com.dalmetix.guided.mp3.extra.STATE");
				int playerType = intent.getIntExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalmetix.guided.mp3.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position comes from the broadcast extra, so no service call is needed.
					// It is shown as formatted time, for example 65000 ms as 1:05 if formatMillis
					// uses minutes and seconds.
					int seekPosition = intent.getIntExtra("com.dalmetix.guided.mp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (timeCurrentView == null)
					{
						timeCurrentView = findViewById(R.id.time_current);
					}
					if (timeCurrentView != null)
					{
						timeCurrentView.setText(TimeFormatter.formatMillis(seekPosition));
					}
				}
			}
			else if ("com.dalmetix.guided.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.dalmetix.guided.mp3.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dalmetix.guided.mp3.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.dalmetix.guided.mp3.extra.ERROR_MESSAGE");
				if (error != null)
				{
					// Player errors replace the track title text. setStatusText also keeps the
					// text so it survives recreation.
					setStatusText(error);
				}
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Unwrapped the same way as the cache service in cacheConnection.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceConnected = true;

			if ((playlist != null) && (audioService != null))
			{
				Playlist previousPlaylist = audioService.getPlaylist();
				// A service with no tracks adopts this playlist.
				if ((previousPlaylist == null) || (previousPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				}
				else
				{
					// When the service already holds this playlist, the activity switches to the
					// service's instance so both share one current index and state, and the
					// adapter is pointed at it. A different non-empty playlist is left playing.
					if (playlist.isSame(previousPlaylist))
					{
						playlist = previousPlaylist;
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							((TrackListAdapter) adapter).setPlaylist(previousPlaylist);
						}
					}
				}
				// Reconciles statuses now that the player's current track is known.
				cacheUpdateTask = new CacheUpdateTask();
				if (cacheUpdateTask != null)
				{
					cacheUpdateTask.execute(new Void[0]);
				}

				// Start playback here if indicated.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				}
				else if (autoStartPending)
				{
					playTrack(0);
					autoStartPending = false;
				}
			}
			// The options menu is rebuilt so onPrepareOptionsMenu can show the go-to-current-track
			// item.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceConnected = false;
		}
	};

	static PendingIntent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		// Short form for this feed: the manager prefix and a load intent for this feed's playlist
		// file are filled in.
		return buildPlayIntent(context, playlist, trackIndex, title, requestCode, Podcast32247_PlaylistManager.getActionPrefix(), Podcast32247_PlaylistManager.createLoadIntent(context, "Podcast32247_playlist.json"));
	}

	/**
	 * The play intent of any feed: managerPrefix and loadIntent come from that feed's PlaylistManager.
	 */
	static PendingIntent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode, String managerPrefix, Intent loadIntent)
	{
		// This is an explicit intent to AudioService. PLAYER_TYPE 2 is the same value this
		// activity writes into audioService.playerType.
		Intent intent = new Intent("com.dalmetix.guided.mp3.audio.action.PLAY", null, context, AudioService.class);

		// Store the track to play as an extra.
		intent.putExtra("com.dalmetix.guided.mp3.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 2);

		// Identify the playlist for the AudioService.
		if (playlist != null)
		{
			intent.putExtra("com.dalmetix.guided.mp3.extra.PLAYLIST_ID", playlist.id);
		}

		// Specify which PlaylistManager subclass is managing the playlist.
		intent.putExtra("com.dalmetix.guided.mp3.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);

		// Use the title, if provided.
		if ((title != null) && !title.isEmpty())
		{
			intent.putExtra("com.dalmetix.guided.mp3.extra.TITLE", title);
		}

		// The PlaylistManager can be called to load the playlist if needed.
		// The load intent gets its own fresh id for the same reason. Otherwise it could match an
		// earlier load PendingIntent and reuse it.
		PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
		intent.putExtra("com.dalmetix.guided.mp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

		// Create and return the pending intent to play the item.
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	private String describeTrack(AudioItem item)
	{
		String contentDescription = "";
		// A title is required for the detailed form. Without one only the URI is used, or an empty
		// string when there is no URI either.
		if ((item != null) && (item.title != null) && (item.title.length() > 0))
		{
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String date = item.pubDate;
			boolean haveAlbum = (album != null) && (album.length() > 0);
			boolean haveArtist = (artist != null) && (artist.length() > 0);
			boolean haveDate = (date != null) && (date.length() > 0);
			// Example: title "Ep 1" with album "A", artist "B" and no date gives "Ep 1 (A, B)".
			// With only a date it gives "Ep 1 (" followed by the formatted date and ")".
			if (haveAlbum || haveArtist || haveDate)
			{
				title += " (";
				if (haveAlbum)
				{
					title += album;
					if (haveArtist)
					{
						title += ", " + artist;
					}
					if (haveDate)
					{
						Date dateObject = DateParser.parse(date);
						title += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
				}
				else if (haveArtist)
				{
					title += artist;
					if (haveDate)
					{
						Date dateObject = DateParser.parse(date);
						title += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
				}
				else if (haveDate)
				{
					Date dateObject = DateParser.parse(date);
					title += DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
				}
				title += ")";
			}
			if (title.length() > 0)
			{
				title += " ";
			}
			// The URI is always appended after a space, so shared text includes the track's link.
			title += item.uri;
			contentDescription = title;
		}
		else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
		{
			contentDescription = item.uri;
		}

		// Every result, empty or not, is passed through the listening_to format string.
		contentDescription = getString(R.string.listening_to, contentDescription);
		return contentDescription;
	}

	private void requestSaveAs(int requestCode, int trackIndex)
	{
		// Save the pending request code and track.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// See if the WRITE_EXTERNAL_STORAGE permission has been granted.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Determine whether to show a dialog to explain why the
			// permission is needed, or to request the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// When Android asks for a rationale, the permission is requested only after OK.
				// Cancel, back or any other button drops the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						switch (whichButton)
						{
							case DialogInterface.BUTTON_POSITIVE: // OK
								ActivityCompat.requestPermissions(Podcast32247.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE: // Cancel
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							// These buttons are not used.
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// Request the permission directly.
				ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		// Permission already given.
		{
			// Assign the file as the ringtone or alarm sound now.
			switch (requestCode)
			{
				case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: // Ringtone
				{
					applyAsMedia(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: // Notification sound.
				{
					applyAsMedia(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: // Alarm sound.
				{
					applyAsMedia(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				// No default.
			}

			// Clear the pending request.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void refreshPlaylist(long expirationTime)
	{
		// Ask the PlaylistManager to load the playlist.
		Intent intent = new Intent(getPlaylistManagerPrefix() + "action.LOAD", null, this, getPlaylistManagerClass());
		intent.putExtra("com.dalmetix.guided.mp3.PlaylistManager.extra.FILENAME", getPlaylistFileName());
		intent.putExtra("com.dalmetix.guided.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
		startService(intent);
	}
	/**
	 * Called when the stream information has been retrieved. Fills the track
	 * info fields and displays the track info dialog.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult info)
	{
		// The pending task and item are cleared first, so onSaveInstanceState no longer records a
		// fetch in progress.
		pendingInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			// The dialog work is posted to the handler, which was created with the activity, so it
			// runs on the main thread even when a task calls back from elsewhere.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Use the metadata from the stream if available.
					String lineSeparator = System.getProperty("line.separator");
					// null and the shared empty result both mean no stream metadata. The title
					// then stays the item's own title and the stream section is empty, so
					// onPrepareDialog hides it.
					if ((info != null) && (info != DownloadResult.empty()))
					{
						// Example: item title "Radio" and stream title "Song" give "Radio", a
						// blank line, then "Song".
						trackInfoTitle = info.getTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getTitle() : item.title;
						trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Fill out the remaining fields needed in the track info
					// dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog builds the dialog once through onCreateDialog. onPrepareDialog
					// then fills it from the fields set above.
					showDialog(DIALOG_TRACK_INFO);

					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Helpers of the track-info callbacks: the fetch is over, the new info is shown from its top,
	 * and the dialog is built again for it.
	 */
	static void clearTrackInfo(Podcast32247 activity)
	{
		// Clearing both fields marks the fetch as finished, so onSaveInstanceState stops saving a
		// pending item.
		activity.pendingInfoTask = null;
		activity.pendingItem = null;
	}

	static void updateTrackInfoViews(Podcast32247 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	static void refreshTrackInfoState(Podcast32247 activity)
	{
		// removeDialog drops the cached dialog, so the next showDialog calls onCreateDialog and
		// inflates a new view.
		activity.removeDialog(DIALOG_TRACK_INFO);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String description)
	{
		if (audioService != null)
		{
			// The mode is applied to the player, to the playlist and to shared preferences. The
			// manager receivers read it back from preferences when they replace the playlist.
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Save the new setting.
		SharedPreferences preferences = getSharedPreferences("com.dalmetix.guided.mp3.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCE_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (description != null)
		{
			if (description.length() > 0)
			{
				if (description != null)
				{
					if (description.length() > 0)
					{
						// One Toast is kept and its text replaced, so repeated taps update the
						// message already shown instead of queuing new ones.
						if (toast == null)
						{
							toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
						}
						if (toast != null)
						{
							toast.setText(description);
							toast.show();
						}
					}
				}
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener okOnClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message);
		// The same click listener serves both buttons; it tells them apart by the whichButton
		// value it receives.
		alertDialogBuilder.setPositiveButton(android.R.string.ok, okOnClickListener).setNegativeButton(android.R.string.cancel, okOnClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private boolean hasNewBadHtml(String url)
	{
		// True for any non-null URL other than lastBadHtml. onPrepareDialog fetches stream info
		// for a live item only when this is true.
		return (url != null) && !url.equals(lastBadHtml);
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// Save the pending request code and track.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// OK opens the system page where the user can grant WRITE_SETTINGS to this package. The
		// outcome returns to onActivityResult under REQUEST_WRITE_SETTINGS.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				switch (whichButton)
				{
					case DialogInterface.BUTTON_POSITIVE: // OK
						// Create an intent to redirect the user to the settings
						// app and request to enable the WRITE_SETTINGS
						// permission.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalmetix.guided.mp3"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE: // Cancel
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					// These buttons are not used.
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Makes the given playlist the audio service's playlist, keeping the
	 * service's current track selected if the playlists match.
	 */
	private void applyCurrentPlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			// Without a service playlist the new one is simply handed to the service below.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// When the service already plays the activity's current playlist, index matching
				// is skipped and only the state is copied over.
				if (!servicePlaylist.isSame(playlist))
				{
					// When the service plays a third, unrelated playlist, the method returns and
					// the service keeps playing it.
					if (!servicePlaylist.isSame(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// If the service's index does not point at its current item, the item is
					// searched in the new playlist, first as an item and then by URI. Example:
					// service index -1 with current item X, and X at position 5 in the new list,
					// gives index 5.
					if ((index == -1) || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the player's state lets the adapter and the context menu show the right
				// play or pause entries.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private void setStatusText(String status)
	{
		statusText = status;
		// The view is looked up lazily and cached. onStop and playTrack clear it so it is found
		// again after the layout changes.
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(status);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The index is set before the service gets the playlist, so the service sees the
			// chosen track as current.
			playlist.setCurrentIndex(index);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			// The item comes from the adapter, so a tap on a list that has no adapter yet starts
			// nothing.
			item = ((TrackListAdapter) adapter).getItem(index);
		}
		if (item != null)
		{
			// Start the audio service with the newly selected file.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dalmetix.guided.mp3.extra.TRACK_INDEX", index);

				// Get the saved seek value.
				if (cacheService != null)
				{
					// Playback resumes from the progress the cache saved for this URI. A negative
					// value means none, so playback starts from the beginning.
					int startPosition = cacheService.getProgress(item.uri);
					if (startPosition >= 0)
					{
						intent.putExtra("com.dalmetix.guided.mp3.extra.SEEK_TO", startPosition);
					}
				}
				startService(intent);
				// Cleared so setStatusText looks the view up again.
				trackTitleView = null;
				// When the audio service is not connected, the same intent is also used to bind,
				// and audioConnection finishes the setup.
				if (!serviceConnected)
				{
					serviceBindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Handle setting the indicated track as the ringtone of the indicated type
	 * if the Android permission has been granted.
	 */
	private void applyAsMedia(int trackIndex, int ringtoneType)
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED. Without mounted storage the file
		// cannot be written out, so a toast is shown instead.
		if ("mounted".equals(Environment.getExternalStorageState()) == false)
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, mediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else if (playlist != null)
		{
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex))
			{
				item = playlist.getItem(trackIndex);
			}
			if (item != null)
			{
				// Toast a warning if the user selected a live stream.
				if (item.type.isLive())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, mediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				}
				else
				{
					// A ringtone can only be set on a device with a phone;
					// other media types are always allowed.
					boolean isCellularNetwork = false;
					// getPhoneType returns PHONE_TYPE_NONE on devices without telephony. Only a
					// ringtone needs a phone; notification and alarm sounds are started on any
					// device.
					TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					if ((manager != null) && (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
					{
						isCellularNetwork = true;
					}
					if (isCellularNetwork || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
					{
						// Start the service to assign the file as the
						// ringtone or alarm sound.
						Intent intent = new Intent(this, SetRingtoneService.class);
						// SetRingtoneService gets the item, the asset folder and the ringtone
						// type. Its answer comes back as a local broadcast to SetRingtoneReceiver.
						intent.putExtra("com.dalmetix.guided.mp3.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dalmetix.guided.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						intent.putExtra("com.dalmetix.guided.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String mediaTypeName(int type)
	{
		int resourceId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resourceId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resourceId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resourceId = R.string.alarm_sound;
				break;
			}
			default:
			{
				// Only the three RingtoneManager types used by applyAsMedia are named. Any other
				// value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resourceId);
	}

	/**
	 * Called to generate the analytics event type ID string.
	 */
	private static String getAnalyticsEventName()
	{
		// Evaluates to "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(getTitleId());
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent is reachable only when the shared checker reports it for the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	/**
	 * Determines if the parent activity is reachable via the ancestral
	 * backstack.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * The dialog ids are used with showDialog and removeDialog. onCreateDialog and onPrepareDialog
	 * switch on them.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * 50 is kept apart from the storage request codes 1 to 3, so onActivityResult can tell the
	 * settings screen's return from other results.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	private static final int MAX_AGE_DAYS = 1;
	private static final int MAX_AGE_HOURS = MAX_AGE_DAYS * 24;
	private static final int MAX_AGE_MINUTES = MAX_AGE_HOURS * 60;
	/**
	 * 1 day × 24 × 60 minutes = 1440 minutes, and 1440 × 60 × 1000 = 86,400,000 ms. This is the
	 * oldest saved playlist a normal load accepts.
	 */
	private static final long MAX_AGE_MILLISECS = MAX_AGE_MINUTES * 60 * 1000;
	/**
	 * The menu ids are used as context menu group ids. onContextItemSelected switches on the
	 * group, while the item id carries the track position.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
	static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	static final int CONTEXT_MENU_STREAM = 14;
	static final int CONTEXT_MENU_PLAY = 15;
	static final int CONTEXT_MENU_PAUSE = 16;
	static final int CONTEXT_MENU_STOP = 17;
	static final int CONTEXT_MENU_REWIND_ITEM = 18;
	static final int CONTEXT_MENU_DELETE = 19;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the return from the WRITE_SETTINGS screen is handled here. Every result still
		// reaches the superclass below.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			// Check if Android has allowed us to enable WRITE_SETTINGS
			if (canWriteSettings())
			{
				// The pendingRequestCode is still set from the request and
				// identifies which ringtone or sound the user is trying to
				// set.
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
				{
					// Request the WRITE_EXTERNAL_STORAGE permission, which then
					// results in the ringtone or alarm sound being set.
					requestSaveAs(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				// Clear the pending request code.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Ask the PlaylistManager to expand the playlist from the track resources.
	 */
	private void expandPlaylist()
	{
		// The application context is used so the intent does not hold on to this activity.
		Intent intent = new Intent(getPlaylistManagerPrefix() + "action.EXPAND", null, getApplicationContext(), getPlaylistManagerClass());

		// Create the empty Playlist for the PlaylistManager to fill.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = getPlaylistId();
		builder.sortMode = Playlist.SortMode.MANUAL;
		builder.playbackOrder = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = getEpisodeClass().getName();
		// The empty playlist goes to the manager through its static slot, and the intent carries
		// only the resource ids and file name.
		setManagerPlaylist(builder.build());

		// The PlaylistManager creates the playlist from the given details.
		intent.putExtra("com.dalmetix.guided.mp3.PlaylistManager.extra.FILES_RES_ID", getTrackFilesId());
		intent.putExtra("com.dalmetix.guided.mp3.PlaylistManager.extra.TITLES_RES_ID", getTrackTitlesId());
		intent.putExtra("com.dalmetix.guided.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", getTrackDescriptionsId());
		intent.putExtra("com.dalmetix.guided.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", getTrackTypesId());
		intent.putExtra("com.dalmetix.guided.mp3.PlaylistManager.extra.FILENAME", getPlaylistFileName());
		intent.putExtra("com.dalmetix.guided.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation is stopped by the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
		startRefreshAnimation();
	}

	/**
	 * Update the adapter's data set to reflect the current playlist and start
	 * any pending playback.
	 */
	private void updateAdapter()
	{
		// Before onCreate sets the list view there is nothing to update.
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			// The first call creates the adapter with this activity as all three listeners. Later
			// calls only swap the playlist and the cache into it.
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast32247));
		}
		else
		{
			RecyclerView.Adapter trackListAdapter = recyclerView.getAdapter();
			if (trackListAdapter != null)
			{
				((TrackListAdapter) trackListAdapter).setPlaylist(playlist);
				if (cacheService != null)
				{
					((TrackListAdapter) trackListAdapter).setAudioCache(cacheService);
				}
			}
		}

		// Restore the saved scroll position.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// Restores the top row saved by savePreferencesState, or 0 when none was saved.
			int listIndex = preferences.getInt(PREFERENCE_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// If a pending play request is active, begin playback now.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean thisPlaylistIsPlaying = playlist.isSame(audioService.getPlaylist());
				// Playback starts only when the player is stopped, or is paused on another
				// playlist. A paused track of this playlist is left for the user to resume.
				if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylistIsPlaying))
				{
					playTrack(autoPlayTrack);
				}
				// The requested track is cleared even when playback was not started, so it is
				// never retried.
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoStartPending)
				{
					return;
				}
				boolean thisPlaylistIsPlaying = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylistIsPlaying))
				{
					playTrack(0);
				}
			}
			// Reached on both auto-start paths, so the flag is used at most once.
			autoStartPending = false;
		}
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 WRITE_SETTINGS is granted at install, so no check is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}
	
	private void startRefreshAnimation()
	{
		// Without the menu item, the wish is recorded in progressWanted and onCreateOptionsMenu
		// starts the animation later.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWanted = false;
		}
		else
		{
			progressWanted = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWanted = false;
	}

	private Playlist.PlaybackOrder getPlaybackOrder()
	{
		// Returns SEQUENTIAL.
		Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
		if (playbackOrder == null)
		{
			if (playlist != null)
			{
				playbackOrder = playlist.playbackOrder;
			}
			else if (audioService != null)
			{
				playbackOrder = audioService.getPlaybackOrder();
			}
			else
			{
				playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return playbackOrder;
	}

	private void savePreferencesState()
	{
		// Store the index of the top of the list when the activity pauses.
		if (layoutManager != null)
		{
			// NO_POSITION, when no row is fully visible, is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt(PREFERENCE_LIST_INDEX, position);
					if (playlist != null)
					{
						// The player state and current track are written to the same
						// activity-private preferences as the list index.
						editor.putString(PREFERENCE_PLAYER_STATE, playlist.state.name());
						editor.putInt(PREFERENCE_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlaybackActiveForPlaylist()
	{
		// True only when both the service and the playlist exist and the service holds the same
		// playlist by isSame.
		return (audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist());
	}

	private void savePlaylist()
	{
		// Call the PlaylistManager to save the playlist.
		Intent intent = new Intent(getPlaylistManagerPrefix() + "action.SAVE", null, this, getPlaylistManagerClass());
		intent.putExtra("com.dalmetix.guided.mp3.PlaylistManager.extra.FILENAME", getPlaylistFileName());
		setManagerPlaylist(playlist);
		startService(intent);
	}
	/**
	 * REPEAT_MODE lives in the named "SoundBoardActivity" preferences. The other three keys live
	 * in this activity's own getPreferences file.
	 */
	private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFERENCE_LIST_INDEX = "listIndex";
	private static final String PREFERENCE_PLAYER_STATE = "playerState";
	private static final String PREFERENCE_CURRENT_TRACK = "currentTrack";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set up local broadcast.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the activity title.
		setToolbarTitle(getTitleId());

		// The list has a fixed size and a vertical linear layout. updateAdapter later scrolls this
		// layoutManager to the saved row.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (activityId == -1)
		{
			activityId = ActivityIds.getDefault(this);
		}

		// Restore any state saved when the activity was previously in the
		// background.
		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null)
		{
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was under way, so it is treated like a showing
			// dialog when the maximum playlist age is chosen below.
			if (pendingItem != null)
			{
				wasShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}
			progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// If launched from a notification action, do not autostart playback.
		boolean fromNotificationAction = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// Both extras are read even on recreation, but autoStartPending below is set only for
			// a fresh launch.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotificationAction = intent.getBooleanExtra("fromNotification", false);
		}

		// If this activity is being created initially and not by a
		// notification action, set flag to cause track to start playing
		// once everything is ready.
		autoStartPending = (savedInstanceState == null) && !fromNotificationAction;

		// While the manager is already loading or expanding, its broadcast will bring the
		// playlist, so none is built here.
		if (isManagerLoadingOrExpanding())
		{
			// The PlaylistManager is active, so do not create a new
			// playlist. Just leave the adapter empty for now.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, getTrackTypesId(), getTrackFilesId());
				refreshNeeded = playlistExpandable;
			}

			// Start the refresh animation if the playlist is being expanded.
			if (isManagerExpanding())
			{
				startRefreshAnimation();
			}
		}
		else
		// The PlaylistManager is not active. Initialize the playlist here.
		{
			// Determine whether a saved playlist up to one day old may be
			// loaded, or if a playlist based on the R.arrays is built here.
			playlistExpandable = Playlist.isExpandable(this, getTrackTypesId(), getTrackFilesId());

			if (playlistExpandable)
			{
				// With track info on screen the load asks for a maximum age of 0. Otherwise a
				// saved playlist up to one day old is accepted.
				long maxMillisecs = showingTrackInfo || wasShowingTrackInfo ? 0 : MAX_AGE_MILLISECS;
				refreshNeeded = true;
				// Initiate loading of the playlist.
				refreshPlaylist(maxMillisecs);
			}
			else
			{
				// A playlist that cannot be expanded is built directly from the four resource
				// arrays and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = getPlaylistId();
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, getTrackFilesId(), getTrackTitlesId(), getTrackDescriptionsId(), getTrackTypesId());
				trackBuilder.sortMode = Playlist.SortMode.MANUAL;
				trackBuilder.playbackOrder = getPlaybackOrder();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.detailActivityClassName = getEpisodeClass().getName();
				playlist = trackBuilder.build();
				updateAdapter();
			}

		}

		// Set the audio stream type to match that used by media players.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adContainer);

		// Determine the display's initial rotation angle.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			// The rotation at creation is kept in displayRotation.
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Pending track info retrieval.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		// Track info if being shown.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view, because trackInfoScrollY is not
		// updated while the user scrolls.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null)
			{
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Progress indicator.
		outState.putBoolean("StartProgressWhenActionReady", progressWanted);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onDestroy()
	{
		// cancel(true) may interrupt the fetch; clearing the fields stops later callbacks from
		// being treated as pending.
		if (pendingInfoTask != null)
		{
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();
		// Play resumes at the playlist's current index, or 0 when there is no playlist, and runs
		// through the service. Pause and stop likewise only send intents.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int resumeIndex = 0;
				if (playlist != null)
				{
					resumeIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.dalmetix.guided.mp3.extra.TRACK_INDEX", resumeIndex);
				intent.putExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 2);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}

		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}

		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

		}
		else if (id == R.id.prev)
		{
			// Previous and next go to the service while it plays this playlist. Otherwise they
			// only move the local selection and redraw.
			if (isPlaybackActiveForPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		}
		else if (id == R.id.next)
		{
			if (isPlaybackActiveForPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL)
			{
				Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
				String description = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
				String description = getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each tap advances OFF → ONE_TRACK → ALL_TRACKS → OFF and announces the new mode in a
			// toast. Without a playlist the cycle starts from OFF.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	@Override
	public void onContextMenu(ContextMenu contextMenu, int position)
	{
		// Positions outside the playlist get no menu at all.
		if ((playlist == null) || !playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			contextMenu.setHeaderTitle(item.title);
		}
		else
		{
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (cacheService != null)
		{
			// Local files and tracks already cached get player controls. Remote tracks that are
			// not cached get download and stream entries in the branch further down.
			if ((item == null) || !item.isRemote() || item.isLocalFile() || cacheService.isCached(item.uri))
			{
				boolean isPlaying = (audioService != null) && playlist.isSame(audioService.getPlaylist());
				boolean isCurrentItem = isPlaying && playlist.isCurrentIndex(position);
				AudioService.PlaybackState state = playlist.state;
				// Play is left out only while this very track is playing.
				if (isCurrentItem && (state == AudioService.PlaybackState.Playing))
				{
				}
				else
				{
					contextMenu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
				}
				if (isCurrentItem)
				{
					// For the current track, pause is offered while playing or preparing, stop for
					// any state except Stopped, and rewind once the position is past 0.
					if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
					{
						contextMenu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped)
					{
						contextMenu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
					}
					if ((audioService != null) && (audioService.getPosition() > 0))
					{
						contextMenu.add(CONTEXT_MENU_REWIND_ITEM, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// Allow rewind only if there is a seek point saved for the
					// track.
					if (cacheService.getProgress(item.uri) > 0)
					{
						contextMenu.add(CONTEXT_MENU_REWIND_ITEM, position, 0, R.string.audio_context_menu_rewind);
					}
				}

				// Add the 'Delete' item only if the track has been downloaded.
				if (item != null)
				{
					if (cacheService.isCached(item.uri))
					{
						contextMenu.add(CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			else if (item != null) // Remote track that has not been downloaded.
			{
				if (showDownloadActions)
				{
					boolean allowDownloadAndPlay = false;
					String fromUri = item.uri;
					if (cacheService != null)
					{
						CacheStatus status = cacheService.getStatus(fromUri);
						// Download entries are hidden while the track is queued, downloading,
						// downloaded or playing. Download-and-play is also hidden while streaming.
						allowDownloadAndPlay = (status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED)
								&& (status != CacheStatus.PLAYING);
					}
					if (allowDownloadAndPlay)
					{
						CacheStatus status = cacheService.getStatus(item.uri);
						if (status != CacheStatus.STREAMING)
						{
							contextMenu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
						}
						contextMenu.add(CONTEXT_MENU_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
					}
				}

				boolean isDownloading = false;
				String itemFromUri = item.uri;
				if (cacheService != null)
				{
					isDownloading = cacheService.getStatus(itemFromUri) == CacheStatus.DOWNLOADING;
				}
				if (isDownloading)
				{
					contextMenu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				}

				boolean allowStream = false;
				String fromUri = item.uri;
				if (cacheService != null)
				{
					CacheStatus status = cacheService.getStatus(fromUri);
					// Stream is hidden while the track is streaming, downloading, downloaded or
					// playing.
					allowStream = (status != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING);
				}
				if (allowStream)
				{
					contextMenu.add(CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
				}

				// Allow pause, stop, and rewind if playback is active for the
				// given item.
				boolean isPlaying = (audioService != null) && playlist.isSame(audioService.getPlaylist());
				boolean isCurrentItem = isPlaying && playlist.isCurrentIndex(position);
				if (isCurrentItem && audioService.isPlaying())
				{
					contextMenu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
				}
				// For remote tracks, the controls depend on the live player state rather than on
				// playlist.state.
				if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused()))
				{
					contextMenu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
					if ((audioService != null) && (audioService.getPosition() > 0))
					{
						contextMenu.add(CONTEXT_MENU_REWIND_ITEM, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// Allow rewind only if there is a seek point saved for the
					// track.
					if (cacheService.getProgress(item.uri) > 0)
					{
						contextMenu.add(CONTEXT_MENU_REWIND_ITEM, position, 0, R.string.audio_context_menu_rewind);
					}
				}
			}
		}
		// Share is added for every valid position, whatever the cache state.
		if (shareEnabled)
		{
			contextMenu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Called when a list item is tapped. Opens the episode detail activity for
	 * the track at the indicated position.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		Intent intent = new Intent(this, getEpisodeClass());
		// CLEAR_TOP reuses an episode activity already in the task rather than stacking another.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);

		// Store the playlist so the detail activity can be quickly recreated
		// from the PlaylistManager.
		setManagerPlaylist(playlist);

		// The detail screen opens through IntentRunnable once the interstitial step in AdHelper
		// has run.
		AdHelper.showInterstitial(this, new IntentRunnable(this, intent));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position and the group id is the action, as onContextMenu added
		// them. -1 is passed to the superclass.
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}
		int action = item.getGroupId();
		switch (action)
		{
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_STREAM:
			{
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case CONTEXT_MENU_PAUSE:
			{
				// Pause or unpause the track.
				if ((audioService != null) && (playlist != null))
				{
					// Pause and stop act only on the track the service is currently playing.
					if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case CONTEXT_MENU_STOP:
			{
				// Stop playback.
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case CONTEXT_MENU_REWIND_ITEM:
			{
				// Reset the rewind position for the track.
				if ((audioService != null) && (playlist != null))
				{
					boolean rewound = false;
					// The current track is rewound in the player and in the cache. Any other track
					// only has its saved position in the cache reset to 0.
					if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						rewound = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(index), 0);
						rewound = true;
					}

					if (rewound)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_SHARE:
			{
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String description = describeTrack(audioItem);
							if (description.length() == 0)
							{
								description = getString(R.string.listening_to, ActivityIds.getName(this, activityId));
							}
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, description);
							startActivity(shareIntent);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case CONTEXT_MENU_RINGTONE:
			{
				// Each ringtone action needs its permitted flag. Then it goes either straight to
				// the storage permission step or first through the WRITE_SETTINGS screen.
				if (ringtonePermitted)
				{
					if (canWriteSettings())
					{
						requestSaveAs(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
					}
				}
				break;
			}
			case CONTEXT_MENU_NOTIFICATION_SOUND:
			{
				if (notificationPermitted)
				{
					if (canWriteSettings())
					{
						requestSaveAs(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
					}
				}
				break;
			}
			case CONTEXT_MENU_ALARM_SOUND:
			{
				if (alarmPermitted)
				{
					if (canWriteSettings())
					{
						requestSaveAs(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
					}
				}
				break;
			}
			case CONTEXT_MENU_DOWNLOAD_ONLY:
			{
				// If the item is a remote item that is not a live stream,
				// initiate a download.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLive())
					{
						// With the service bound, the download is started directly. Otherwise an
						// explicit DOWNLOAD intent starts the cache service with the same URI.
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri, false);
						}
						else
						{
							Intent intent = new Intent("com.dalmetix.guided.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dalmetix.guided.mp3.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLive())
					{
						// A fresh id keeps this play intent from matching an earlier PendingIntent
						// and reusing its extras.
						int requestCode = IdGenerator.nextId();
						PendingIntent playIntent = getPlayIntent(this, playlist, index, audioItem.title, requestCode);
						// Start the download via the service.
						if (playIntent != null)
						{
							if (cacheService != null)
							{
								cacheService.startDownload(audioItem.uri, false, true, playIntent);
							}
							else
							{
								Intent intent = new Intent("com.dalmetix.guided.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dalmetix.guided.mp3.extra.AUTOPLAY", true);
								intent.putExtra("com.dalmetix.guided.mp3.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
			{
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case CONTEXT_MENU_DELETE:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCached(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.dalmetix.guided.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.type.isLive();
						// Setting pendingItem before showDialog lets onPrepareDialog start the
						// right metadata fetch.
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share action is shown in the toolbar when showShareAction is set, and removed
		// otherwise.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. An animation requested before
		// the menu existed is started now.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWanted)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Go-to-current-track is visible only while the service holds this playlist and it has a
		// current index.
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null)
		{
			boolean visible = false;
			if ((playlist != null) && (audioService != null))
			{
				boolean isPlaying = playlist.isSame(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (isPlaying && (trackIndex != -1))
				{
					visible = true;
				}
			}
			gotoItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case (R.id.preferences):
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				if ((playlist != null) && (audioService != null))
				{
					// Opens the episode screen for the playing track, or shows a toast when there
					// is none.
					boolean isPlaying = playlist.isSame(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();
					if (isPlaying && (trackIndex != -1))
					{
						Intent intent = new Intent(this, getEpisodeClass());
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackIndex);

						// Store the playlist so the detail activity can be
						// quickly recreated from the PlaylistManager.
						setManagerPlaylist(playlist);

						startActivity(intent);
						handled = true;
					}
				}
				if (!handled)
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved first, so updateAdapter can restore it once the
				// expanded playlist arrives.
				savePreferencesState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;

				break;
			}
			case R.id.stop:
			{
				// Stop playback.
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.share:
			{
				String characters = "";
				// While playing, the share text uses the service's now-playing text, skipped when
				// it equals the no_track string, plus the current URI. Otherwise it describes the
				// selected track.
				boolean isPlaying = (audioService != null) && audioService.isPlaying();
				if (isPlaying)
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						characters = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						characters += characters.length() > 0 ? " " + currentItem.uri : currentItem.uri;
					}
				}
				else
				{
					// The player is not active. Only show the selected item.
					boolean validItem = (playlist != null) && (playlist.getCurrentIndex() != -1);
					if (validItem)
					{
						characters = describeTrack(playlist.getCurrentItem());
					}
				}
				// With nothing to describe, the text falls back to the listening_to string with
				// the activity's name.
				if (characters.length() == 0)
				{
					characters = getString(R.string.listening_to, ActivityIds.getName(this, activityId));
				}
				if (characters != null)
				{
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, characters);
					startActivity(shareIntent);
				}
				handled = true;
				break;
			}
		}
		// If the ID is not handled here, call the superclass for handling.
		// This allows the Home and Back buttons to be processed.
		if (!handled)
		{
			if (!super.onOptionsItemSelected(item))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
			{
				// grantResults can be empty when the request was interrupted, so both the length
				// and the first result are checked.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					applyAsMedia(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					applyAsMedia(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					applyAsMedia(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Pending values are cleared whatever the outcome, so a later result cannot reuse them.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position, player state and current track are saved each time the activity
		// leaves the foreground.
		savePreferencesState();
		nonConfigRetained = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining state. onPause resets it.
		nonConfigRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case (DIALOG_TRACK_INFO):
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView, which onPrepareDialog fills and
				// onSaveInstanceState reads the scroll position from.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Closing the dialog either way clears showingTrackInfo, so it is not
						// shown again after recreation.
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};
				android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = alertDialogBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(onCancelListener).create();
				break;
			} // DIALOG_TRACK_INFO
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Back cancels a running fetch and removes the progress dialog. If no task is
				// pending, cancel does nothing further here.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel the download thread.
						if (pendingInfoTask != null)
						{
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingItem = null;
							// Dismiss the progress dialog after the user taps
							// the Back button.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				};
				progressDialog.setOnCancelListener(cancelListener);
				dialog = progressDialog;
				break;
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// Show the song's metadata.
			if (!showingTrackInfo || (trackInfoView == null))
				return;
			TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null)
			{
				String text = "";
				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
				{
					text = trackInfoTitle;
				}
				else
				{
					text = getString(R.string.track_has_no_title);
				}
				titleTextView.setText(text);
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
			// Each section's heading, divider and text are shown together when the value is
			// non-empty, and hidden together otherwise.
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null)
				{
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}
				if (artistTextView != null)
				{
					artistTextView.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null)
				{
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}
				if (albumTextView != null)
				{
					albumTextView.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null)
				{
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}
				if (yearTextView != null)
				{
					yearTextView.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null)
				{
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null)
				{
					shoutcastTextView.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null)
				{
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					// Restore the previous scroll position.
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after the new text has been laid out;
						// before that the scroll view cannot reach the offset.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionTextView != null)
				{
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		} // DIALOG_TRACK_INFO
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			if (pendingItem != null)
			{
				final AudioItem item = pendingItem;
				// Live streams fetch stream metadata, assets read their file descriptor, and other
				// tracks read the cached file.
				if (item.type.isLive())
				{
					if (hasNewBadHtml(item.uri))
					{
						pendingItem = item;
						TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
						{
							public void onSuccess(DownloadResult downloadResult)
							{
								showTrackInfo(item, downloadResult);
							}

							public void onFailure()
							{
								showTrackInfo(item, DownloadResult.empty());
							}

							public void onProgressUpdate(Integer[] values)
							{
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						pendingInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{ item.uri });
					}
					else
					{
						// A live item whose URL equals lastBadHtml skips the fetch and shows only
						// its own fields.
						showTrackInfo(item, DownloadResult.empty());
					}
				}
				else
				{
					// Get track info from the asset or from the cached file.
					pendingItem = item;
					TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
					{
						public void onSuccess(DownloadResult downloadResult)
						{
							// Success passes null, so showTrackInfo uses only the item's own title
							// and description.
							showTrackInfo(item, null);
						}

						public void onFailure()
						{
							pendingInfoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}

						public void onProgressUpdate(Integer[] values)
						{}
					};
					if (item.isAsset())
					{
						AssetMetadataTask infoTask = new AssetMetadataTask(callback);
						pendingInfoTask = infoTask;
						try
						{
							// Example: folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3". A
							// null or empty folder opens the URI as it is.
							String uri = item.uri;
							String folder = playlist.audioFolder;
							if (folder != null)
							{
								if (!"".equals(folder))
								{
									uri = folder + "/" + uri;
								}
							}
							AssetFileDescriptor afd = this.getAssets().openFd(uri);
							infoTask.execute(new AssetFileDescriptor[]{ afd });
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the fetch is dropped and only the
							// progress dialog is removed.
							e.printStackTrace();
							pendingInfoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					}
					else
					{
						CacheMetadataTask infoTask = new CacheMetadataTask(callback);
						pendingInfoTask = infoTask;
						infoTask.execute(new String[]{ item.uri });
					}
				}
			}
			else
			{
				// With nothing pending, as after recreation without a saved item, the progress
				// dialog is removed.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		} // DIALOG_GETTING_TRACK_INFO
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return, an expanded playlist is expanded again from resources, and a saved one is
		// reloaded if no older than one day.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = getManagerStatus();
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				refreshPlaylist(MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onStart()
	{

		super.onStart();

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Connect to the audio service.
		if (!serviceConnected && !serviceBindRequested)
		{
			serviceBindRequested = true;

			Intent intent = new Intent("com.dalmetix.guided.mp3.audio.action.START", null, this, AudioService.class);

			// Indicate the player type to use.
			intent.putExtra("com.dalmetix.guided.mp3.extra.PLAYER_TYPE", 2);

			// Create and bind to the audio service.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect to the cache service.
		if (!cacheBound && !cacheStarted)
		{
			cacheStarted = true;
			Intent intent = new Intent("com.dalmetix.guided.mp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			// Explicitly start the service.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound)
		{
			if (cacheService != null)
			{
				// Select the cache files to use.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.mergeCache(getCacheFileName());
			}
		}

		// Register to receive updates from the cache service.
		if (cacheServiceReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter("com.dalmetix.guided.mp3.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.dalmetix.guided.mp3.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
			}
		}

		// Register to receive updates from the audio service.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.dalmetix.guided.mp3.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.dalmetix.guided.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.dalmetix.guided.mp3.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.dalmetix.guided.mp3.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.dalmetix.guided.mp3.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		// Register to receive the ringtone or alarm sound set upon completion.
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.dalmetix.guided.mp3.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dalmetix.guided.mp3.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		// Register to receive playlist manager broadcasts.
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction(getPlaylistManagerPrefix() + "broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
	}

	@Override
	protected void onStop()
	{

		super.onStop();

		// Save the playlist unless the PlaylistManager is busy with it.
		if (playlistExpandable)
		{
			if (!isManagerSavingOrExpanding())
			{
				savePlaylist();
			}
		}

		// Cancel the cache update task.
		if (cacheUpdateTask != null)
		{
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Disconnect from the audio service.
		if (serviceConnected)
		{
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBindRequested = false;
		}

		// Detach the cache from the list adapter.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
		{
			((TrackListAdapter) adapter).setAudioCache(null);
		}

		// Save the current cache file.
		AudioCacheService.requestSave(this, cacheService);

		// Disconnect from the cache service.
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}

		// Unregister from updates from the cache service.
		if (cacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Unregister from updates from the audio service.
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister from updates from the ringtone service.
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister to receive playlist manager broadcasts.
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clear the views.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int previousColor)
	{
		// -1 means no swatch color, and the previous toolbarColor is kept.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// The feed's own parts. Each feed's list screen overrides these; the rest is shared.

	protected String getPlaylistManagerPrefix()
	{
		// The prefix must match the one this feed's manager uses for its actions and broadcasts,
		// or no playlist broadcast reaches PlaylistManagerReceiver.
		return "com.dalmetix.guided.mp3.Podcast32247.PlaylistManager.";
	}

	protected Class<?> getPlaylistManagerClass()
	{
		return Podcast32247_PlaylistManager.class;
	}

	protected Playlist getManagerPlaylist()
	{
		// The manager and this activity exchange playlist objects through this static slot rather
		// than through intent extras.
		return Podcast32247_PlaylistManager.getCurrentPlaylist();
	}

	protected void setManagerPlaylist(Playlist managerPlaylist)
	{
		Podcast32247_PlaylistManager.setCurrentPlaylist(managerPlaylist);
	}

	protected boolean isManagerLoadingOrExpanding()
	{
		// The manager's activity checks are static calls that take this activity as the context.
		return Podcast32247_PlaylistManager.isLoadingOrExpanding(this);
	}

	protected boolean isManagerExpanding()
	{
		return Podcast32247_PlaylistManager.isExpanding(this);
	}

	protected boolean isManagerSavingOrExpanding()
	{
		return Podcast32247_PlaylistManager.isSavingOrExpanding(this);
	}

	protected PlaylistStatus getManagerStatus()
	{
		return Podcast32247_PlaylistManager.getStatus(this);
	}

	protected PendingIntent getPlayIntent(Context context, Playlist playIntentPlaylist, int trackIndex, String title, int requestCode)
	{
		return buildPlayIntent(context, playIntentPlaylist, trackIndex, title, requestCode);
	}

	protected Class<?> getEpisodeClass()
	{
		return Podcast32247_Episode.class;
	}

	protected int getTrackFilesId()
	{
		return R.array.Podcast32247_track_files;
	}

	protected int getTrackTitlesId()
	{
		return R.array.Podcast32247_track_titles;
	}

	protected int getTrackDescriptionsId()
	{
		return R.array.Podcast32247_track_descriptions;
	}

	protected int getTrackTypesId()
	{
		return R.array.Podcast32247_track_types;
	}

	protected int getTitleId()
	{
		return R.string.Podcast32247_activity_title;
	}

	protected String getPlaylistFileName()
	{
		return "Podcast32247_playlist.json";
	}

	protected String getCacheFileName()
	{
		return "Podcast32247_cache.dat";
	}

	protected String getPlaylistId()
	{
		return "Podcast32247/podcast_playlist_803553_633959_32247";
	}

}
