package com.obrevik.nussadanraramp3;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (see AudioCacheService.registerCacheMap) to that file
 * and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's id, so both notifications can show at once.
     */
    private static final int NOTIFICATION_ID = 0x5ca7e1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so on Android O and newer the service must show a
     * notification at once. Uses the "audio_cache" channel that AudioCacheService creates.
     */
    static void startInForeground(Service service, int id) {
        // Below Android O no foreground notification is required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new Notification.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_cache_saving))
                    .setSmallIcon(android.R.drawable.ic_menu_save)
                    .build();
            service.startForeground(id, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super, so the notification is up before the work starts on the worker
        // thread.
        startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.FILENAME");
        String result = "ERROR";
        // If nothing is registered under the name, the result is ERROR and the file is left alone.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent resultIntent = new Intent("com.obrevik.nussadanraramp3.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.obrevik.nussadanraramp3.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        // Removes the notification after each request; the next request shows it again.
        stopForeground(true);
    }
}
