/*
 * Holds one playlist's metadata and tracks, and nests the two ways to produce one. PlaylistLoader
 * reads a JSON file in two steps: open parses the file and read turns the parsed object into a
 * Playlist. It also writes a playlist back with the same keys. PlaylistExpander builds a playlist
 * from parallel arrays. Both check a volatile cancel flag between tracks so another thread can
 * stop the work, and both expose volatile flags that other threads can poll.
 */
package com.talrora;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of stations with its metadata. PlaylistLoader keeps it in a JSON file of the app's
 * files folder; PlaylistExpander builds it from the four string arrays of a station list.
 */
public class Playlist
{
	public String id;
	public String name;
	public String description;
	public String author;
	public String genre;
	public String imageUrl;
	public String album;
	public String category;
	public String language;
	public List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	/**
	 * Reads (open, then read) or writes one playlist file. Setting cancelMode to CANCEL stops the
	 * work between tracks.
	 */
	public static class PlaylistLoader
	{
		public enum CancelMode { NONE, CANCEL }

		/**
		 * Set from another thread to stop read or write at the next track; nothing here resets it.
		 */
		public volatile CancelMode cancelMode = CancelMode.NONE;
		/** The last-modified time of the opened file. */
		public long timestamp;

		private final Playlist playlist;
		private JSONObject opened;
		/**
		 * volatile so another thread polling isReading, isWriting or isFailed sees the current
		 * value; reading is set by both open and read.
		 */
		private volatile boolean reading, writing, failed;

		public PlaylistLoader()
		{
			this(null);
		}

		/** A loader that writes the given playlist. */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return cancelMode == CancelMode.CANCEL;
		}

		public boolean isFailed()
		{
			return failed;
		}

		public boolean isReading()
		{
			return reading;
		}

		public boolean isWriting()
		{
			return writing;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException; one that cannot be parsed
		 * makes isFailed true.
		 */
		public void open(Context context, String filename) throws IOException
		{
			// reading is cleared in finally whether the file parsed, failed to parse or was
			// missing. A missing file's FileNotFoundException passes to the caller, while a parse
			// failure only sets failed.
			reading = true;
			try (InputStream in = context.openFileInput(filename))
			{
				// The time is taken after the file was opened, so it belongs to the file being
				// read; lastModified gives 0 if the file vanished in between.
				timestamp = context.getFileStreamPath(filename).lastModified();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
				{
					bytes.write(buffer, 0, n);
				}
				opened = new JSONObject(bytes.toString("UTF-8"));
			}
			catch (JSONException e)
			{
				failed = true;
			}
			finally
			{
				reading = false;
			}
		}

		/** The playlist of the opened file, or null when cancelled or nothing was opened. */
		public Playlist read(Context context)
		{
			// read needs a successful open first and returns null when nothing was parsed.
			if (opened == null) return null;
			reading = true;
			try
			{
				// Missing keys come back as null. write leaves null fields out, since Android's
				// JSONObject.put drops a key given null, so a null description survives the round
				// trip as null.
				Playlist result = new Playlist(opened.optString("id", null), opened.optString("name", null));
				result.description = opened.optString("description", null);
				result.author = opened.optString("author", null);
				result.genre = opened.optString("genre", null);
				result.imageUrl = opened.optString("imageUrl", null);
				result.album = opened.optString("album", null);
				result.category = opened.optString("category", null);
				result.language = opened.optString("language", null);
				JSONArray tracks = opened.optJSONArray("tracks");
				for (int i = 0; tracks != null && i < tracks.length(); i++)
				{
					// A cancel drops the partly built playlist and returns null, not a shorter
					// list.
					if (isCancelled()) return null;
					JSONObject track = tracks.optJSONObject(i);
					result.tracks.add(new AudioItem(track.optString("url", null), track.optString("title", null),
						track.optString("description", null), track.optString("type", null)));
				}
				return result;
			}
			finally
			{
				reading = false;
			}
		}

		/** Writes the playlist given to the constructor; a cancel throws before the file is touched. */
		public void write(Context context, String filename) throws IOException
		{
			writing = true;
			try
			{
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks)
				{
					// The check runs before each track, and the file is opened only after the
					// whole JSON is built, so a cancel leaves an existing file untouched.
					// InterruptedIOException is an IOException, so it reaches callers through the
					// same throws clause.
					if (isCancelled()) throw new InterruptedIOException("cancelled");
					tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
						.put("description", item.description).put("type", item.type));
				}
				String json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
					.put("description", playlist.description).put("author", playlist.author)
					.put("genre", playlist.genre).put("imageUrl", playlist.imageUrl)
					.put("album", playlist.album).put("category", playlist.category)
					.put("language", playlist.language).put("tracks", tracks).toString();
				// MODE_PRIVATE replaces any existing file with this name rather than appending.
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
				{
					out.write(json.getBytes("UTF-8"));
				}
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
			finally
			{
				writing = false;
			}
		}
	}

	/**
	 * Builds a playlist with this id, name and metadata, one AudioItem per entry of the four
	 * arrays. cancel() stops it between tracks.
	 */
	public static class PlaylistExpander
	{
		public String id;
		public String name;
		public String description;
		public String author;
		public String genre;
		public String imageUrl;
		public String album;
		public String category;
		public String language;

		/**
		 * Parallel arrays: entry i of each makes track i. files sets the count, so the other three
		 * must be at least as long, and addTracks must have run before build.
		 */
		private String[] files, titles, descriptions, trackTypes;
		private volatile boolean running, built, cancelled;

		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// The arrays are kept by reference, not copied, so changes made to them before build
			// show up in the playlist.
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		/** The playlist, or null when cancelled. */
		public Playlist build()
		{
			running = true;
			try
			{
				Playlist playlist = new Playlist(id, name);
				playlist.description = description;
				playlist.author = author;
				playlist.genre = genre;
				playlist.imageUrl = imageUrl;
				playlist.album = album;
				playlist.category = category;
				playlist.language = language;
				for (int i = 0; i < files.length; i++)
				{
					// cancelled is checked before each track, so a cancel made before build starts
					// still yields null.
					if (cancelled) return null;
					playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
				}
				return playlist;
			}
			finally
			{
				running = false;
				// built becomes true on every exit, including a cancel or an exception, so
				// isPending is false from then on.
				built = true;
			}
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isRunning()
		{
			return running;
		}

		/** Made but not yet building. */
		public boolean isPending()
		{
			// A fresh expander is pending; once build starts or cancel is called, it never is
			// again.
			return !running && !built && !cancelled;
		}
	}
}
