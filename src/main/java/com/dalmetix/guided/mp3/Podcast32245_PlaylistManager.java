/*
 * Runs playlist work as a background service that handles one queued intent at a time: LOAD reads
 * a stored playlist, EXPAND builds a fuller playlist from four string-array resources, and SAVE
 * writes the current one. Every result is reported as a local broadcast. Each step is also written
 * to SharedPreferences, so the static helpers can report progress to other components without
 * holding a service instance. The static currentPlaylist links the actions: LOAD sets it, EXPAND
 * reads and replaces it, and SAVE writes it. CANCEL is handled on the main thread in
 * onStartCommand, where it flags the store or expander while the worker thread is still using
 * them.
 */
package com.dalmetix.guided.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, each started intent reaches onHandleIntent on a single worker thread, in
 * the order the intents arrived.
 */
public class Podcast32245_PlaylistManager extends IntentService {
	
	// Action constants
	private final static String ACTION_PREFIX = "com.dalmetix.guided.mp3.Podcast32245.PlaylistManager.";
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    // Extras keys
    private final static String EXTRA_PREFIX = "com.dalmetix.guided.mp3.PlaylistManager.extra.";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    // Sensible defaults
    private final static long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;
    
    // Broadcast constants
    static final private String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final public String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final public String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final public String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final public String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final public String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    // SharedPreferences file name
    static final public String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    // Service state
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus. It is volatile because onDestroy reads it on the
     * main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives one service instance: a later instance's EXPAND or SAVE works on the
     * playlist an earlier LOAD published.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Replaced for each operation, and volatile so the main-thread cancel paths see the object the
     * worker is using.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore store;

    public Podcast32245_PlaylistManager() {
        super("Podcast32245_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded this way
     * is accepted whatever its stored timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Podcast32245_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when stale, not found, unreadable, cancelled or failed. A cancellation sets no
     * status, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist result = null;
    	// Assigned to the field before load runs, so a CANCEL arriving during load can mark this
    	// store.
    	store = new Playlist.PlaylistStore();
    	if (store != null) {
	    	try {
		    	// The time is taken before loading, so the time spent reading the file does not
		    	// count towards the age.
		    	long now = System.currentTimeMillis();
		    	store.load(this, filename);
		    	if (!store.isCancelled() && !store.isFailed()) {
			    	long age = now - store.timestamp;
			        // Worked example with the 86,400,000 ms default: a timestamp 90,000,000 ms old
			        // gives STALE and a null result. A negative age, from a timestamp in the
			        // future, is also STALE.
			        if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
			            setStatus(PlaylistStatus.STALE);
			        } else {
			        	result = store.toPlaylist(this);
			            setStatus(PlaylistStatus.FRESH);
			            // AudioService receives the playlist here, before onHandleIntent publishes
			            // it and sends the LOADED broadcast.
			            AudioService.onPlaylistLoaded(result);
			        }
		    	} else if (store.isFailed()) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    	}
	    	} catch (FileNotFoundException e) {
	            setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
	    		e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
    	}
    	return result;
    }
    
    /**
     * Reads the "STATUS" key that setStatus writes, from the preferences file named after
     * ACTION_PREFIX without its trailing dot. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    	if (sp != null && sp.contains("STATUS")) {
    		result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null or empty filename, or an IOException during the save, ends in ERROR_SAVING plus an
     * error broadcast. A successful save sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
	            try {
	            	store.save(this, filename);
	            	setStatus(PlaylistStatus.SAVED);
	                Intent br = new Intent();
	                br.setAction(BROADCAST_PLAYLIST_SAVED);
	                br.addCategory(Intent.CATEGORY_DEFAULT);
	                br.putExtra(EXTRA_FILENAME, filename);
	                broadcaster.sendBroadcast(br);
	                return;
	            } catch (IOException e) {
	            	e.printStackTrace();
	            }
            } else {
            	return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, then the value is persisted. commit writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    	if (sp != null) {
    		SharedPreferences.Editor editor = sp.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Takes the status from the field, so callers must call setStatus before this. Filename and id
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent br = new Intent();
        br.setAction(BROADCAST_ERROR);
        br.addCategory(Intent.CATEGORY_DEFAULT);
        br.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            br.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            br.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(br);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
	/**
	 * Like the two helpers below, this reads the persisted status, so it reports the last recorded
	 * step even when no instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled; every broadcast method depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // While a save is in progress the store is left alone. Otherwise a pending or running load
        // is marked cancelled, and the expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
        	if (store != null && (store.isPending() || store.isRunning())) {
        		store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        	}
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so even a rejected request
                // passes through LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age defaults to 86,400,000 ms (one day).
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over a loaded playlist. The expander tested here is whatever
                // the last EXPAND of this instance left behind, if there was one.
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent br = new Intent();
                        br.setAction(BROADCAST_PLAYLIST_LOADED);
                        br.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast, so receivers calling getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        br.putExtra(EXTRA_FILENAME, filename);
                        br.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(br);
                    }
                } else {
	                // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
	                Intent br = new Intent();
	                br.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                br.addCategory(Intent.CATEGORY_DEFAULT);
	                br.putExtra(EXTRA_STATUS, this.status.name());
	                br.putExtra(EXTRA_FILENAME, filename);
	                broadcaster.sendBroadcast(br);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands the playlist published by the last LOAD or EXPAND; without one, the
                // request ends in ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                Playlist expanded = null;
                String id = null;
                if (playlist != null) {
                    id = playlist.id;
                    
                	// Each resource id defaults to 0, which is not a valid resource id, so senders
                	// must supply all four.
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // For example, a null filename passes the empty-string test, so save follows
                    // the flag; savePlaylist then rejects that filename with ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlist.id);
	                    return;
                    } else if (playlist != null) {
                    	
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building, so a CANCEL arriving during
                            // addTracks or build can reach it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	                        if (expander != null) {
		                        String[] fileNames = resources.getStringArray(filesResId);
		                        String[] titles = resources.getStringArray(titlesResId);
		                        String[] descriptions = resources.getStringArray(descriptionsResId);
		                        String[] trackTypes = resources.getStringArray(trackTypesResId);
	                            expander.author = playlist.author;
	                            expander.link = playlist.link;
	                            expander.description = playlist.description;
	                            expander.imageUrl = playlist.imageUrl;
	                            // The four arrays are passed in a fixed order, and the metadata
	                            // copied above carries over from the source playlist.
	                            expanded = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
	                        }
                        }
                    }
                    // Checked after building: a cancelled expansion is never published, even if
                    // build returned a playlist.
                    if (expander != null && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if (expanded != null) {
                        // Order matters here: status first, then AudioService, then the new
                        // current playlist and broadcast, and only then the optional save, which
                        // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent br = new Intent();
                            br.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            br.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            br.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(br);
                        }
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // A null build result is reported with the source playlist's id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no current playlist there is neither a filename nor an id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. It writes whatever getCurrentPlaylist
                // returns, which after an EXPAND is the expanded playlist.
                setStatus(PlaylistStatus.SAVING);
            	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL reaches a store or
     * expander while another intent is still being handled; onHandleIntent ignores the queued
     * CANCEL.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing shown resets this flag, so once it is set, later LOAD and EXPAND
                // requests on this instance end as cancelled.
                cancelled = true;
                if (store != null) {
                	store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (expander != null) {
                	expander.cancel();
                }
                // Asks the service to stop after flagging the work in progress; this CANCEL intent
                // is still passed on to super below.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
}
