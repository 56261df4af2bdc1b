/*
 * Starts a Python stub HTTP server on a fixed local port, unless something already listens there,
 * and sends GET or POST requests to it, returning each response body as text. Call start() before
 * get or post; the only shared state is the launched process, which a shutdown hook destroys when
 * the JVM exits.
 */
package testsupport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Starts stubs/server.py once per test run on this machine and talks to its /_stub/ paths. */
public final class Stubs {
    public static final int PORT = 18089;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    private static Process process;

    private Stubs() {}

    public static synchronized void start() {
        // If the port already accepts connections, no process is launched, so repeated or
        // concurrent calls reuse one server.
        if (isUp()) return;
        try {
            process = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(PORT)).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
            // Polls up to 100 times at 100 ms, so it waits about 10 seconds at most and returns as
            // soon as the port opens.
            for (int i = 0; i < 100 && !isUp(); i++) Thread.sleep(100);
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    /**
     * A completed TCP connect counts as up, and the socket is closed at once; any exception means
     * down.
     */
    private static boolean isUp() {
        try (Socket ignored = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String get(String path) {
        return call("GET", path, null);
    }

    public static String post(String path, String body) {
        return call("POST", path, body);
    }

    private static String call(String method, String path, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // For status 400 or higher the error stream is read, so an error body is returned as
            // text instead of an exception being thrown; that stream may be null, which yields an
            // empty string.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(method + " " + path, e);
        }
    }
}
