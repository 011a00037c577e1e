/*
 * Reads the title and bitrate of an asset track in the background. The descriptor's slice feeds a
 * MediaMetadataRetriever, fromMetadata builds the ShoutcastInfo from it, and any failure gives the
 * unknown info instead.
 */
package com.obrevik.nussadanraramp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the title and bitrate an asset file tells about itself. Closes the descriptor. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(OnInfoFetchCompletedListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor fd = params[0]) {
            // Offset and length are passed because an asset descriptor can mark only a slice of a
            // larger file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return fromMetadata(retriever);
        } catch (IOException | RuntimeException e) {
            return ShoutcastInfo.getUnknown();
        } finally {
            release(retriever);
        }
    }
}
