/*
 * Holds a track's display fields and its source, and classifies the source from the uri string
 * alone. Type.parse reads feed values leniently. The Parcel round trip keeps every field, so items
 * can travel in intent extras such as the player's broadcasts. matches and isSame compare only uri
 * and title.
 */
package com.dalmetix.guided.mp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: an episode of a podcast feed, a file or a live stream.
 * The kind of source follows from the uri: http(s) is remote, "/" or "file:" a local file,
 * a name without a scheme an asset under the playlist's audio folder.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Kind of track, as written in a feed's track types array ("file", "live" or "podcast").
	 */
	public enum Type
	{
		FILE, LIVE, PODCAST;

		public boolean isLive()
		{
			return this == LIVE;
		}

		static Type parse(String value)
		{
			for (Type type : values())
			{
				// Matching trims and ignores case, so " Live " gives LIVE; null, empty or unknown
				// text falls back to FILE.
				if (type.name().equalsIgnoreCase((value == null) ? "" : value.trim()))
				{
					return type;
				}
			}
			return FILE;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String pubDate;
	/** Duration in seconds, 0 when unknown. */
	public int duration;
	public String artist;
	public String album;
	public Type type = Type.FILE;

	AudioItem(String uri, String title, String description, Type type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * @return an item standing for "no track", with empty strings instead of nulls.
	 */
	public static AudioItem empty()
	{
		return new AudioItem("", "", "", Type.FILE);
	}

	public boolean isRemote()
	{
		return (uri != null) && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
	}

	public boolean isLocalFile()
	{
		return (uri != null) && (uri.startsWith("/") || uri.regionMatches(true, 0, "file:", 0, 5));
	}

	public boolean isAsset()
	{
		return (uri != null) && (uri.length() > 0) && !uri.contains(":") && !uri.startsWith("/");
	}

	/**
	 * @return true if the other item is the same track (same uri and title).
	 */
	public boolean matches(AudioItem other)
	{
		return (other != null) && equal(uri, other.uri) && equal(title, other.title);
	}

	/**
	 * @return true if both are null or both are the same track.
	 */
	public static boolean isSame(AudioItem a, AudioItem b)
	{
		// Two nulls match by the identity test, and a null against a non-null is false in either
		// order.
		return (a == b) || ((a != null) && a.matches(b));
	}

	private static boolean equal(String a, String b)
	{
		return (a == null) ? (b == null) : a.equals(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The write order must match the reads in CREATOR; Parcel's writeString and readString
		// carry nulls through.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(pubDate);
		out.writeInt(duration);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// The type given here is replaced by the one read last; the three strings are read in
			// argument order, which Java evaluates left to right.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.FILE);
			item.pubDate = in.readString();
			item.duration = in.readInt();
			item.artist = in.readString();
			item.album = in.readString();
			// valueOf needs the exact constant name that writeToParcel wrote, unlike the lenient
			// Type.parse.
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
