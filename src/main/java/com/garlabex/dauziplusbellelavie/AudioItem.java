/*
 * Holds the metadata of one track and answers what the player and the cache code ask of it: where
 * the track comes from, whether it can be cached, and whether two items are the same track. Both
 * constructors turn every missing string into the empty string and a missing type into one derived
 * from the uri, so no field is ever null. matches compares only uris, while equals and hashCode
 * use all seven fields. writeToParcel and CREATOR write and read the same seven fields in one
 * fixed order.
 */
package com.garlabex.dauziplusbellelavie;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Items are immutable, so the same instance can be shared by the
 * activity, the player service and background tasks. It is Parcelable (and deliberately not
 * Serializable, which would make {@code Intent.putExtra(String, item)} ambiguous).
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, parsed from the {@code *_track_types} resource strings.
     */
    public enum TrackType {

        /**
         * A file packaged under the playlist's asset folder.
         */
        ASSET,

        /**
         * An audio file at an http(s) address; it can be downloaded to the cache.
         */
        FILE,

        /**
         * A live stream; it is never downloaded, and its station page gives the track info.
         */
        STREAM,

        /**
         * An RSS feed address. Expanding the playlist replaces it by the feed's episodes.
         */
        PODCAST;

        /**
         * Only STREAM counts; the player uses this to refuse seeking, to report no duration and to
         * stop instead of advancing when the track ends.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Parses a type string, ignoring case and surrounding blanks. An empty or unknown type
         * gives FILE for an http(s) uri and ASSET for anything else.
         */
        public static TrackType parse(final String type, final String uri) {
            // Locale.US keeps the lowercasing the same whatever the device language; for example,
            // " Stream " becomes "stream" and gives STREAM.
            final String t = type == null ? "" : type.trim().toLowerCase(Locale.US);
            if ("asset".equals(t)) {
                return ASSET;
            } else if ("file".equals(t)) {
                return FILE;
            } else if ("stream".equals(t)) {
                return STREAM;
            } else if ("podcast".equals(t)) {
                return PODCAST;
            }
            return isWebUri(uri) ? FILE : ASSET;
        }
    }

    /**
     * The shared placeholder returned by {@link #empty()}.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", TrackType.ASSET);

    /**
     * These are never null: a missing value is the empty string.
     */
    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;

    /**
     * Never null. A null type given to a constructor is derived from the uri as in
     * {@link TrackType#parse(String, String)}.
     */
    public final TrackType trackType;

    public AudioItem(final String uri, final String title, final String description, final String artist,
                     final String album, final String year, final TrackType trackType) {
        // Because every field goes through nonNull, equals, hashCode and the Parcel code call
        // methods on the fields without null checks.
        this.uri = nonNull(uri);
        this.title = nonNull(title);
        this.description = nonNull(description);
        this.artist = nonNull(artist);
        this.album = nonNull(album);
        this.year = nonNull(year);
        // The derivation uses the already normalised uri, so a null type with a null uri gives
        // ASSET.
        this.trackType = trackType != null ? trackType : TrackType.parse(null, this.uri);
    }

    /**
     * Artist, album and year are left empty.
     */
    public AudioItem(final String uri, final String title, final String description, final TrackType trackType) {
        this(uri, title, description, "", "", "", trackType);
    }

    /**
     * A shared, immutable item with every field empty. No real track matches it.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True for a network address that can be downloaded to the cache. Assets never are; live
     * streams are, by this test, so callers add {@code !trackType.isLiveStream()} themselves.
     */
    public boolean isRemote() {
        return trackType != TrackType.ASSET && hasWebUri();
    }

    /**
     * True when the uri is an http or https address, worth showing in share text.
     */
    public boolean hasWebUri() {
        return isWebUri(uri);
    }

    /**
     * True when the uri names a file under the playlist's asset folder.
     */
    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * True when other stands for the same track, going by the uri. Items from different copies of
     * a playlist match. Null and {@link #empty()} never match.
     */
    public boolean matches(final AudioItem other) {
        // The length test is what stops two empty items, empty() among them, from matching each
        // other.
        return other != null
                && uri.length() > 0
                && uri.equals(other.uri);
    }

    /**
     * Null-safe identity: the same instance, or two items with all fields equal. Two nulls are
     * the same.
     */
    public static boolean areSame(final AudioItem a, final AudioItem b) {
        return a == b || (a != null && a.equals(b));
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
        // Compares the same seven fields that hashCode mixes, so equal items always have equal
        // hashes.
        return trackType == other.trackType
                && uri.equals(other.uri)
                && title.equals(other.title)
                && description.equals(other.description)
                && artist.equals(other.artist)
                && album.equals(other.album)
                && year.equals(other.year);
    }

    @Override
    public int hashCode() {
        // Folds the fields in with the usual multiplier of 31; int overflow only wraps around,
        // which is harmless for a hash.
        int h = uri.hashCode();
        h = 31 * h + title.hashCode();
        h = 31 * h + description.hashCode();
        h = 31 * h + artist.hashCode();
        h = 31 * h + album.hashCode();
        h = 31 * h + year.hashCode();
        h = 31 * h + trackType.hashCode();
        return h;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field; the type goes by name. {@link #CREATOR} reads them back in this order.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type goes by name rather than ordinal, so the reading side depends on enum names,
        // not on their order.
        dest.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

        @Override
        public AudioItem createFromParcel(final Parcel source) {
            final String uri = source.readString();
            final String title = source.readString();
            final String description = source.readString();
            final String artist = source.readString();
            final String album = source.readString();
            final String year = source.readString();
            // Read back in exactly the order writeToParcel used; a changed order would shift every
            // field into the wrong slot.
            final String type = source.readString();
            // An unknown name leaves the type null, and the constructor derives it from the uri.
            TrackType trackType = null;
            if (type != null) {
                try {
                    // valueOf is case sensitive and throws for a name that is not in this enum.
                    trackType = TrackType.valueOf(type);
                } catch (IllegalArgumentException iae) {
                    trackType = null;
                }
            }
            return new AudioItem(uri, title, description, artist, album, year, trackType);
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };

    private static String nonNull(final String s) {
        // Keeps the constructor's guarantee that no field is null.
        return s != null ? s : "";
    }

    /**
     * True for an http:// or https:// address, in any case.
     */
    private static boolean isWebUri(final String uri) {
        if (uri == null) {
            return false;
        }
        final String u = uri.trim().toLowerCase(Locale.US);
        return u.startsWith("http://") || u.startsWith("https://");
    }
}
