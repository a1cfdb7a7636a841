/*
 * Holds one playlist track's text fields and kind, and classifies its URI. http and https count as
 * remote, and a non-empty relative path with no scheme counts as a bundled asset. It travels
 * between components as a Parcelable, and isSameItem compares tracks by normalized URI alone.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled file (a path under the playlist's assets folder), a local
 * file, or an http(s) URL, possibly a live stream.
 */
public class AudioItem implements Parcelable {
    /** A track's kind, as the track types array names it. */
    public enum Type {
        FILE, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * empty() returns this one shared instance, whose fields are not final.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    String uri;
    String title;
    String description;
    String contributors;
    String producers;
    String authors;
    Type type;

    /**
     * contributors, producers and authors stay null until set.
     */
    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /** The same track: both URIs match once normalized, ignoring case. */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    static String normalizeUri(String uri) {
        return uri == null ? "" : Uri.decode(uri.trim());
    }

    boolean isRemote() {
        // A null URI, or one without a scheme, has a null scheme and is not remote; file: and
        // content: URIs are not remote either.
        String scheme = uri == null ? null : Uri.parse(uri).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    boolean isWebLink() {
        return isRemote();
    }

    /** A bundled file: a relative path with no scheme. */
    boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.startsWith("/") && Uri.parse(uri).getScheme() == null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectEquals.areEqual(uri, other.uri) && ObjectEquals.areEqual(title, other.title)
                && ObjectEquals.areEqual(description, other.description)
                && ObjectEquals.areEqual(contributors, other.contributors)
                && ObjectEquals.areEqual(producers, other.producers)
                && ObjectEquals.areEqual(authors, other.authors) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Only the URI is hashed; equal items have equal URIs, so this agrees with equals.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel; the type is written as its enum name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(contributors);
        out.writeString(producers);
        out.writeString(authors);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is read last, after the three nullable strings, and turned back into the
            // enum with valueOf.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.contributors = in.readString();
            item.producers = in.readString();
            item.authors = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
