/*
 * Queued requests run one at a time on the worker thread. Each broadcasts DOWNLOADING, connects
 * with the requested Accept header, rejects a reply other than 200 and any listed MIME type, then
 * copies the body to the target file while broadcasting PROGRESS. A cancel, noted on the main
 * thread in the synchronized set, stops the copy between reads, deletes the partial file and
 * broadcasts CANCELLED; otherwise the download ends with DOWNLOADED or ERROR. Every broadcast
 * carries the request's extras.
 */
package com.garsatix.kshslwdjrmx;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH, one request at a time, and tells how it goes in local
 * broadcasts that carry the request's extras.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.garsatix.kshslwdjrmx.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.garsatix.kshslwdjrmx.FileDownloader.broadcast.";
	private static final String EXTRA_ACCEPT_HEADER = "com.garsatix.kshslwdjrmx.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.garsatix.kshslwdjrmx.extra.UNACCEPTABLE_MIME_TYPES";
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	// Uris whose download is to stop, added on the main thread
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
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
	 * CANCEL is acted on here, on the main thread, since onHandleIntent would only see it once the
	 * running download had ended. It is still queued: when onHandleIntent reaches it, every download
	 * of the uri queued before it has stopped, and the uri is forgotten.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			// Removed only after every earlier request has run, so a download of the same uri
			// queued after the cancel goes ahead.
			cancelled.remove(fromUri);
			return;
		}
		// The early returns for a bad code or a refused type come before the file is opened, so
		// they leave the path as it was; an IOException at any step deletes it.
		File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		broadcaster.sendBroadcast(createBroadcast("DOWNLOADING", intent));
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
			// getResponseCode sends the request and follows redirects within the same protocol, so
			// the code checked is that of the final reply.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			// "text/html; charset=utf-8" is compared as "text/html"
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			// With no Content-Type the check is skipped. The type is lower-cased, so "Text/HTML"
			// matches a listed "text/html", and listed types must be lower case to match.
			if (type != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
			{
				broadcastError(intent, "Unacceptable content type " + type);
				return;
			}
			// getContentLength gives -1 when the length is unknown or above Integer.MAX_VALUE, and
			// that -1 is sent as TOTAL_BYTES.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			// Starting at zero means the first chunk always sends a PROGRESS, since now minus 0 is
			// far above 500.
			long lastProgressTime = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				// The cancel check comes before each read, so a cancel takes effect within one
				// 8192-byte chunk, though a read that blocks delays it.
				while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
					progressBytes += count;
					// at most two a second, as each becomes a notification
					long now = System.currentTimeMillis();
					if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS)
					{
						lastProgressTime = now;
						Intent progress = createBroadcast("PROGRESS", intent);
						progress.putExtra("com.garsatix.kshslwdjrmx.extra.PROGRESS_BYTES", progressBytes);
						progress.putExtra("com.garsatix.kshslwdjrmx.extra.TOTAL_BYTES", totalBytes);
						broadcaster.sendBroadcast(progress);
					}
				}
			}
			finally
			{
				// Closed in finally so a failed read or write doesn't leave the file open, and the
				// catch below can then delete it.
				out.close();
			}
			// Checked again because the loop also ends on a cancel; a download cancelled just
			// after its last read is still reported CANCELLED and its file deleted.
			if (cancelled.contains(fromUri))
			{
				file.delete();
				broadcaster.sendBroadcast(createBroadcast("CANCELLED", intent));
				return;
			}
			broadcaster.sendBroadcast(createBroadcast("DOWNLOADED", intent));
		}
		catch (IOException e)
		{
			// Removes any partial file, whether the failure came from the connection, a read or a
			// write.
			file.delete();
			broadcastError(intent, e.toString());
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private Intent createBroadcast(String name, Intent request)
	{
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, so receivers can match a broadcast by its uri and
		// path.
		intent.putExtras(request);
		return intent;
	}

	private void broadcastError(Intent request, String message)
	{
		Intent intent = createBroadcast("ERROR", request);
		// The message is the HTTP status line, the refused content type, or the exception's text.
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		broadcaster.sendBroadcast(intent);
	}
}
