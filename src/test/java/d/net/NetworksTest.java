/*
 * A local HTTP server starts on a free loopback port before each test and stops after it. Its
 * handler records each request's user agent, answers /moved with a 302 to /text and /text with
 * "hello", and gives a 404 for anything else. The tests check that Networks follows redirects
 * itself within an allowance, applies the builder to each hop, and refuses oversize bodies and
 * error statuses. Form encoding, network availability from ConnectivityManager and Uris parsing
 * are checked as well.
 */
package d.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworksTest {
    private HttpServer server;
    private String base;
    /**
     * Written by the server's handler and read by the test, with one entry per request in arrival
     * order.
     */
    private final List<String> agents = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 picks any free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            agents.add(exchange.getRequestHeaders().getFirst(Networks.HEADER_USER_AGENT));
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/moved")) {
                exchange.getResponseHeaders().add(Networks.HEADER_LOCATION, base + "/text");
                // A length of -1 sends the response with no body.
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/text")) {
                byte[] body = "hello".getBytes();
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        // Built from the port actually bound, and the handler reads it for the Location header.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadFollowsRedirectsWithTheBuildersHeaders() throws IOException {
        // The redirect is left to Networks rather than to HttpURLConnection.
        HttpUrlConnectionBuilder builder = c -> {
            // Turns off HttpURLConnection's own redirect following, so the 302 reaches Networks.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty(Networks.HEADER_USER_AGENT, "t/1");
        };
        // (byte) 1 lets one redirect through, and 5 allows exactly the 5 bytes of "hello".
        assertEquals("hello", Networks.downloadAsText(base + "/moved", builder, (byte) 1, 5));
        // The 302 request and the redirected request both carry "t/1", so the builder is applied
        // to each connection.
        assertEquals(List.of("t/1", "t/1"), agents);
        // With a redirect allowance of 0, the same 302 fails.
        assertThrows(IOException.class, () -> Networks.downloadAsBytes(base + "/moved", builder, (byte) 0, 5));
        // openHttpConnection sets the read timeout to NETWORK_IO_TIMEOUT.
        assertEquals(Networks.NETWORK_IO_TIMEOUT, Networks.openHttpConnection(base).getReadTimeout());
    }

    @Test
    public void downloadRefusesOversizeAndErrors() {
        // The 5-byte body is over the 4-byte cap.
        assertThrows(IOException.class, () -> Networks.downloadAsBytes(base + "/text", null, (byte) 0, 4));
        // A 404 fails even with an allowance of 6 redirects.
        assertThrows(IOException.class, () -> Networks.downloadAsBytes(base + "/none", null, (byte) 6, 5));
    }

    @Test
    public void buildsFormEncodedParams() {
        // Names and values are joined with & and =, and values are turned into strings, so 1
        // becomes "1". The space is encoded as %20, not +, and & as %26.
        assertEquals("a=1&b=x%20%26y", new String(Networks.buildHttpParams(new String[]{"a", "b"}, new Object[]{1, "x &y"})));
        // An empty values array yields empty bytes, even though a name is given.
        assertArrayEquals(new byte[0], Networks.buildHttpParams(new String[]{"a"}, new Object[0]));
    }

    @Test
    public void networkIsAvailableWhileOneIsConnected() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(Networks.isNetworkAvailable(context));
        // Once every shadow network is removed, no network counts as available.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        assertFalse(Networks.isNetworkAvailable(context));
    }

    @Test
    public void pathsParseAsFileUris() {
        assertEquals("file:///data/x", Uris.parse("/data/x").toString());
        assertEquals("content", Uris.parse("content://a/b").getScheme());
    }
}
