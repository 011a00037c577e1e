package com.obrevik.nussadanraramp3;

/**
 * One entry of the audio cache: the state of a source URI and its local file.
 */
public class CacheItem {

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    public Status status = Status.NONE;
    /** True while the file is cached and kept. */
    public boolean pinned;
    public String filePath;
    /** The playback position. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field-by-field copy. The caller can change it without touching this entry, since every
     * field is a primitive, an enum or a String.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.pinned = pinned;
        item.filePath = filePath;
        item.progress = progress;
        return item;
    }
}
