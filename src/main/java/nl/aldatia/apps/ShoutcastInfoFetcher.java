/*
 * Derives a Shoutcast server's status-page address from a stream address, downloads that page over
 * HTTP on the calling thread, and reports the parsed ShoutcastInfo or an error code through a
 * Callback. The request poses as a browser and uses ten-second timeouts, so fetch blocks until the
 * server answers, times out or fails. An I/O failure while the thread is interrupted reports
 * ERROR_CANCELLED instead of ERROR_CONNECTION.
 */
package nl.aldatia.apps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its Shoutcast server's 7.html page, on the calling thread.
 */
final class ShoutcastInfoFetcher {

    /**
     * Gets one fetch's result; url is the stream address given to fetch, not the status page's,
     * and errorCode is one of the ERROR_ constants.
     */
    interface Callback {
        void onError(String url, int errorCode);

        void onInfoLoaded(ShoutcastInfo info);
    }

    /** The server could not be reached, or did not answer 200. */
    static final int ERROR_CONNECTION = -1;
    /** The thread was interrupted: the lookup was cancelled. */
    static final int ERROR_CANCELLED = -2;
    /** The server answered with something that is not a status page. */
    static final int ERROR_PARSE = -3;

    /**
     * Used for the connect and for each read, so a silent server ends in an IOException after ten
     * seconds.
     */
    private static final int TIMEOUT_MS = 10000;

    private ShoutcastInfoFetcher() {
    }

    /**
     * The status page of the server that streams at url: http://host:8000/live gives
     * http://host:8000/7.html.
     */
    static String statusPageUrl(String streamUrl) throws IOException {
        // A missing port gives getPort() -1, which the URL constructor keeps as no port; a
        // malformed address throws MalformedURLException, which fetch reports like any
        // IOException.
        URL url = new URL(streamUrl);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").toString();
    }

    static void fetch(String streamUrl, Callback callback) {
        String page;
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(statusPageUrl(streamUrl)).openConnection();
            // Shoutcast answers a player with the stream itself; a browser gets the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    callback.onError(streamUrl, ERROR_CONNECTION);
                    return;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // The size check follows each read, so reading stops at the first chunk after
                // 65536 bytes are held, keeping at most 65536 + 1023.
                for (int n; (n = in.read(buffer)) > 0 && bytes.size() < 65536; ) {
                    bytes.write(buffer, 0, n);
                }
                // ISO-8859-1 turns every byte into one char, so decoding never fails.
                page = bytes.toString("ISO-8859-1");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            callback.onError(streamUrl,
                    Thread.currentThread().isInterrupted() ? ERROR_CANCELLED : ERROR_CONNECTION);
            return;
        }
        try {
            callback.onInfoLoaded(ShoutcastInfo.parse(page));
        } catch (IllegalArgumentException e) {
            callback.onError(streamUrl, ERROR_PARSE);
        }
    }
}
