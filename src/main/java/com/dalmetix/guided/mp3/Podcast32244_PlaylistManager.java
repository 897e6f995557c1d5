/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread and reports each
 * outcome as a local broadcast. Each step's status is also written to private SharedPreferences,
 * so other components can poll it through readStatus and the is... helpers. onHandleIntent
 * dispatches LOAD, EXPAND and SAVE. LOAD reads a PlaylistStore and checks its age, EXPAND builds a
 * new playlist from string-array resources on top of the static currentPlaylist, and SAVE writes
 * currentPlaylist out. EXPAND and SAVE therefore need an earlier successful LOAD or
 * setCurrentPlaylist call. CANCEL is caught in onStartCommand on the main thread, where it sets a
 * volatile flag and cancels the store and expander that the worker may be using.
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

public class Podcast32244_PlaylistManager extends IntentService {

    /**
     * A constant expression, so it is set before the other static fields run their initializers;
     * that lets them call getActionPrefix during class initialization without getting null.
     */
    private static final String ACTION_PREFIX = "com.dalmetix.guided.mp3.Podcast32244" + ".PlaylistManager.";

    // Name of the private preferences holding the current status
    private static final String PREFS_NAME = "com.dalmetix.guided.mp3.Podcast32244.PlaylistManager";

    /**
     * Receivers must use these extra keys as written; they do not share the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.dalmetix.guided.mp3.PlaylistManager.extra.";

    // Maximum playlist age used when the load intent does not give one (one day)
    private static final long DEFAULT_MAX_AGE = 86400000L;

    /** Intent actions supported in this implementation */
    private static final String
      /** To load a track list */
      ACTION_LOAD = getActionPrefix() + "action.LOAD",
      /** To expand a track list */
      ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
      /** To save a track list */
      ACTION_SAVE = getActionPrefix() + "action.SAVE",
      /** To cancel the running task */
      ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /** Intent extras used by the actions and broadcasts */
    private static final String
      EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
      EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
      EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
      EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
      EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
      EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
      EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
      EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
      EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /** Broadcasts emitted at the completion of task actions on the worker service */
    private static final String
      BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
      BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
      BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
      BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
      BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /** Private fields */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onStartCommand and read by the worker, hence volatile; nothing
     * shown clears it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcastError sends its name, so callers must call
     * setStatus before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field, not a local, so that onStartCommand and onDestroy on the main thread can
     * cancel the job the worker is running.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;

    // The current playlist known to the application (could include 'expanded' resources).
    // This is static to ensure that it is available between instances of the service.
    private static Playlist
      currentPlaylist;

    /* xxxx Android service constructors xxxx */

    public Podcast32244_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Podcast32244_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a stored playlist of any age is
     * accepted; without this extra, onHandleIntent would apply the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast32244_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the store reports
     * cancellation or failure; a failure sets ERROR_LOADING, a cancellation leaves the status
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stays null on every path except a fresh, successful load.
        Playlist result = null;

        // Assigned to the field before load starts so that a CANCEL arriving mid-load can reach
        // this store.
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                long now = System.currentTimeMillis();
                long age;

