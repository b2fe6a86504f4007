/*
 * Fetches and parses a live stream server's status page in the background and reports the result
 * on the main thread. doInBackground builds the page address from the stream address, reads a
 * bounded amount of the reply and passes the text to parse. parse returns either an AudioResult or
 * a private Failure holding an error code. onPostExecute sends an AudioResult to onResult; a
 * Failure goes to onError and then to onResult as the empty result.
 */
package com.mivorio.dev936288.app1072780;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its server's status page (/7.html beside the stream):
 * "current,status,peak,max,unique,bitrate,song title" in the page body.
 */
public class DataSource extends TrackInfoTask {
    /** Error code: the page has no status line in its body. */
    static final int NOT_A_STATUS_PAGE = -1;
    /** Error code: the status page could not be read. */
    static final int UNREADABLE = -2;
    /** Error code: the status line does not hold the seven fields. */
    static final int BAD_STATUS_LINE = -3;

    /**
     * Captures everything between the body tags, across lines and in any case; the lazy match
     * stops at the first closing tag.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Told on the main thread of the status read. A failed read is told to onError with the
     * stream's address and its code, and then given to onResult as AudioResult.empty().
     */
    public interface ItemCallback {
        void onResult(AudioResult result);

        void onError(String streamUrl, int code);
    }

    private final ItemCallback callback;
    /**
     * Kept from doInBackground so onPostExecute can name the stream in onError.
     */
    private String streamUrl;

    public DataSource(ItemCallback callback) {
        this.callback = callback;
    }

    /** A failed read and its code. */
    private static final class Failure {
        final int code;

        Failure(int code) {
            this.code = code;
        }
    }

    @Override
    protected Object doInBackground(Object... streamUrls) {
        String html;
        // Only the first argument is used.
        streamUrl = (String) streamUrls[0];
        try {
            // Resolving the absolute path "/7.html" against the stream address keeps its scheme,
            // host and port and replaces the path: a stream at host:8000/live reads
            // host:8000/7.html.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
            // Stream servers answer browsers with the status page and players with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The size check comes before each write, so a chunk read while under 65536 bytes
                // is kept whole; at most 65536 + 4095 bytes are kept.
                for (int n; (n = in.read(buffer)) > 0 && bytes.size() < 65536 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                html = bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Connection, HTTP and read errors, including a malformed stream address, all map to
            // UNREADABLE.
            return new Failure(UNREADABLE);
        }
        return parse(html);
    }

    static Object parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return new Failure(NOT_A_STATUS_PAGE);
        }
        // The limit of 7 keeps commas inside the song title: "12,1,30,100,25,128,Artist, Song"
        // gives the title "Artist, Song".
        String[] fields = body.group(1).trim().split(",", 7);
        // Fewer than six commas give fewer than seven fields.
        if (fields.length < 7) {
            return new Failure(BAD_STATUS_LINE);
        }
        try {
            AudioResult result = new AudioResult();
            // Each number is trimmed first, so spaces around commas are accepted; any field that
            // is not a number makes the whole line BAD_STATUS_LINE.
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            return new Failure(BAD_STATUS_LINE);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Anything that is not an AudioResult is taken to be a Failure.
        if (result instanceof AudioResult) {
            callback.onResult((AudioResult) result);
        } else {
            callback.onError(streamUrl, ((Failure) result).code);
            callback.onResult(AudioResult.empty());
        }
    }
}
