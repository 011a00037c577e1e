/*
 * On AsyncTask's background thread, a MediaMetadataRetriever reads the remote file named by the
 * first parameter. fromMetadata then picks out the title and bitrate, and the retriever is
 * released on both the success and the failure path.
 */
package com.obrevik.nussadanraramp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the title and bitrate a remote audio file tells about itself. */
public class UrlInfoTask extends TrackInfoTask<String> {

    public UrlInfoTask(OnInfoFetchCompletedListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The URL is opened with an empty header map; a failure to reach or read it is a
            // RuntimeException, which yields the unknown value.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return fromMetadata(retriever);
        } catch (RuntimeException e) {
            return ShoutcastInfo.getUnknown();
        } finally {
            release(retriever);
        }
    }
}
