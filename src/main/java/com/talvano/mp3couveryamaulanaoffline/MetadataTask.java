/*
 * Fetches a stream server's /7.html status page on a background thread and turns it into a
 * StreamInfo through StreamInfo.parse. doInBackground returns either the parsed info or an Integer
 * error code. deliver, on the main thread, maps that to onStreamInfo, or to onError followed by an
 * empty StreamInfo. The stream url is kept in a field between the two so the error call can name
 * it. Reading stops early on cancellation or after about 64 KiB.
 */
package com.talvano.mp3couveryamaulanaoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the status of a Shoutcast-style stream from its server's /7.html page: execute(streamUrl).
 * The page is fetched from the scheme, host and port of the stream url with the path /7.html.
 * On success the listener gets onStreamInfo(info). When the server can't be reached or read it
 * gets onError(url, -1), and when the page can't be parsed onError(url, -3); either failure is
 * followed by onStreamInfo(StreamInfo.none()), so the caller can go on without stream info.
 * A cancelled task calls nothing.
 */
public class MetadataTask extends TrackInfoTask<String> {

    /** The server could not be reached or the page could not be read. */
    static final int ERROR_UNREACHABLE = -1;
    /** The page was read but is not a Shoutcast status line. */
    static final int ERROR_UNPARSABLE = -3;

    /**
     * Applies to connecting and to each read, so an unresponsive server holds the task for about
     * this long per phase.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * The size check runs before each write, so the page can exceed this by up to one 4 KiB
     * buffer.
     */
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    public interface Listener {
        void onStreamInfo(StreamInfo info);

        void onError(String streamUrl, int code);
    }

    private final Listener listener;
    private String url;

    public MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        url = urls != null && urls.length > 0 ? urls[0] : null;

        String page;
        try {
            // A null or malformed url throws MalformedURLException, which is an IOException, so it
            // too is reported as unreachable.
            page = fetch(statusUrl(url));
        } catch (IOException e) {
            return Integer.valueOf(ERROR_UNREACHABLE);
        }
        // A cancel during the fetch skips parsing and returns null.
        if (isCancelled()) {
            return null;
        }
        StreamInfo info = StreamInfo.parse(page);
        return info != null ? info : Integer.valueOf(ERROR_UNPARSABLE);
    }

    @Override
    protected void deliver(Object result) {
        if (listener == null) {
            return;
        }
        if (result instanceof StreamInfo) {
            listener.onStreamInfo((StreamInfo) result);
            return;
        }
        // Any result that is neither a StreamInfo nor an Integer is treated as unreachable.
        int code = result instanceof Integer ? ((Integer) result).intValue() : ERROR_UNREACHABLE;
        listener.onError(url, code);
        // The follow-up empty info lets the caller continue on one path whether or not the status
        // page was read.
        listener.onStreamInfo(StreamInfo.none());
    }

    /**
     * The status page of the server a stream url points at: same scheme, host and port, path
     * /7.html. For example "http://host:8000/live" gives "http://host:8000/7.html".
     */
    static URL statusUrl(String streamUrl) throws MalformedURLException {
        if (streamUrl == null) {
            throw new MalformedURLException("no url");
        }
        URL stream = new URL(streamUrl);
        // getPort gives -1 when the stream url names no port, and -1 here selects the scheme's
        // default port; the query and fragment of the stream url are dropped.
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    }

    /**
     * The charset named in a Content-Type header, UTF-8 when none is named.
     */
    private static String charset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String p = part.trim();
                // Example: the header text/html; charset="ISO-8859-1" yields ISO-8859-1 once the
                // quotes are removed; a name the runtime does not support moves on to the next
                // part, and finally to UTF-8.
                if (p.regionMatches(true, 0, "charset=", 0, 8)) {
                    String name = p.substring(8).replace("\"", "").trim();
                    if (java.nio.charset.Charset.isSupported(name)) {
                        return name;
                    }
                }
            }
        }
        return "UTF-8";
    }

    private String fetch(URL statusUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast v1 servers answer /7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            connection.setInstanceFollowRedirects(true);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // The read happens before the size check, so the chunk read once the limit is
                // reached is dropped.
                while ((n = in.read(buffer)) != -1 && out.size() < MAX_PAGE_BYTES) {
                    if (isCancelled()) {
                        break;
                    }
                    out.write(buffer, 0, n);
                }
                return out.toString(charset(connection.getContentType()));
            } finally {
                in.close();
            }
        } finally {
            // Disconnecting in finally frees the connection on every path, including an HTTP error
            // or a cancellation.
            connection.disconnect();
        }
    }
}
