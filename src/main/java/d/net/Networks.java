/*
 * Android networking helpers: connectivity checks, HTTP connection setup with fixed timeouts,
 * form-style parameter encoding, and a blocking downloader. downloadAsBytes opens a connection
 * through openHttpConnection and lets an optional HttpUrlConnectionBuilder adjust it before
 * connecting. It then either reads the body into memory under a size cap, or recurses on the
 * redirect target with one fewer redirect allowed. downloadAsText decodes that result, and each
 * call level disconnects its own connection when it finishes.
 */
package d.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class Networks {
    public static final String SCHEME_HTTP = "http";
    public static final String SCHEME_HTTPS = "https";

    public static final int DEFAULT_HTTP_PORT = 80;
    public static final int DEFAULT_HTTPS_PORT = 443;

    public static final String HEADER_LOCATION = "Location";
    public static final String HEADER_USER_AGENT = "User-Agent";

    public static final String HEADER_LAST_MODIFIED = "Last-Modified";
    /**
     * Pattern in SimpleDateFormat syntax for HTTP date headers such as Last-Modified.
     */
    public static final String HEADER_LAST_MODIFIED_DATE_FORMAT_PATTERN = "E, d MMM yyyy HH:mm:ss z";

    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_DELETE = "DELETE";
    public static final String METHOD_HEAD = "HEAD";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_OPTIONS = "OPTIONS";
    public static final String METHOD_TRACE = "TRACE";

    /**
     * In milliseconds, applied separately to the connect and to each read.
     */
    public static final int NETWORK_IO_TIMEOUT = 30000; // 30s.

    /**
     * A byte, to match the redirect budget parameter of the download methods.
     */
    public static final byte DEFAULT_MAX_REDIRECTS = 6;

    public static final int IO_BUFFER_SIZE = 8 * 1024;

    /**
     * Only a base for Uri.Builder; buildHttpParams keeps just the encoded query, so this scheme
     * never reaches the output.
     */
    private static final Uri DUMMY_URI = Uri.parse("content://");

    private Networks() {
    }

    /**
     * Reports whether any known network is both available and connected; the context must be able
     * to supply a ConnectivityManager.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From API 23 it walks Network handles; older releases use the per-type NetworkInfo list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network[] networks = cm.getAllNetworks();
            if (networks == null) {
                return false;
            }
            for (Network network : networks) {
                NetworkInfo info = cm.getNetworkInfo(network);
                // Networks whose info comes back null are skipped.
                if (info != null && info.isAvailable() && info.isConnected()) {
                    return true;
                }
            }
        } else {
            NetworkInfo[] infos = cm.getAllNetworkInfo();
            if (infos == null) {
                return false;
            }
            for (NetworkInfo info : infos) {
                if (info.isAvailable() && info.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the Wi-Fi radio is switched on, whether or not it is connected.
     */
    public static boolean isWifiEnabled(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wm.isWifiEnabled();
    }

    /**
     * The cast means only URLs whose connection is an HttpURLConnection, such as http and https,
     * are accepted; nothing is sent until connect or a call that needs the response.
     */
    public static HttpURLConnection openHttpConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(NETWORK_IO_TIMEOUT);
        conn.setReadTimeout(NETWORK_IO_TIMEOUT);
        return conn;
    }

    /**
     * Encodes parallel name/value arrays as a query-string body, turning each value into text with
     * toString; null or length-mismatched arrays give an empty array rather than an error.
     */
    public static byte[] buildHttpParams(String[] names, Object[] values) {
        if (names == null || values == null || names.length != values.length) {
            return new byte[0];
        }
        Uri.Builder builder = DUMMY_URI.buildUpon();
        for (int i = 0; i < names.length; i++) {
            builder.appendQueryParameter(names[i], values[i].toString());
        }
        // Returns the percent-encoded "a=1&b=2" form, as bytes in the platform default charset;
        // no parameters give no query, so an empty body.
        String query = builder.build().getEncodedQuery();
        return query != null ? query.getBytes() : new byte[0];
    }

    /**
     * A synchronous HTTP/HTTPS downloader. It follows up to {@code maxRedirects} redirects.
     */
    public static byte[] downloadAsBytes(String url, HttpUrlConnectionBuilder builder, byte maxRedirects, int maxSize) throws IOException {
        // The builder runs before connect, the only point where request headers and the method can
        // still be changed.
        HttpURLConnection conn = openHttpConnection(url);
        if (builder != null) {
            builder.build(conn);
        }
        try {
            conn.connect();
            int responseCode = conn.getResponseCode();
            // Both 200 and 206 are read as a body to keep; with 206 that is only the range the
            // server sent.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                InputStream in = conn.getInputStream();
                byte[] result;
                try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[IO_BUFFER_SIZE];
                    // Reads in 8 KiB chunks, and a read of -1 ends the body. An interrupted thread
                    // aborts between chunks with an IOException.
                    while (true) {
                        int n = in.read(buffer);
                        if (n < 0) {
                            break;
                        } else if (Thread.currentThread().isInterrupted()) {
                            throw new IOException("Interrupted");
                        } else if (n == 0) {
                            continue;
                        }
                        bos.write(buffer, 0, n);
                        // The cap is checked after each write, so a body of exactly maxSize
                        // passes; with maxSize 10000, reads of 8192 and then 8192 reach 16384 and
                        // throw.
                        if (bos.size() > maxSize) {
                           throw new IOException("Data size exceeded max allowed");
                        }
                    }
                    result = bos.toByteArray();
                } catch (Throwable e) {
                    // On failure the original error wins over any error from closing the stream
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Throwable ignored) {
                        }
                    }
                    throw e;
                }
                // Reached only when the read loop succeeded, so an error from closing here
                // propagates.
                if (in != null) {
                    in.close();
                }
                return result;
            } else if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                // Only 301 and 302 are followed; other 3xx codes reach the unsupported branch.
                // maxRedirects counts the hops left: starting at 2 allows two redirects, and a
                // third 301 or 302 throws, while zero or a negative value throws on the first
                // redirect.
                if (maxRedirects > 0) {
                    String redirectUrl = conn.getHeaderField(HEADER_LOCATION);
                    if (TextUtils.isEmpty(redirectUrl)) {
                        throw new IOException("Invalid redirect URL");
                    }
                    // The Location value goes to new URL unchanged, and the same builder is
                    // applied to the new request.
                    return downloadAsBytes(redirectUrl, builder, (byte) (maxRedirects - 1), maxSize);
                } else {
                    throw new IOException("Too many redirects");
                }
            } else {
                throw new IOException("Responce code not supported: " + responseCode);
            }
        } finally {
            // Runs at every recursion level, so an outer connection is released after the inner
            // download has finished.
            conn.disconnect();
        }
    }

    /**
     * Decodes with the platform default charset; a charset named by the server is not consulted.
     */
    public static String downloadAsText(String url, HttpUrlConnectionBuilder builder, byte maxRedirects, int maxSize) throws IOException {
        return new String(downloadAsBytes(url, builder, maxRedirects, maxSize));
    }
}
