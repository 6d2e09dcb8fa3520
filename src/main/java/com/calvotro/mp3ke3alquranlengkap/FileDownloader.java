/*
 * Each intent is handled on the IntentService worker thread. It announces DOWNLOADING, opens the
 * connection and rejects HTTP errors and unwanted content types. It then streams the body to the
 * file while sending throttled PROGRESS broadcasts. Destroying the service sets the cancelled
 * flag, which the copy loop checks before each read. The cache loader, saver and updater also use
 * reply to answer their callers the same way.
 */
package com.calvotro.mp3ke3alquranlengkap;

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

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH, one intent at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcast. Each broadcast carries back the
 * extras of the intent it answers. A failed or cancelled download leaves no file.
 */
@SuppressWarnings("deprecation")
public class FileDownloader extends IntentService {

	private static final String BROADCAST = "com.calvotro.mp3ke3alquranlengkap.FileDownloader.broadcast.";
	private static final int PROGRESS_STEP_BYTES = 64 * 1024;

	private volatile boolean cancelled;

	public FileDownloader() {
		super(FileDownloader.class.getSimpleName());
	}

	/** A broadcast answering request: the given action, with the request's extras. */
	static Intent reply(final Intent request, final String action) {
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		final File file = new File(intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.TO_PATH"));
		// Sent before connecting, so listeners hear of the download even when it fails at once.
		broadcastManager.sendBroadcast(reply(intent, BROADCAST + "DOWNLOADING"));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.FROM_URI")).openConnection();
			final String accept = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			final String type = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.calvotro.mp3ke3alquranlengkap.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared: for example "Audio/MPEG; charset=x" becomes
			// "audio/mpeg" before the lookup, so the list must hold lower-case types without
			// parameters.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				throw new IOException("Unacceptable content type " + type);
			}
			// getContentLengthLong gives -1 when the length is unknown. Then done never equals
			// total, and progress is reported only at each 64 KiB step.
			final long total = connection.getContentLengthLong();
			long done = 0;
			long reported = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					done += n;
					// With full 8192-byte reads of a 100000-byte body, reports go out at 65536
					// bytes and again at 100000, the end.
					if (done - reported >= PROGRESS_STEP_BYTES || done == total) {
						reported = done;
						broadcastManager.sendBroadcast(reply(intent, BROADCAST + "PROGRESS")
							.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.PROGRESS_BYTES", done)
							.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.TOTAL_BYTES", total));
					}
				}
			}
			if (cancelled) {
				file.delete();
				broadcastManager.sendBroadcast(reply(intent, BROADCAST + "CANCELLED"));
			} else {
				broadcastManager.sendBroadcast(reply(intent, BROADCAST + "DOWNLOADED"));
			}
		} catch (IOException exc) {
			// Any failure, even before a byte is read, deletes whatever is at TO_PATH. A null
			// exception message is sent as the text "null".
			file.delete();
			broadcastManager.sendBroadcast(reply(intent, BROADCAST + "ERROR")
				.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.ERROR_MESSAGE", String.valueOf(exc.getMessage())));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
