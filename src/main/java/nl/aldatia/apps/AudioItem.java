/*
 * Describes one playable track and carries it between components as a Parcelable. The Type decides
 * how a track is reached: isAsset, hasShareableUrl and isDownloadable build on each other.
 * isSameAs and areSame compare tracks by address and type only. The tag fields are plain public
 * fields, left null until someone sets them.
 */
package nl.aldatia.apps;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where its audio is, what it is called, and what kind of track it is.
 * Album, artist and year are filled from the file's tags when a track-info lookup reads them.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track that the playlist resources name, by the words in the track types
     * arrays: "asset", "file", "stream" and "playlist".
     */
    public enum Type {
        /** An audio file in the app's assets, under the playlist's audio folder. */
        ASSET,
        /** An audio file on a web server, which can be downloaded. */
        FILE,
        /** A live stream, which has no end and cannot be downloaded. */
        STREAM,
        /** An .m3u file that expands into several tracks. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Reads a word of the track types arrays. An unknown or missing word counts as a file.
         */
        public static Type fromName(String name) {
            if (name != null) {
                for (Type type : values()) {
                    // The match ignores case and trims the word: " Stream " gives STREAM, while
                    // "podcast", "" and null give FILE.
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return FILE;
        }
    }

    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        // A null type is stored as FILE, the same default that fromName uses.
        this.type = type != null ? type : Type.FILE;
    }

    /**
     * A new item with no audio: it matches no real track.
     */
    public static AudioItem empty() {
        // All strings are empty rather than null, so callers can read them without null checks.
        return new AudioItem("", "", "", Type.FILE);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * True for an item whose audio is reached by an http or https address, so the address means
     * something to whoever it is shared with.
     */
    public boolean hasShareableUrl() {
        return !isAsset() && url != null
                && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * True for a track whose audio can be saved to the download cache: a web address that is not
     * a live stream.
     */
    public boolean isDownloadable() {
        return hasShareableUrl() && !type.isLiveStream();
    }

    /**
     * Two items are the same track when they have the same address and kind.
     */
    public boolean isSameAs(AudioItem other) {
        // Title, description and tags are ignored, so a retagged copy of a track is still the same
        // track.
        return other != null && type == other.type && TextUtils.equals(url, other.url);
    }

    /**
     * Like isSameAs, for items that may be null: two nulls are the same, a null and an item are
     * not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls and the same object. A null a with a non-null b is false, and a
        // non-null a with a null b is false through isSameAs.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The read order in CREATOR must match this write order exactly, field for field.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type travels by its constant name and comes back through valueOf, so an item reads
        // back only while that constant exists.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String url = in.readString();
            String title = in.readString();
            String description = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String year = in.readString();
            // The constructor takes only four values, so album, artist and year are set
            // afterwards.
            AudioItem item = new AudioItem(url, title, description, Type.valueOf(in.readString()));
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
