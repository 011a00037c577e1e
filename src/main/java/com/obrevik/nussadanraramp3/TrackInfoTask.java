package com.obrevik.nussadanraramp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's info in the background and hands it to the listener. A cancelled task reports
 * nothing (AsyncTask then calls onCancelled instead of onPostExecute).
 */
@SuppressWarnings("deprecation")
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {

    private final OnInfoFetchCompletedListener listener;

    protected TrackInfoTask(OnInfoFetchCompletedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // Runs on the main thread with whatever doInBackground returned.
        listener.onInfoFetchCompleted(info);
    }

    /**
     * The title and bitrate (kbit/s) the retriever's file tells, or the unknown value when it
     * tells neither.
     */
    static ShoutcastInfo fromMetadata(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // Nothing known gives the shared instance, so callers can test for it by reference.
        if (title == null && bitrate == null) {
            return ShoutcastInfo.getUnknown();
        }
        ShoutcastInfo info = new ShoutcastInfo(title);
        if (bitrate != null) {
            // The retriever reports bit/s, so 128000 becomes 128. A non-numeric value throws
            // NumberFormatException.
            info.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return info;
    }

    /** Releases the retriever (not through close(), which Android has only from API 29). */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing more to free.
        }
    }
}
