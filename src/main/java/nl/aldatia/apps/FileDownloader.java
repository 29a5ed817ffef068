/*
 * Runs download requests one after another on the IntentService worker thread. Cancels are
 * recorded on the main thread in onStartCommand, so a download that is running can see them
 * between chunks. onHandleIntent checks for a cancel, skips files already present, checks the HTTP
 * status and MIME type, then streams the body into a .part file beside the target and renames it
 * when it is complete. Every outcome goes out as a local broadcast named after the result that
 * carries the request's extras, so a receiver can tell which request it concerns.
 */
package nl.aldatia.apps;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, asking for ACCEPT_HEADER and
 * refusing a response of one of the UNACCEPTABLE_MIME_TYPES. It reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR, each with the request's extras. CANCEL stops a download of
 * FROM_URI that was asked for before the cancel's TIMESTAMP, running or still queued.
 */
public class FileDownloader extends IntentService {

    /**
     * CANCEL intents carry FROM_URI and optionally TIMESTAMP. They also pass through the worker
     * queue, where onHandleIntent ignores them.
     */
    static final String ACTION_CANCEL = "nl.aldatia.apps.FileDownloader.action.CANCEL";
    /**
     * A broadcast's action is this prefix followed by the result name, such as DOWNLOADED or
     * ERROR.
     */
    private static final String BROADCAST_PREFIX = "nl.aldatia.apps.FileDownloader.broadcast.";
    static final String EXTRA_FROM_URI = "nl.aldatia.apps.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "nl.aldatia.apps.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "nl.aldatia.apps.extra.ACCEPT_HEADER";
    static final String EXTRA_TIMESTAMP = "nl.aldatia.apps.extra.TIMESTAMP";
    static final String EXTRA_OVERWRITE = "nl.aldatia.apps.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "nl.aldatia.apps.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "nl.aldatia.apps.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "nl.aldatia.apps.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "nl.aldatia.apps.extra.ERROR_MESSAGE";

    /**
     * Used for both the connect and the read timeout. A stalled read ends in an IOException, which
     * is reported as ERROR.
     */
    private static final int TIMEOUT_MS = 30000;
    /** PROGRESS is reported at most this often. */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** The time of the last CANCEL for each address. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is taken here, on the main thread, so that it reaches the download that the worker
     * thread is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            if (url != null) {
                // A cancel without TIMESTAMP uses the current time, which cancels every request
                // for that address asked for up to now.
                cancelTimes.put(url, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request without TIMESTAMP reads 0, so any recorded cancel for its address cancels it.
        // Example: a request stamped 1000 and a cancel stamped 1500 give cancelled; the same
        // address asked again at 2000 downloads.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // Checked before any network work, so a request cancelled while still queued only reports
        // CANCELLED.
        if (isCancelled(intent)) {
            report(intent, "CANCELLED");
            return;
        }
        // Downloads are written to the .part file and renamed only when complete, so a target this
        // service wrote is whole. Without OVERWRITE it is reported DOWNLOADED without being
        // fetched.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            report(intent, "DOWNLOADED");
            return;
        }
        report(intent, "DOWNLOADING");
        // The body goes to a separate file, so the target path never holds a partial download.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            // Anything other than 200 is an ERROR, including other success codes such as 206.
            if (status != HttpURLConnection.HTTP_OK) {
                fail(intent, getString(R.string.download_failed, status + " " + connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            // Only the media type is kept, in lower case: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg". A response without Content-Type gives "", which is refused only if the
            // list contains "".
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (refused != null && refused.contains(mimeType)) {
                fail(intent, getString(R.string.unacceptable_mime_type, mimeType));
                return;
            }
            // -1 when the server sends no length. It is passed on as is in PROGRESS broadcasts.
            long total = connection.getContentLength();
            // The cache's folder is under the app's folder in external storage, which from
            // Android 11 on only the system makes; asking for it makes it.
            getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
            File folder = target.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            long done = 0;
            long lastReport = 0;
            try {
                byte[] buffer = new byte[16384];
                // read returns -1 at the end of the body, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked once per chunk, so a cancel stops the download within one 16384-byte
                    // buffer.
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk always reports progress. After
                    // that, reports come at most every 250 ms, so the last PROGRESS may come
                    // before the final bytes. DOWNLOADED follows them.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        Intent progress = broadcast(intent, "PROGRESS");
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        send(progress);
                    }
                }
            } finally {
                // The streams are closed whether the loop ended, broke on a cancel or threw.
                out.close();
                in.close();
            }
            // Checked again because the loop breaks on a cancel, and a cancel may also arrive
            // after the last chunk. In both cases the partial file is deleted and the target is
            // left untouched.
            if (isCancelled(intent)) {
                part.delete();
                report(intent, "CANCELLED");
            } else if (part.renameTo(target)) {
                report(intent, "DOWNLOADED");
            } else {
                // A failed rename leaves the target as it was. The ERROR message names the
                // target's path.
                part.delete();
                fail(intent, getString(R.string.download_failed, target.getPath()));
            }
        } catch (IOException e) {
            // Any I/O failure, from connecting through reading, removes the partial file before
            // ERROR is sent.
            part.delete();
            fail(intent, getString(R.string.download_failed, e.getMessage()));
        } finally {
            if (connection != null) {
                // Runs after every outcome, including the early returns for a bad status or MIME
                // type.
                connection.disconnect();
            }
        }
    }

    private void fail(Intent request, String message) {
        Intent error = broadcast(request, "ERROR");
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(error);
    }

    private void report(Intent request, String result) {
        send(broadcast(request, result));
    }

    /** A broadcast carrying all of the request's extras. */
    private static Intent broadcast(Intent request, String result) {
        Intent intent = new Intent(BROADCAST_PREFIX + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, so FROM_URI, TO_PATH and TIMESTAMP come back to the
        // receiver with the result.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
