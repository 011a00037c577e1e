/*
 * Records a finished download from a background service. onStartCommand enters the foreground on
 * the main thread, and the queued intent then runs on the worker thread. Only SET_DOWNLOADED does
 * work; any other action just leaves the foreground again.
 */
package com.obrevik.nussadanraramp3;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the map registered
 * for AUDIO_CACHE_FILENAME if there is one, else the file's contents, else a new map. The file is
 * saved and SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR (KEY) is broadcast.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * This id differs from AudioCacheSaver's, so each of the two services keeps its own foreground
     * notification.
     */
    private static final int NOTIFICATION_ID = 0x5ca7e2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground starts here, before the intent waits in the queue, so it is in place
        // right after a startForegroundService call.
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.obrevik.nussadanraramp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            setDownloaded(intent);
        }
        // This runs after every intent, including unknown actions, so the notification goes away
        // once the work is done.
        stopForeground(true);
    }

    private void setDownloaded(Intent intent) {
        final String filename = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.KEY");
        final String path = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.PATH");
        Intent resultIntent;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A registered map is changed in place, so its other users share the update. Otherwise
            // the file is read. A broken file throws IOException and leads to ERROR.
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Pin and path are set before the status, so a status listener that hears DOWNLOADED
            // finds both already there.
            map.setCached(key, true);
            map.setFilePath(key, path);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // save writes through a temp file, so a failed save leaves the old file as it was and
            // leads to ERROR.
            map.save(this, filename);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.obrevik.nussadanraramp3.extra.AUTOPLAY_INTENT");
            resultIntent = new Intent("com.obrevik.nussadanraramp3.AudioCacheUpdater.broadcast.SAVED");
            resultIntent.putExtra("com.obrevik.nussadanraramp3.extra.PATH", path);
            resultIntent.putExtra("com.obrevik.nussadanraramp3.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.obrevik.nussadanraramp3.extra.AUTOPLAY", false));
            resultIntent.putExtra("com.obrevik.nussadanraramp3.extra.AUTOPLAY_INTENT", autoplayIntent);
        } catch (IOException e) {
            resultIntent = new Intent("com.obrevik.nussadanraramp3.AudioCacheUpdater.broadcast.ERROR");
        }
        // KEY goes on both results, so a receiver can match SAVED or ERROR to its download.
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.obrevik.nussadanraramp3.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
