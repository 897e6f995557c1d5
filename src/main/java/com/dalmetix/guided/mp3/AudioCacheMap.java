/*
 * Keeps the cache state per key in a concurrent map. An entry is created on the first write, and
 * reading an unknown key returns an empty CacheItem without adding one. Writers synchronize on the
 * map object, so compound updates such as setProgress with a status, merge, read and write never
 * interleave with another writer. read and write define the binary file format that the loader and
 * saver services use. statusListener hears each real status change.
 */
package com.dalmetix.guided.mp3;

import android.net.Uri;
import android.os.Environment;

import com.dalmetix.guided.mp3.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: one entry per URL with status, downloaded flag, file path and play position.
 */
public class AudioCacheMap
{
	/** Told the outcome of a file deletion made by the map. */
	public interface FileDeleteListener
	{
		void onFileDeleted(String key, String filePath, boolean isOK);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * ConcurrentHashMap lets the unsynchronized getters read while a synchronized writer changes
	 * entries; it rejects null keys, which is why every setter checks for null first.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public FileDeleteListener deleteListener;

	public StatusListener statusListener;

	public AudioCacheMap(FileDeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/** @return the entry for the key, created if missing */
	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public boolean isTracked(String key)
	{
		// The null check is needed because ConcurrentHashMap.containsKey throws on a null key.
		return key != null && items.containsKey(key);
	}

	/** @return the entry for the key, or an empty item */
	public CacheItem getItem(String key)
	{
		CacheItem item = key == null ? null : items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public CacheStatus getStatus(String key)
	{
		return getItem(key).status;
	}

	public synchronized void setStatus(String key, CacheStatus status)
	{
		if (key != null)
		{
			CacheItem item = obtain(key);
			// Setting the status it already has does nothing and does not notify; the listener
			// runs while the map's lock is held.
			if (item.status != status)
			{
				item.status = status;
				if (statusListener != null)
				{
					statusListener.onStatusChanged(key, status);
				}
			}
		}
	}

	/** @return the saved play position of the key (0 if none) */
	public int getProgress(String key)
	{
		return getItem(key).progress;
	}

	public synchronized void setProgress(String key, int progress)
	{
		if (key != null)
		{
			obtain(key).progress = progress;
		}
	}

	public synchronized void setProgress(String key, int progress, CacheStatus status)
	{
		// Both steps run under a single hold of the lock, so no other writer runs between them.
		setProgress(key, progress);
		setStatus(key, status);
	}

	/** @return true if the key is flagged as downloaded */
	public boolean isCached(String key)
	{
		return getItem(key).downloaded;
	}

	public synchronized void setDownloaded(String key, boolean isDownloaded)
	{
		if (key != null)
		{
			obtain(key).downloaded = isDownloaded;
		}
	}

	/** @return the file path of the key (empty if none) */
	public String getFilePath(String key)
	{
		return getItem(key).fileName;
	}

	public synchronized void setFilePath(String key, String filePath)
	{
		if (key != null)
		{
			obtain(key).fileName = filePath;
		}
	}

	/** @return the folder the downloads go to */
	public String getDirectory()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getPath();
	}

	/** @return a path in the download folder for the URL, distinct per URL */
	public String createFilePath(String url)
	{
		String name = Uri.parse(url).getLastPathSegment();
		name = (name == null ? "" : name).replaceAll("[^\\w.-]", "_");
		// The URL's hash in hex plus an underscore goes in front, so files with the same name from
		// different URLs get different paths; a URL with no path segment gets only that prefix.
		return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
	}

	/**
	 * Takes over the entries of another map: its status, file (with its flag) and position win
	 * where set. A downloaded file of this map that the other map's file replaces is deleted.
	 */
	public synchronized void merge(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			final String key = entry.getKey();
			CacheItem from = entry.getValue();
			CacheItem to = obtain(key);
			// Only an entry of the other map that has a file path hands over its path and flag; an
			// empty path there leaves this entry's file alone.
			if (from.fileName.length() > 0)
			{
				// The old file is deleted only when it was flagged downloaded and the path really
				// changes. The deletion runs as a task, and deleteListener is looked up when the
				// task reports, not when merge runs.
				if (to.downloaded && !from.fileName.equals(to.fileName))
				{
					final String oldPath = to.fileName;
					new FileDeleteTask(new FileDeleteTask.DeleteCallback()
					{
						@Override
						public void onResult(boolean isOK)
						{
							if (deleteListener != null)
							{
								deleteListener.onFileDeleted(key, oldPath, isOK);
							}
						}
					}).execute(oldPath);
				}
				to.fileName = from.fileName;
				to.downloaded = from.downloaded;
			}
			// NONE and a position of zero count as unset, so they never overwrite a value held
			// here.
			if (from.status != CacheStatus.NONE)
			{
				to.status = from.status;
			}
			if (from.progress > 0)
			{
				to.progress = from.progress;
			}
		}
	}

	/** Writes all entries to the stream. */
	synchronized void write(DataOutputStream out) throws IOException
	{
		// Format: an int count, then for each entry the key, the status name, the flag, the file
		// path and the position as an int, strings in modified UTF-8; read must follow the same
		// order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.fileName);
			out.writeInt(item.progress);
		}
	}

	/** Reads the entries written by write into this map. */
	synchronized void read(DataInputStream in) throws IOException
	{
		// Entries go through obtain, so reading into a non-empty map overwrites the keys it reads
		// and keeps the rest; a count of zero or less reads nothing.
		for (int count = in.readInt(); count > 0; count--)
		{
			CacheItem item = obtain(in.readUTF());
			// valueOf throws IllegalArgumentException for a name CacheStatus does not have, and
			// the entries read before it stay in the map.
			item.status = CacheStatus.valueOf(in.readUTF());
			item.downloaded = in.readBoolean();
			item.fileName = in.readUTF();
			item.progress = in.readInt();
		}
	}
}
