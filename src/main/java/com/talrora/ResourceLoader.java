/*
 * Runs blocking network and media work on a shared cached thread pool and posts every result back
 * to the main looper. load follows a station url to a stream url through resolve, which inspects
 * the HTTP Content-Type and path and parses PLS or M3U playlists. loadInfo reads stream metadata
 * with MediaMetadataRetriever.
 */
package com.talrora;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves a station into its playable stream and reads the info of the track it plays. The work
 * runs off the main thread; the callbacks are called on it.
 */
public final class ResourceLoader
{
	public interface LoadCallback
	{
		void onLoaded(StreamLoadResult result);

		void onError(String url, int code);
	}

	/** The url could not be fetched. */
	static final int ERROR_FETCH = -1;
	/** The answer holds nothing playable. */
	static final int ERROR_NOT_PLAYABLE = -3;

	private static final Pattern PLS_FILE = Pattern.compile("^\\s*File\\d+\\s*=\\s*(.+?)\\s*$", Pattern.CASE_INSENSITIVE);
	/**
	 * A cached pool starts a thread per concurrent request and reuses idle ones, so loads never
	 * wait for each other.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	private ResourceLoader()
	{
	}

	/**
	 * A .pls (audio/x-scpls) answer gives its first FileN= entry, a .m3u (audio/x-mpegurl,
	 * audio/mpegurl) answer its first line that is not a comment, and an audio/* answer is the
	 * stream itself. Ends with one onLoaded: the stream, or null after onError.
	 */
	public static void load(final String url, final LoadCallback callback)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				String stream = null;
				int code;
				try
				{
					stream = resolve(url);
					// Code 0 stands for success; a null stream with no exception means
					// NOT_PLAYABLE.
					code = (stream != null ? 0 : ERROR_NOT_PLAYABLE);
				}
				catch (IOException e)
				{
					code = ERROR_FETCH;
				}
				final String found = stream;
				final int error = code;
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						// Errors are reported by onError followed by onLoaded(null), so a caller
						// that only needs to know when loading ended can rely on onLoaded alone.
						if (error != 0)
						{
							callback.onError(url, error);
						}
						callback.onLoaded(found != null ? new StreamLoadResult(found) : null);
					}
				});
			}
		});
	}

	private static String resolve(String url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			// Codes of 400 and above count as fetch errors; all others go on to the type checks.
			if (connection.getResponseCode() >= 400)
			{
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			String contentType = connection.getContentType();
			String type = (contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "");
			String path = connection.getURL().getPath().toLowerCase(Locale.ROOT);
			boolean pls = type.equals("audio/x-scpls") || path.endsWith(".pls");
			boolean m3u = type.equals("audio/x-mpegurl") || type.equals("audio/mpegurl") || path.endsWith(".m3u");
			if (!pls && !m3u)
			{
				// Plain audio/mpeg returns the url it was given, while a type such as text/html
				// gives null.
				return (type.startsWith("audio/") ? url : null);
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			for (String line; (line = reader.readLine()) != null; )
			{
				if (pls)
				{
					Matcher matcher = PLS_FILE.matcher(line);
					// The first FileN line in file order wins, whatever its number.
					if (matcher.matches()) return matcher.group(1);
				}
				else if (line.trim().length() > 0 && !line.trim().startsWith("#"))
				{
					return line.trim();
				}
			}
			return null;
		}
		finally
		{
			// disconnect runs on every return and throw, including the early return of a playlist
			// entry.
			connection.disconnect();
		}
	}

	/**
	 * Reads artist, title, album and genre of the stream; answers null when none of them is
	 * there, and posts onFailure when the stream cannot be read.
	 */
	public static void loadInfo(final String url, final InfoCallback callback, final Runnable onFailure)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try
				{
					// The empty header map selects the overload for remote urls. A source that
					// cannot be opened throws IllegalArgumentException, which is caught below as a
					// RuntimeException.
					retriever.setDataSource(url, new HashMap<String, String>());
					LoadResult info = new LoadResult(
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
					// A stream that reports none of the four keys gives null rather than a
					// LoadResult of nulls.
					final LoadResult result = (info.artist == null && info.title == null && info.album == null && info.genre == null ? null : info);
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							callback.onInfoLoaded(result);
						}
					});
				}
				catch (RuntimeException e)
				{
					// onFailure is posted instead of the callback, so each call ends with exactly
					// one of them.
					new Handler(Looper.getMainLooper()).post(onFailure);
				}
				finally
				{
					try
					{
						retriever.release();
					}
					catch (IOException e)
					{
						// nothing left to free
					}
				}
			}
		});
	}
}
