/*
 * LocalAudioServer: a small working stand-in for the remote audio host and the Shoutcast stream
 * server that the app's tracks point at, which can't be had here. It serves, on 127.0.0.1:
 *   GET /audio/remote.ogg  the remote track (remote.ogg beside this file)
 *   GET /stream            an endless live stream: stream.ogg looped, paced at BITRATE_KBPS,
 *                          until the client disconnects (at most MAX_LISTENERS at once, else 503)
 *   GET /7.html            the Shoutcast status page:
 *                          "current,status,peak,max,unique,bitrate,title" in <html><body>
 * Run from the project root:  java stubs/server/LocalAudioServer.java [port]   (default 8765)
 * In-process (tests):         LocalAudioServer server = LocalAudioServer.start(8765); ... server.stop();
 */

package localaudio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalAudioServer {

    public static final int DEFAULT_PORT = 8765;
    public static final int MAX_LISTENERS = 32;
    /** The stream clip's bitrate, rounded up, in kbit/s. */
    public static final int BITRATE_KBPS = 24;
    public static final String SONG_TITLE = "Local audio server, live stream";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final byte[] remoteFile;
    private final byte[] streamClip;
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private int currentListeners;
    private int peakListeners;

    private LocalAudioServer(int port) throws IOException {
        // The files sit beside this source file; the working directory is the project root, or
        // this folder.
        Path dir = Files.isDirectory(Path.of("stubs/server")) ? Path.of("stubs/server") : Path.of(".");
        remoteFile = Files.readAllBytes(dir.resolve("remote.ogg"));
        streamClip = Files.readAllBytes(dir.resolve("stream.ogg"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try (exchange) {
                switch (exchange.getRequestURI().getPath()) {
                    case "/audio/remote.ogg" -> send(exchange, 200, "audio/ogg", remoteFile);
                    case "/stream" -> stream(exchange);
                    case "/7.html" -> send(exchange, 200, "text/html; charset=UTF-8", statusPage());
                    default -> send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // The client went away.
            }
        });
        server.start();
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port; see {@link #getPort()}). */
    public static LocalAudioServer start(int port) throws IOException {
        return new LocalAudioServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops the server and ends every open stream. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private synchronized byte[] statusPage() {
        String figures = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + BITRATE_KBPS + "," + SONG_TITLE;
        return ("<html><body>" + figures + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** Sends the clip over and over, chunked, at the bitrate, until the client disconnects. */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int bytesPerSecond = BITRATE_KBPS * 1000 / 8;
            long start = System.nanoTime();
            long sent = 0;
            int position = 0;
            while (true) {
                // Sends what is due by now, in steps of a quarter second.
                long due = (System.nanoTime() - start) / 1_000_000L * bytesPerSecond / 1000 + bytesPerSecond / 4;
                while (sent < due) {
                    int length = (int) Math.min(due - sent, streamClip.length - position);
                    out.write(streamClip, position, length);
                    sent += length;
                    position = (position + length) % streamClip.length;
                }
                out.flush();
                Thread.sleep(250);
            }
        } catch (InterruptedException e) {
            // Stopped.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("LocalAudioServer listening on http://127.0.0.1:" + port + "/ (Ctrl-C stops it)");
    }
}