                // Load the stored playlist
                store.load(this ,filename);
                // Example: with maxAge 86400000 and a timestamp two days old, age is 172800000,
                // which exceeds maxAge, so the status becomes STALE; a timestamp in the future
                // gives a negative age and is also STALE whenever maxAge is positive.
                age = now - store.timestamp;
                // When the store reports cancellation, no status is set here, so it stays LOADING
                // until onHandleIntent records CANCELLED_LOADING.
                if (!store.isCancelled() && !store.isFailed()) {
                    // Check age of the playlist if a maximum age is specified
                    if (maxAge <= 0L || age >= 0L && age <= maxAge) {
                        // Get the playlist data
                        result = store.toPlaylist(this);
                        // Update status flag
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before onHandleIntent broadcasts it
                        // and makes it current.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException exc) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted value rather than the instance field, so it works from any component
     * even when the service is not running; UNKNOWN is returned when no status has been saved yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not an enum constant
            // name.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Receivers build the broadcast action names they register for from this prefix.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Static and unsynchronized, so the last writer wins, whether the worker or another component.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Empty or null filenames, a null playlist and an IOException all end at ERROR_SAVING with an
     * error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Setting SAVING here also tells onDestroy to leave this store alone, so a save in
            // progress is not cancelled.
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Success - send intent broadcast with the file name
                Intent done = new Intent();
                done.setAction(BROADCAST_PLAYLIST_SAVED);
                done.addCategory(Intent.CATEGORY_DEFAULT);
                done.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(done);
                // Returning here keeps a successful save from falling through into the error
                // status and broadcast below.
                return;
            }
            catch (IOException exc) {
                exc.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus stat)
    {
        status = stat;

        // Update the status in the private preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", stat.name()).commit();
            }
        }
    }

    /**
     * The status extra is whatever setStatus last stored, so it reports CANCELLED_*, ERROR_* and
     * similar codes from the caller.
     */
    private void broadcastError(String filename, String playlistID)
    {
        // Errors - send intent broadcast with error status and optional filename
        Intent done = new Intent();
        done.setAction(BROADCAST_ERROR);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            done.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            done.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(done);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * All three helpers go through readStatus, so they reflect the last persisted status even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onHandleIntent runs only after onCreate, so broadcastManager is always set by the time
        // it is used there.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the store is left running so the file write can finish; an expander is
        // cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            // Cancel the store if it is busy
            if (store != null && (store.isPending() || store.isRunning())) {
                // Sets the state field directly; loadPlaylist and onHandleIntent detect this
                // through isCancelled.
                store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }

        // Cancel the expander if it is expanding
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Status becomes LOADING first, so pollers see the job before any file access happens.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day applies only when the extra is absent; createLoadIntent always supplies
                // 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                Playlist playlist;

                if (filename != null && !"".equals(filename)) {
                    // Load the playlist first
                    playlist = loadPlaylist(filename, maxAge);

                    // A cancellation from any of three sources (the flag, the store or a leftover
                    // expander) turns the result into CANCELLED_LOADING, even if a playlist was
                    // loaded.
                    if (!cancelled && (store == null || !store.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {

                            // Success - broadcast the loaded playlist
                            Intent done = new Intent();
                            done.setAction(BROADCAST_PLAYLIST_LOADED);
                            done.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set as current playlist
                            setCurrentPlaylist(playlist);

                            // Stash the file name for later use
                            done.putExtra(EXTRA_FILENAME, filename);
                            // The id lets receivers match later EXPANDED or error broadcasts to
                            // this playlist.
                            done.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(done);
                        } else {
                            // Not loaded - send intent broadcast with status and filename
                            Intent done = new Intent();
                            done.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            done.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is NOT_FOUND, STALE or ERROR_LOADING, or FRESH if the
                            // store returned no playlist.
                            done.putExtra(EXTRA_STATUS, status.name());
                            done.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(done);
                        }
                    } else {
                        // Cancelled - send intent broadcast with cancel code
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The error broadcast carries CANCELLED_LOADING, because setStatus has
                        // just stored it.
                        broadcastError(filename, null);
                    }
                } else {
                    // Error - send intent broadcast with error status and filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Reached when the filename extra is missing or empty; no load is attempted.
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first, which isExpanding and the two combined helpers
                // report while the build runs.
                setStatus(PlaylistStatus.EXPANDING);

                // Copied into a local so that a concurrent setCurrentPlaylist cannot swap the
                // source partway through the expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistID = playlist.id;
                    boolean saveAfterExpanding = false;
                    // Each resource id defaults to 0 when its extra is absent, and 0 is not a
                    // valid resource id, so callers must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: flag true with a null filename passes this check because
                    // "".equals(null) is false, but savePlaylist then rejects the null and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    Playlist expanded = null;
                    // Checks for cancellation before any resource arrays are read.
                    if (cancelled) {
                        // Cancelled - send intent broadcast with cancel code
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the build so that CANCEL or onDestroy can
                            // stop it while addTracks runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // Expand the playlist from the track resources
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The new playlist keeps the source's id, title, author, link,
                                // description and image, and takes its tracks from the four
                                // arrays.
                                Playlist.PlaylistExpander exp = expander;
                                exp.author = playlist.author;
                                exp.link = playlist.link;
                                exp.description = playlist.description;
                                exp.imageUrl = playlist.imageUrl;
                                expanded = exp.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build so that a cancelled result is never made current or
                    // saved.
                    if (expander != null && expander.isCancelled()) {
                        // Cancelled - send intent broadcast with cancel code
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the expanded playlist replaces
                        // currentPlaylist and is broadcast.
                        AudioService.onPlaylistExpanded(expanded);

                        // Success - broadcast the expanded playlist
                        Intent done = new Intent();
                        done.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        done.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set as current playlist
                        setCurrentPlaylist(expanded);
                        done.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(done);

                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so receivers get EXPANDED before
                            // the SAVED or error broadcast.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // Error - send intent broadcast with error status
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist id is sent because there is no current playlist to take it from.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; setting it here as well also covers the
                // null-playlist path, where it is then replaced by ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
