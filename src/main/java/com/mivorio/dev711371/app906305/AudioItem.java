/*
 * Holds one playlist track and its display fields. Its source is both where it plays from and its
 * cache key, and isSameAs compares tracks by that source. It is Parcelable so it can travel in
 * intents; the parcel holds the seven fields in a fixed order, with the type written by name.
 */
package com.mivorio.dev711371.app906305;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The source is an asset path, a URL to download or a live stream's URL,
 * and it is also the track's key in the audio cache.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types the playlist arrays name. A feed is no track itself: expanding the playlist
     * turns it into its episodes.
     */
    public enum Type {
        ASSET, URL, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Reads a type as the arrays write it, "asset", "url", "stream" or "feed".
         */
        public static Type parse(String name) {
            // For example, " Stream " becomes "STREAM". An unknown name makes valueOf throw
            // IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Never equal to a real track under isSameAs.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String source;
    public String description;
    /**
     * Artist, album and year default to "" rather than null and are set after construction.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type;

    public AudioItem(String title, String source, String description, Type type) {
        this.title = title;
        this.source = source;
        // A null description becomes "", so readers need no null check.
        this.description = description != null ? description : "";
        this.type = type;
    }

    /**
     * The "no item" sentinel, compared by reference.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only downloadable tracks go into the audio cache; assets are local already and a live stream
     * never ends.
     */
    public boolean isCacheable() {
        return type == Type.URL;
    }

    public boolean hasShareableUrl() {
        return source != null && (source.startsWith("http://") || source.startsWith("https://"));
    }

    /**
     * The same track: the same source. The empty item is the same as no other item.
     */
    public boolean isSameAs(AudioItem other) {
        // Even EMPTY compared with itself gives false here; only areSame treats the same reference
        // as the same track.
        return other != null && this != EMPTY && other != EMPTY
                && source != null && source.equals(other.source);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls, or EMPTY with EMPTY, count as the same by reference.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The read order in createFromParcel must match this write order exactly.
        out.writeString(title);
        out.writeString(source);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so title, source and description are read in
            // write order. The type comes last in the parcel, so it is passed as null and set
            // below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
