/*
 * Holds an ordered track list with a current position and play settings, which screens and the
 * player share on the main thread. PlaylistExpander turns a feed's resource arrays into a
 * Playlist, fetching any RSS feed and taking its channel metadata. PlaylistStore writes a Playlist
 * to a JSON file in the app's files and reads it back. Both nested classes keep a volatile state
 * that a cancel from another thread can set and that their loops check. next and previous only
 * move currentIndex, and they wrap only in ALL_TRACKS mode.
 */
package com.dalmetix.guided.mp3;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of one feed with the feed's metadata, the current track and the play settings.
 * Built by a {@link PlaylistExpander}, kept in the app's files by a {@link PlaylistStore}.
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

	/** MANUAL keeps the tracks in the order given. */
	public enum SortMode { MANUAL }

	public enum AdvanceReason { MANUAL }

	/**
	 * Compared by isSame; its text before the first slash also becomes classNameFragment.
	 */
	public String id;
	public String title;
	public String author;
	public String description;
	public String link;
	public String imageUrl;
	/** Folder of asset items, put before their uri when not empty. */
	public String audioFolder;
	/** The detail (episode) screen's class name, and a part that every screen of the feed contains. */
	public String className;
	public String classNameFragment;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
	/** State of the player on this playlist. */
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Always -1 or a valid index: setCurrentIndex maps anything else to -1, and next and previous
	 * only land on existing slots.
	 */
	private int currentIndex = -1;

	private Playlist(String id, String title, String className)
	{
		this.id = id;
		this.title = title;
		this.className = className;
		// Ids start with the feed's list screen, e.g. "Podcast32247/...", which its episode screen contains too.
		int slash = (id != null) ? id.indexOf('/') : -1;
		// With no slash, or a slash at position 0, this falls back to className; String.valueOf
		// turns a null className into the text "null".
		classNameFragment = (slash > 0) ? id.substring(0, slash) : String.valueOf(className);
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return (index >= 0) && (index < items.size());
	}

	/**
	 * @return the item at the index, or null when the index is out of range.
	 */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	/**
	 * @return the current index, -1 when no track is current.
	 */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		// Out-of-range input, including -1, clears the current track instead of throwing.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index)
	{
		// When no track is current, an input of -1 still gives false.
		return (currentIndex >= 0) && (index == currentIndex);
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// Returns the first item for which AudioItem.matches holds, or -1.
			if (items.get(i).matches(item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		// A null uri never enters the loop, so the result is -1.
		for (int i = 0; (uri != null) && (i < items.size()); i++)
		{
			if (uri.equals(items.get(i).uri))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track; past the last track only when all tracks repeat.
	 * @return true if the current track changed.
	 */
	public boolean next(AdvanceReason reason)
	{
		// From -1 the next index is 0. With 3 items and current 2, OFF or ONE_TRACK returns false
		// and keeps 2, while ALL_TRACKS wraps to 0. An empty list never changes.
		int index = currentIndex + 1;
		if (index >= items.size())
		{
			if ((repeatMode != RepeatMode.ALL_TRACKS) || items.isEmpty())
			{
				return false;
			}
			index = 0;
		}
		currentIndex = index;
		return true;
	}

	/**
	 * Moves to the previous track; before the first one only when all tracks repeat.
	 * @return true if the current track changed.
	 */
	public boolean previous()
	{
		// From 0 or -1, ALL_TRACKS wraps to the last item; the other modes return false and leave
		// the index unchanged.
		int index = currentIndex - 1;
		if (index < 0)
		{
			if ((repeatMode != RepeatMode.ALL_TRACKS) || items.isEmpty())
			{
				return false;
			}
			index = items.size() - 1;
		}
		currentIndex = index;
		return true;
	}

	/**
	 * @return true if the other playlist has the same id.
	 */
	public boolean isSame(Playlist other)
	{
		// Two playlists whose ids are null never count as the same.
		return (other != null) && (id != null) && id.equals(other.id);
	}

	/**
	 * Playlists are shared by the screens and the player without locks, so they are used on the main thread.
	 */
	public static void checkState()
	{
		// Throws unless the caller runs on the main looper's thread.
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			throw new IllegalStateException("Playlist used off the main thread");
		}
	}

	/**
	 * @return true if a track of the arrays is a podcast feed (type "podcast" with a file), which must be fetched.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		// Stops at the shorter array. A podcast entry with an empty file does not count.
		for (int i = 0; (i < types.length) && (i < files.length); i++)
		{
			if ((AudioItem.Type.parse(types[i]) == AudioItem.Type.PODCAST) && (files[i].length() > 0))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads and saves one playlist as JSON in the app's files, with the time it was saved.
	 */
	public static class PlaylistStore
	{
		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile, so a state written on one thread is seen by another thread that polls it.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/** When the playlist was saved, in milliseconds since 1970. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistStore()
		{
		}

		public PlaylistStore(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isPending()
		{
			return state == LoadState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoadState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		public boolean isFailed()
		{
			return state == LoadState.FAILED;
		}

		/**
		 * CANCELLED sticks: a cancelled operation never ends as DONE or FAILED.
		 */
		private void finish(LoadState end)
		{
			if (state != LoadState.CANCELLED)
			{
				state = end;
			}
		}

		/**
		 * Reads the file; a file that is not a saved playlist leaves the store failed.
		 * @throws java.io.FileNotFoundException if there is no such file.
		 */
		public void load(Context context, String filename) throws IOException
		{
			// Set unconditionally, so a new load clears an earlier cancel.
			state = LoadState.RUNNING;
			InputStream in = context.openFileInput(filename);
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// read returns -1 at the end of the file, which ends the loop.
				for (int n = in.read(buffer); n > 0; n = in.read(buffer))
				{
					bytes.write(buffer, 0, n);
				}
				// The keys timestamp, id, repeatMode, playbackOrder and items are required, as are
				// each item's uri and type. A missing key raises JSONException and an unknown enum
				// name raises IllegalArgumentException; both leave the store FAILED. Absent
				// optional keys load as null.
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				playlist = new Playlist(json.getString("id"), json.optString("title", null), json.optString("className", null));
				playlist.author = json.optString("author", null);
				playlist.description = json.optString("description", null);
				playlist.link = json.optString("link", null);
				playlist.imageUrl = json.optString("imageUrl", null);
				playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				playlist.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject object = array.getJSONObject(i);
					AudioItem item = new AudioItem(object.getString("uri"), object.optString("title", null), object.optString("description", null), AudioItem.Type.valueOf(object.getString("type")));
					item.pubDate = object.optString("pubDate", null);
					// An absent duration loads as 0.
					item.duration = object.optInt("duration");
					item.artist = object.optString("artist", null);
					item.album = object.optString("album", null);
					playlist.items.add(item);
				}
				finish(LoadState.DONE);
			}
			catch (JSONException | IllegalArgumentException e)
			{
				e.printStackTrace();
				finish(LoadState.FAILED);
			}
			finally
			{
				// The stream is closed on every path, including parse failures.
				in.close();
			}
		}

		/**
		 * @return the playlist loaded, or the one given to be saved.
		 */
		public Playlist toPlaylist(Context context)
		{
			return playlist;
		}

		public void save(Context context, String filename) throws IOException
		{
			state = LoadState.RUNNING;
			try
			{
				// Records the time of this save, not the age of the feed.
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("title", playlist.title)
						.put("className", playlist.className).put("author", playlist.author).put("description", playlist.description)
						.put("link", playlist.link).put("imageUrl", playlist.imageUrl).put("repeatMode", playlist.repeatMode.name())
						.put("playbackOrder", playlist.playbackOrder.name());
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					// Enums are written by name so that load can read them back with valueOf.
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
							.put("pubDate", item.pubDate).put("duration", item.duration).put("artist", item.artist)
							.put("album", item.album).put("type", item.type.name()));
				}
				// MODE_PRIVATE replaces any earlier file with this name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(json.put("items", array).toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
				finish(LoadState.DONE);
			}
			catch (JSONException e)
			{
				// A JSON error marks the store FAILED and is then raised as an IOException, so
				// callers handle a single exception type.
				finish(LoadState.FAILED);
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist from a feed's track arrays. A track of type "podcast" is an RSS 2.0 feed:
	 * it is fetched and each of its items with an enclosure becomes a track, and its channel fills
	 * the playlist's metadata. Any other track becomes one item.
	 */
	public static class PlaylistExpander
	{
		public String id;
		public String title;
		public String author;
		public String description;
		public String link;
		public String imageUrl;
		public SortMode sortMode = SortMode.MANUAL;
		public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String detailActivityClassName;

		/**
		 * Private and volatile, so a cancel from another thread stops the loops in addTracks and
		 * readRss.
		 */
		private volatile PlaylistStore.LoadState state = PlaylistStore.LoadState.PENDING;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		/**
		 * An empty builder for a screen; its fields are set by the caller.
		 */
		public PlaylistExpander(Context context)
		{
		}

		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		public boolean isPending()
		{
			return state == PlaylistStore.LoadState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistStore.LoadState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == PlaylistStore.LoadState.CANCELLED;
		}

		public void cancel()
		{
			state = PlaylistStore.LoadState.CANCELLED;
		}

		private void setState(PlaylistStore.LoadState newState)
		{
			// CANCELLED and FAILED stick, while PENDING and DONE can still move to RUNNING for
			// another batch.
			if (!isCancelled() && (state != PlaylistStore.LoadState.FAILED))
			{
				state = newState;
			}
		}

		public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes), resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// Arrays are read by index. When the titles, descriptions or types array is shorter,
			// the missing entries are null, and a missing type is parsed from null.
			setState(PlaylistStore.LoadState.RUNNING);
			// The loop ends on a cancel or after a failed feed, because both leave the state other
			// than RUNNING.
			for (int i = 0; (i < files.length) && isRunning(); i++)
			{
				AudioItem.Type type = AudioItem.Type.parse((i < types.length) ? types[i] : null);
				if (type != AudioItem.Type.PODCAST)
				{
					items.add(new AudioItem(files[i], (i < titles.length) ? titles[i] : null, (i < descriptions.length) ? descriptions[i] : null, type));
					continue;
				}
				try
				{
					readFeed(files[i]);
				}
				catch (IOException | XmlPullParserException e)
				{
					e.printStackTrace();
					// One unreadable feed fails the whole build.
					setState(PlaylistStore.LoadState.FAILED);
				}
			}
			return this;
		}

		/**
		 * @return the playlist, or null if a feed could not be read.
		 */
		public Playlist build()
		{
			// A failed read returns null. A cancelled one still returns the tracks gathered so
			// far, because setState leaves CANCELLED in place.
			if (state == PlaylistStore.LoadState.FAILED)
			{
				return null;
			}
			setState(PlaylistStore.LoadState.DONE);
			Playlist playlist = new Playlist(id, title, detailActivityClassName);
			playlist.author = author;
			playlist.description = description;
			playlist.link = link;
			playlist.imageUrl = imageUrl;
			playlist.repeatMode = repeatMode;
			playlist.playbackOrder = playbackOrder;
			// The playlist gets its own list holding the same AudioItem objects.
			playlist.items.addAll(items);
			return playlist;
		}

		private void readFeed(String url) throws IOException, XmlPullParserException
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				XmlPullParser parser = Xml.newPullParser();
				// With namespaces off, prefixed tags keep names such as "itunes:duration", which
				// readRss compares literally.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				// A null encoding lets the parser detect the encoding from the document.
				parser.setInput(connection.getInputStream(), null);
				readRss(parser);
			}
			finally
			{
				connection.disconnect();
			}
		}

		private void readRss(XmlPullParser parser) throws IOException, XmlPullParserException
		{
			// The first tag must be rss; any other tag, or a document with no tags, is rejected.
			if ((parser.nextTag() != XmlPullParser.START_TAG) || !"rss".equals(parser.getName()))
			{
				throw new XmlPullParserException("Not an RSS feed");
			}
			// Episodes are held apart and joined to items only after the loop. This way the
			// channel title and author, wherever they appear in the feed, reach every episode.
			List<AudioItem> episodes = new ArrayList<AudioItem>();
			String channelTitle = null, channelAuthor = null, channelDescription = null, channelLink = null, channelImage = null;
			AudioItem item = null;
			boolean inImage = false;
			// Stops early on a cancel; the episodes read so far are still added.
			for (int event = parser.next(); (event != XmlPullParser.END_DOCUMENT) && isRunning(); event = parser.next())
			{
				String name = parser.getName();
				if (event == XmlPullParser.END_TAG)
				{
					if ("item".equals(name))
					{
						// An item without an enclosure url is dropped.
						if ((item != null) && (item.uri != null))
						{
							episodes.add(item);
						}
						item = null;
					}
					// Leaving the image element lets the following tags count as channel fields
					// again.
					inImage = inImage && !"image".equals(name);
				}
				else if (event != XmlPullParser.START_TAG)
				{
					continue;
				}
				else if ("item".equals(name))
				{
					item = new AudioItem(null, null, null, AudioItem.Type.FILE);
				}
				else if ("image".equals(name))
				{
					inImage = true;
				}
				else if (inImage)
				{
					// Inside image only url is read, so the image's own title and link never
					// replace the channel's.
					if ("url".equals(name))
					{
						channelImage = parser.nextText().trim();
					}
				}
				else if ("enclosure".equals(name) && (item != null))
				{
					// Only the url attribute is kept; a second enclosure in the same item replaces
					// the first.
					item.uri = parser.getAttributeValue(null, "url");
				}
				else if ("itunes:image".equals(name) && (item == null) && (channelImage == null))
				{
					// A channel-level itunes:image is used only when no image has been found yet;
					// a later image url still overwrites it.
					channelImage = parser.getAttributeValue(null, "href");
				}
				else if (item != null)
				{
					if ("title".equals(name))
					{
						item.title = parser.nextText().trim();
					}
					else if ("description".equals(name))
					{
						item.description = parser.nextText().trim();
					}
					else if ("pubDate".equals(name))
					{
						item.pubDate = parser.nextText().trim();
					}
					else if ("itunes:duration".equals(name))
					{
						item.duration = seconds(parser.nextText());
					}
					else if ("itunes:author".equals(name))
					{
						item.artist = parser.nextText().trim();
					}
				}
				else if ("title".equals(name))
				{
					// Reached only outside any item, so these tags are channel fields.
					channelTitle = parser.nextText().trim();
				}
				else if ("description".equals(name))
				{
					channelDescription = parser.nextText().trim();
				}
				else if ("link".equals(name))
				{
					channelLink = parser.nextText().trim();
				}
				else if ("itunes:author".equals(name))
				{
					channelAuthor = parser.nextText().trim();
				}
			}
			for (AudioItem episode : episodes)
			{
				// Every episode's album becomes the channel title, null if the feed has none. The
				// artist falls back to the channel author only when the item had no itunes:author.
				episode.album = channelTitle;
				if (episode.artist == null)
				{
					episode.artist = channelAuthor;
				}
			}
			items.addAll(episodes);
			// Only values the feed supplied overwrite the builder's fields, so across several
			// feeds the last feed read wins.
			if (channelTitle != null)
			{
				title = channelTitle;
			}
			if (channelAuthor != null)
			{
				author = channelAuthor;
			}
			if (channelDescription != null)
			{
				description = channelDescription;
			}
			if (channelLink != null)
			{
				link = channelLink;
			}
			if (channelImage != null)
			{
				imageUrl = channelImage;
			}
		}

		/**
		 * @return seconds of an itunes:duration ("SS", "MM:SS" or "HH:MM:SS"), 0 if unreadable.
		 */
		private static int seconds(String text)
		{
			int seconds = 0;
			try
			{
				for (String part : text.trim().split(":"))
				{
					// Each part multiplies the running total by 60 and adds itself: "1:02:03"
					// gives (1*60+2)*60+3 = 3723. Empty or non-numeric text gives 0.
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			}
			catch (NumberFormatException e)
			{
				return 0;
			}
			return seconds;
		}
	}
}
