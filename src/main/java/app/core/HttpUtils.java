/*
 * Blocking HTTP GET helpers built on HttpURLConnection. openConnection derives every timeout from
 * one budget: connect gets a third, read gets the whole, and caching is off. downloadWithReader
 * then adds a browser User-Agent and waits in awaitConnection for connect to finish within half
 * the budget on a separate thread. After that it reads the body through FileUtils and disconnects
 * whether or not the read succeeded. downloadBytes and downloadString wrap it, and
 * getContentLength opens the stream only to reach the header.
 */
package app.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class HttpUtils {
    /**
     * With timeout 3000, connect() runs on a single-thread executor and is waited for up to 1500
     * ms; timeout, interruption, a connect failure or a false result all become an IOException
     * carrying the same message.
     */
    public static void awaitConnection(final HttpURLConnection c, int timeout) throws IOException {
        ExecutorService ex = Executors.newSingleThreadExecutor();
        long start = System.currentTimeMillis();
        final Future<Boolean> f = ex.submit(() -> tryConnect(c));

        try {
            Boolean res = f.get(timeout / 2, TimeUnit.MILLISECONDS);
            // This exception is caught by the catch below and replaced with the timeout message,
            // so callers cannot tell a refused connection from a slow one.
            if (!res)
                throw new IOException();
        } catch (Exception failure) {
            throw new IOException("Could not open connection after " + (timeout / 2) + "ms");
        } finally {
            ex.shutdown();
        }
        // Measured from before the task was submitted, so it includes executor start-up as well as
        // the connect itself.
        long elapsed = (System.currentTimeMillis() - start);
        Logger.info("HttpUtils", "Http connection stablished after " + elapsed + " ms.");
    }

    public static byte[] readStream(InputStream input, DownloadTask task) throws IOException {
        return FileUtils.readStreamBytesWithProgress(input, task);
    }

    public static byte [] downloadBytes(URL url, int timeout) throws IOException {
        return downloadWithReader(url, timeout, null);
    }

    public static byte [] downloadWithReader(URL url, int timeout, DownloadTask task) throws IOException {
        HttpURLConnection conn = null;
        try {
            conn = openGetConnection(url, timeout);
            // Request properties must be set before the connection is opened, so this has to
            // precede awaitConnection.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
            awaitConnection(conn, timeout);
            final InputStream input = conn.getInputStream();
            return readStream(input, task);
        }
        finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    public static String downloadString(URL url, int timeout) throws IOException {
        // Decodes with the platform default charset, regardless of any charset the server
        // declares.
        return new String(downloadBytes(url, timeout));
    }

    public static int getContentLength(URL url, int timeout) throws IOException {
        HttpURLConnection conn = null;
        try {
            conn = openGetConnection(url, timeout);
            // automatically throws convenient exceptions
            InputStream in = conn.getInputStream();
            return conn.getContentLength();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Turns any connect failure into false, so awaitConnection sees an ordinary result instead of
     * an ExecutionException.
     */
    public static Boolean tryConnect(final HttpURLConnection c) throws Exception {
        try {
            c.connect();
            return true;
        } catch (Exception failure) {
            return false;
        }
    }

    public static HttpURLConnection openGetConnection(URL url, int timeout) throws IOException {
        return openConnection(url, "GET", timeout);
    }

    public static HttpURLConnection openConnection(URL url, String method, int timeout) throws IOException {
        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        // For timeout 3000 this gives a 1000 ms connect and a 3000 ms read timeout; a budget below
        // 3 makes the connect timeout 0, which HttpURLConnection treats as no limit.
        conn.setConnectTimeout(timeout / 3);
        conn.setReadTimeout(timeout);
        conn.setUseCaches(false);
        return conn;
    }
}
