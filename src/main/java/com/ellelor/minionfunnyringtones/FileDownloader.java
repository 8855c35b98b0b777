/*
 * Each start intent becomes one task on a single-thread executor, so downloads run one after
 * another in arrival order. onStartCommand runs on the main thread and, for a CANCEL, only sets
 * the volatile cancelled flag when its URI matches currentUri. The worker streams the response
 * into the target file, checking the flag between 8 KiB reads, and broadcasts DOWNLOADING and then
 * one of DOWNLOADED, CANCELLED or ERROR, each carrying the source URI.
 */
package com.ellelor.minionfunnyringtones;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one URL at a time into a file, like an IntentService, and reports each step by
 * broadcast. Downloads run on a worker thread so that a CANCEL intent reaches the service while
 * one runs; it stops the running download of that URL and deletes the partial file.
 */
public class FileDownloader extends Service {

  static final String ACTION_CANCEL =
      "com.ellelor.minionfunnyringtones.FileDownloader.action.CANCEL";
  static final String BROADCAST_DOWNLOADING =
      "com.ellelor.minionfunnyringtones.FileDownloader.broadcast.DOWNLOADING";
  static final String BROADCAST_DOWNLOADED =
      "com.ellelor.minionfunnyringtones.FileDownloader.broadcast.DOWNLOADED";
  static final String BROADCAST_CANCELLED =
      "com.ellelor.minionfunnyringtones.FileDownloader.broadcast.CANCELLED";
  static final String BROADCAST_ERROR =
      "com.ellelor.minionfunnyringtones.FileDownloader.broadcast.ERROR";
  static final String EXTRA_ACCEPT_HEADER = "com.ellelor.minionfunnyringtones.extra.ACCEPT_HEADER";
  static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
      "com.ellelor.minionfunnyringtones.extra.UNACCEPTABLE_MIME_TYPES";

  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private volatile String currentUri;
  private volatile boolean cancelled;

  @Override
  public IBinder onBind(final Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    final boolean cancel = ACTION_CANCEL.equals(intent.getAction());
    // A cancel for a URI that is still queued does not match currentUri, so that download later
    // runs anyway.
    if (cancel && currentUri != null &&
        currentUri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
      cancelled = true;
    }
    // Every request, a cancel too, ends with stopSelf(startId) in turn, so the service stops after
    // the last one.
    worker.execute(new Runnable() {
      @Override
      public void run() {
        if (!cancel) {
          download(intent);
        }
        stopSelf(startId);
      }
    });
    // The service is not restarted with its pending requests if the system kills it.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    worker.shutdown();
  }

  private void download(final Intent intent) {
    final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
    final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
    final File file = new File(toPath);
    currentUri = fromUri;
    // The flag is reset for each download so that a cancel of the previous one does not stop this
    // one.
    cancelled = false;
    send(new Intent(BROADCAST_DOWNLOADING).putExtra(AudioCacheService.EXTRA_TO_PATH, toPath),
        fromUri);
    HttpURLConnection connection = null;
    try {
      // A malformed URI throws MalformedURLException, an IOException, and ends in the ERROR
      // broadcast.
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      // The header must be set before getContentType below, which connects.
      connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
      // Null when the server sends no Content-Type, in which case nothing is refused.
      final String contentType = connection.getContentType();
      final ArrayList<String> refused =
          intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
      if (contentType != null && refused != null &&
          refused.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
        throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
      }
      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(file)) {
        final byte[] buffer = new byte[8192];
        int count;
        // The flag is checked before each read, so a cancel takes effect once the read in progress
        // returns.
        while (!cancelled && (count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
        }
      }
      if (cancelled) {
        file.delete();
        send(new Intent(BROADCAST_CANCELLED), fromUri);
      } else {
        // The autoplay flag of the request is passed back unchanged, false when it was absent.
        send(new Intent(BROADCAST_DOWNLOADED)
            .putExtra(AudioCacheService.EXTRA_TO_PATH, toPath)
            .putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)), fromUri);
      }
    } catch (IOException e) {
      // Any partial file is removed after an error, including an HTTP error status, for which
      // getInputStream throws.
      file.delete();
      send(new Intent(BROADCAST_ERROR)
          .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()), fromUri);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
      // Cleared so that later cancels for this URI no longer match.
      currentUri = null;
    }
  }

  private void send(final Intent broadcast, final String fromUri) {
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.setPackage(getPackageName());
    broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
    sendBroadcast(broadcast);
  }
}
