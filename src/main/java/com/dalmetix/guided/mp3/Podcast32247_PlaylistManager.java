package com.dalmetix.guided.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This {@link IntentService} loads, saves and expands {@link Playlist}s
 * and keeps their status in the shared preferences, so that the playlist
 * state is available across different activities.
 */
public class Podcast32247_PlaylistManager extends IntentService {
	
	/**
	 * Shared prefix of every action and broadcast name; getActionPrefix exposes it so receivers
	 * can match these broadcasts.
	 */
	private static final String	ACTION_PREFIX = "com.dalmetix.guided.mp3.Podcast32247.PlaylistManager.";
	
	// Intent actions
	private static final String ACTION_CANCEL	= ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD		= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE		= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND	= ACTION_PREFIX + "action.EXPAND";

	// Intent extras
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalmetix.guided.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME 				= "com.dalmetix.guided.mp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID 		= "com.dalmetix.guided.mp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS 	= "com.dalmetix.guided.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID 			= "com.dalmetix.guided.mp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalmetix.guided.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS 					= "com.dalmetix.guided.mp3.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID 		= "com.dalmetix.guided.mp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID 	= "com.dalmetix.guided.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 

	// Broadcast actions
	private static final String BROADCAST_ERROR 				= ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED	= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	// Preferences name and keys
	private static final String PREFS_NAME	= "com.dalmetix.guided.mp3.Podcast32247.PlaylistManager";
	private static final String PREF_STATUS 	= "STATUS";

	/**
	 * Static, so it outlives each service instance; activities read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;	// Private static current playlist

	// State of the current operation
	private volatile Playlist.PlaylistStore		store;
	private volatile Playlist.PlaylistExpander	expander;
	private volatile boolean 	cancelled;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Broadcast manager
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	

	/**
	 * Creates the service with a named worker thread.
	 */
	public Podcast32247_PlaylistManager() {
		super("Podcast32247_PlaylistManager");
	}
	
	/**
	 * Returns the action prefix used by this class.
	 * @return action prefix used by this class.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Creates an {@link Intent} for loading a {@link Playlist} from a
	 * file in the background, without a limit on the playlist's age.
	 * <p>
	 * The current playlist can be retrieved using {@link #getCurrentPlaylist()}.
	 * <p>
	 * When the playlist is successfully loaded, the action
	 * "{@value #BROADCAST_PLAYLIST_LOADED}" is broadcast.
	 * The {@link android.content.Intent} includes an extra string, 
	 * {@value #EXTRA_PLAYLIST_ID}, which is the playlist ID, and
	 * an extra string, {@value #EXTRA_FILENAME}, which
	 * is the filename.
	 * <p>
	 * If the playlist isn't loaded, it will broadcast the
	 * "{@value #BROADCAST_PLAYLIST_NOT_LOADED}" action with the
	 * {@value #EXTRA_FILENAME} extra and the {@value #EXTRA_STATUS} extra,
	 * which is a {@link PlaylistStatus} value for why the playlist wasn't loaded.
	 * <p>
	 * If an error or cancellation occurs, it will broadcast the {@value #BROADCAST_ERROR} 
	 * action with a {@value #EXTRA_STATUS} extra string whose value is the status
	 * (this is a string value of the {@link PlaylistStatus})
	 *
	 * @param context for the intent.
	 * @param filename for loading the playlist.
	 * @return new Intent for loading the specified playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast32247_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero age turns the age check off; the one-day default in onHandleIntent applies only
		// when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist from a file. A playlist older than maxAgeMillisecs
	 * (if it is greater than 0) isn't loaded.
	 * 
	 * @param filename File to load.
	 * @param maxAgeMillisecs maximum age of the playlist.
	 * @return playlist or null if couldn't load playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		store = new Playlist.PlaylistStore();
		Playlist playlist = null;
		if (store != null) {	// Always true
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				long currentTimeMillis = System.currentTimeMillis();
				store.load(this, filename);
				if (store.isCancelled() || store.isFailed()) {
					// Returns null, a failure as ERROR_LOADING and a cancellation with the status
					// still LOADING; onHandleIntent then reports a not-loaded broadcast or the
					// cancellation.
					if (store.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				long ageMillisecs = (currentTimeMillis - store.timestamp); 
				// A negative age means the saved time lies after the current time, and it is
				// treated as stale. With the default limit of 86,400,000 ms, a playlist saved
				// 90,000,000 ms earlier is STALE and not loaded.
				if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = store.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// ahead of the general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * 
	 * @return playlist status from preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN when no status was ever stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws for a stored name that is no longer a PlaylistStatus constant, so
			// renaming constants affects statuses already saved.
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist to set as current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a {@link Playlist} to a file in the background.
	 * 
	 * @param playlist to save.
	 * @param filename to save playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		// A null playlist or a null or empty filename skips the store and ends in ERROR_SAVING
		// plus an error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		}
		
		if (!error) {
			// Set before writing, so isSavingOrExpanding reports the save and onDestroy does not
			// cancel the store.
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if (store == null) {
				return;
			}
		}
		
		if (!error) {
			try {
				store.save(this, filename);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		if (!error) {
			setStatus(PlaylistStatus.SAVED);

			// Broadcast the event
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);			
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);	
			broadcastManager.sendBroadcast(broadcastIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the playlist status in a preference.
	 * 
	 * @param newStatus for playlist.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds the broadcasts; the preference serves other components. commit writes
		// synchronously, so getStatus sees the new value once this returns.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts the specified error for the specified filename and/or playlistID.
	 * 
	 * @param filename error occurred for (or null if none)
	 * @param playlistID error occurred for (or null if none)
	 */
	private void broadcastError(String filename, String playlistID) {
		// Broadcast the error.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever setStatus last stored, so callers set the status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);		
	}

