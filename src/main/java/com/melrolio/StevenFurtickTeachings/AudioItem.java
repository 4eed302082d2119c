package com.melrolio.StevenFurtickTeachings;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist: where its audio is (path), what to show for it, and what kind of
 * source it is (type). Built through {@link Builder}; passed between screens and services as a
 * Parcelable.
 * The kinds are ASSET (a file in the app's assets, under the playlist folder), FILE (a
 * file on the device), REMOTE (an audio file on a web server, which can be downloaded to the
 * cache) and STREAM (a live stream, which can only be played). The track types resource array
 * holds these names.
 */
public class AudioItem implements Parcelable {

    public enum ItemType {
        ASSET, FILE, REMOTE, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new Builder().build();

    public final String path;
    public final String title;
    public final String description;
    public final ItemType type;
    public final String artist;
    public final String album;
    public final String date;

    private AudioItem(final Builder builder) {
        path = builder.path;
        title = builder.title;
        description = builder.description;
        type = builder.type;
        artist = builder.artist;
        album = builder.album;
        date = builder.date;
    }

    /**
     * The one item that stands for "no item": empty path and title, so it is the same item as no
     * episode.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are null, or both point at the same audio (same path).
     */
    public static boolean sameItem(final AudioItem a, final AudioItem b) {
        return (a == b) || ((a != null) && a.isSameItem(b));
    }

    public boolean isSameItem(final AudioItem other) {
        return (other != null) && EqualityUtil.equal(path, other.path);
    }

    public boolean isAsset() {
        return type == ItemType.ASSET;
    }

    /**
     * @return Where an asset item sits in the app's assets: under the playlist's folder when one is set
     */
    public String assetPath(final String folder) {
        return ((folder != null) && (folder.length() > 0)) ? folder + "/" + path : path;
    }

    /**
     * Played from the device itself: nothing to fetch.
     */
    public boolean isLocal() {
        return (type == ItemType.ASSET) || (type == ItemType.FILE);
    }

    /**
     * A remote file, which the cache can download (a live stream cannot be).
     */
    public boolean isDownloadable() {
        return type == ItemType.REMOTE;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return EqualityUtil.equal(path, other.path) && EqualityUtil.equal(title, other.title)
                && EqualityUtil.equal(description, other.description) && (type == other.type)
                && EqualityUtil.equal(artist, other.artist) && EqualityUtil.equal(album, other.album)
                && EqualityUtil.equal(date, other.date);
    }

    @Override
    public int hashCode() {
        return (path != null) ? path.hashCode() : 0;
    }

    // ***************** Parcelable *****************

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(path);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString((type != null) ? type.name() : null);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(date);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final Builder builder = new Builder();
            builder.path = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            final String typeName = in.readString();
            builder.type = (typeName != null) ? ItemType.valueOf(typeName) : null;
            builder.artist = in.readString();
            builder.album = in.readString();
            builder.date = in.readString();
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };

    // ***************** Builder *****************

    public static class Builder {
        public String path = "";
        public String title = "";
        public String description = "";
        public ItemType type = ItemType.REMOTE;
        public String artist;
        public String album;
        public String date;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
