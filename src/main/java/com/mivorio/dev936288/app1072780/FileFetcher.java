/*
 * Streams an HTTP response body into a local file, turning down non-2xx statuses and listed MIME
 * types before anything is written. The listener is asked for the announced length first and then
 * for its chunk size. It is told the running byte count each time a chunk boundary is passed, and
 * once more at the end; answering true stops the fetch. The complete flag decides in the finally
 * block whether the file is kept or deleted.
 */
package com.mivorio.dev936288.app1072780;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP, reporting progress to a listener that can stop it.
 */
public final class FileFetcher {

    public interface FetchListener {
        /** Bytes between two progress reports. */
        int computeChunkSize();

        /** Reports the bytes fetched so far; true stops the fetch. */
        boolean publishProgress(long progressBytes);

        /** The length the server announced, or -1. Called before the first chunk. */
        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * Writes the body of fromUri to file. A refused content type or an HTTP error throws
     * IOException; a failed or stopped fetch leaves no partial file.
     */
    public static void fetch(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                             FetchListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        boolean complete = false;
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Integer division keeps any 2xx status: 204 / 100 is 2 and passes, while 304 gives 3
            // and throws.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            // Parameters after ';' are dropped and the type is lowercased, so "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg". Entries in the refused set must be lowercase
            // to match, and a missing header is checked as the empty string.
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
            }
            // Called before computeChunkSize(), so the listener can size its chunks from the
            // total.
            listener.setTotalBytes(connection.getContentLengthLong());
            int chunkSize = listener.computeChunkSize();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                // With a chunk size of 65536 and 8192-byte reads, the first report comes after the
                // eighth read and the next threshold becomes 131072. A chunk size of 0 or less
                // reports after every read.
                long nextReport = chunkSize;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (total >= nextReport) {
                        nextReport += chunkSize;
                        // Returning here leaves complete false, so the finally block deletes the
                        // partly written file.
                        if (listener.publishProgress(total)) {
                            return;
                        }
                    }
                }
                // This final report always runs, even when the last chunk was just reported;
                // answering true here also discards the whole file.
                complete = !listener.publishProgress(total);
            }
        } finally {
            connection.disconnect();
            // Also reached when an exception is thrown, so no partial file is left after an error.
            if (!complete) {
                file.delete();
            }
        }
    }
}
