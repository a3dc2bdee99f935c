/*
 * Fetches files over HTTP on the IntentService worker thread, one request after another, and
 * reports each stage through local broadcasts whose extras come from report. A cancel is split
 * across threads. onStartCommand records its time in cancelTimes on the main thread at once. The
 * queued download compares that time with its own TIMESTAMP before connecting and after every
 * buffer read. A cancelled or failed download removes the partial file.
 */
package com.talrora;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time on the worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR as local broadcasts. CANCEL stops
 * the download of its uri when that was requested before the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.talrora.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.talrora.FileDownloader.broadcast.";
	/**
	 * Progress broadcasts during a transfer are spaced at least this far apart, and one more is
	 * sent when the transfer ends.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/** The TIMESTAMP of the latest cancel of each uri. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	private LocalBroadcastManager broadcaster;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A cancel is noted here, on the main thread, so that it reaches the download running on the
	 * worker thread. Its queued intent then does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			String uriString = intent.getStringExtra("com.talrora.extra.FROM_URI");
			if (uriString != null)
			{
				// A cancel without TIMESTAMP counts from now, and a later cancel of the same uri
				// overwrites the earlier time.
				cancelTimes.put(uriString, intent.getLongExtra("com.talrora.extra.TIMESTAMP", System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	final boolean isCancelled(String uriString, long requestTime)
	{
		Long cancelTime = cancelTimes.get(uriString);
		// A request stamped 1000 is cancelled by a cancel stamped 1500 but not by one stamped 900;
		// equal times count as cancelled.
		return (cancelTime != null && requestTime <= cancelTime);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Cancel intents still reach the queue through super.onStartCommand and are skipped here,
		// since their work was done on arrival.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
		String uriString = intent.getStringExtra("com.talrora.extra.FROM_URI");
		// A request without TIMESTAMP reads as 0, so any recorded cancel of its uri stops it.
		long requestTime = intent.getLongExtra("com.talrora.extra.TIMESTAMP", 0);
		if (isCancelled(uriString, requestTime))
		{
			broadcaster.sendBroadcast(report(intent, "CANCELLED"));
			return;
		}
		File file = new File(intent.getStringExtra("com.talrora.extra.TO_PATH"));
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(uriString).openConnection();
			String accept = intent.getStringExtra("com.talrora.extra.ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			// getResponseCode makes the connection. Anything outside 200 to 299 becomes an
			// IOException and an ERROR broadcast.
			int code = connection.getResponseCode();
			if (code < 200 || code > 299)
			{
				throw new IOException("HTTP " + code + " for " + uriString);
			}
			String contentType = connection.getContentType();
			// A Content-Type of "Audio/MPEG; charset=x" becomes "audio/mpeg" before it is checked
			// against UNACCEPTABLE_MIME_TYPES; a missing header gives an empty string.
			String mimeType = (contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "");
			ArrayList<String> refused = intent.getStringArrayListExtra("com.talrora.extra.UNACCEPTABLE_MIME_TYPES");
			if (refused != null && refused.contains(mimeType))
			{
				throw new IOException("Refused " + mimeType + " from " + uriString);
			}
			// DOWNLOADING is sent only after the status and type checks pass, before any byte is
			// written.
			broadcaster.sendBroadcast(report(intent, "DOWNLOADING"));

			// total is -1 when the server gives no length, and it is passed on as-is in PROGRESS.
			long total = connection.getContentLength();
			long progress = 0;
			long lastReport = System.currentTimeMillis();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
				{
					// The cancel check runs once per buffer of up to 8192 bytes, so a cancel stops
					// the transfer within one read.
					if (isCancelled(uriString, requestTime))
					{
						// The stream is closed before deleting so the partial file is not held
						// open; the try-with-resources close that follows finds it already closed.
						out.close();
						file.delete();
						broadcaster.sendBroadcast(report(intent, "CANCELLED"));
						return;
					}
					out.write(buffer, 0, n);
					progress += n;
					// Reads that arrive within 500 ms of the last report only add to progress.
					if (System.currentTimeMillis() - lastReport >= PROGRESS_INTERVAL_MILLIS)
					{
						lastReport = System.currentTimeMillis();
						broadcastProgress(intent, progress, total);
					}
				}
			}
			broadcastProgress(intent, progress, total);
			Intent downloaded = report(intent, "DOWNLOADED");
			// Only DOWNLOADED carries every extra of the request, not just the three that report
			// copies.
			downloaded.putExtras(intent.getExtras());
			broadcaster.sendBroadcast(downloaded);
		}
		catch (IOException e)
		{
			// Any IOException, including the status and type refusals, deletes whatever was
			// written to TO_PATH.
			file.delete();
			Intent error = report(intent, "ERROR");
			error.putExtra("com.talrora.extra.ERROR_MESSAGE", e.getMessage());
			broadcaster.sendBroadcast(error);
		}
		finally
		{
			// The finally block also runs on the cancel return inside the loop, so the connection
			// is disconnected on every path.
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private void broadcastProgress(Intent request, long progress, long total)
	{
		Intent intent = report(request, "PROGRESS");
		intent.putExtra("com.talrora.extra.PROGRESS_BYTES", progress);
		intent.putExtra("com.talrora.extra.TOTAL_BYTES", total);
		broadcaster.sendBroadcast(intent);
	}

	/** A broadcast of the event for the request, naming its uri, path and cache file. */
	private static Intent report(Intent request, String event)
	{
		// Every event broadcast is built here, so receivers can always match it by FROM_URI,
		// TO_PATH and AUDIO_CACHE_FILENAME; each is null when the request lacked it.
		Intent intent = new Intent(BROADCAST_PREFIX + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.talrora.extra.FROM_URI", request.getStringExtra("com.talrora.extra.FROM_URI"));
		intent.putExtra("com.talrora.extra.TO_PATH", request.getStringExtra("com.talrora.extra.TO_PATH"));
		intent.putExtra("com.talrora.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.talrora.extra.AUDIO_CACHE_FILENAME"));
		return intent;
	}
}
