package com.obrevik.nussadanraramp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/** One track of a playlist: an asset file, a remote file or a live stream. */
public class AudioItem implements Parcelable {

    /** Where the track comes from; the names match the array Audio616990_track_types. */
    public enum Source {
        /**
         * The names are written to parcels and read back with valueOf. Renaming one breaks reading
         * parcels made before the change.
         */
        ASSET, REMOTE_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri, title, description, album, artist, year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        String s = in.readString();
        // A null source round-trips as a null string.
        source = s == null ? null : Source.valueOf(s);
    }

    /** An item with empty texts and no source; it matches no real track. */
    public static AudioItem empty() {
        // With uri "" the item is not remote, so isCacheable gives false without reading the
        // source.
        return new AudioItem("", "", "", null);
    }

    /** True for an http or https uri. */
    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        // Locale.ROOT keeps the check right in locales with other case rules, such as Turkish
        // dotted and dotless i.
        String u = uri.toLowerCase(Locale.ROOT);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Remote files can be downloaded to the cache; live streams cannot. */
    public boolean isCacheable() {
        return isRemote() && !source.isLiveStream();
    }

    /**
     * The uri without its scheme ("http://" etc.), a leading "www." and a trailing "/", so that
     * "http://www.x.com/" and "https://x.com" give the same text. Case is kept; compare ignoring
     * case. Null gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String s = uri.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "").replaceFirst("(?i)^www\\.", "");
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /** True when both are the same object, or both exist and their normalized uris match ignoring case. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls match; a single null does not.
        return a == b || (a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Compares every field, unlike isSame, which looks only at normalized uris.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
                && source == other.source;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, album, artist, year, source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the read order in the Parcel constructor.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(source == null ? null : source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
