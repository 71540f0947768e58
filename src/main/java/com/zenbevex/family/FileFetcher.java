package com.zenbevex.family;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a file over HTTP or HTTPS.
 */
final class FileFetcher {
    interface ProgressCallback {
        void setTotalBytes(long total);

        int getBufferSize();

        /** Told the bytes fetched so far; returns true to stop the fetch. */
        boolean onProgress(long progressBytes);
    }

    private FileFetcher() {
    }

    /**
     * Fetches uri into dest. A response whose MIME type is among the unacceptable ones, or that
     * isn't a success, throws IOException. A fetch that breaks off or that the callback stops leaves no
     * file behind.
     */
    static void download(String uri, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try {
            int code = connection.getResponseCode();
            // Any 2xx passes, 204 as well; a 3xx left after redirects throws like a 4xx or 5xx.
            if (code / 100 != 2) {
                throw new IOException(uri + ": HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // "Text/HTML; charset=UTF-8" becomes "text/html", so the unacceptable types must
                // be given in lower case.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException(uri + ": unacceptable type " + mimeType);
                }
            }
            // -1 when the length is unknown.
            callback.setTotalBytes(connection.getContentLengthLong());

            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                // The callback's buffer size must be positive.
                byte[] buffer = new byte[callback.getBufferSize()];
                long progress = 0;
                int count;
                // Checked before the next read, so nothing more is read or written once the
                // callback asks to stop.
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    stopped = callback.onProgress(progress);
                }
            } catch (IOException e) {
                // The partial file is removed before the error goes on.
                dest.delete();
                throw e;
            }
            // A stop returns normally with no file; only the callback's own answer tells it apart
            // from a whole fetch.
            if (stopped) {
                dest.delete();
            }
        } finally {
            // Runs on every path, the thrown status and type errors too.
            connection.disconnect();
        }
    }
}
