package com.Ha.Qur;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one download at a time on the worker thread, and
 * broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The body goes to TO_PATH.tmp first,
 * so a cancelled or failed download leaves no file at TO_PATH. CANCEL is acted on in
 * onStartCommand, on the main thread, so it reaches the download of that Uri that is running, and
 * nothing later.
 */
public class FileDownloader extends IntentService {

	private static final String CANCEL_ACTION = "com.Ha.Qur.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.Ha.Qur.FileDownloader.broadcast.";
	private static final int TIMEOUT_MILLISECS = 15000;

	/** The Uri being downloaded, and whether a CANCEL of it has come. */
	private volatile String running;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && CANCEL_ACTION.equals(intent.getAction()) && running != null
				&& running.equals(intent.getStringExtra("com.Ha.Qur.extra.FROM_URI"))) {
			cancelled = true;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent == null || CANCEL_ACTION.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra("com.Ha.Qur.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.Ha.Qur.extra.TO_PATH");
		File tempFile = new File(toPath + ".tmp");
		cancelled = false;
		running = fromUri;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLISECS);
			connection.setReadTimeout(TIMEOUT_MILLISECS);
			String acceptHeader = intent.getStringExtra("com.Ha.Qur.extra.ACCEPT_HEADER");
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			try {
				int code = connection.getResponseCode();
				if (code >= 400) {
					throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
				}
				String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
				ArrayList<String> refused = intent.getStringArrayListExtra("com.Ha.Qur.extra.UNACCEPTABLE_MIME_TYPES");
				if (refused != null && refused.contains(mimeType)) {
					throw new IOException("Unacceptable MIME type " + mimeType);
				}
				broadcast(intent, "DOWNLOADING", null);
				boolean complete = copy(connection.getInputStream(), tempFile);
				if (complete && tempFile.renameTo(new File(toPath))) {
					broadcast(intent, "DOWNLOADED", null);
				} else if (complete) {
					throw new IOException("Could not write " + toPath);
				} else {
					tempFile.delete();
					broadcast(intent, "CANCELLED", null);
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			tempFile.delete();
			broadcast(intent, "ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
		} finally {
			running = null;
		}
	}

	/** Copies the body to the file; false when the download was cancelled on the way. */
	private boolean copy(InputStream body, File file) throws IOException {
		byte[] buffer = new byte[8192];
		try (InputStream in = body; OutputStream out = new FileOutputStream(file)) {
			int read;
			while ((read = in.read(buffer)) != -1) {
				if (cancelled) {
					return false;
				}
				out.write(buffer, 0, read);
			}
		}
		return !cancelled;
	}

	private void broadcast(Intent request, String what, String errorMessage) {
		Intent intent = new Intent(BROADCAST + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Ha.Qur.extra.FROM_URI", request.getStringExtra("com.Ha.Qur.extra.FROM_URI"));
		intent.putExtra("com.Ha.Qur.extra.TO_PATH", request.getStringExtra("com.Ha.Qur.extra.TO_PATH"));
		intent.putExtra("com.Ha.Qur.extra.AUTOPLAY", request.getBooleanExtra("com.Ha.Qur.extra.AUTOPLAY", false));
		if (errorMessage != null) {
			intent.putExtra("com.Ha.Qur.extra.ERROR_MESSAGE", errorMessage);
		}
		sendBroadcast(intent);
	}
}
