/*
 * Keeps the cache state of audio uris in a LinkedHashMap in access order. Reading an entry makes
 * it the most recently used, and an insert past maxSize evicts the least recently used entry,
 * deleting its saved file and reporting to deleteCallback. Mutators create a missing entry on
 * demand through item, all access to items happens under the map's own monitor, and setStatus
 * tells statusListener outside that lock. write saves the entries in their current order and read
 * rebuilds them in that order, so the eviction order survives a round trip.
 */
package com.talrora;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map of uri to CacheItem holding at most maxSize entries, the least recently used first out. An
 * evicted entry's saved file is deleted. It is written to and read from a JSON file.
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onFileDeleted(String key, String path, boolean success);
	}

	/**
	 * With maxSize 0, any entry put into EMPTY is evicted at once. setStatus on it stores and
	 * drops the item in the same put, so getItem keeps returning a fresh empty item.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public DeleteCallback deleteCallback;
	public CacheListener.StatusListener statusListener;

	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int maxSize, DeleteCallback deleteCallback)
	{
		this.maxSize = maxSize;
		this.deleteCallback = deleteCallback;
		// The third constructor argument, true, selects access order: get and put move an entry to
		// the end, while containsKey does not.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// removeEldestEntry runs after each put. With maxSize 3, a fourth distinct uri
				// makes size 4 and evicts the entry touched longest ago; a put that finds the uri
				// already present does not grow size and evicts nothing.
				if (size() <= AudioCacheMap.this.maxSize) return false;
				CacheItem item = eldest.getValue();
				// Only an entry marked saved with a non-empty path owns a file to delete. The
				// entry is dropped either way, and the callback receives the delete result, which
				// is false when the file was already gone.
				if (item.saved && item.path.length() > 0)
				{
					boolean success = new File(item.path).delete();
					if (AudioCacheMap.this.deleteCallback != null)
					{
						AudioCacheMap.this.deleteCallback.onFileDeleted(eldest.getKey(), item.path, success);
					}
				}
				return true;
			}
		};
	}

	/** The entry of uri, created on first use. */
	private CacheItem item(String uri)
	{
		// Every caller shown either holds the map's lock or owns a map no other thread sees yet.
		// The get counts as an access, so touching an existing uri refreshes its place, and
		// creating one may evict the oldest entry.
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}

	public synchronized boolean contains(String uri)
	{
		return items.containsKey(uri);
	}

	public synchronized CacheItem getItem(String uri)
	{
		// An unknown uri gets a new empty item that is not added to the map. The getters below
		// therefore report READY, not saved, an empty path and zero progress for it.
		CacheItem item = items.get(uri);
		return (item != null ? item : CacheItem.empty());
	}

	public CacheItem.CacheStatus getStatus(String uri)
	{
		return getItem(uri).status;
	}

	public boolean isCached(String uri)
	{
		return getItem(uri).saved;
	}

	public String getCachedPath(String uri)
	{
		return getItem(uri).path;
	}

	public void setStatus(String uri, CacheItem.CacheStatus status)
	{
		synchronized (this)
		{
			item(uri).status = status;
		}
		// The listener is called after the lock is released, so it can call back into the map; two
		// racing setStatus calls may notify in a different order than they stored.
		if (statusListener != null)
		{
			statusListener.onStatusChanged(uri, status);
		}
	}

	public void setStatusWithProgress(String uri, int progress, CacheItem.CacheStatus status)
	{
		// Progress is stored before the status, so a listener reacting to the status reads the new
		// progress.
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	public synchronized void setProgress(String uri, int progress)
	{
		item(uri).progress = progress;
	}

	public synchronized void setSaved(String uri, boolean saved)
	{
		item(uri).saved = saved;
	}

	public synchronized void setPath(String uri, String path)
	{
		item(uri).path = path;
	}

	/** The one audio folder of all maps. */
	public String getDirectory()
	{
		// Every instance answers the same folder under external storage; the result does not
		// depend on maxSize or the entries.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.talrora/cache/audio").getAbsolutePath();
	}

	/** The file in the audio folder for uri: a hash of the uri and its last path segment. */
	public String getTempPath(String uri)
	{
		// For a uri ending in /my song.mp3 the last segment is "my song.mp3", cleaned to
		// "my_song.mp3". The name becomes the uri's hashCode in hex (eight digits for a negative
		// hash, since toHexString is unsigned) plus "-my_song.mp3"; a uri with no path segment
		// gets the hex part alone.
		String name = Integer.toHexString(uri.hashCode());
		String last = Uri.parse(uri).getLastPathSegment();
		if (last != null)
		{
			name += "-" + last.replaceAll("[^A-Za-z0-9._-]", "_");
		}
		return new File(getDirectory(), name).getAbsolutePath();
	}

	public String createTempPath(String uri)
	{
		return getTempPath(uri);
	}

	/** Takes the entries of other that this map lacks. */
	public void mergeFrom(AudioCacheMap other)
	{
		if (other == null || other == this) return;
		ArrayList<Map.Entry<String, CacheItem>> entries;
		synchronized (other)
		{
			// The entries are copied under other's lock and inserted under this one's, so the two
			// monitors are never held together.
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : entries)
			{
				if (!items.containsKey(entry.getKey()))
				{
					// The CacheItem objects are shared, not copied, so later changes through
					// either map show in both. Each put can also evict this map's least recently
					// used entry and delete its file.
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	public synchronized void write(File file) throws IOException
	{
		try
		{
			JSONArray array = new JSONArray();
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				array.put(new JSONObject()
					.put("uri", entry.getKey())
					.put("path", item.path)
					.put("status", item.status.name())
					.put("saved", item.saved)
					.put("progress", item.progress));
			}
			// maxSize is written next to the items so read restores the same bound.
			String json = new JSONObject().put("maxSize", maxSize).put("items", array).toString();
			try (OutputStream out = new FileOutputStream(file))
			{
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * Reads a map written by write. A missing file throws FileNotFoundException, a file that is
	 * not such a map an IOException.
	 */
	public static AudioCacheMap read(File file) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(file))
		{
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
			{
				bytes.write(buffer, 0, n);
			}
		}
		try
		{
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			// The map is built with no callbacks, and entries come in file order. If the file
			// holds more than maxSize items, each insertion past the bound evicts the earliest one
			// read, deleting its file if that entry was already filled in as saved.
			AudioCacheMap map = new AudioCacheMap(json.getInt("maxSize"), null);
			JSONArray array = json.getJSONArray("items");
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject entry = array.getJSONObject(i);
				CacheItem item = map.item(entry.getString("uri"));
				item.path = entry.getString("path");
				// An unknown status name makes valueOf throw IllegalArgumentException, which
				// becomes an IOException like malformed JSON; a missing key throws JSONException.
				item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
				item.saved = entry.getBoolean("saved");
				item.progress = entry.getInt("progress");
			}
			return map;
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException(e);
		}
	}
}
