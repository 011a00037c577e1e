package com.obrevik.nussadanraramp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers the map under that name with AudioCacheService and
 * broadcasts LOADED; a missing file gives FILE_NOT_FOUND, a broken one ERROR. Every broadcast
 * echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.FILENAME");
        String result;
        try {
            // The map is registered before the broadcast, so LOADED receivers find it already in
            // place.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The result names the action, e.g. "...AudioCacheLoader.broadcast.FILE_NOT_FOUND".
        Intent resultIntent = new Intent("com.obrevik.nussadanraramp3.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.obrevik.nussadanraramp3.extra.FILENAME", filename);
        // Only echoed back; a missing extra is sent as false.
        resultIntent.putExtra("com.obrevik.nussadanraramp3.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.obrevik.nussadanraramp3.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
