/*
 * Downloads files on the IntentService worker thread, one queued intent at a time, and reports
 * each stage by local broadcast. Cancel intents are read on the main thread in onStartCommand
 * before they join the queue, so the worker sees them through cancelTimes both before a download
 * starts and between reads. A download that runs broadcasts DOWNLOADING, then PROGRESS at most
 * every half second, and finishes with DOWNLOADED, CANCELLED or ERROR. A partly written file is
 * deleted when the download is cancelled or fails with an IOException.
 */
package com.calvomex.guerouabi.moulay;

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
 * Downloads FROM_URI to TO_PATH, one intent at a time, and reports by local broadcast. Each
 * broadcast carries the extras of the download intent. A CANCEL intent stops the downloads of its
 * URI that were queued before it, the running one included.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.calvomex.guerouabi.moulay.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADED = "com.calvomex.guerouabi.moulay.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.calvomex.guerouabi.moulay.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.calvomex.guerouabi.moulay.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_CANCELLED = "com.calvomex.guerouabi.moulay.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.calvomex.guerouabi.moulay.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.calvomex.guerouabi.moulay.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.calvomex.guerouabi.moulay.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.calvomex.guerouabi.moulay.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.calvomex.guerouabi.moulay.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.calvomex.guerouabi.moulay.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.calvomex.guerouabi.moulay.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.calvomex.guerouabi.moulay.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.calvomex.guerouabi.moulay.extra.TOTAL_BYTES";

    /**
     * Least time between two PROGRESS broadcasts, so a fast download does not flood receivers.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Time of the latest cancel by URI. A download whose TIMESTAMP is not later is cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * The name is given to the worker thread that runs onHandleIntent.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, on the main thread, so it reaches the download the worker is running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                cancelTimes.put(fromUri,
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // Cancel intents are queued too and reach onHandleIntent, which drops them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A cancel at time 1000 stops downloads stamped 1000 or earlier; one stamped 1001 goes on.
     * Entries are never removed, so later downloads of the URI need newer timestamps.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A download sent without TIMESTAMP gets 0, so any earlier cancel of its URI stops it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (isCancelled(fromUri, timestamp)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, intent);

        File file = new File(toPath);
        HttpURLConnection connection = null;
        // Set once the file is opened: only then is a failed or cancelled file deleted.
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any 2xx passes: 204 / 100 is 2, while 304 / 100 is 3 and is reported as an error.
            if (code / 100 != 2) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type is compared, lower-cased without parameters: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg". The list must hold lower-case types.
            if (contentType != null && unacceptable != null && unacceptable.contains(
                    contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(intent, "Unacceptable content type: " + contentType);
                return;
            }
            // getContentLength gives -1 when the length is unknown, so receivers get 0 for an
            // unknown total.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long progressBytes = 0;
            long lastProgressTime = System.currentTimeMillis();
            InputStream in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked before each write, so a cancel takes effect within one buffer. The
                // stream is closed before delete so the file can be removed.
                if (isCancelled(fromUri, timestamp)) {
                    out.close();
                    file.delete();
                    broadcast(BROADCAST_CANCELLED, intent);
                    return;
                }
                out.write(buffer, 0, count);
                progressBytes += count;
                long now = System.currentTimeMillis();
                // The first PROGRESS goes out only once half a second has passed since the
                // transfer began.
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                    lastProgressTime = now;
                    Intent progress = new Intent(BROADCAST_PROGRESS);
                    progress.putExtras(intent);
                    progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                    progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                    send(progress);
                }
            }
            in.close();
            out.close();
            broadcast(BROADCAST_DOWNLOADED, intent);
        } catch (IOException ex) {
            // When out is null the failure came before the file was opened, so any file already at
            // toPath is left untouched.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException closeEx) {}
                file.delete();
            }
            broadcastError(intent, ex.toString());
        } finally {
            // Runs on every path, the early returns for HTTP and content type included.
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcastError(Intent download, String errorMessage) {
        Intent intent = new Intent(BROADCAST_ERROR);
        // Copying the request extras lets receivers tell which URI and path the error belongs to.
        intent.putExtras(download);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        send(intent);
    }

    private void broadcast(String action, Intent download) {
        Intent intent = new Intent(action);
        intent.putExtras(download);
        send(intent);
    }

    private void send(Intent intent) {
        // A receiver's IntentFilter must list this category, since a filter matches only when it
        // holds every category of the intent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
