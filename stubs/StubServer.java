/*
 * Stand-in for the app's remote side (not part of the app): one small HTTP server, JDK only, that plays the
 * media host and the Shoutcast-style radio the track lists point at.
 *   GET /media/<file>  a file of stubs/media (audio files, .m3u and .pls playlists, an html page)
 *   GET /stream        a live stream: the mp3 files of stubs/media, one after another, paced at the bitrate
 *   GET /7.html        the status line "current,online,peak,max,unique,bitrate,title" of that stream,
 *                      computed from the server's own state
 * Run: java stubs/StubServer.java [port]   (default 8765, on 127.0.0.1 only)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StubServer {
    public static final int DEFAULT_PORT = 8765;
    static final int MAX_LISTENERS = 32;
    static final int BITRATE_KBPS = 32;

    private final File media;
    private final HttpServer server;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int listeners;
    private int peakListeners;
    private volatile String title = "";

    public StubServer(File media, int port) throws IOException {
        this.media = media;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/media/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
    }

    /** Starts a server on 127.0.0.1 serving the media folder next to this file. */
    public static StubServer start(int port) throws IOException {
        File dir = new File("stubs/media");
        if (!dir.isDirectory())
            dir = new File(System.getProperty("stubs.media", "stubs/media"));
        StubServer s = new StubServer(dir, port);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/media/".length());
        File f = new File(media, name);
        if (name.contains("..") || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, contentType(name), Files.readAllBytes(f.toPath()));
    }

    private void serveStatus(HttpExchange ex) throws IOException {
        String line;
        synchronized (this) {
            // The second field is always 1 here; a Shoutcast server reports 0 in that field while
            // no source is connected.
            line = listeners + "," + 1 + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + BITRATE_KBPS + "," + title;
        }
        send(ex, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void serveStream(HttpExchange ex) throws IOException {
        File[] tracks = media.listFiles((d, n) -> n.endsWith(".mp3"));
        if (tracks == null || tracks.length == 0) {
            send(ex, 404, "text/plain", "no tracks".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Arrays.sort(tracks);
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress()
                    + ex.getRequestHeaders().getFirst("User-Agent"));
        }
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
        ex.sendResponseHeaders(200, 0);
        int bytesPerSecond = BITRATE_KBPS * 1000 / 8;
        // Each listener is cut off after ten minutes here, whereas a live radio stream keeps
        // sending for as long as the listener stays connected.
        long end = System.currentTimeMillis() + 10 * 60 * 1000;  // a listener is served ten minutes at most
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; System.currentTimeMillis() < end; i = (i + 1) % tracks.length) {
                title = tracks[i].getName().replaceFirst("\\.mp3$", "");
                byte[] data = Files.readAllBytes(tracks[i].toPath());
                for (int off = 0; off < data.length && System.currentTimeMillis() < end; off += bytesPerSecond / 4) {
                    out.write(data, off, Math.min(bytesPerSecond / 4, data.length - off));
                    out.flush();
                    Thread.sleep(250);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (this) {
                listeners--;
            }
            ex.close();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        if (name.endsWith(".pls")) return "audio/x-scpls";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("stub server on http://127.0.0.1:" + s.port() + "/ serving " + s.media);
        Thread.currentThread().join();
    }
}
