package com.obrevik.nussadanraramp3;

/**
 * What is known about a track: the figures of a Shoutcast server's status page, or the title and
 * bitrate read from an audio file. {@link #getUnknown()} is the shared "nothing known" value.
 */
public class ShoutcastInfo {

    /**
     * Shared and mutable. Writing its fields changes them for every holder of the unknown value.
     */
    private static final ShoutcastInfo UNKNOWN = new ShoutcastInfo("");

    /** 0 when the stream source is offline, 1 when it is up. */
    public int serverStatus;
    /**
     * The listener figures stay 0 when the info comes from file metadata.
     */
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private final String songTitle;

    ShoutcastInfo(String songTitle) {
        // A null title is stored as empty so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The title playing now; empty, never null, when there is none. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The one shared instance meaning "nothing known"; callers compare with it by reference. */
    public static ShoutcastInfo getUnknown() {
        return UNKNOWN;
    }
}
