// Stand-in for the stations' Shoutcast stream servers (tests and by hand).
//
// Serves, on http://localhost:<port>/ :
//   GET /<name>.pls      PLS playlist pointing at /stream/<name>   (audio/x-scpls)
//   GET /<name>.m3u      M3U playlist pointing at /stream/<name>   (audio/x-mpegurl)
//   GET /7.html          Shoutcast v1 status line, from this server's own state (text/html)
//   GET /stream/<name>   WAV header + ~1 s of silence, 8 kHz mono 16-bit (audio/wav)
//   GET /files/<name>    the same WAV bytes, with Content-Length (audio/wav)
//   anything else        404
//
// By hand: java stubs/streamserver/StreamServer.java [song title...]
// Port: system property stream.port, else env STREAM_PORT, else 8000.
package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamServer {

    private static final int SAMPLE_RATE = 8000;
    private static final int BITRATE = 128;
    private static final Pattern PLAYLIST = Pattern.compile("/([^/]+)\\.(pls|m3u)");
    private static final Pattern STREAM = Pattern.compile("/stream/([^/]+)");
    private static final Pattern FILE = Pattern.compile("/files/([^/]+)");
    private static final byte[] WAV = silentWav(SAMPLE_RATE); // one second

    private final int requestedPort;
    private final int maxListeners = 32;
    private final AtomicInteger currentListeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private volatile String songTitle = "";
    private volatile boolean running;
    private HttpServer server;
    private ExecutorService executor;

    public StreamServer(int port) {
        this.requestedPort = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(requestedPort), 0);
        executor = Executors.newCachedThreadPool(); // so /7.html answers while a stream is open
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        running = true;
    }

    public void stop() {
        running = false;
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The bound port (the real one when constructed with 0 and started). */
    public int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    public void setSongTitle(String title) {
        this.songTitle = title == null ? "" : title;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String streamBase = "http://localhost:" + getPort() + "/stream/";
            Matcher m;
            if (path.equals("/7.html")) {
                // The second field is 1 whenever the server is started; a real Shoutcast v1 server
                // reports 0 there while no source is connected.
                String status = currentListeners.get() + "," + (running ? 1 : 0) + "," + peakListeners.get()
                        + "," + maxListeners + "," + uniqueListeners.size() + "," + BITRATE + "," + songTitle;
                send(ex, 200, "text/html", ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if ((m = PLAYLIST.matcher(path)).matches() && m.group(2).equals("pls")) {
                String name = m.group(1);
                String pls = "[playlist]\nNumberOfEntries=1\nFile1=" + streamBase + name + "\nTitle1=" + name
                        + "\nLength1=-1\nVersion=2\n";
                send(ex, 200, "audio/x-scpls", pls.getBytes(StandardCharsets.UTF_8));
            } else if (m.matches()) {
                String name = m.group(1);
                String m3u = "#EXTM3U\n#EXTINF:-1," + name + "\n" + streamBase + name + "\n";
                send(ex, 200, "audio/x-mpegurl", m3u.getBytes(StandardCharsets.UTF_8));
            } else if (STREAM.matcher(path).matches()) {
                uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress());
                peakListeners.accumulateAndGet(currentListeners.incrementAndGet(), Math::max);
                try {
                    ex.getResponseHeaders().set("Content-Type", "audio/wav");
                    // A real Shoutcast stream keeps sending encoded audio without end; here each
                    // listener gets one second of silent WAV and the response closes, so the
                    // current listener count drops again at once.
                    ex.sendResponseHeaders(200, 0); // no length, like a live stream
                    OutputStream out = ex.getResponseBody();
                    out.write(WAV);
                    out.flush();
                } finally {
                    currentListeners.decrementAndGet();
                }
            } else if (FILE.matcher(path).matches()) {
                send(ex, 200, "audio/wav", WAV);
            } else {
                send(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    /** A WAV file of the given number of silent 16-bit mono samples at SAMPLE_RATE. */
    private static byte[] silentWav(int samples) {
        int dataLen = samples * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLen)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1)                // PCM
                .putShort((short) 1)                // mono
                .putInt(SAMPLE_RATE)
                .putInt(SAMPLE_RATE * 2)            // byte rate
                .putShort((short) 2)                // block align
                .putShort((short) 16)               // bits per sample
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLen);
        return b.array(); // the rest is already zero: silence
    }

    public static void main(String[] args) throws IOException {
        String port = System.getProperty("stream.port", System.getenv("STREAM_PORT"));
        StreamServer s = new StreamServer(port == null || port.isBlank() ? 8000 : Integer.parseInt(port.trim()));
        if (args.length > 0) {
            s.setSongTitle(String.join(" ", args));
        }
        s.start();
        System.out.println("Stream server listening on http://localhost:" + s.getPort() + "/");
    }
}
