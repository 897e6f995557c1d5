/*
 * Runs playlist jobs on a background worker thread: it loads a playlist from a file, expands the
 * current playlist with tracks from resource string arrays, and saves a playlist to a file. It
 * reports each outcome to in-process receivers through local broadcasts. Every step records a
 * PlaylistStatus in a volatile field and mirrors it to private SharedPreferences, so the static
 * helpers can query progress from other components. The static currentPlaylist links the jobs:
 * LOAD sets it, EXPAND reads it and replaces it with the expanded result, and SAVE writes it out.
 * CANCEL is handled in onStartCommand on the main thread, where it flips flags that the worker
 * thread checks.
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

public class Podcast32248_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME =
            "com.dalmetix.guided.mp3.";
    private static final String APP_PACKAGE_NAME =
            "com.dalmetix.guided.mp3.";

    /**
     * Request and broadcast actions take the form
     * "com.dalmetix.guided.mp3.Podcast32248.PlaylistManager.action.LOAD", while extras use the
     * shorter KEY_PREFIX built from PACKAGE_NAME.
     */
    private static final String ACTION_PREFIX =
            APP_PACKAGE_NAME + "Podcast32248.PlaylistManager.";

    private static final String KEY_PREFIX =
            PACKAGE_NAME + "PlaylistManager.";

    /**
     * setStatus writes the status into this preferences file under the key "STATUS", and
     * readStatus reads it back from there.
     */
    private static final String PREFS_NAME =
            APP_PACKAGE_NAME + "Podcast32248.PlaylistManager";

    /**
     * onHandleIntent handles LOAD, EXPAND and SAVE in arrival order; CANCEL only has an effect in
     * onStartCommand.
     */
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME =
            KEY_PREFIX + "extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            KEY_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            KEY_PREFIX + "extra.STATUS";

    /**
     * These are sent only through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Resource ids of the string arrays that EXPAND reads; a missing extra yields 0.
     */
    public static final String EXTRA_FILES_RES_ID =
            KEY_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            KEY_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so the playlist outlives a single service instance for as long as the process lives;
     * LOAD and EXPAND set it, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Stores the enum name with a synchronous commit, so a readStatus call made right after this
     * returns sees the new value; readStatus turns it back with valueOf.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Needs a non-null playlist and a non-empty filename; any other input, or an IOException from
     * save, falls through to ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {

                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
                // Returning here keeps a successful save from reaching the error tail below.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Carries the current status name, so callers must call setStatus before this to tell
     * receivers why the job failed; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when the stored copy is fresh; otherwise it returns null and leaves
     * the reason in status (STALE, NOT_FOUND, ERROR_LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {

        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {

                // The clock is read before load, so the time spent loading does not count toward
                // the age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);

                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {

                    // Example: maxAgeInMillis 86400000 and a timestamp 90000000 ms before now
                    // gives age 90000000, which is over the limit, so the result is STALE; a
                    // timestamp in the future gives a negative age, which is also STALE unless the
                    // limit is 0 or less.
                    long ageInMillis =
                            currentTimeMillis - playlistStore.timestamp;

                    // a non-positive maximum age accepts a playlist of any age
                    if (maxAgeInMillis <= 0 ||
                            (ageInMillis >= 0 && ageInMillis <= maxAgeInMillis)) {
                        playlist = playlistStore.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService receives the playlist before onHandleIntent broadcasts
                        // ACTION_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {

                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    public Podcast32248_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast32248_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, because every handler path broadcasts through it.
        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A store is not marked cancelled while a save is in progress, whereas a running expander
        // is always cancelled.
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null) {

            if (playlistStore.isRunning() || playlistStore.isPending()) {

                playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }

        if (playlistExpander != null) {

            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread one intent at a time, so a queued job starts only after the
        // previous one returns.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the extra absent, the limit defaults to one day (86400000 ms);
                // createLoadIntent passes 0, which accepts any age.
                final long maxAgeInMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                // Any of the three cancellation sources turns the result into CANCELLED_LOADING,
                // even when a playlist was loaded.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else {

                    if (playlist != null) {

                        Intent outputIntent = new Intent();
                        outputIntent.setAction(ACTION_PLAYLIST_LOADED);
                        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced only on a successful load, so a failed load
                        // keeps the previous one.
                        currentPlaylist = playlist;

                        outputIntent.putExtra(EXTRA_FILENAME, filename);
                        outputIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        localBroadcastManager.sendBroadcast(outputIntent);

                    } else {

                        Intent outputIntent = new Intent();
                        outputIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status name lets receivers tell a stale file apart from a missing or
                        // unreadable one.
                        outputIntent.putExtra(EXTRA_STATUS, status.name());
                        outputIntent.putExtra(EXTRA_FILENAME, filename);

                        localBroadcastManager.sendBroadcast(outputIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever LOAD or setCurrentPlaylist left here; with nothing
                // there it fails at once.
                Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist outputPlaylist = null;
                // The id is captured before expansion so that the error broadcasts below can name
                // the input playlist.
                String playlistId = inputPlaylist.id;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this test, so the flag is still read; savePlaylist then
                // rejects the null name with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // The cancelled flag is set when a CANCEL arrived through onStartCommand before
                // this intent ran.
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;

                } else if (inputPlaylist != null) {

                    Resources resources = getResources();
                    if (resources != null) {

                        playlistExpander =
                                new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                        if (playlistExpander != null) {

                            // addTracks receives the four resource arrays together.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Metadata is copied from the input so the expanded playlist keeps the
                            // same description, author, link and image.
                            playlistExpander.description = inputPlaylist.description;
                            playlistExpander.author = inputPlaylist.author;
                            playlistExpander.link = inputPlaylist.link;
                            playlistExpander.imageUrl = inputPlaylist.imageUrl;

                            outputPlaylist = playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation takes priority, even if build already returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);

                } else if (outputPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(outputPlaylist);

                    if (outputPlaylist != null) {

                        Intent outputIntent = new Intent();
                        outputIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the current one, so a later SAVE or
                        // EXPAND works on it.
                        currentPlaylist = outputPlaylist;
                        outputIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);

                        localBroadcastManager.sendBroadcast(outputIntent);
                    }

                    // The save runs after the EXPANDED broadcast, so receivers see
                    // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
                    if (saveAfterExpanding) {
                        savePlaylist(outputPlaylist, filename);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while a
        // long job is still running; the intent still goes to super, which queues it for
        // onHandleIntent, where it does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf ends the service, and onDestroy then cancels any running expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept the stored playlist however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
                new Intent(ACTION_LOAD, null, context,
                        Podcast32248_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been written; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusKey = "STATUS";
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(statusKey)) {
                status = PlaylistStatus.valueOf(prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each call does one preference read, so the two comparisons test the same snapshot.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status =
                readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status =
                readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
