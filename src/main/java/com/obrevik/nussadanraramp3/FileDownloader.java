/*
 * Downloads one URI per queued request on the IntentService worker thread and reports each stage
 * as a local broadcast that echoes the request's URI, path, cache filename and timestamp.
 * onStartCommand records cancel times on the main thread in a shared concurrent map.
 * onHandleIntent checks that map before connecting and again after every read, so a running
 * download can stop partway. Bytes go to a ".part" file next to the target, which is renamed over
 * it on success and deleted on cancel, on a failed rename or on an IOException. An existing target
 * is reported as DOWNLOADED without any request, unless OVERWRITE is set.
 */
package com.obrevik.nussadanraramp3;

import android.app.IntentService;
import android.app.PendingIntent;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts. The file is written to a temp file that is
 * renamed at the end, so no partial file is left behind.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.obrevik.nussadanraramp3.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.obrevik.nussadanraramp3.FileDownloader.broadcast.";
    static final String EXTRA_FROM_URI = "com.obrevik.nussadanraramp3.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.obrevik.nussadanraramp3.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.obrevik.nussadanraramp3.extra.ACCEPT_HEADER";
    static final String EXTRA_OVERWRITE = "com.obrevik.nussadanraramp3.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.obrevik.nussadanraramp3.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_AUTOPLAY = "com.obrevik.nussadanraramp3.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.obrevik.nussadanraramp3.extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.obrevik.nussadanraramp3.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = "com.obrevik.nussadanraramp3.extra.TIMESTAMP";
    static final String EXTRA_PROGRESS_BYTES = "com.obrevik.nussadanraramp3.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.obrevik.nussadanraramp3.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.obrevik.nussadanraramp3.extra.ERROR_MESSAGE";

    /**
     * Since lastReport starts at 0, the first chunk is reported at once. After that, PROGRESS goes
     * out at most about four times a second, whatever the chunk rate.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * Cancel time per URI. A download requested at or before that time (its TIMESTAMP) is
     * cancelled; one requested later runs.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread, so a cancel takes effect at once instead of waiting behind the
     * running download. The cancel intent is still queued (and ignored) so the start ids balance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // A cancel without TIMESTAMP uses the current time, so it stops every request for
                // that URI stamped up to now, while requests stamped later still run.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // Passing the cancel on queues it, and onHandleIntent then returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // Checked before any network work, so a request that was cancelled while waiting in the
        // queue only sends CANCELLED.
        if (isCancelled(intent)) {
            send(result("CANCELLED", intent));
            return;
        }
        final File file = new File(toPath);
        // In this case DOWNLOADED is sent without a DOWNLOADING broadcast before it.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            send(downloaded(intent));
            return;
        }
        send(result("DOWNLOADING", intent));
        final File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 counts as success. Any other status, such as 206 or 404, becomes an ERROR
            // whose reason reads "HTTP <code>".
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, getString(R.string.download_failed, fromUri, "HTTP " + code));
                return;
            }
            // compare the content type without parameters, e.g. "text/html; charset=utf-8"
            String type = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && refused != null) {
                // contains is an exact match, so the refused list must hold lowercase types
                // without parameters, for example "text/html".
                type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (refused.contains(type)) {
                    sendError(intent, getString(R.string.download_refused_type, fromUri, type));
                    return;
                }
            }
            // getContentLengthLong gives -1 when the length is unknown. Clamping makes receivers
            // see TOTAL_BYTES 0 in that case.
            final long total = Math.max(connection.getContentLengthLong(), 0);
            long done = 0;
            long lastReport = 0;
            boolean cancelled = false;
            File dir = file.getParentFile();
            // The result of mkdirs is not checked. If the folder cannot be made, opening the temp
            // stream throws and the IOException branch reports the error.
            if (dir != null) {
                dir.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    // Checked after each read and before writing, so a cancel stops within one 16
                    // KB buffer, and that last chunk is never written.
                    if (isCancelled(intent)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        send(result("PROGRESS", intent)
                                .putExtra(EXTRA_PROGRESS_BYTES, done)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            // Both streams are already closed here, so the temp file is complete before it is
            // renamed or deleted.
            if (cancelled) {
                temp.delete();
                send(result("CANCELLED", intent));
            } else if (temp.renameTo(file)) {
                send(downloaded(intent));
            } else {
                temp.delete();
                sendError(intent, getString(R.string.download_failed, fromUri, toPath));
            }
        } catch (IOException e) {
            temp.delete();
            // Covers failures in connecting, opening the temp file and reading. When the exception
            // has no message, its class name is used as the reason.
            sendError(intent, getString(R.string.download_failed, fromUri, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        } finally {
            // Runs on every path, including the early returns for a bad status or a refused type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA_FROM_URI));
        // A missing TIMESTAMP reads as 0, so such a request is cancelled by any cancel recorded
        // for its URI.
        return cancelTime != null && intent.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
    }

    /** A broadcast echoing the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME and TIMESTAMP. */
    private static Intent result(String event, Intent request) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_TIMESTAMP, request.getLongExtra(EXTRA_TIMESTAMP, 0));
        return intent;
    }

    private static Intent downloaded(Intent request) {
        // The PendingIntent and the AUTOPLAY flag are handed back unchanged to the DOWNLOADED
        // receiver. AUTOPLAY is false when the request did not set it.
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        return result("DOWNLOADED", request)
                .putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false))
                .putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
    }

    private void sendError(Intent request, String message) {
        send(result("ERROR", request).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void send(Intent intent) {
        // Delivered only to receivers registered with LocalBroadcastManager in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
