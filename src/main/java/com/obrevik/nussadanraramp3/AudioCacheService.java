/*
 * Holds the audio cache map of the current cache file, starts downloads, saves and loads through
 * other services, and applies the local broadcasts they send back. Receivers registered in
 * onCreate update item status, a pending-download set and an active-download count that keeps a
 * foreground notification up until it reaches zero. A status listener stamps lastChangeTime, which
 * hasUnsavedChanges compares with lastSaveTime to decide whether saveIfChanged saves. A static
 * registry keyed by filename lets the saver and the loader's merge step reach the same maps.
 * onCreate loads nothing; setCurrentFile starts loading.
 */
package com.obrevik.nussadanraramp3;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service is both started, through the onStartCommand actions, and bound, through onBind. The
 * public download and accessor methods delegate to cacheMap, and each returns a default value when
 * cacheMap is null after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Passed as the size argument for every AudioCacheMap this class creates, through
     * getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Created in onCreate; every receiver registration and every notify method goes through it, so
     * all these broadcasts stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of downloads started by downloadFile that have not yet ended. Each end path decrements
     * it and clamps it at zero. On reaching zero it saves unsaved changes and calls
     * stopForeground(true). For example, two started downloads keep the notification up until both
     * have reported DOWNLOADED, CANCELLED or ERROR.
     */
    private int activeDownloads;

    /**
     * Counts one more active download and posts the foreground notification under the same id that
     * PROGRESS updates use, so progress replaces this notification instead of adding another.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        // start foreground service
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Name of the cache file whose map is cacheMap, or empty when none is current. It is sent with
     * each download as AUDIO_CACHE_FILENAME and compared again when the result broadcast comes
     * back.
     */
    String currentFileName = "";
    /**
     * A load waiting on a running save; each finished, cancelled or failed save loads it when
     * non-empty and then clears it.
     */
    private String queuedLoadName = "";
    /**
     * Filename of the save in progress, used to drop duplicate save requests and to ignore saver
     * broadcasts for other files.
     */
    private String savingFile;
    /**
     * Filename of the load in progress; load skips a request for the same name, and loader
     * broadcasts act only on a match.
     */
    private String loadingFile;
    /**
     * Wall-clock milliseconds of the last status change, load or merge; hasUnsavedChanges compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set to savingStartTime when a save completes, not to the completion time. Example: a save
     * starts at 1000, a status change stamps lastChangeTime 1200, and the save finishes at 1500.
     * lastSaveTime becomes 1000, and since 1200 > 1000 the change still counts as unsaved.
     */
    private long lastSaveTime;
    private long savingStartTime;
    /**
     * URIs whose download this service counts in activeDownloads. The set is created lazily and
     * set back to null once emptied, so every reader must check for null, as isPendingDownload
     * does.
     */
    private Set<String> pendingDownloads;

    /**
     * Handles FileDownloader broadcasts. A result is acted on when it names the current cache file
     * or a URI the current map already holds. A result for another cache file is also handed to
     * AudioCacheUpdater, so that file's record gets updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // get the audio cache filename, if any
            String audioCacheFilename = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.AUDIO_CACHE_FILENAME");
            // convenience flag to indicate if this download relates to the currently loaded cache
            final boolean isCurrentCache = (audioCacheFilename != null && audioCacheFilename.equals(currentFileName));
            // DOWNLOADING marks the item and adds it to the pending set. The set ignores
            // duplicates, so a repeated DOWNLOADING for the same URI adds nothing, and
            // activeDownloads is not changed here.
            if ("com.obrevik.nussadanraramp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.contains(fromUri))) {
                    final String toPath = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    notifyDownloading(fromUri, toPath);
                }
            }
            // check what kind of action it is
            if ("com.obrevik.nussadanraramp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Both blocks below can run for one broadcast: a URI from another cache file
                    // that is also in the current map is marked here and forwarded to the updater
                    // as well.
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.TO_PATH");
                        // set file as finished downloading
                        cacheMap.setCached(fromUri, true);

                        // set the cache item status to DOWNLOADED
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // check if we should autoplay now
                        final boolean autoPlay = intent.getBooleanExtra("com.obrevik.nussadanraramp3.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent travels with the download request, so this
                        // fires whatever the requester supplied; a cancelled PendingIntent is
                        // ignored.
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.obrevik.nussadanraramp3.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // A download counts against activeDownloads if it belongs to the current
                        // cache file or was started by this service and is still pending.
                        boolean countedDownload = isCurrentCache;
                        if (!countedDownload && isPendingDownload(fromUri)) {
                            countedDownload = true;
                        }

                        // Remove the URI after countedDownload is worked out, because
                        // isPendingDownload reads this set.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Listeners hear DOWNLOADED only after the item is marked cached and its
                        // status set, so a receiver reading the map sees the final state.
                        notifyDownloaded(fromUri, toPath);
                        // check if we need to leave the foreground state
                        if (countedDownload) {
                            // Reaching zero saves unsaved changes first, so the DOWNLOADED
                            // statuses set above are written out before stopForeground(true)
                            // removes the notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // make sure the ongoing changes are saved
                                saveIfChanged();
                                // stop foreground service
                                stopForeground(true);
                            }
                        }
                    }

                    // A URI from another cache file that the current map does not hold skips the
                    // block above. Its pending entry therefore stays, and the count is lowered
                    // only when the updater answers with SAVED, CANCELLED or ERROR for that key.
                    if (!isCurrentCache) {
                        // get the path to where we downloaded to
                        final String toPath = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.TO_PATH");
                        // The updater request needs all three values; if any is missing, nothing
                        // is forwarded.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            // let the updater record this download in the cache file it belongs to
                            Intent updaterIntent = new Intent("com.obrevik.nussadanraramp3.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the download broadcast, including AUTOPLAY and
                                // AUTOPLAY_INTENT, are copied first so they go along to the
                                // updater. The explicit extras below then overwrite any copies
                                // with the same key.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.obrevik.nussadanraramp3.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.obrevik.nussadanraramp3.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.obrevik.nussadanraramp3.extra.PATH", toPath);
                            // ContextCompat.startForegroundService uses startForegroundService on
                            // Android O and later, where the started service is expected to call
                            // startForeground shortly after.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.obrevik.nussadanraramp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.contains(fromUri))) {
                    // Both byte counts default to 0 when absent and are cast to int for the
                    // notification's progress bar.
                    final long progressBytes = intent.getLongExtra("com.obrevik.nussadanraramp3.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.obrevik.nussadanraramp3.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null) {
                        // Only the last path segment is shown. Example: /data/cache/abc.mp3 gives
                        // abc.mp3, and a path with neither separator is shown whole.
                        int i = toPath.lastIndexOf('/');
                        if (i < 0) {
                            i = toPath.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            fileName = toPath.substring(i + 1);
                        } else {
                            fileName = toPath;
                        }
                    }
                    // set the notification to show progress
                    Notification progressNotification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // update the notification
                    notificationManager.notify(R.id.audio_download_notification, progressNotification);
                }
            } else if ("com.obrevik.nussadanraramp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        // set the cache item status to CANCELLED
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // Only a download of the current cache file or one still pending lowers
                        // the count. A URI of the current map that this service never started only
                        // gets its status changed.
                        if (isCurrentCache || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // make sure the ongoing changes are saved
                                saveIfChanged();
                                // stop foreground service
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.obrevik.nussadanraramp3.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        // set the cache item status to ERROR
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        // get the error message
                        final String errorMessage = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.ERROR_MESSAGE");
                        // An error message, when present, goes out with the URI; otherwise a
                        // generic ERROR broadcast with an empty FILE extra is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            notifyErrorMessage(fromUri, errorMessage);
                        } else {
                            notifyError();
                        }
                        if (isCurrentCache || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // make sure the ongoing changes are saved
                                saveIfChanged();
                                // stop foreground service
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the map's delete results and turns them into DELETED or ERROR broadcasts. The
     * failure text comes from the unable_to_delete_file string with the path filled in.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String filename, String path, boolean succeeded) {
            // called when the cache map has tried to delete a cached file
            if (succeeded) {
                notifyDeleted(filename, path);
            } else {
                notifyErrorMessage(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Instance fields initialise in declaration order, so mapListener above is already set when
     * this map is built. statusListener is declared later, so it is attached in onCreate and
     * setCurrentFile instead.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /**
     * Handles AudioCacheSaver results. Each of the three outcomes acts only on the file named in
     * savingFile. It clears savingFile so a new save can start, then runs any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.obrevik.nussadanraramp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The save holds what the map had when it started, so a status change made
                    // while it ran still counts as unsaved.
                    lastSaveTime = savingStartTime;
                    notifySaved(filename);
                    // Clearing savingFile before the queued load lets a later save of the same
                    // file start again.
                    savingFile = "";
                    // check for any pending load operation
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        load(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.obrevik.nussadanraramp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    notifyCancelled(filename);
                    savingFile = "";
                    // check for any pending load operation
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        load(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.obrevik.nussadanraramp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A failed save leaves lastSaveTime unchanged, so the same changes still count
                    // as unsaved and the next saveIfChanged will try again.
                    notifyError();
                    savingFile = "";
                    // check for any pending load operation
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        load(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded by FileDownloaderReceiver. Only
     * keys still in the pending set lower activeDownloads. A key that was already cleared when its
     * DOWNLOADED broadcast arrived is therefore not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.obrevik.nussadanraramp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.PATH");
                    // Autoplay is read from the updater broadcast, because the original download's
                    // extras were copied into the updater request.
                    boolean autoplay = intent.getBooleanExtra("com.obrevik.nussadanraramp3.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playPendingIntent = intent.getParcelableExtra("com.obrevik.nussadanraramp3.extra.AUTOPLAY_INTENT");
                        if (playPendingIntent != null) {
                            try {
                                playPendingIntent.send();
                            } catch (PendingIntent.CanceledException cx) {
                                // ignore
                            }
                        }
                    }

                    if (isPendingDownload(key)) {
                        // remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        notifyDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // make sure the ongoing changes are saved
                            saveIfChanged();
                            // stop foreground service
                            stopForeground(true);
                        }
                    } else {
                        // A key this service no longer counts still produces a DOWNLOADED
                        // broadcast, so listeners learn the file is ready either way.
                        notifyDownloaded(key, path);
                    }
                }
            } else if ("com.obrevik.nussadanraramp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled or failed update sends no broadcast to listeners; it only
                    // releases the pending entry and the active-download count.
                    if (isPendingDownload(key)) {
                        // remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // make sure the ongoing changes are saved
                            saveIfChanged();
                            // stop foreground service
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.obrevik.nussadanraramp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        // remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // make sure the ongoing changes are saved
                            saveIfChanged();
                            // stop foreground service
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes chosen by MERGE_AND_DELETE. A normal load
     * makes the loaded file current. A merge folds another file's registered map into the current
     * state, deletes that file and marks it not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.obrevik.nussadanraramp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.FILENAME");
                final boolean onlyMergeAndDelete = intent.getBooleanExtra("com.obrevik.nussadanraramp3.extra.MERGE_AND_DELETE", false);
                // if we only need to merge in the results
                if (onlyMergeAndDelete) {
                    // The merge happens only when a map is registered for a file other than the
                    // current one; merged then records that the state changed.
                    boolean merged = false;
                    if (filename != null && filename.length() > 0) {
                        // don't need to check for a loaded cache if it is already the current one
                        if (!filename.equals(currentFileName)) {
                            // check if we have an in-memory loaded cache
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                // set the new map listeners
                                if (map != null) {
                                    map.deleteListener = mapListener;
                                    map.statusListener = statusListener;
                                    // merge the current map over the new one
                                    if (map != cacheMap && cacheMap != null) {
                                        // Entries of the outgoing current map are merged into the
                                        // registered map, which then replaces it and is registered
                                        // under currentFileName, so updates held in memory are
                                        // kept.
                                        map.merge(cacheMap);
                                    }
                                    // switch to the new cache
                                    cacheMap = map;
                                    // register the map under the current filename
                                    registerCacheMap(currentFileName, cacheMap);
                                }
                                // delete the cache file (if not already deleted)
                                final File mapFile = getFileStreamPath(filename);
                                // The file is deleted in the background and the result is ignored;
                                // the merged data now lives in cacheMap.
                                final String mapPath = mapFile.getAbsolutePath();
                                if (mapFile.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.ResultListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // nothing to do
                                        }
                                    })).execute(mapPath);
                                }
                                // remember that the merged file is gone so we don't keep trying
                                markNotFound(AudioCacheService.this, filename);
                                // forget the in-memory map of the merged file
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // With the registry entry dropped, a later getCacheMap for the
                                    // deleted file returns null.
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                    }
                    if (merged) {
                        // Stamping a change makes hasUnsavedChanges true, so the next
                        // saveIfChanged writes the merged map under the current name.
                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(filename);
                    }
                } else {
                    if (filename != null && filename.length() > 0) {
                        // only pay attention to the current filename,
                        // discard everything else since it is outdated anyway
                        if (filename.equals(currentFileName)) {
                            // set the current file which will also add it to our local map and register it
                            setCurrentFile(filename, true);
                            // A queued load of the file just loaded is no longer needed.
                            if (filename.equals(queuedLoadName)) {
                                queuedLoadName = "";
                            }
                            // A completed load counts as a change, so the combined result will be
                            // saved.
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                            loadingFile = "";
                        } else if (filename.equals(loadingFile)) {
                            // A finished load for a file that is no longer current is discarded,
                            // but loadingFile is cleared so the file can be loaded again.
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.obrevik.nussadanraramp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    notifyCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.obrevik.nussadanraramp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.FILENAME");
                final boolean onlyMergeAndDelete = intent.getBooleanExtra("com.obrevik.nussadanraramp3.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only remembered as not found, with no error
                // broadcast. In normal mode an error is broadcast only when it was the file being
                // loaded.
                if (onlyMergeAndDelete) {
                    // store that this file has not been found so we don't keep trying
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        notifyError();
                        loadingFile = "";
                    }
                }
            } else if ("com.obrevik.nussadanraramp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.FILENAME");
                final boolean onlyMergeAndDelete = intent.getBooleanExtra("com.obrevik.nussadanraramp3.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are dropped; in normal mode only the file being loaded
                // reports one.
                if (!onlyMergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        notifyError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Outside listener that receives each status change after the STATUS_CHANGE broadcast, when
     * one is set.
     */
    private AudioCacheControl.StatusListener listener;

    // listener to receive status updates from the cache
    private AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // set the current date/time as the time of last change to the cache
            lastChangeTime = System.currentTimeMillis();
            // The timestamp is set before any broadcast, so a listener that asks for a save with
            // ONLY_IF_CHANGED already sees this change as unsaved.
            notifyStatusChanged(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Connectivity state must be initialised before downloadFile and deleteFile ask
        // ConnectivityUtil.isAvailable.
        ConnectivityUtil.init(getApplicationContext());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel id audio_cache matches the one given to the notification builder;
            // notification channels exist only from Android O.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // recreate the cache map if it is missing or is the shared empty one
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // The field initializer already built a map, so this covers a map that is null or is
            // the shared AudioCacheMap.EMPTY.
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), mapListener);
        }
        // Attaching statusListener here is what makes status changes stamp lastChangeTime and
        // reach listeners.
        cacheMap.statusListener = statusListener;
        // create FileDownloader receiver
        if (downloaderReceiver == null) {
            // Each receiver is created only if absent and registered on the local manager with
            // CATEGORY_DEFAULT added to its filter; onDestroy unregisters the same four.
            IntentFilter intentFilter = new IntentFilter("com.obrevik.nussadanraramp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.obrevik.nussadanraramp3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.obrevik.nussadanraramp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.obrevik.nussadanraramp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.obrevik.nussadanraramp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        // create AudioCacheSaver receiver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obrevik.nussadanraramp3.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.obrevik.nussadanraramp3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.obrevik.nussadanraramp3.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starting with no save or load marked as running lets the first request proceed.
                savingFile = "";
            }
        }
        // create AudioCacheLoader receiver
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obrevik.nussadanraramp3.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.obrevik.nussadanraramp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.obrevik.nussadanraramp3.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.obrevik.nussadanraramp3.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        // create AudioCacheUpdater receiver
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obrevik.nussadanraramp3.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.obrevik.nussadanraramp3.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.obrevik.nussadanraramp3.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
        // don't start the cache loading here,
        // anything calling this cache should call setCurrentFile that will load it.
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so each call's setContentText and setProgress change the same
        // builder; downloadFile resets the text to empty before building its notification.
        // setOnlyAlertOnce keeps repeated progress updates from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache"))
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY, returned below, the system does not restart the service after
        // killing it unless start requests are pending. The intent and its action are therefore
        // read without null checks.
        final String action = intent.getAction();
        // START only creates the service so its receivers are registered; SET_ITEM is accepted and
        // ignored.
        if (action.equals("com.obrevik.nussadanraramp3.AudioCache.action.START")) {
            // start the service which does nothing
        } else if (action.equals("com.obrevik.nussadanraramp3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.FILENAME");
            // if the filename is null or empty, check if we have a current cache
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                // save to the current filename instead
                filename = currentFileName;
            }
            // save the cache map, optionally only if there are unsaved changes since the previous save
            boolean onlyIfChanged = intent.getBooleanExtra("com.obrevik.nussadanraramp3.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a status change happened after the
            // start of the last finished save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                // Example: with ONLY_IF_CHANGED true, lastChangeTime 1200 and lastSaveTime 1000
                // start a save, while both at 1000 start nothing. A filename that is still empty
                // after the fallback is rejected inside startSaver.
                startSaver(filename, cacheMap);
            }
        } else if (action.equals("com.obrevik.nussadanraramp3.AudioCache.action.LOAD_CACHE")) {
            // load ignores an empty name and a file that is already being loaded.
            String filename = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.FILENAME");
            // if the filename is null or empty, check if we have a current cache
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                // load the current filename instead
                filename = currentFileName;
            }
            // load the cache map from storage asynchronously
            load(filename);
        } else if (action.equals("com.obrevik.nussadanraramp3.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.obrevik.nussadanraramp3.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.obrevik.nussadanraramp3.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.obrevik.nussadanraramp3.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.obrevik.nussadanraramp3.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; callers learn the outcome only through broadcasts.
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.obrevik.nussadanraramp3.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.FROM_URI");
            deleteFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    private boolean hasUnsavedChanges() {
        // Both timestamps start at 0, so this is false until some change is stamped.
        return (lastChangeTime > lastSaveTime);
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // Saves under currentFileName; while no file is current, startSaver rejects the empty
            // name and nothing is saved.
            startSaver(currentFileName, cacheMap);
        }
    }

    final void save(String filename) {
        // Skips the unsaved-changes check but still goes through startSaver's rules.
        startSaver(filename, cacheMap);
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // if we are not already saving the same cache
        // and this filename is associated with a map,
        // then start saving it
        if (filename != null && filename.length() > 0 && map != null &&
                (!filename.equals(savingFile))) {
            // A save is rejected when the name is empty, the map is null or this file is already
            // being saved. A different file may start while another is saving; it replaces
            // savingFile, so only broadcasts for the newer name are then matched.
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // register the map under the filename so the saver can find it
            registerCacheMap(filename, map);

            intent.putExtra("com.obrevik.nussadanraramp3.extra.FILENAME", filename);

            savingFile = filename;
            // Recorded so lastSaveTime can be set to the save's start once it succeeds.
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void load(String filename) {
        // if we are not already loading the same cache
        // then start loading it
        if (filename != null && filename.length() > 0 &&
                (!filename.equals(loadingFile))) {
            // Unlike the saver, the loader is started with startService. loadingFile is set before
            // starting, so a second request for the same name is ignored until a loader broadcast
            // clears it.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.obrevik.nussadanraramp3.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            // A queued load of the same name is satisfied by this one.
            if (filename.equals(queuedLoadName)) {
                queuedLoadName = "";
            }
        }
    }

    /**
     * Static, so maps registered here outlive a single service instance and are reachable by
     * filename from the saver and loader paths within the process.
     */
    static private Map<String, AudioCacheMap> cacheMaps;

    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            // create the static map if this was the first audio cache service created
            if (cacheMaps == null) {
                // Created lazily on the first registration.
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                // add/remove the entry for the filename with the map
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for an empty name, before any registration, or when no map is registered
        // under the name.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            // return the cache associated with the filename if we have one
            return cacheMaps.get(filename);
        }
        return null;
    }

    final void setCurrentFile(String filename, boolean combine) {
        // here we wish to load the cache map if we don't already have it
        AudioCacheMap map = getCacheMap(filename);
        // Example: a first setCurrentFile(a) finds nothing, registers a new empty map under a and
        // starts loading it. When LOADED for a arrives, the loader receiver calls
        // setCurrentFile(a, true) again, which now finds a registered map.
        if (map == null) {
            // no in-memory cache map yet, so start with an empty one and load it from the file
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            load(filename);
        } else {
            // The found map takes over this service's listeners; the outgoing map keeps whatever
            // listeners it had.
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            // check if we must merge
            if (combine) {
                // merge the current cacheMap into the loaded map so that we don't lose any updates
                if (cacheMap != null) {
                    if (map != cacheMap) {
                        // With combine false, the outgoing map's in-memory entries are left behind
                        // and the registered map becomes current as is.
                        map.merge(cacheMap);
                    }
                }
            }
            // at this point, we simply make the new one the current one
            cacheMap = map;
        }
        // currentFileName is set last, after cacheMap, so both refer to the same file once the
        // call returns.
        currentFileName = filename;
    }

    /**
     * Closes the named current cache: its map loses this service's listeners and no file is
     * current any more. The map stays registered so a save still running can find it.
     */
    final void closeCache(String filename) {
        // A name other than the current one leaves everything unchanged.
        if (filename != null && filename.equals(currentFileName)) {
            if (cacheMap != null) {
                cacheMap.statusListener = null;
                cacheMap.deleteListener = null;
            }
            currentFileName = "";
        }
    }

    private void addPendingDownload(String audioSource) {
        if (pendingDownloads == null) {
            // Adding a URI that is already present changes nothing.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(audioSource);
    }

    final boolean isPendingDownload(String audioSource) {
        // Returns false for a null URI or while no download is pending.
        return (pendingDownloads != null && audioSource != null && pendingDownloads.contains(audioSource));
    }

    public final boolean download(String fromUri) {
        // A plain download: no overwrite, no autoplay, no autoplay intent.
        return downloadFile(fromUri, false, false, null);
    }

    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean ok = false;
        // A URI that is already pending returns true at once, without a second download or a
        // second increment of activeDownloads.
        if (isPendingDownload(fromUri)) {
            ok = true;
        } else {
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // A cached entry whose file has vanished falls through and is downloaded again;
                // overwrite skips this check entirely.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    // the file is already cached and the caller has not requested forced overwrite,
                    // so we won't bother to download it again

                    // let's confirm that the file actually still exists
                    String filePath = cacheMap.getFilePath(fromUri);
                    boolean fileExists = (new File(filePath)).exists();
                    if (fileExists) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        notifyAlreadyInCache(fromUri, filePath);
                        ok = true;
                    }
                }
                if (!ok) {
                    // Offline, nothing is queued and false is returned, so the item's status stays
                    // as it was.
                    if (ConnectivityUtil.isAvailable()) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                        File dir = new File(cacheMap.getCacheDirectory());
                        dir.mkdirs();

                        // get the filename to download to associated with the source URI
                        final String filePath = cacheMap.createFilePath(fromUri);
                        // update the cache key with the local path
                        cacheMap.setFilePath(fromUri, filePath);
                        // build the download service intent
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.obrevik.nussadanraramp3.extra.FROM_URI", fromUri);
                        intent.putExtra("com.obrevik.nussadanraramp3.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                        intent.putExtra("com.obrevik.nussadanraramp3.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.obrevik.nussadanraramp3.extra.AUTOPLAY", autoplay);
                        // Tags the download with the current cache file. FileDownloaderReceiver
                        // compares this with currentFileName when the result arrives, and a
                        // mismatch sends the result on to AudioCacheUpdater.
                        intent.putExtra("com.obrevik.nussadanraramp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        intent.putExtra("com.obrevik.nussadanraramp3.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.obrevik.nussadanraramp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // tells the downloader not to overwrite an existing local file
                        intent.putExtra("com.obrevik.nussadanraramp3.extra.OVERWRITE", false);
                        // Responses of type text/html are listed as unacceptable so the downloader
                        // can reject them.
                        ArrayList<String> unacceptableTypes = new ArrayList<>();
                        unacceptableTypes.add("text/html");
                        intent.putStringArrayListExtra("com.obrevik.nussadanraramp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                        // The downloader is started before the foreground notification is posted
                        // and the pending entry is added.
                        startService(intent);
                        // The foreground notification is posted only for a download that starts,
                        // since only its end lowers the count again.
                        startForegroundNotification(getNotificationBuilder()
                                .setContentText("")
                                .build());

                        // now add download to pending downloads for action when it is done
                        addPendingDownload(fromUri);
                        // Example: a first call for an uncached URI while online posts the
                        // notification, makes activeDownloads 1 and returns true. A second call
                        // before it finishes returns true at the pending check.
                        ok = true;
                    }
                }
            }
        }
        return ok;
    }

    public final boolean deleteFile(final String fromUri) {
        boolean canDelete = false;
        // Nothing is deleted while offline, for a null or empty URI, or without a map; in those
        // cases false is returned.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 &&
                ConnectivityUtil.isAvailable()) {
            // Returns true for any cached URI, even when its path is empty and nothing is done,
            // and before the background delete has finished.
            if (cacheMap.isCached(fromUri)) {
                // get the path to the cached file
                final String path = cacheMap.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    // check if the local file still exists
                    boolean fileExists = (new File(path)).exists();
                    // When the file is already gone, the flags are cleared at once without a
                    // DELETED broadcast.
                    if (fileExists) {
                        (new FileDeleteTask(new FileDeleteTask.ResultListener() {
                            @Override
                            public void onResult(boolean deleted) {
                                // On success the entry stays in the map but is no longer cached
                                // and returns to READY; on failure it keeps its cached state.
                                if (deleted) {
                                    // remove the name item from the cached map after successful deletion
                                    cacheMap.setCached(fromUri, false);
                                    // set as ready
                                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                    // notify listeners
                                    notifyDeleted(fromUri, path);
                                } else {
                                    notifyErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        })).execute(path);
                    } else {
                        // remove the name item from the cached map since the file is not in cache anyway
                        cacheMap.setCached(fromUri, false);
                        // set as ready
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                canDelete = true;
            }
        }
        return canDelete;
    }

    public final String getCacheDirectory() {
        if (this.cacheMap != null) {
            // Returns an empty string once onDestroy has cleared the map.
            return this.cacheMap.getCacheDirectory();
        }
        return "";
    }

    public final CacheItem getCacheItem(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(key);
        }
        // CacheItem.empty() is returned when there is no map, so callers don't get null from this
        // method.
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String key) {
        if (this.cacheMap != null) {
            // True for any entry the map contains, whether or not it is cached.
            return this.cacheMap.contains(key);
        } else {
            return false;
        }
    }

    public final boolean isCached(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(key);
        } else {
            return false;
        }
    }

    public final void setPinned(String key, boolean pinned) {
        if (this.cacheMap != null) {
            // Pinning is stored as the cached flag of the item.
            this.cacheMap.setCached(key, pinned);
        }
    }

    public final void setProgress(String key, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, status);
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    public final String getFilePath(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilePath(key);
        } else {
            return "";
        }
    }

    public final String getFileName(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFileName(key);
        } else {
            return "";
        }
    }

    @Override
    public void onDestroy() {
        // unregister the FileDownloader receiver
        if (downloaderReceiver != null) {
            // Receivers are removed first, so no broadcast arriving during teardown acts on the
            // map being released.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // unregister the AudioCacheSaver receiver
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        // unregister the AudioCacheLoader receiver
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        // unregister the AudioCacheUpdater receiver
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // make sure the ongoing changes are saved
        saveIfChanged();
        // dereference the maps
        if (cacheMap != null) {
            // saveIfChanged above reads currentFileName and cacheMap, so it must run before the
            // map is released; the map stays in the static registry for the saver to find.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // From here on every accessor returns its default value.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // called when the system is running low on memory.
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private void notifyStatusChanged(String filename, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.obrevik.nussadanraramp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name and the item key travels as FILE.
        intent.putExtra("com.obrevik.nussadanraramp3.extra.STATUS", status.name());
        intent.putExtra("com.obrevik.nussadanraramp3.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void notifyDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.obrevik.nussadanraramp3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrevik.nussadanraramp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.obrevik.nussadanraramp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.obrevik.nussadanraramp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrevik.nussadanraramp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.obrevik.nussadanraramp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void notifyAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.obrevik.nussadanraramp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrevik.nussadanraramp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.obrevik.nussadanraramp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void notifySaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obrevik.nussadanraramp3.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrevik.nussadanraramp3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obrevik.nussadanraramp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrevik.nussadanraramp3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obrevik.nussadanraramp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrevik.nussadanraramp3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.obrevik.nussadanraramp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrevik.nussadanraramp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.obrevik.nussadanraramp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.obrevik.nussadanraramp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error carries an empty FILE, unlike notifyErrorMessage, which names the file.
        intent.putExtra("com.obrevik.nussadanraramp3.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.obrevik.nussadanraramp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrevik.nussadanraramp3.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.obrevik.nussadanraramp3.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Flags live in a private preferences file named after this class's simple name, as
            // one boolean per cache filename keyed notfound_ plus the name; apply writes them in
            // the background.
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    static boolean isMarkedNotFound(Context context, String filename) {
        boolean markedNotFound = false;
        // filename must not be null; an empty name reports false without reading preferences.
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                markedNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return markedNotFound;
    }

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * These three receivers and downloaderReceiver are null until onCreate and again after
     * onDestroy, which is how both methods know whether to register or unregister.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
}
