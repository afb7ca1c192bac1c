/*
 * Runs queued download intents one after another on the IntentService worker thread, while cancel
 * requests are recorded on the main thread as soon as they arrive. The cancelTimes map is the only
 * state the two threads share; a download reads it before connecting and again after every read
 * from the network. A request that runs to its end broadcasts one of CANCELLED, ERROR or
 * DOWNLOADED, and DOWNLOADING plus PROGRESS come first only when a transfer actually starts.
 */
package com.pritafen.arabicmusic;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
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
 * Downloads one file at a time on its worker thread. A download intent has no action; its
 * FROM_URI is fetched with HTTP GET into TO_PATH + ".part", which is renamed to TO_PATH when
 * complete and deleted on error or cancel. Every broadcast carries the request's extras, so
 * FROM_URI and AUDIO_CACHE_FILENAME are echoed.
 */
public class FileDownloader extends IntentService {
    private static final String P = "com.pritafen.arabicmusic.";
    private static final String ACTION_CANCEL = P + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = P + "FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = P + "FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = P + "FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = P + "FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = P + "FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = P + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = P + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = P + "extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = P + "extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = P + "extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = P + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = P + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = P + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";

    // Progress broadcasts are sent at most twice a second; each one updates a notification.
    private static final long PROGRESS_INTERVAL_MS = 500;

    // Latest cancel time per URI: downloads of that URI started at or before it are cancelled.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is recorded here, not queued behind the download it is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // A cancel without TIMESTAMP defaults to Long.MAX_VALUE, so it covers every
                // download of that URI whatever its timestamp.
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE);
                // The get and put must be one step, so that an earlier cancel arriving later
                // cannot lower the recorded time.
                synchronized (cancelTimes) {
                    Long previous = cancelTimes.get(uri);
                    if (previous == null || previous < timestamp) {
                        cancelTimes.put(uri, timestamp);
                    }
                }
            }
        }
        // The cancel still goes through the queue (and is ignored there) so the service stops
        // itself once the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // For example, a cancel recorded at 1000 stops a download stamped 1000 but not one stamped
        // 1001.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents carry an action and are dropped here; they were already handled in
        // onStartCommand.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        String to = intent.getStringExtra(EXTRA_TO_PATH);
        // A download without TIMESTAMP counts as 0, so any recorded cancel of its URI with a time
        // of 0 or more stops it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            broadcast(BROADCAST_ERROR, intent, EXTRA_ERROR_MESSAGE, "No source or destination");
            return;
        }
        if (isCancelled(from, timestamp)) {
            broadcast(BROADCAST_CANCELLED, intent, null, null);
            return;
        }
        File target = new File(to);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
        // An existing file is reported as downloaded without fetching anything.
        if (!overwrite && target.exists()) {
            broadcast(BROADCAST_DOWNLOADED, intent, null, null);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, intent, null, null);

        File part = new File(to + ".part");
        String error = null;
        boolean cancelled = false;
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = connect(from, intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            int code = connection.getResponseCode();
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                int pos = mimeType.indexOf(';');
                // Parameters are cut off and the type is lower-cased, so "Audio/MPEG; charset=x"
                // is compared as "audio/mpeg".
                mimeType = ((pos >= 0) ? mimeType.substring(0, pos) : mimeType).trim().toLowerCase(Locale.US);
            }
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Any status outside 200–299 is an error; a failure to connect throws from
            // getResponseCode and ends up in the catch below.
            if (code < 200 || code >= 300) {
                error = "HTTP " + code + " for " + from;
            } else if (mimeType != null && unacceptable != null && unacceptable.contains(mimeType)) {
                error = "Unacceptable content type " + mimeType + " for " + from;
            } else {
                File parent = part.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                // This is -1 when the server gives no length, and the -1 is passed on as
                // TOTAL_BYTES.
                long total = connection.getContentLength();
                long done = 0;
                long lastProgressTime = 0;
                in = connection.getInputStream();
                out = new FileOutputStream(part);
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Cancellation is only seen once a read returns, and the chunk just read is
                    // not written.
                    if (isCancelled(from, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.elapsedRealtime();
                    // done equals count only after the first chunk, so the first progress
                    // broadcast always goes out at once and later ones are spaced by the interval.
                    if (done == count || now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        broadcastProgress(intent, done, total);
                    }
                }
                // The stream is closed before the rename so the file is complete; setting it to
                // null keeps the finally block from closing it again.
                out.close();
                out = null;
                if (!cancelled) {
                    // With overwrite set, the old file is removed so that the renamed .part file
                    // takes its place.
                    if (overwrite && target.exists()) {
                        target.delete();
                    }
                    if (!part.renameTo(target)) {
                        error = "Unable to write " + to;
                    }
                }
            }
        } catch (IOException e) {
            // Some exceptions have no message, so their toString is used instead.
            error = (e.getMessage() != null) ? e.getMessage() : e.toString();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (cancelled) {
            // On success the .part file was renamed, so it only needs deleting after a cancel or
            // an error.
            part.delete();
            broadcast(BROADCAST_CANCELLED, intent, null, null);
        } else if (error != null) {
            part.delete();
            broadcast(BROADCAST_ERROR, intent, EXTRA_ERROR_MESSAGE, error);
        } else {
            broadcast(BROADCAST_DOWNLOADED, intent, null, null);
        }
    }

    /**
     * Opens a GET connection; the connection follows redirects itself.
     */
    private static HttpURLConnection connect(String from, String accept) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        // The limits are 15 s to connect and 30 s between reads; a stalled read throws an
        // IOException and is reported as an error.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (accept != null && accept.length() > 0) {
            connection.setRequestProperty("Accept", accept);
        }
        return connection;
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent broadcastIntent = new Intent(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets receivers match the broadcast to its request by
        // FROM_URI and AUDIO_CACHE_FILENAME.
        broadcastIntent.putExtras(request);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, done);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private void broadcast(String action, Intent request, String extraName, String extraValue) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(request);
        if (extraName != null) {
            broadcastIntent.putExtra(extraName, extraValue);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Close failures are ignored, so an exception from the finally block cannot replace the error
     * already recorded.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) { }
        }
    }
}
