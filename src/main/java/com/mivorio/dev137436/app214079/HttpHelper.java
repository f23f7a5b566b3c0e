package com.mivorio.dev137436.app214079;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/** HTTP downloads with the JDK's HttpURLConnection. */
public final class HttpHelper {

    /** Told the size of a download and its progress; publishProgress answers whether to stop. */
    public interface ProgressListener {
        int getUpdateThreshold();

        boolean publishProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpHelper() {
    }

    /** Opens a connection with the Accept header, any extra request headers and both time-outs. */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        return connection;
    }

    /** Whether the response's Content-Type, without parameters, is one of the given types. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        for (String type : types) {
            if (type.equalsIgnoreCase(contentType.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to the file, telling the listener its progress each time
     * getUpdateThreshold() more bytes have come. A failed response throws IOException; a failed
     * or cancelled download leaves no file.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener)
            throws IOException {
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            boolean complete = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long nextUpdate = listener.getUpdateThreshold();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextUpdate) {
                        if (listener.publishProgress(bytes)) {
                            return;
                        }
                        nextUpdate = bytes + listener.getUpdateThreshold();
                    }
                }
                complete = true;
            }
            finally {
                if (!complete) {
                    file.delete();
                }
            }
        }
        finally {
            connection.disconnect();
        }
    }
}
