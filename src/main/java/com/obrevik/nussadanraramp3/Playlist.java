package com.obrevik.nussadanraramp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of {@link AudioItem}s with a current track, a shuffle mode and a repeat mode. Built with
 * {@link PlaylistBuilder}, stored as JSON with {@link PlaylistFile}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: built by the app from its resources; USER: put together by the user. */
    public enum PlaylistSource { AUTOMATIC, USER }

    /** Why the player moves on: the user asked for it, or the track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_FINISHED }

    /**
     * Shared by all playlists; null until init or the first shuffle.
     */
    private static Random random;

    public String id, name, title, author, description, category, className, folder;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistBuilder.ExpandState expandState;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * An index into items, not into shuffleOrder; -1 for no track.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** Builds the list from a file that {@link PlaylistFile#load} has read. */
    public Playlist(PlaylistFile file, Context context) {
        Playlist p = file.playlist;
        id = p.id;
        name = p.name;
        title = p.title;
        author = p.author;
        description = p.description;
        category = p.category;
        className = p.className;
        folder = p.folder;
        source = p.source;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        expandState = p.expandState;
        playerState = p.playerState;
        // The lists are copied, so changes here do not reach the loaded playlist. The AudioItems
        // themselves are shared.
        items = new ArrayList<>(p.items);
        shuffleOrder = p.shuffleOrder == null ? null : new ArrayList<>(p.shuffleOrder);
        currentIndex = p.currentIndex;
    }

    /** Prepares the shared Random used by {@link #shuffle()}; it is created once. */
    public static synchronized void init() {
        // synchronized keeps two threads from each creating a Random.
        if (random == null) {
            random = new Random();
        }
    }

    /** Whether the playlist is loaded from a file and expanded from resources by the playlist manager. */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** -1 means no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** Same id; the contents do not matter. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /** Makes shuffleOrder a new random permutation of 0..size-1. */
    public void shuffle() {
        // Called here so shuffle works even when init was never called.
        init();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track (in shuffleOrder when shuffling) and returns its index, or -1 when
     * there is none, leaving the current index as it was. At the end of the list a user's Next
     * wraps around; a finished track repeats itself (ONE_TRACK), wraps (ALL_TRACKS) or stops (OFF).
     */
    public int next(AdvanceReason reason) {
        int n = size();
        if (n == 0) {
            return -1;
        }
        boolean finished = reason == AdvanceReason.TRACK_FINISHED;
        // ONE_TRACK repeats only when the track finished; a user's Next still advances.
        if (finished && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no current track the position is -1, so the first track in playing order comes
        // next.
        int pos = position() + 1;
        if (pos >= n) {
            // Returns without changing currentIndex, so the finished track stays current.
            if (finished && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            pos = 0;
        }
        // Example: SEQUENTIAL with 3 tracks, current 2, finished under ALL_TRACKS: pos 3 wraps to
        // 0.
        return currentIndex = indexAt(pos);
    }

    /** Moves to the previous track (in shuffleOrder when shuffling), wrapping at the start; returns its index. */
    public int previous() {
        int n = size();
        if (n == 0) {
            return -1;
        }
        // With no current track pos is -1 and the last track in playing order is chosen.
        // RepeatMode does not apply here.
        int pos = position();
        return currentIndex = indexAt(pos <= 0 ? n - 1 : pos - 1);
    }

    /** The current track's position in playing order, or -1 when there is none. */
    private int position() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return isValidIndex(currentIndex) ? currentIndex : -1;
        }
        // A missing order, or one made before tracks were added or removed, is rebuilt, and the
        // old order is lost.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        // indexOf gives -1 when currentIndex is -1 or not in the order.
        return shuffleOrder.indexOf(currentIndex);
    }

    private int indexAt(int pos) {
        // shuffleOrder must already exist; next and previous call position(), which builds it,
        // before this.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(pos) : pos;
    }

    /** Collects the playlist data and tracks, then builds a {@link Playlist}. */
    public static class PlaylistBuilder {

        /** FIXED: built once from resources and never expanded. */
        public enum ExpandState { FIXED, PENDING, RUNNING, EXPANDED, CANCELLED, FAILED }

        public String id, name, title, author, description, category, folder, activityClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * volatile so a cancel from another thread is seen by the running addTracks loop.
         */
        public volatile ExpandState expandState = ExpandState.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * Leaves id and name null; the context is not kept.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Replaces the tracks; see {@link #addTracks}. */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The old tracks are cleared even when adding the new ones is cancelled at once.
            items.clear();
            return addTracks(files, titles, descriptions, types);
        }

        /**
         * Appends one track per index of files; a missing title or description is "". types holds
         * {@link AudioItem.Source} names. Stops early when cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A FIXED builder keeps its state. Any other goes RUNNING, then EXPANDED unless it was
            // cancelled meanwhile.
            boolean fixed = expandState == ExpandState.FIXED;
            if (!fixed) {
                setState(ExpandState.RUNNING);
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // types must be at least as long as files and hold valid Source names. Otherwise
                // an exception leaves the state RUNNING.
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Source.valueOf(types[i])));
            }
            if (!fixed) {
                setState(ExpandState.EXPANDED);
            }
            return this;
        }

        private static String at(String[] a, int i) {
            return a != null && i < a.length ? a[i] : "";
        }

        /** A new Playlist with this builder's data and a copy of its tracks, and no current track. */
        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.title = title;
            p.author = author;
            p.description = description;
            p.category = category;
            p.folder = folder;
            p.className = activityClassName;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.expandState = expandState;
            // Copied, so later addTracks calls do not change the built playlist.
            p.items = new ArrayList<>(items);
            // A SHUFFLE playlist gets its order now, so it never starts with a null shuffleOrder.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }

        /** Stops a running addTracks; may be called from another thread. */
        public synchronized void cancel() {
            // Once CANCELLED, setState no longer changes the state, so a cancel is never undone.
            expandState = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return expandState == ExpandState.CANCELLED;
        }

        /** Sets the state unless the builder was cancelled. */
        private synchronized void setState(ExpandState state) {
            // Synchronized with cancel so a RUNNING or EXPANDED write cannot land after the
            // cancel.
            if (!isCancelled()) {
                expandState = state;
            }
        }
    }

    /** Reads and writes a whole playlist as JSON in the app's private files. */
    public static class PlaylistFile {

        public enum FileState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * volatile so a CANCELLED state set from another thread is seen here.
         */
        public volatile FileState state = FileState.PENDING;
        /** Save time of the file, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Null until load succeeds, for a file made with the no-argument constructor.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        /** A file for saving the given playlist. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /** Reads the file; FileNotFoundException when it is missing, IOException when it is broken. */
        public void load(Context context, String name) throws IOException {
            setState(FileState.RUNNING);
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(name)) {
                    byte[] b = new byte[8192];
                    // read returns at least 1 until -1 at the end, so > 0 reads the whole file.
                    for (int n; (n = in.read(b)) > 0; ) {
                        buf.write(b, 0, n);
                    }
                }
                JSONObject json = new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
                // timestamp is required; a file without it fails as unreadable.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                setState(FileState.DONE);
            } catch (IOException e) {
                setState(FileState.FAILED);
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                setState(FileState.FAILED);
                throw new IOException("Unreadable playlist file " + name, e);
            }
        }

        /** Writes the playlist, with timestamp = now. */
        public void save(Context context, String name) throws IOException {
            setState(FileState.RUNNING);
            // Set before writing, so even a failed save changes timestamp.
            timestamp = System.currentTimeMillis();
            try {
                // The JSON is built before the file is opened, so a JSON failure leaves the old
                // file as it was.
                byte[] data = toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8);
                // MODE_PRIVATE truncates and replaces any file of this name.
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(data);
                }
                setState(FileState.DONE);
            } catch (IOException e) {
                setState(FileState.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(FileState.FAILED);
                throw new IOException(e);
            }
        }

        /** Sets the state unless another thread has cancelled this file. */
        private synchronized void setState(FileState s) {
            if (!isCancelled()) {
                state = s;
            }
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("timestamp", timestamp);
            // putOpt skips null values, so absent fields become missing keys, and str reads them
            // back as null.
            o.putOpt("id", p.id).putOpt("name", p.name).putOpt("title", p.title).putOpt("author", p.author)
                    .putOpt("description", p.description).putOpt("category", p.category)
                    .putOpt("className", p.className).putOpt("folder", p.folder)
                    .putOpt("source", nameOf(p.source)).putOpt("shuffleMode", nameOf(p.shuffleMode))
                    .putOpt("repeatMode", nameOf(p.repeatMode)).putOpt("expandState", nameOf(p.expandState))
                    .putOpt("playerState", nameOf(p.playerState)).put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().putOpt("uri", item.uri).putOpt("title", item.title)
                        .putOpt("description", item.description).putOpt("album", item.album)
                        .putOpt("artist", item.artist).putOpt("year", item.year).putOpt("source", nameOf(item.source)));
            }
            o.put("items", items);
            if (p.shuffleOrder != null) {
                // Written only when present, so a playlist without shuffleOrder reads back with
                // null.
                o.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            }
            return o;
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.id = str(o, "id");
            p.name = str(o, "name");
            p.title = str(o, "title");
            p.author = str(o, "author");
            p.description = str(o, "description");
            p.category = str(o, "category");
            p.className = str(o, "className");
            p.folder = str(o, "folder");
            p.source = en(PlaylistSource.class, o, "source");
            p.shuffleMode = en(ShuffleMode.class, o, "shuffleMode");
            p.repeatMode = en(RepeatMode.class, o, "repeatMode");
            p.expandState = en(PlaylistBuilder.ExpandState.class, o, "expandState");
            p.playerState = en(AudioService.PlaybackState.class, o, "playerState");
            // currentIndex and items are required; a file without them fails the load.
            p.currentIndex = o.getInt("currentIndex");
            JSONArray items = o.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject j = items.getJSONObject(i);
                AudioItem item = new AudioItem(str(j, "uri"), str(j, "title"), str(j, "description"),
                        en(AudioItem.Source.class, j, "source"));
                item.album = str(j, "album");
                item.artist = str(j, "artist");
                item.year = str(j, "year");
                p.items.add(item);
            }
            JSONArray order = o.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            return p;
        }

        private static String nameOf(Enum<?> e) {
            return e == null ? null : e.name();
        }

        /** The string at key, or null when absent. */
        private static String str(JSONObject o, String key) throws JSONException {
            // isNull is true for both a missing key and JSON null, so both read as null.
            return o.isNull(key) ? null : o.getString(key);
        }

        private static <E extends Enum<E>> E en(Class<E> type, JSONObject o, String key) throws JSONException {
            String s = str(o, key);
            // Enum.valueOf throws IllegalArgumentException on an unknown name, which load reports
            // as an unreadable file.
            return s == null ? null : Enum.valueOf(type, s);
        }
    }
}
