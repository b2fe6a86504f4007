/*
 * Describes a playlist track and decides how it is played and compared. Source tells whether the
 * URL is an asset path, a live stream or a downloadable remote file. Callers such as AudioService
 * ask isAsset, isRemote and isCacheable instead of reading source. matches compares tracks by
 * source and URL, and the shared EMPTY placeholder never matches anything. The Parcelable methods
 * move items between components in a fixed field order.
 */
package com.mivorio.dev936288.app1072780;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its texts, its URL (a file name under the playlist's asset folder, or a
 * remote address) and the kind of source it plays from.
 */
public class AudioItem implements Parcelable {

    /** Where a track plays from, named in a playlist's track types array. */
    public enum Source {
        /** A file under the playlist's asset folder. */
        ASSET,
        /** A live stream: no end, no download, status read from the stream server. */
        STREAM,
        /** A remote file, which can be downloaded into the cache. */
        REMOTE;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The source a track type names; an unknown type is taken from the URL. */
        static Source forType(String type, String url) {
            // Type names are matched against the enum names without regard to case, so "stream"
            // and "STREAM" both pick STREAM.
            for (Source source : values()) {
                if (source.name().equalsIgnoreCase(type)) {
                    return source;
                }
            }
            // A URL containing "://" gives REMOTE; a plain relative name such as songs/a.mp3, or a
            // null URL, gives ASSET.
            return url != null && url.contains("://") ? REMOTE : ASSET;
        }
    }

    /**
     * empty() hands out this one instance, and matches excludes it by reference.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String url;
    /**
     * Items built with the no-argument constructor default to ASSET.
     */
    public Source source = Source.ASSET;

    public AudioItem() {
    }

    public AudioItem(String title, String description, String url, Source source) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
    }

    /** The item that stands for no track; it matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Played from the network: its URL is worth sharing. */
    public boolean isRemote() {
        // STREAM and REMOTE both count as remote here, while isCacheable accepts only REMOTE.
        return source != Source.ASSET;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A remote file that the offline cache can hold. */
    public boolean isCacheable() {
        return source == Source.REMOTE;
    }

    /** Same track: same source and URL. */
    public boolean matches(AudioItem other) {
        // If either side is EMPTY the result is false even when the fields agree, and a null URL
        // never matches anything.
        return other != null && other != EMPTY && this != EMPTY && source == other.source
                && url != null && url.equals(other.url);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // A null first argument gives false, and matches already handles a null second one.
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes must match the order of the reads in CREATOR.
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(url);
        // Source travels as its enum name and is restored with valueOf.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The four-argument constructor leaves source null until it is read back below.
            AudioItem item = new AudioItem(null, null, null, null);
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.url = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