	/**
	 * Returns the current playlist.
	 * 
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	

	/**
	 * Returns true if a playlist is being expanded.
	 * 
	 * @param context Context to use to retrieve playlist status.
	 * 
	 * @return true if a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if a playlist is being loaded or expanded.
	 * 
	 * @param context Context to use to retrieve playlist status.
	 * 
	 * @return true if a playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the playlist is being saved or expanded.
	 * 
	 * @param context Context to use to retrieve playlist status.
	 * @return true if playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels any loading or expansion still in progress.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loading is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			} 
		}
		
		// Cancel the expander
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles intent requests that are passed to {@link android.content.Context#startService}. Executed on
	 * a worker thread.
	 *
	 * @param intent The value passed to {@link android.content.Context#startService Context.startService()},
	 * including the desired action, e.g. ACTION_LOAD, ACTION_SAVE, ACTION_EXPAND.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// Set the status
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				
				// Get intent extras
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24*60*60*1000 = 86,400,000 ms, one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				// A null or empty filename is reported as ERROR_LOADING without touching the file
				// system.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Load the playlist
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Cancellation outranks the result: even a successfully loaded playlist is dropped
				// and reported as CANCELLED_LOADING.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {

					// Broadcast the playlist loaded event
					if (playlist != null) {	
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set the current playlist
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);				
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Broadcast the playlist not loaded event
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status explains the failure, such as STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);				
					broadcastManager.sendBroadcast(broadcastIntent);	
				}

			} else if (ACTION_EXPAND.equals(action)) {
			
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistID = null;
				boolean error = false;
				// Local snapshot of the static field; expansion works from it while the static
				// field is replaced further down.
				Playlist currentPlaylist = Podcast32247_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					playlistID = currentPlaylist.id;
					// All four resource IDs must be supplied; getStringArray throws
					// Resources.NotFoundException for the default of 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is not the empty string, so this can be true with a null
					// filename; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// The flag is only ever set, never cleared, so after a cancel every later
					// expansion in this instance is refused.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						error = true;
					}

					// Create expander
					//  Task for expanding the playlist using the audio resources
					if (!error) {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = currentPlaylist.description;
									expander.link = currentPlaylist.link;
									expander.author = currentPlaylist.author;
									expander.imageUrl = currentPlaylist.imageUrl;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
				
					// Get the newly created playlist
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (!error) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							
							// Broadcast the playlist expanded event
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Set the current playlist
								Podcast32247_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);				
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// Save playlist?
							if (saveAfterExpanding) {
								// Runs after the expanded broadcast, so receivers get
								// PLAYLIST_EXPANDED first and then the save result.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				} else {
					// Expansion needs a current playlist, so a load must succeed first.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				


			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		// onStartCommand runs on the main thread, so a cancel takes effect at once instead of
    		// waiting behind the intent the worker is handling.
    		cancelled = true;

			// Cancel the store
			if (store != null) {
				store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			} 
			
			// Cancel the expander
			if (expander != null) {
				expander.cancel();
			}

            stopSelf();
    	}
        // The cancel intent is still queued here; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);    	
    }
}
