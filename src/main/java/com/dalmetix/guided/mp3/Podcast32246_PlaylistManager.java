/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the rest of the app through local broadcasts. Every state change
 * goes through setStatus, which keeps the status both in a field and in private shared
 * preferences, so the static is…Expanding helpers can answer from any context without binding to
 * the service. A LOAD reads a stored playlist into the shared static currentPlaylist. An EXPAND
 * needs that playlist to be set already, builds a larger one from string-array resources and can
 * then save it, and a SAVE writes currentPlaylist to a file. A CANCEL intent is caught on the main
 * thread in onStartCommand, where it marks the running store or expander so the worker thread sees
 * it.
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

public class Podcast32246_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by the static accessors, so a playlist loaded by one request
	 * stays available to later EXPAND and SAVE requests and to other classes in the package.
	 */
	private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus; volatile because onDestroy reads it
     * on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * The store and expander of the request in progress are assigned before their work starts, so
     * onStartCommand and onDestroy can cancel them mid-run from the main thread.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before building
     * anything.
     */
    private volatile boolean cancelled;
    
    public Podcast32246_PlaylistManager()
    {
    	super("Podcast32246_PlaylistManager");
   		// Only the field starts as UNKNOWN; the persisted value is untouched until the first
   		// setStatus.
   		this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as accepting a
     * stored playlist of any age, so the one-day default in onHandleIntent applies only to LOAD
     * intents that lack the extra.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, 
    		Podcast32246_PlaylistManager.class);
    	intent.putExtra("com.dalmetix.guided.mp3.PlaylistManager.extra.FILENAME", filename);
       	intent.putExtra("com.dalmetix.guided.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }
    
    /**
     * Opens the file through a fresh PlaylistStore and converts it only when it is recent enough,
     * returning null for every other outcome. The outcome is recorded through setStatus, except on
     * cancellation, where the caller's LOADING is left in place. On success it also hands the
     * playlist to AudioService before onHandleIntent publishes it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecsForLoadingPrimary)
    {
    	Playlist playlist = null;
    	store = new Playlist.PlaylistStore();
    	if (store != null)
    	{
    		try
    		{
    			// The time is taken before the load, so time spent reading does not count toward
    			// the playlist's age.
    			long now = System.currentTimeMillis();
    			store.load(this, filename);
    			// A cancelled open leaves the status as the caller set it and a failed one sets
    			// ERROR_LOADING; both return null.
    			if (!store.isCancelled() && !store.isFailed())
    			{	
    				// Example: with the one-day default of 86,400,000 ms, a store stamped two
    				// hours ago gives an age of 7,200,000 and loads as FRESH; a timestamp later
    				// than now gives a negative age, which fails the range check and yields STALE.
    				long age = now - store.timestamp;
    				// A non-positive maximum age accepts a playlist of any age
    				if (maxAgeMilliSecsForLoadingPrimary <= 0 ||
    					(age >= 0 && age <= maxAgeMilliSecsForLoadingPrimary))
    				{
    					playlist = store.toPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);	
    					AudioService.onPlaylistLoaded(playlist);
    				}
    				else{
    					setStatus(PlaylistStatus.STALE);
    				}
    			}
    			else if (store.isFailed())
    			{
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		}
    		catch(FileNotFoundException e)
    		{
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch(IOException e)
    		{
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }
    
    /**
     * Reads the status last committed by setStatus, so it reflects the service's progress from any
     * component, and it is UNKNOWN until a status has been stored. Stored values are enum names,
     * which valueOf maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
       	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = 
    		context.getSharedPreferences("com.dalmetix.guided.mp3.Podcast32246.PlaylistManager", MODE_PRIVATE);
    	if (preferences != null && preferences.contains("STATUS"))
    	{
    		status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

	public static String getActionPrefix() {
		return "com.dalmetix.guided.mp3.Podcast32246.PlaylistManager.";
	}

	/**
	 * Lets other code set the playlist that EXPAND builds on and SAVE writes.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a new PlaylistStore and broadcasts PLAYLIST_SAVED on success. A
	 * null playlist, a null or empty filename, or an IOException sets ERROR_SAVING and broadcasts
	 * ERROR, with the filename only when it is not null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename))
		{
        	setStatus(PlaylistStatus.ERROR_SAVING);
           	broadcastError(filename, null);
		}
		else 
		{
        	setStatus(PlaylistStatus.SAVING);
        	store = new Playlist.PlaylistStore(playlist);
        	if (store != null)
        	{
        		try {
        			store.save(this, filename);
		        	setStatus(PlaylistStatus.SAVED);
		        	// Broadcast successful save
		        	Intent broadcastIntent = new Intent();
		        	broadcastIntent.setAction(Podcast32246_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	broadcastIntent.putExtra("com.dalmetix.guided.mp3.PlaylistManager.extra.FILENAME", filename);
		        	broadcastManager.sendBroadcast(broadcastIntent);
        		} catch (IOException e) {
        			e.printStackTrace();
        			setStatus(PlaylistStatus.ERROR_SAVING);
       		    	broadcastError(filename, null);
        		}
        	}
		}
	}
	
    /**
     * Each change is written with commit, which stores it synchronously, so a readStatus call made
     * after any broadcast that follows already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
       	status = newStatus;
    	SharedPreferences preferences = 
    		getSharedPreferences("com.dalmetix.guided.mp3.Podcast32246.PlaylistManager", MODE_PRIVATE);
    	if (preferences != null)
    	{
	    	SharedPreferences.Editor editor = preferences.edit();
	    	if (editor != null)
	    	{
	    		editor.putString("STATUS", newStatus.name());
	    		editor.commit();
	    	}
    	}    	
    }
    
   /**
    * The STATUS extra comes from the status field, so callers set the error status before calling
    * this; filename and playlist id are added only when not null.
    */
   private void broadcastError(String filename, String playlistId)
    {
       	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.dalmetix.guided.mp3.PlaylistManager.extra.STATUS", 
           	status.name());
    	if(filename != null)
    	{
        	broadcastIntent.putExtra("com.dalmetix.guided.mp3.PlaylistManager.extra.FILENAME", filename);
    	}
    	if(playlistId != null)
    	{
        	broadcastIntent.putExtra("com.dalmetix.guided.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
       	broadcastManager.sendBroadcast(broadcastIntent);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
    	// Created here rather than in the constructor because a service has no usable Context
    	// until onCreate.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public void onDestroy() {
		// Leave a running save alone; cancel a running load.
		if (status != PlaylistStatus.SAVING)
		{
			if (store !=  null)
			{
				if (store.isPending() || store.isRunning())
				{
					store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
			}			
		}
		// Stop the expander.
		if (expander != null && (expander.isPending() || expander.isRunning())) 
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time; an intent with any other action, including
	 * a queued CANCEL, falls through every branch and does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null)
		{
	        final String action = intent.getAction();
	        if ((getActionPrefix() + "action.LOAD").equals(action))
	        {
	        	// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
	        	// true for the whole request.
	        	setStatus(PlaylistStatus.LOADING);
	           	String filename = intent.getStringExtra("com.dalmetix.guided.mp3.PlaylistManager.extra.FILENAME");
	           	long maxAgeMilliSecsForLoadingPrimary = intent.getLongExtra("com.dalmetix.guided.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 
	           		24L  * 60L * 60L * 1000); // 1 day
	           	if (filename == null || "".equals(filename))
	           	{
	               	setStatus(PlaylistStatus.ERROR_LOADING);
	               	broadcastError(filename, null);
	           	}
	           	else {
		        	Playlist playlist = loadPlaylist(filename, maxAgeMilliSecsForLoadingPrimary);
		        	// Cancellation takes priority over the result: even a playlist that loaded is
		        	// not published, and CANCELLED_LOADING replaces the status that loadPlaylist
		        	// set.
		        	if (cancelled || (store != null && store.isCancelled()) ||
        				(expander != null && expander.isCancelled()))
		        	{
		               	setStatus(PlaylistStatus.CANCELLED_LOADING);
		               	broadcastError(filename, null);
		        	}
		        	else if (playlist != null)
		        	{
		        		if (playlist != null)
		        		{
				        	// Broadcast successful load
				        	Intent broadcastIntent = new Intent();
				        	broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// currentPlaylist is replaced only on success, so a failed or stale
				        	// load keeps the previous playlist for EXPAND and SAVE.
				        	currentPlaylist = playlist;
				        	broadcastIntent.putExtra("com.dalmetix.guided.mp3.PlaylistManager.extra.FILENAME", filename);
				        	broadcastIntent.putExtra("com.dalmetix.guided.mp3.PlaylistManager.extra.PLAYLIST_ID", 
				        		playlist.id);
					       	broadcastManager.sendBroadcast(broadcastIntent);
		        		}
		        	}
		        	else {
		               	// Reached for STALE, NOT_FOUND and ERROR_LOADING; the STATUS extra tells
		               	// receivers which one.
		               	Intent broadcastIntent = new Intent();
		            	broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	broadcastIntent.putExtra("com.dalmetix.guided.mp3.PlaylistManager.extra.STATUS", 
		            		status.name());
		            	broadcastIntent.putExtra("com.dalmetix.guided.mp3.PlaylistManager.extra.FILENAME", filename);
			           	broadcastManager.sendBroadcast(broadcastIntent);
		        	}
	           	}
	        }
	        else if ((getActionPrefix() + "action.EXPAND").equals(action))
	        {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist playlist = null;
	           	// EXPAND builds on whatever playlist is current; with none it fails at once with
	           	// ERROR_EXPANDING and an ERROR broadcast carrying no id.
	           	Playlist primaryPlaylist = currentPlaylist;
	           	if (primaryPlaylist != null)
	           	{
		           	String primaryPlaylistId = primaryPlaylist.id; 
		           	// Each of the four extras names a string-array resource; addTracks receives
		           	// the arrays in this order: files, titles, descriptions, track types.
		           	int filesResId = intent.getIntExtra(
		           		"com.dalmetix.guided.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
		           	int titlesResId = intent.getIntExtra(
		           		"com.dalmetix.guided.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
		           	int descriptionsResId = intent.getIntExtra(
		           		"com.dalmetix.guided.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		          	int trackTypesResId = intent.getIntExtra(
		           		"com.dalmetix.guided.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		        	String filename = intent.getStringExtra("com.dalmetix.guided.mp3.PlaylistManager.extra.FILENAME");
		           	// An empty filename turns saving off even when SAVE_AFTER_EXPANDING is true.
		           	boolean saveAfterExpanding = !"".equals(filename) && (intent.getBooleanExtra("com.dalmetix.guided.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
		        	if (cancelled)
		            {
			           	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			           	broadcastError(null, primaryPlaylist.id);
			           	return;
		            }
		           	else if (primaryPlaylist != null)
		           	{
		                Resources resources = getResources();
		                if (resources != null)
		                {
		                	// The expander keeps the primary's id and title, and below takes its
		                	// author, link, description and image URL; its tracks come from the
		                	// resource arrays. It is stored in the field before addTracks runs, so
		                	// a CANCEL can reach it during the work.
		                	expander = new Playlist.PlaylistExpander(primaryPlaylist.id, primaryPlaylist.title);
		                	if (expander != null)
		                	{
		                    	String[] files = resources.getStringArray(filesResId);
		                    	String[] titles = resources.getStringArray(titlesResId);
		                    	String[] descriptions = resources.getStringArray(descriptionsResId);
		                     	String[] trackTypes = resources.getStringArray(trackTypesResId);
		                    	expander.author = primaryPlaylist.author;
		                    	expander.link = primaryPlaylist.link;
		                    	expander.description = primaryPlaylist.description;
		                    	expander.imageUrl = primaryPlaylist.imageUrl;
		                       	playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		            		}
		                }		             
		           	}
		           	// Checked after building, so a cancel that arrives while tracks are being
		           	// added overrides the built playlist.
		           	if (expander != null && expander.isCancelled())
		           	{
		               	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		               	broadcastError(null, primaryPlaylistId);
		           	}
		           	else if (playlist != null)
		           	{
		           		setStatus(PlaylistStatus.EXPANDED);
		           		// AudioService receives the expanded playlist before the broadcast, and a
		           		// requested save runs only after currentPlaylist has been replaced.
		           		AudioService.onPlaylistExpanded(playlist);
		           		if (playlist != null)
		           		{
				        	// Broadcast successful expansion
				        	Intent broadcastIntent = new Intent();
				        	broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	currentPlaylist = playlist;
				        	broadcastIntent.putExtra("com.dalmetix.guided.mp3.PlaylistManager.extra.PLAYLIST_ID", 
				        		playlist.id);
					       	broadcastManager.sendBroadcast(broadcastIntent);
		           		}
		            	if (saveAfterExpanding)
		            	{
		            		savePlaylist(playlist, filename);
		            	}
		         	}
		           	else {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, primaryPlaylistId);
		           	}
		       	}
	           	else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	           	}
	        }
	        else if ((getActionPrefix() + "action.SAVE").equals(action))
	        {
	        	// SAVING is set here and again inside savePlaylist; the playlist saved is
	        	// currentPlaylist, so a SAVE with no prior load, expansion or setCurrentPlaylist
	        	// reports ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
		       	// Save the primary playlist
	        	savePlaylist(currentPlaylist, intent.getStringExtra("com.dalmetix.guided.mp3.PlaylistManager.extra.FILENAME"));
	        }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here so it takes effect while a command is still being processed.
		if (intent != null)
		{
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
			{
    			cancelled = true;
    			if (store !=  null)
    			{
    				store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
    			}
    			if (expander != null)
    			{
    				expander.cancel();
    			}
    			stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent matches none of its
		// actions for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
