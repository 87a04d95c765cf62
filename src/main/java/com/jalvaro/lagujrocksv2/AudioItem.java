package com.jalvaro.lagujrocksv2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The track type array entry decides the source: a packaged asset, a file
 * on the device, a remote file or a live stream.
 */
public class AudioItem implements Parcelable
{
    public enum Source
    {
        ASSET, FILE, REMOTE, LIVE;

        public boolean isLive() { return this == LIVE; }

        /** The track type array entry, such as "asset" or "live", names the source. */
        static Source fromType(String type)
        {
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() { return EMPTY; }

    public boolean isRemote() { return source == Source.REMOTE || source == Source.LIVE; }

    /** Only remote files can be downloaded into the cache. */
    public boolean isCacheable() { return source == Source.REMOTE; }

    public boolean isAssetFile() { return source == Source.ASSET; }

    /** Surrounding blanks and trailing slashes do not make another address. */
    public static String normalizeUri(String uri)
    {
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** Two items are the same track when both exist and their addresses agree. */
    public static boolean isSameItem(AudioItem a, AudioItem b)
    {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return source == other.source
                && ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(description, other.description);
    }

    @Override
    public int hashCode()
    {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(source.name());
    }

    private AudioItem(Parcel in)
    {
        this(in.readString(), in.readString(), null, null);
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        source = Source.valueOf(in.readString());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in) { return new AudioItem(in); }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
