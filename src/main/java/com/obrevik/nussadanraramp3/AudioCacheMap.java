package com.obrevik.nussadanraramp3;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Map of source URIs to CacheItems holding at most maxSize entries. When it is full, the entry
 * unused longest is dropped and its file deleted. The methods are synchronized because the screen
 * calls them from a background task; listeners are called outside the lock where possible.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean succeeded);
    }

    /** A map that keeps nothing. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** First int of a cache file; anything else is an unknown format. */
    private static final int FILE_VERSION = 1;

    public DeleteListener deleteListener;
    public AudioCacheControl.StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // access order: every get or put moves the entry to the end, so the eldest is the least used
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insert of a new key. With maxSize 3, the fourth key drops the
                // least used one. Pinned entries are evicted like any other.
                if (size() <= maxSize) {
                    return false;
                }
                // Runs under the map's lock, so the delete listener is called while the map is
                // locked.
                deleteFile(eldest.getKey(), eldest.getValue().filePath);
                return true;
            }
        };
    }

    private void deleteFile(String key, String path) {
        // A null or empty path means there is no file. The listener hears only of files that
        // existed.
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                boolean succeeded = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(key, path, succeeded);
                }
            }
        }
    }

    /** The entry for key, created when missing. A null key gets a throwaway item. */
    private CacheItem obtain(String key) {
        // Callers must hold the lock.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // Changes made to the item for a null key are lost after the call.
            if (key != null) {
                items.put(key, item);
            }
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /** Creates the entry when missing; the status listener hears of every change. */
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem.Status old;
        synchronized (this) {
            CacheItem item = obtain(key);
            old = item.status;
            item.status = status;
        }
        // Read once, so a listener cleared in the meantime is not called through a null field.
        AudioCacheControl.StatusListener listener = statusListener;
        // Setting the same status again is silent.
        if (listener != null && old != status) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        // These are two separate locked steps. A reader in between sees the new progress with the
        // old status.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /** Marks the file of key as cached (kept) or not. */
    public synchronized void setCached(String key, boolean cached) {
        obtain(key).pinned = cached;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    /** "" when there is no entry or no path. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.filePath != null ? item.filePath : "";
    }

    public synchronized void setFilePath(String key, String path) {
        obtain(key).filePath = path;
    }

    /** The file name part of the path, e.g. "a.mp3" for "/x/a.mp3". */
    public String getFileName(String key) {
        String path = getFilePath(key);
        // A path without '/' is returned whole; "" gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** A copy of the entry, or an empty item when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /** A file in the cache directory named from a hash of the key plus the URL's extension. */
    public String createFilePath(String key) {
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        if (extension != null && extension.length() > 0) {
            name += "." + extension;
        }
        return getCacheDirectory() + "/" + name;
    }

    public String getCacheDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.obrevik.nussadanraramp3/files/audio_cache";
    }

    /** Puts copies of other's entries over this map's, in other's order of use. */
    public void merge(AudioCacheMap other) {
        // The other map's lock is released before this one is taken, so two maps merging into each
        // other cannot deadlock.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Entries arrive least used first, so the other map's most recent entries become
                // the most recent here. New keys can evict beyond maxSize.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Copies of all entries, least recently used first. */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * Writes the map to the app's private file filename via a temp file. Format (DataOutputStream):
     * int version, int count, then per entry, least recently used first: UTF key, UTF status name,
     * boolean pinned, UTF file path ("" for none), int progress. Writes are serialized so the
     * saver and the updater never write at the same time.
     */
    void save(Context context, String filename) throws IOException {
        // The lock is class-wide because the saver and the updater may save different map objects
        // to the same file. Locks are taken in order: class first, then instance.
        synchronized (AudioCacheMap.class) {
            List<Map.Entry<String, CacheItem>> entries = snapshot();
            File file = context.getFileStreamPath(filename);
            // The old file is replaced only by a complete new one; a failed write leaves it
            // untouched.
            File temp = new File(file.getPath() + ".tmp");
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
                out.writeInt(FILE_VERSION);
                out.writeInt(entries.size());
                for (Map.Entry<String, CacheItem> entry : entries) {
                    CacheItem item = entry.getValue();
                    // writeUTF throws for strings over 65535 encoded bytes. The temp file is then
                    // removed and the old file kept.
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.status.name());
                    out.writeBoolean(item.pinned);
                    // A missing path is written as "", which load turns back into null.
                    out.writeUTF(item.filePath != null ? item.filePath : "");
                    out.writeInt(item.progress);
                }
            } catch (IOException e) {
                temp.delete();
                throw e;
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to replace " + file);
            }
        }
    }

    /**
     * Reads a map written by save, without listeners. A missing file throws FileNotFoundException,
     * a broken one IOException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // A file with more entries than the default size evicts its oldest entries while reading,
        // and deletes their files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(context.getFileStreamPath(filename))))) {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown audio cache format: " + filename);
            }
            // A count of 0 or less gives an empty map; a short file throws EOFException.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                String path = in.readUTF();
                item.filePath = path.length() > 0 ? path : null;
                item.progress = in.readInt();
                // Putting entries in file order rebuilds the least-used-first order.
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            // Unknown status names from Enum.valueOf surface as IOException, so callers handle one
            // failure type.
            throw new IOException("Unknown status in audio cache: " + filename, e);
        }
        return map;
    }
}
