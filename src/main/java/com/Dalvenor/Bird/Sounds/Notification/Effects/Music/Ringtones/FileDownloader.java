/*
 * Runs as an IntentService, so download requests are handled one by one on a worker thread while
 * cancels are recorded on the main thread as they arrive. onHandleIntent checks a request against
 * its URI's recorded cancel time before, during and after the transfer. It streams the body into a
 * .part file and renames it onto the target path only once complete. Each stage goes out as a
 * local broadcast carrying all of the request's extras.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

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
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. It reports DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with
 * the request's extras. A CANCEL for a URI stops its download, running or queued before the
 * cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500L;

    /** The time of the last cancel for each URI. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel takes effect at once, on the main thread; the queue only sees it afterwards.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (uri != null) {
                // A cancel without a TIMESTAMP uses the current time, so it stops every request
                // for that URI stamped up to now.
                cancelTimes.put(uri, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancelTimes.get(uri);
        // A request is cancelled when its URI's cancel time is at or after the request's own time:
        // a request stamped 1000 is stopped by a cancel at 1000 or 1500 but not by one at 900.
        return cancelTime != null && cancelTime >= requestTime;
    }

    private void send(String result, Intent request) {
        // Copying all request extras onto the broadcast lets receivers match it by FROM_URI or
        // TO_PATH.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        // A request without a TIMESTAMP counts as 0, so any recorded cancel for its URI stops it.
        long requestTime = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0L);
        if (isCancelled(fromUri, requestTime)) {
            send("CANCELLED", intent);
            return;
        }
        send("DOWNLOADING", intent);
        // Bytes go to a .part file first, so TO_PATH appears only through the rename after the
        // whole body is written.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx codes pass: 304 gives 3 and 404 gives 4, and both are reported as errors.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            // Keeps the bare lowercase media type, so "Audio/MPEG; charset=x" becomes "audio/mpeg"
            // before the refusal list is checked.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                throw new IOException("Unacceptable type " + mimeType + " for " + fromUri);
            }
            // This is -1 when the server sends no length, and PROGRESS then carries -1 as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always report; after that there is at most one
            // report per 500 ms.
            long lastReport = 0;
            partFile.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Checked per chunk so a cancel arriving mid-transfer stops the read; the try
                    // block closes both streams before the check below.
                    if (isCancelled(fromUri, requestTime)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = now;
                        send("PROGRESS", new Intent(intent).putExtra(PREFIX + "extra.PROGRESS_BYTES", progressBytes)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }
            // Repeating the check after the loop tells a cancelled break apart from a finished
            // read and discards the partial file.
            if (isCancelled(fromUri, requestTime)) {
                partFile.delete();
                send("CANCELLED", intent);
                return;
            }
            if (!partFile.renameTo(new File(toPath))) {
                throw new IOException("Unable to write " + toPath);
            }
            send("DOWNLOADED", intent);
        } catch (IOException e) {
            // Any failure, including a refused type or a failed rename, removes the partial file
            // and broadcasts the exception message as ERROR_MESSAGE.
            partFile.delete();
            send("ERROR", new Intent(intent).putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
