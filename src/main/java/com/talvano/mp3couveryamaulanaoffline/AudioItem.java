/*
 * Holds one playlist entry's display texts, its uri and its StreamType. It answers the questions
 * the rest of the app asks: whether the entry is bundled, can be downloaded into the cache, or
 * lives outside the app. Two items count as the same when stream type, uri and title match;
 * description and the tag fields play no part. The Parcel form writes every field in a fixed
 * order, and the Parcel constructor reads them back in that same order.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist entry. The uri is the file name inside the playlist's asset folder for an ASSET,
 * and an http(s) url for a REMOTE file or a live STREAM. Parcelable so that screens can keep it
 * across recreation and hand it to services in an intent.
 */
public class AudioItem implements Parcelable {
    /**
     * Where the audio comes from: bundled with the app, a remote file, or a live stream.
     */
    public enum StreamType {
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String uri;
    /**
     * The constructor leaves the tag fields as empty strings, not null, but a parcel may still
     * carry null for them.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public String comment = "";
    public StreamType streamType;

    public AudioItem(String title, String description, String uri, StreamType streamType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.streamType = streamType;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        comment = in.readString();
        String type = in.readString();
        // The type travels as its enum name, with null for no type. A name that is not in
        // StreamType makes valueOf throw.
        streamType = type != null ? StreamType.valueOf(type) : null;
    }

    /**
     * A fresh item with empty texts, an empty uri and no stream type; it is the same as no real
     * item.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", null);
    }

    public boolean isAsset() {
        return streamType == StreamType.ASSET;
    }

    /**
     * Only remote files can be downloaded into the cache; a live stream has no end.
     */
    public boolean isCacheable() {
        return streamType == StreamType.REMOTE;
    }

    /**
     * True when the uri is a url that means something outside the app (a remote file or a stream).
     */
    public boolean isRemote() {
        return streamType == StreamType.REMOTE || streamType == StreamType.STREAM;
    }

    /**
     * Same kind, same uri and same title.
     */
    public boolean isSameAs(AudioItem other) {
        // Description and the tag fields are ignored, so items with equal kind, uri and title
        // match even when their tags differ. A null other gives false.
        return other != null && streamType == other.streamType && equal(uri, other.uri)
                && equal(title, other.title);
    }

    /**
     * True for an http:// or https:// uri, in any letter case.
     */
    static boolean isHttp(String uri) {
        String lower = uri.toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls count as the same item through a == b; a null and an item never do.
        return a == b || (a != null && a.isSameAs(b));
    }

    private static boolean equal(String a, String b) {
        // Two nulls are equal here, but null and "" are not.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(comment);
        // A missing type is written as null, which the Parcel constructor turns back into null.
        dest.writeString(streamType != null ? streamType.name() : null);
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
