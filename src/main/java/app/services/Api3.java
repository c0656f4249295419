/*
 * Client for a length-prefixed JSON request protocol over TLS sockets. Each public call first
 * checks that the server uses API 3. It then opens a new socket through a process-wide
 * SSLSocketFactory built once from a server's trust store. Over that socket it sends one JSON
 * object carrying the credentials, a method code, a request id and call-specific fields. The three
 * request methods return the socket's input stream for the caller to read and close, while sendPdr
 * and incrementStreamPlay close the socket right after sending.
 */
package app.services;

import android.content.Context;

import app.services.RadioWebService.Server;
import app.utils.AppSettings;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class Api3 {
    /**
     * @see #requestRegions(Context, Server)
     */
    static public final byte REQUEST_ID_REGIONS = 0;
    /**
     * @see #requestRegionStations(Context, Server, long)
     */
    static public final byte REQUEST_ID_REGION_STATIONS = 1;
    /**
     * @see #sendPdr(Context, Server, long, long)
     */
    static public final byte REQUEST_ID_PDR = 2;
    /**
     * @see #requestAdSettings(Context, Server)
     */
    static public final byte REQUEST_ID_AD_SETTINGS = 5;
    static public final byte REQUEST_ID_CACHES = 6;
    static public final byte REQUEST_ID_STATISTICS = 7;
    /**
     * @see #incrementStreamPlay(Context, Server, long)
     */
    static public final byte REQUEST_ID_INCREMENTING_STREAM_PLAY = 9;

    /**
     * Written as the method field by makeAuth; the read requests here use GET and the two
     * notifications use POST.
     */
    final static public byte REQUEST_METHOD_GET = 0;
    final static public byte REQUEST_METHOD_POST = 1;
    final static public byte REQUEST_METHOD_DELETE = 2;

    static public final String REQUEST_PARAM_AUTH = "auth";
    static public final String REQUEST_PARAM_METHOD = "method";
    static public final String REQUEST_PARAM_ID = "id";
    static public final String REQUEST_PARAM_COUNTRY_CODE = "country_code";
    static public final String REQUEST_PARAM_REGION_ID = "region_id";
    static public final String REQUEST_PARAM_RADIO_ID = "radio_id";
    static public final String REQUEST_PARAM_STREAM_ID = "stream_id";
    static public final String REQUEST_PARAM_INCLUDE_SPECIAL_REGIONS = "include_special_regions";

    /**
     * @see #requestAdSettings(Context, RadioWebService.Server)
     * @see #requestRegions(Context, RadioWebService.Server)
     * @see #requestRegionStations(Context, RadioWebService.Server, long)
     */
    private static final AtomicReference<SSLSocketFactory> SOCKET_FACTORY = new AtomicReference<>();

    /**
     * @see #requestAdSettings(Context, RadioWebService.Server)
     * @see #requestRegions(Context, RadioWebService.Server)
     * @see #requestRegionStations(Context, RadioWebService.Server, long)
     */
    private static Socket makeSocket(final Context context, final Server server) throws IOException {
        SSLSocketFactory socketFactory = SOCKET_FACTORY.get();
        if (socketFactory == null) {
            final KeyStore trustStore = server.loadKeyStore(context);
            final TrustManagerFactory tmf;
            try {
                // Each checked security exception is rewrapped as IOException so callers handle a
                // single failure type.
                tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trustStore);
            } catch (final NoSuchAlgorithmException ex) {
                throw new IOException(ex);
            } catch (final KeyStoreException ex) {
                throw new IOException(ex);
            }
            final SSLContext sslCtx;
            try {
                sslCtx = SSLContext.getInstance("TLS");
                // Null key managers send no client certificate; trust comes only from the
                // server-supplied key store, and a null random source lets the provider choose.
                sslCtx.init(null, tmf.getTrustManagers(), null);
            } catch (final NoSuchAlgorithmException ex) {
                throw new IOException(ex);
            } catch (final KeyManagementException ex) {
                throw new IOException(ex);
            }
            socketFactory = sslCtx.getSocketFactory();
            // If two threads build a factory at the same time, the loser discards its own and uses
            // the one stored first, so all sockets share one instance.
            if (!SOCKET_FACTORY.compareAndSet(null, socketFactory)) {
                socketFactory = SOCKET_FACTORY.get();
            }
        }
        // Connects immediately; the TLS handshake itself happens on the first read or write.
        return socketFactory.createSocket(server.getHost(), server.getPort());
    }

    /**
     * Sends only 1 {@link DataOutputStream#writeShort(int)} as a content's length and the content; closes the socket
     * when that fails.
     */
    private static void sendContent(final Socket socket, final byte[] content) throws IOException {
        try {
            final DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            // Frame: a two-byte big-endian length, then the bytes. Example: a 60-byte JSON body
            // goes out as 0x00 0x3C followed by the 60 bytes. writeShort keeps only the low 16
            // bits, so bodies must stay under 65536 bytes.
            dos.writeShort(content.length);
            dos.write(content);
            // Flushed but not closed, since closing the stream would close the socket the caller
            // still reads from.
            dos.flush();
        } catch (final IOException ex) {
            socket.close();
            throw ex;
        }
    }

    /**
     * @see #requestAdSettings(Context, RadioWebService.Server)
     */
    private static JSONObject makeAuth(
            final Server server,
            final byte method,
            final byte id
    ) throws IOException {
        try {
            final JSONObject jsonObj = new JSONObject();
            // Credentials travel inside the JSON as user:password; for example, user u with
            // password p gives "u:p".
            jsonObj.put(REQUEST_PARAM_AUTH, String.format("%s:%s", server.getUsername(), new String(server.getPassword())));
            jsonObj.put(REQUEST_PARAM_METHOD, method);
            jsonObj.put(REQUEST_PARAM_ID, id);
            return jsonObj;
        } catch (final JSONException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Sends the command and returns a stream from which response can be read.
     *
     * @see #REQUEST_ID_REGIONS
     */
    static public InputStream requestRegions(final Context context, final Server server) throws IOException {
        // Non-API-3 servers are rejected before any network work.
        if (!server.useApi3()) {
            throw new IOException(String.format("Server '%s' doesn't use API-3", server));
        }
        final Socket socket = makeSocket(context, server);
        final JSONObject jsonObj = makeAuth(server, REQUEST_METHOD_GET, REQUEST_ID_REGIONS);
        try {
            // The country code is read from app settings on each call, not from the server object.
            jsonObj.put(REQUEST_PARAM_COUNTRY_CODE, AppSettings.getWebServiceCountryCode(context));
            jsonObj.put(REQUEST_PARAM_INCLUDE_SPECIAL_REGIONS, true);
        } catch (final JSONException ex) {
            throw new IOException(ex);
        }
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        sendContent(socket, jsonObj.toString().getBytes());
        // The caller owns the socket through this stream: closing the stream closes the socket.
        return socket.getInputStream();
    }

    /**
     * Sends the command and returns a stream from which response can be read.
     *
     * @see #REQUEST_ID_REGION_STATIONS
     */
    static public InputStream requestRegionStations(final Context context, final Server server, final long regionId) throws IOException {
        if (!server.useApi3()) {
            throw new IOException(String.format("Server '%s' doesn't use API-3", server));
        }
        final Socket socket = makeSocket(context, server);
        final JSONObject jsonObj = makeAuth(server, REQUEST_METHOD_GET, REQUEST_ID_REGION_STATIONS);
        try {
            jsonObj.put(REQUEST_PARAM_COUNTRY_CODE, AppSettings.getWebServiceCountryCode(context));
            jsonObj.put(REQUEST_PARAM_REGION_ID, regionId);
        } catch (final JSONException ex) {
            throw new IOException(ex);
        }
        sendContent(socket, jsonObj.toString().getBytes());
        return socket.getInputStream();
    }

    /**
     * @see #REQUEST_ID_PDR
     */
    static public void sendPdr(final Context context, final Server server, final long radioId, final long streamId) throws IOException {
        if (!server.useApi3()) {
            throw new IOException(String.format("Server '%s' doesn't use API-3", server));
        }
        final Socket socket = makeSocket(context, server);
        final JSONObject jsonObj = makeAuth(server, REQUEST_METHOD_POST, REQUEST_ID_PDR);
        try {
            jsonObj.put(REQUEST_PARAM_COUNTRY_CODE, AppSettings.getWebServiceCountryCode(context));
            jsonObj.put(REQUEST_PARAM_RADIO_ID, radioId);
            jsonObj.put(REQUEST_PARAM_STREAM_ID, streamId);
        } catch (final JSONException ex) {
            throw new IOException(ex);
        }
        sendContent(socket, jsonObj.toString().getBytes());
        // No reply is read; closing right after the flush ends the exchange.
        socket.close();
    }

    static public void incrementStreamPlay(final Context context, final Server server, final long radioId) throws IOException {
        if (!server.useApi3()) {
            throw new IOException(String.format("Server '%s' doesn't use API-3", server));
        }
        // The API-3 check comes first, so a -1 radio id still throws for a non-API-3 server but
        // otherwise returns without connecting.
        if (radioId == -1) {
            return;
        }
        final Socket socket = makeSocket(context, server);
        final JSONObject jsonObj = makeAuth(server, REQUEST_METHOD_POST, REQUEST_ID_INCREMENTING_STREAM_PLAY);
        try {
            jsonObj.put(REQUEST_PARAM_COUNTRY_CODE, AppSettings.getWebServiceCountryCode(context));
            jsonObj.put(REQUEST_PARAM_RADIO_ID, radioId);
        } catch (final JSONException ex) {
            throw new IOException(ex);
        }
        sendContent(socket, jsonObj.toString().getBytes());
        socket.close();
    }

    /**
     * @see #REQUEST_ID_AD_SETTINGS
     */
    static public InputStream requestAdSettings(final Context context, final Server server) throws IOException {
        if (!server.useApi3()) {
            throw new IOException(String.format("Server '%s' doesn't use API-3", server));
        }
        final Socket socket = makeSocket(context, server);
        final JSONObject jsonObj = makeAuth(server, REQUEST_METHOD_GET, REQUEST_ID_AD_SETTINGS);
        // Only the auth fields are sent; this request carries no extra parameters.
        sendContent(socket, jsonObj.toString().getBytes());
        return socket.getInputStream();
    }

    /**
     * Private constructor: the class exposes only static members.
     */
    private Api3() {
    }
}
