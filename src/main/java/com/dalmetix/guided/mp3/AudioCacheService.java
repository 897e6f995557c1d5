package com.dalmetix.guided.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dalmetix.guided.mp3.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <pre>
 * A service that manages the audio download cache: downloads, deletions,
 * and loading and saving of cache maps.
 * </pre>
 */
 public class AudioCacheService extends Service implements AudioCacheApi {

   /** <pre>
    * Static registry of audio caches, keyed by cache file name.
    * Uses a ConcurrentHashMap as it is also read by other services.
    * </pre>
    */
    private static Map<String, AudioCacheMap> cacheMaps;

    /** a broadcast manager. Used to send broadcasts to client activities */
    LocalBroadcastManager broadcastManager;

    /** Filename of the cache file currently in use */
    private String currentFile = "";

    /** filename of the next cache file to load */
    private String nextFile = "";

    /**
    * Filename of the cache file currently being loaded (asynchronously).
    */
    private String loadingFile;

    /**
    * Filename of the cache file currently being saved to disk.
    */
    private String savingFile;

    /** The time (millis) cache last loaded/changed */
    private long changedAt;

    /** The time (millis) cache last saved */
    private long savedAt;

    /** The time (millis) the save of savingFile started */
    private long savingSince;

    // URLs of downloads started by this service that have not finished yet
    private Set<String> pendingUrls = null;

    // track the number of currently active downloads
    private int activeDownloads;

    /**
    * listener object for file deletion results.
    */
    private AudioCacheMap.FileDeleteListener mapListener
        = new AudioCacheMap.FileDeleteListener() {

                /**
                * Broadcasts the result of a file deletion.
                * @param key unique key for the cache item
                * @param filePath Absolute path of the deleted file
                * @param isOK true, if the target file was successfully deleted
                */
                @Override
                public final void onFileDeleted(String key, String filePath, boolean isOK) {
                    if (isOK) {
                        broadcastDeleted(key, filePath);
                    } else {
                        broadcastErrorMessage(key,
                                getString(R.string.unable_to_delete_file, filePath));
                    }
                }

    };

    /** the cache map currently in use */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
    * Listener to cache map status changes.
    * Marks the cache as changed, broadcasts the change and notifies the callback.
    */
    private StatusListener statusListener = new StatusListener() {

        /**
        * handle status change
        * @param key unique key for the cache item
        * @param status associate status
        */
        @Override
        public final void onStatusChanged(final String key, final CacheStatus status) {

            // Every status change marks the cache as changed, which is what lets saveIfChanged
            // write it later.
            changedAt = System.currentTimeMillis();

            // fire the cache status update broadcast
            Intent intent = new Intent();
            // The status travels as its enum name, so receivers can turn it back with
            // CacheStatus.valueOf.
            intent.setAction("com.dalmetix.guided.mp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dalmetix.guided.mp3.extra.STATUS", status.name());
            intent.putExtra("com.dalmetix.guided.mp3.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            // notify listener
            if (callback != null) {
                // Called after the broadcast has been sent.
                callback.onStatusChanged(key, status);
           	}
        }
    };

   /**
    * a single listener for this service
    */
    private StatusListener callback;

    /**
     * Helper method to request a cache save operation
     * @param service reference to a started service (if known)
     * @param context context used to send intent (if service not yet started)
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (context != null) {
            // With a running instance the save is called directly. Otherwise the service is
            // started with ONLY_IF_CHANGED. A null context does nothing, even when a service is
            // given.
            if (service != null) {
                // service started - call service handler
                service.saveIfChanged();

            } else {
                // create intent
                final Intent intent = new Intent("com.dalmetix.guided.mp3.AudioCache.action.SAVE_CACHE",
                        null, context.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dalmetix.guided.mp3.extra.ONLY_IF_CHANGED", true);

                // start intent
                context.startService(intent);
            }
        }
    }

    /**
    * static method to register or unregister a cache map.
    * @param key key used to lookup cache (the cache file name)
    * @param map the cache to register, or null to unregister
    */
    public static void registerCache(String key, AudioCacheMap map) {
        // A null or empty key is ignored. A null map removes the entry.
        if (key != null && key.length() > 0) {
            // instantiate map if needed
            if (cacheMaps == null) {
                // Created on first registration. Until then getCacheMap returns null for every
                // key.
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);

                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
    * service call to save cache if changed
    */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {

            // start saver service
            startSaver(currentFile, cacheMap);
        }
    }

    /**
    * mark that a local file is not found
    * @param ctx context used to find shared prefs
    * @param localFile filename to mark as not found
    */
    private static void markNotFound(Context ctx, String localFile) {
        if (localFile != null && localFile.length() > 0) {
            // The key is "notfound_" followed by the file name, which mergeCache reads back.
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"
                                + localFile, true);
                    // apply writes to disk in the background. The in-memory value is visible at
                    // once.
                    editor.apply();
                }
            }
        }
    }

    /**
    * Helper method to start AudioCacheSaver.
    * @param currentFile cache file name to save to
    * @param currentMap cache map to pass in to saver
    */
    private void startSaver(String currentFile, AudioCacheMap currentMap) {
        // At most one save per file runs at a time. A request for the file already being saved is
        // skipped, and savingFile is cleared only by the saver receiver (SAVED, CANCELLED or
        // ERROR) or by onCreate and onDestroy.
        if (currentFile != null && currentFile.length() > 0
                && currentMap != null && !currentFile.equals(savingFile)) {
            Intent intent = new Intent(this,
                    AudioCacheSaver.class);

            // register the cache (needs to be accessed by AudioCacheSaver)
            registerCache(currentFile, currentMap);

            // add message fields
            intent.putExtra("com.dalmetix.guided.mp3.extra.FILENAME",
                        currentFile);

            // cache file being saved
            savingFile = currentFile;
            savingSince = System.currentTimeMillis();

            // start saver service
             ContextCompat.startForegroundService(this, intent);
        }
    }

   /** <pre>
    * Switches to the cache map registered for the given file.
    * If none is registered, a new empty map is created and the loader is started.
    * </pre>
    * @param currentFile current file name
    * @param isSwitching if true, the previous cache map is merged into the registered one
    */
    private void switchCache(String currentFile, boolean isSwitching) {
        // get cache map for this file, if there is one
        AudioCacheMap incomingMap = getCacheMap(currentFile);
        // No map is registered for this file. A new empty one becomes current at once, and the
        // loader fills the registry entry later.
        if (incomingMap == null) {
            // no, there isn't - create a new one
            incomingMap = cacheMap = new AudioCacheMap(mapListener);

            // update status reporting
            incomingMap.statusListener = statusListener;

            // register at static level
            registerCache(currentFile, cacheMap);

            // start loader service
            startLoader(currentFile);

        } else {
           // use the previously cached map
      		incomingMap.deleteListener = mapListener;
            incomingMap.statusListener = statusListener;

            // transfer any info from the previous cache
            if (isSwitching && cacheMap != null && incomingMap != cacheMap) {
            	   incomingMap.merge(cacheMap);
            }

            // use the new cached map
            cacheMap = incomingMap;
        }

        // set current file
        this.currentFile = currentFile;
    }

    /** @return true if cache map changed since last save */
    private boolean hasUnsavedChanges() {
        // Both times start at 0, so a new service has no unsaved changes until a status change,
        // load or merge sets changedAt. Equal times count as saved.
        return changedAt > savedAt;
    }

    /**
     * the notification manager used for download progress notifications
     */
    private NotificationManager notificationManager;

    /**
     * default builder used to create notifications
     */
    private NotificationCompat.Builder notificationBuilder;

   /**
    * helper method to create base notification builder if needed
    * @return default notification builder
    */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. setContentText and setProgress stay on the shared builder, so
        // each caller sets the text it needs.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Static helper method to access a registered cache.
     * @param key the cache file name
     * @return the registered cache (can be null)
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(key);
            }
        }
        return null;
    }

    /**
     * static helper file name from file path
     * @param filePath text path to file
     * @return the filename only - empty if the path is null
     */
    private static String fileNameOf(String filePath) {
        if (filePath == null) {
            return "";
        }
        // Example: "/sdcard/q/001.mp3" gives "001.mp3". A backslash is used only when there is no
        // slash, and a name without either separator is returned unchanged.
        int index = filePath.lastIndexOf('/');
        if (index < 0) {
        	index = filePath.lastIndexOf('\\');
        }

        // return filename (after last / or \)
        if (index >= 0) {
        	filePath = filePath.substring(index + 1);
        }
        return filePath;
    }

    /**
     * Handles AudioCacheSaver results for the file in savingFile. Every outcome ends the save and
     * starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalmetix.guided.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILENAME");
                // Replies for a file other than the one being saved are ignored, so a stale reply
                // can't mark the cache as saved.
                if (filename != null && filename.equals(savingFile)) {
                    // The save counts from its start: a status change, load or merge made while
                    // it ran leaves hasUnsavedChanges true.
                    savedAt = savingSince;

                    // inform any listeners
                    Intent i = new Intent();
                    i.setAction("com.dalmetix.guided.mp3.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.dalmetix.guided.mp3.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);

                    // service "completed" for current file
                    savingFile = "";

                    // load the next file, if any
                    if (nextFile != null && nextFile.length() > 0) {
                        // A load queued in nextFile waits until the save of the current file has
                        // ended, whatever its outcome.
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }

            } else if ("com.dalmetix.guided.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // inform any listeners
                String filename = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);

                    // service "completed" for current file
                    savingFile = "";

                    // load the next file, if any
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }

            } else if ("com.dalmetix.guided.mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // send error message to listeners
                String filename = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();

                    // service "completed" for current file
                    savingFile = "";

                    // load the next file, if any
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE chooses between merging another cache
     * file into the current one and finishing the load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalmetix.guided.mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                final String filename = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                     boolean isMerge = intent.getBooleanExtra("com.dalmetix.guided.mp3.extra.MERGE_AND_DELETE",
                            false);

                    if (isMerge) {

                        // only merge a loaded cache other than the current one
                        AudioCacheMap incomingMap;
                        // Merge mode needs a file other than the current one that is registered
                        // under its own name. Otherwise the broadcast is ignored.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            incomingMap = getCacheMap(filename);
                            if (incomingMap == null) {
                                // no cache registered under this name
                                return;
                            }

                        } else {
                            return;
                        }

                        // use the loaded map as the current one
                        if (incomingMap != null) {
                            incomingMap.deleteListener = mapListener;
                            incomingMap.statusListener = statusListener;

                            // merge current cache data into the loaded cache
                            if (incomingMap != cacheMap && cacheMap != null) {
                                incomingMap.merge(cacheMap);
                            }
                            // The loaded map becomes the current one and is registered under
                            // currentFile, so the merged data now lives under the current file
                            // name.
                            cacheMap = incomingMap;

                            // register the map under the current file
                            registerCache(currentFile, cacheMap);
                        }

                        // delete the merged cache file
                        File file = getFileStreamPath(filename);
                        final String absolutePath = file.getAbsolutePath();

                        // The merged file is deleted in the background, and the outcome is not
                        // reported.
                        if (file.exists()) {

                            // delete with background task
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                @Override
                                public void onResult(boolean isOK) {
                                }

                            }).execute(absolutePath);
                        }

                        // mark this file as not found so it isn't loaded again
                        markNotFound(AudioCacheService.this, filename);

                        // remove temporary registry entry
                        if (filename != null && filename.length() > 0) {
                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                        }

                        // Marks the merged data as changed so the next save writes it to the
                        // current file.
                        changedAt = System.currentTimeMillis();

                        // inform any listeners
                        broadcastLoaded(filename);

                        return;

                    } else if (filename.equals(currentFile)) {

                        // set the cache to use
                        switchCache(filename, true);

                        // no longer scheduled to load next
                        if (filename.equals(nextFile)) {
                            nextFile = "";
                        }

                        changedAt = System.currentTimeMillis();

                        // inform any listeners
                        broadcastLoaded(filename);
                        // Cleared only after switchCache. If no map is registered under this name,
                        // switchCache calls startLoader, and startLoader skips the restart because
                        // loadingFile still names this file.
                        loadingFile = "";
                    }
                }

            // here if cancelled
            } else if ("com.dalmetix.guided.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // inform any listeners
                String filename = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILENAME");
                // Only the file this service is loading is reported. Cancellations for other files
                // are ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }

            } else if ("com.dalmetix.guided.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                final String filename = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILENAME");
                final boolean isMerge = intent.getBooleanExtra("com.dalmetix.guided.mp3.extra.MERGE_AND_DELETE",
                        false);
                // In merge mode a missing file is only flagged, so mergeCache never requests it
                // again. No error is broadcast.
                if (isMerge) {

                    // mark this file as not found so it isn't loaded again
                    markNotFound(AudioCacheService.this, filename);

                } else {

                    // send error message to listeners
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }

            } else if ("com.dalmetix.guided.mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                final String filename = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILENAME");
                final boolean isMerge = intent.getBooleanExtra("com.dalmetix.guided.mp3.extra.MERGE_AND_DELETE",
                        false);
                // Errors while loading for a merge are not reported to listeners.
                if (!isMerge) {

                    // send error message to listeners
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    // receive finished background update services
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalmetix.guided.mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dalmetix.guided.mp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filepath = intent.getStringExtra("com.dalmetix.guided.mp3.extra.PATH");

                    // launch player if requested
                    boolean isAutoplay = intent.getBooleanExtra(
                            "com.dalmetix.guided.mp3.extra.AUTOPLAY", false);
                    if (isAutoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.dalmetix.guided.mp3.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // The PendingIntent may have been cancelled by its creator. In
                                // that case playback is simply not launched.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // notify listeners of download completion
                    if (isPending(key)) {

                        // de-register pending download
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, filepath);

                        // decrement active downloads count
                        --activeDownloads;
                        // Clamped at zero so a repeated notice can't push the count negative. The
                        // save runs before stopForeground(true) removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // save any changes
                            saveIfChanged();

                            // remove the foreground notification
                            stopForeground(true);
                        }

                    } else {
                        // not pending, but send notification of download
                        broadcastDownloaded(key, filepath);
                    }
                }

            } else if ("com.dalmetix.guided.mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dalmetix.guided.mp3.extra.KEY");
                if (key != null && key.length() > 0) {

                    if (isPending(key)) {

                        // de-register pending download
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // decrement active downloads count
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // save any changes
                            saveIfChanged();

                            // remove the foreground notification
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.dalmetix.guided.mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dalmetix.guided.mp3.extra.KEY");
                if (key != null && key.length() > 0) {

                    if (isPending(key)) {

                        // de-register pending download
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // decrement active downloads count
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // save any changes
                            saveIfChanged();

                            // remove the foreground notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    // receiver of broadcasts from the FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // true if the download was requested for the current cache file
            final String filename
                 = intent.getStringExtra("com.dalmetix.guided.mp3.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started while its cache file was the current one. A
            // missing filename extra gives false.
            final boolean isCurrentFile = filename != null
                        && filename.equals(AudioCacheService.this.currentFile);

            // notify listeners
            if ("com.dalmetix.guided.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // get the key, and ensure is relevant
                final String key = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    // Results for other cache files are handled here only if the current map
                    // already tracks the key.
                    if (isCurrentFile || cacheMap.isTracked(key)) {

                        // set the status to downloading
                        final String filepath = intent.getStringExtra("com.dalmetix.guided.mp3.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheStatus.DOWNLOADING);

                        // register pending download
                        addPendingUrl(key);

                        // broadcast update
                        Intent i = new Intent();
                        i.setAction("com.dalmetix.guided.mp3.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", key);
                        i.putExtra("com.dalmetix.guided.mp3.extra.TO_PATH", filepath);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }

            // notify listeners
            if ("com.dalmetix.guided.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // get the key, and ensure is relevant
                final String key = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if (isCurrentFile || cacheMap.isTracked(key)) {

                        // get the path, and mark this as now downloaded locally in cache map
                        final String filepath = intent.getStringExtra("com.dalmetix.guided.mp3.extra.TO_PATH");
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheStatus.DOWNLOADED);

                        // launch player if requested
                        boolean isAutoplay = intent.getBooleanExtra(
                                "com.dalmetix.guided.mp3.extra.AUTOPLAY", false);
                        if (isAutoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.dalmetix.guided.mp3.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // downloads for the current file always count as active
                        boolean isPendingDownload = false;
                        // Downloads for the current file are always counted. Others lower the
                        // count only if this service registered them as pending, so downloads it
                        // never counted don't take the count below the real number.
                        if (!isCurrentFile) {
                            isPendingDownload = isPending(key);
                        }

                        // de-register pending download
                        if (pendingUrls != null) {
                            // Removed whether or not it was counted, so a forward download leaves
                            // no pending entry behind.
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // broadcast update, even if not pending download
                        broadcastDownloaded(key, filepath);

                        // decrement active downloads
                        if (isCurrentFile || isPendingDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // save any changes
                                saveIfChanged();

                                // remove the foreground notification
                                stopForeground(true);
                            }
                        }
                    }

                    // a download for another cache file is recorded by the updater service
                    if (!isCurrentFile) {
                        final String toPath = intent.getStringExtra("com.dalmetix.guided.mp3.extra.TO_PATH");
                        // All three values must be non-empty, otherwise the result for the other
                        // cache file is dropped.
                        if (filename != null && filename.length() > 0
                                && key != null && key.length() > 0
                                && toPath != null && toPath.length() > 0) {

                            // AudioCacheUpdaterReceiver handles the updater's SAVED, CANCELLED and
                            // ERROR broadcasts for this work.
                            Intent serviceIntent = new Intent("com.dalmetix.guided.mp3.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            // add original extras and other details
                            if (intent != null) {
                                // Copies every extra of the downloader broadcast, including
                                // AUTOPLAY and AUTOPLAY_INTENT. The putExtra calls below overwrite
                                // any extras of the same name.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra(
                                    "com.dalmetix.guided.mp3.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.dalmetix.guided.mp3.extra.KEY", key);
                            serviceIntent.putExtra("com.dalmetix.guided.mp3.extra.PATH", toPath);

                            // start asynchronous updater
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }


            // notify listeners
            } else if ("com.dalmetix.guided.mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // get the key, and ensure is relevant
                final String key = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if (isCurrentFile || cacheMap.isTracked(key)) {

                        // progress values are truncated to int for the progress bar
                        long count = intent.getLongExtra(
                                "com.dalmetix.guided.mp3.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra(
                                "com.dalmetix.guided.mp3.extra.TOTAL_BYTES", 0L);

                        // the notification text shows the target file name
                        String message = "";

                        final String filepath
                            = intent.getStringExtra("com.dalmetix.guided.mp3.extra.TO_PATH");
                        if (filepath != null) {
                            message = fileNameOf(filepath);
                         }

                        NotificationCompat.Builder builder = getNotificationBuilder();
                        Notification notification = builder.setContentText(message)
                                .setProgress((int) total, (int) count, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }


            } else if ("com.dalmetix.guided.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // get the key, and ensure is relevant
                final String key = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if (isCurrentFile || cacheMap.isTracked(key)) {

                        // set the status to cancelled
                        cacheMap.setStatus(key, CacheStatus.CANCELLED);

                        // remove from pending download count
                        if (isCurrentFile || isPending(key)) {

                            // de-register pending download
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            // decrement active downloads count
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // save any changes
                                saveIfChanged();

                                // remove the foreground notification
                                stopForeground(true);
                            }
                        }
                    }
                }


            } else if ("com.dalmetix.guided.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                // get the key, and ensure is relevant
                final String key = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if (isCurrentFile || cacheMap.isTracked(key)) {

                        // set the status to error
                        cacheMap.setStatus(key, CacheStatus.ERROR);

                        // send error message to listeners
                        final String errorMessage
                            = intent.getStringExtra("com.dalmetix.guided.mp3.extra.ERROR_MESSAGE");
                        // The downloader's message is sent in the ERROR_MESSAGE extra. Without
                        // one, broadcastError sends an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.dalmetix.guided.mp3.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.dalmetix.guided.mp3.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(i);

                        } else {
                            broadcastError();
                        }

                        // remove from pending download count
                        if (isCurrentFile || isPending(key)) {

                            // de-register pending download
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            // decrement active downloads count
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // save any changes
                                saveIfChanged();

                                // remove the foreground notification
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
    * @return current download progress (-1 if no cache map)
    */
    @Override
    public final int getProgress(final String key) {
        if (cacheMap != null) {
            return cacheMap.getProgress(key);
        }
        return -1;
    }

    public final void setProgress(final String key, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }


    public final void setProgressStatus(final String key,
            final int progress, final CacheStatus cacheStatus) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress, cacheStatus);
        }
    }

    public final void setStatus(final String key, final CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
    * Broadcast an error without message
    */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dalmetix.guided.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks an error that has no message.
        intent.putExtra("com.dalmetix.guided.mp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }


    /**
    * Broadcast downloaded from URL (and saved on disk)
    */
    final void broadcastDownloaded(String fromUrl, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.dalmetix.guided.mp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", fromUrl);
        intent.putExtra("com.dalmetix.guided.mp3.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
    * Download from supplied URI, without overwriting a cached file
    * @param uri uniform resource identifier
    * @param isAutoplay play the track once downloaded
    * @return true if already cached or download started
    */
    public final boolean download(String uri, boolean isAutoplay) {
        return startDownload(uri, false, isAutoplay, null);
    }

    /**
    * Start download of the supplied URL, unless already pending or cached
    * @param url uniform resource locator
    * @param isOverwrite download even if already cached
    * @param isAutoplay play the track once downloaded
    * @param delegate optional pending intent sent when the download finishes
    * @return true if already pending, already cached or download started
    */
    public final boolean startDownload(String url,
            boolean isOverwrite, boolean isAutoplay, PendingIntent delegate) {
        // A URL that is already pending returns before the count is raised, so each pending URL is
        // counted once.
        if (isPending(url)) {
            return true;
        }

        if (cacheMap != null && url != null && url.length() > 0) {
            // A cached URL whose file still exists is reported as ALREADY_IN_CACHE and not
            // downloaded. If the file is gone, it is downloaded again.
            if (!isOverwrite && cacheMap.isCached(url)) {
                final String filepath = cacheMap.getFilePath(url);
                if (new File(filepath).exists()) {
                    cacheMap.setStatus(url, CacheStatus.READY);

                    // notify listeners that URL exists within cache
                    final Intent intent = new Intent();
                    intent.setAction("com.dalmetix.guided.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", url);
                    intent.putExtra("com.dalmetix.guided.mp3.extra.TO_PATH", filepath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            // Without storage nothing is queued and false is returned. The status stays as it was.
            if (StorageUtils.isExternalStorageAvailable()) {
                // run in the foreground while downloading
                final NotificationCompat.Builder builder = getNotificationBuilder();
                // The builder is shared with the progress updates, so the file name left by the
                // last progress update is cleared here.
                final Notification notification = builder.setContentText("").build();
                // Each download started here counts once. The receivers lower the count on
                // completion, cancellation or error, and when it reaches zero the cache is saved
                // and the foreground notification removed.
                ++activeDownloads;
                // Uses the same notification id as the progress updates, so those updates replace
                // this foreground notification instead of adding a second one.
                startForeground(R.id.audio_download_notification, notification);

                // mark as queued
                cacheMap.setStatus(url, CacheStatus.QUEUED);

                // ensure existence of file path
                new File(cacheMap.getDirectory()).mkdirs();

                // generate the target file path
                final String filepath = cacheMap.createFilePath(url);

                // add URL-File mapping
                cacheMap.setFilePath(url, filepath);

                // start file downloading service
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", url);
                intent.putExtra("com.dalmetix.guided.mp3.extra.TO_PATH", cacheMap.getFilePath(url));
                intent.putExtra("com.dalmetix.guided.mp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dalmetix.guided.mp3.extra.AUTOPLAY", isAutoplay);

                // link download to the current cache file
                intent.putExtra("com.dalmetix.guided.mp3.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.dalmetix.guided.mp3.extra.TIMESTAMP", System.currentTimeMillis());

                if (delegate != null) {
                    intent.putExtra("com.dalmetix.guided.mp3.extra.AUTOPLAY_INTENT", delegate);
                }

                intent.putExtra("com.dalmetix.guided.mp3.extra.OVERWRITE", false);

                // reject html responses
                ArrayList<String> list = new ArrayList<String>();
                list.add("text/html");
                intent.putStringArrayListExtra(
                        "com.dalmetix.guided.mp3.extra.UNACCEPTABLE_MIME_TYPES", list);

                startService(intent);

                // Registered after the service start. A DOWNLOADING broadcast for the URL adds it
                // again, which the set ignores.
                addPendingUrl(url);

                // download permitted to proceed
                return true;
            }
        }

        // no download started
        return false;
    }

    /**
     * Check the file download associated with a URL
     * @param key url or key of the item
     * @return the status for the supplied url
     */
    @Override
    public final CacheStatus getStatus(String key) {
        if (cacheMap != null) {
            return cacheMap.getStatus(key);

        } else {
            return CacheStatus.NONE;
        }
    }

    /**
    * Broadcast message that cached file deleted
    */
    final void broadcastDeleted(String fromUrl, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.dalmetix.guided.mp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", fromUrl);
        intent.putExtra("com.dalmetix.guided.mp3.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
    * flag or unflag the given item as downloaded
    * @param url key of the item
    * @param isEnabled true if the file is flagged
    */
    public final void setDownloadFlag(String url, boolean isEnabled) {
        if (cacheMap != null) {
           	cacheMap.setDownloaded(url, isEnabled);
        }
    }

    /**
     * start the loader service
     * @param localFile name of file
     */
    final void startLoader(String localFile) {
        if (localFile != null && localFile.length() > 0) {

            // avoid restarting loader if already loading this file
            if (!localFile.equals(loadingFile)) {

                // define the intent to start
                Intent intent = new Intent(this,
                        AudioCacheLoader.class);
                intent.putExtra("com.dalmetix.guided.mp3.extra.FILENAME", localFile);

                // remember loading file
                loadingFile = localFile;

                // start loader service
                startService(intent);

                // no longer scheduled to start loading next file
                if (localFile.equals(nextFile)) {
                    nextFile = "";
                }
            }
        }
    }

    /**
    * Broadcast an error message for the given item
    */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dalmetix.guided.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalmetix.guided.mp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dalmetix.guided.mp3.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
    * Loads the given cache file to merge it into the current cache and delete it,
    * unless it was marked as not found or is the current file.
    * @param filename cache file name
    */
    public final void mergeCache(String filename) {
        // filename must not be null. An empty name is ignored.
        if (filename.length() > 0) {
            boolean isNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // markNotFound sets this flag and this class never clears it, so a file once
                    // reported missing, or already merged, is never loaded for merging again.
                    isNotFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            // The current file is never merged into itself.
            if (!isNotFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dalmetix.guided.mp3.extra.FILENAME", filename);
                // The loader receiver takes its merge branch when the LOADED broadcast carries
                // MERGE_AND_DELETE set to true.
                intent.putExtra("com.dalmetix.guided.mp3.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
    * Switches to the cache of the given file, saving the current cache first.
    * @param filename cache file name
    */
    public final void setCurrentFile(String filename) {
        // filename must not be null. An empty name is ignored.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                // First file chosen. There is nothing to save yet, so the interim map is merged
                // into the file's map and its statuses are kept.
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // The old map is registered under the old name before saving, because the saver
                // looks it up there. switchCache then runs without merging, so the two files' data
                // stay apart.
                registerCache(currentFile, cacheMap);
                saveFile(currentFile);
            }
            switchCache(filename, false);
        }
    }

    /**
    * @param url download URL
    * @return true if a download for the URL was started and not yet finished
    */
    final boolean isPending(String url) {
        // A null URL is never pending.
        return pendingUrls != null && url != null
                && pendingUrls.contains(url);
    }

    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            // pendingUrls is null whenever nothing is pending. Every removal sets it back to null
            // once it is empty.
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    /**
    * cancel any download by calling the FileDownloader service.
    * @param url full URL of the item being downloaded
    */
    public final void cancelDownload(String url) {

        // cancel if download pending or in progress
        if (cacheMap != null) {
            if (url != null && url.length() > 0) {
                CacheStatus status = cacheMap.getStatus(url);
                // Only QUEUED or DOWNLOADING items are cancelled. For any other status nothing is
                // sent.
                if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                        Intent intent = new Intent("com.dalmetix.guided.mp3.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.dalmetix.guided.mp3.extra.FROM_URI", url);

                    intent.putExtra("com.dalmetix.guided.mp3.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.dalmetix.guided.mp3.extra.AUDIO_CACHE_FILENAME", currentFile);

                    startService(intent);
                }
            }
        }
    }

    public final boolean deleteCached(final String url) {
        if (cacheMap != null) {
            if (url != null && url.length() > 0 && StorageUtils.isExternalStorageAvailable()) {
                // Returns true for any cached URL even though deletion runs in the background. The
                // outcome arrives later as a DELETED or ERROR broadcast. An uncached or empty URL,
                // or missing storage, gives false.
                if (cacheMap.isCached(url)) {
                    final String filepath = cacheMap.getFilePath(url);

                    // delete any stored track if present
                    if (filepath != null && filepath.length() > 0) {
                        if (new File(filepath).exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                @Override
                                public void onResult(boolean isOK) {
                                    // Runs after the background deletion. Only then are the
                                    // downloaded flag and status reset, unless the service has
                                    // been destroyed meanwhile and its map released.
                                    if (isOK) {

                                        if (cacheMap != null) {
                                            cacheMap.setDownloaded(url, false);
                                            cacheMap.setStatus(url, CacheStatus.READY);
                                        }

                                        broadcastDeleted(url, filepath);

                                    } else {
                                         broadcastErrorMessage(url, getString(
                                                R.string.unable_to_delete_file, filepath));
                                    }
                                }

                            }).execute(filepath);

                        } else {
                            // file does not exist - just update the cache map
                            cacheMap.setDownloaded(url, false);
                            cacheMap.setStatus(url, CacheStatus.READY);

                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
    * @param key key to find cached item
    * @return any cached item (never null)
    */
    public final CacheItem getItem(final String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }


    /**
    * @param key item key
    * @return true if the cache map tracks the item
    */
    public final boolean isTracked(String key) {
        if (cacheMap != null) {
            return cacheMap.isTracked(key);
        }
        return false;
    }

    /**
    * @param url item key
    * @return true if file downloaded for the supplied URL
    */
    public final boolean isCached(String url) {
        if (cacheMap != null) {
            return cacheMap.isCached(url);
        }
        return false;
    }

    /**
    * @param url item key
    * @return file path for the supplied url (empty if no cache map)
    */
    public final String getFilePath(String url) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(url);
        }
        return "";
    }

    /**
    * Broadcast that a cache file was loaded
    * @param fileName cache file name
    */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dalmetix.guided.mp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalmetix.guided.mp3.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
    * Broadcast cancellation of loading or saving
    * @param fileName cache file name
    */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dalmetix.guided.mp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalmetix.guided.mp3.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
    * @return a binder to this service
    */
    @Override
    public IBinder onBind(Intent i) {
        // A new binder is made on every bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // get local broadcast channel
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26. The id "audio_cache" must match the one in
        // getNotificationBuilder, and low importance keeps the progress notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map equal to AudioCacheMap.EMPTY is replaced, so the status listener below is set on a
        // map of this service's own.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        // update status reporting
        cacheMap.statusListener = statusListener;

        // start receivers
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalmetix.guided.mp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalmetix.guided.mp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalmetix.guided.mp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalmetix.guided.mp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalmetix.guided.mp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalmetix.guided.mp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalmetix.guided.mp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalmetix.guided.mp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // no file currently processing
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalmetix.guided.mp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalmetix.guided.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dalmetix.guided.mp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalmetix.guided.mp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                // no file currently processing
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalmetix.guided.mp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dalmetix.guided.mp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dalmetix.guided.mp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
    * Unregisters receivers, saves any changes and releases the cache map.
    */
    @Override
    public void onDestroy() {
        // clean up receivers
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // no longer registered as running
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            // no longer registered as running
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // final save of the cache map
        saveIfChanged();

        // release listeners
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // From here the public accessors fall back to their defaults: -1, NONE, an empty item,
        // false or "".
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action. START and SET_ITEM are accepted and do nothing.
        final String action = intent.getAction();

        if (action.equals("com.dalmetix.guided.mp3.AudioCache.action.START")) {


        } else if (action.equals("com.dalmetix.guided.mp3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILENAME");
            // filename might be null - in this case replace with current filename
            if ((filename == null || filename.length() == 0)
                    && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.dalmetix.guided.mp3.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED, as sent by requestSave, skips the save when nothing changed since
            // the last one.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }

        } else if (action.equals("com.dalmetix.guided.mp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILENAME");
            // filename might be null - in this case replace with current filename
            if ((filename == null || filename.length() == 0)
                    && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // startLoader ignores a null or empty name.
            startLoader(filename);

        } else if (action.equals("com.dalmetix.guided.mp3.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.dalmetix.guided.mp3.AudioCache.action.DOWNLOAD")) {

            String url = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
            boolean isOverwrite = intent.getBooleanExtra("com.dalmetix.guided.mp3.extra.OVERWRITE", false);
            boolean isAutoplay = intent.getBooleanExtra("com.dalmetix.guided.mp3.extra.AUTOPLAY", false);
            final PendingIntent pendingIntent = intent.getParcelableExtra("com.dalmetix.guided.mp3.extra.AUTOPLAY_INTENT");

            startDownload(url, isOverwrite, isAutoplay, pendingIntent);

        } else if (action.equals("com.dalmetix.guided.mp3.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");

            deleteCached(url);
        }

        // not restarted if killed
        return START_NOT_STICKY;
    }

    /**
    * Save the current cache map to the given file
    */
    private void saveFile(final String filename) {

        startSaver(filename, cacheMap);
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // return true so that onRebind() will be called next time a binder is attached
        return true;
    }
}
