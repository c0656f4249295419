package radiowebservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in for the radio web service that the app takes its channel lists from (the hosts in
 * app.services.RadioWebService and app.tasks.CountryCodeGetter are placeholders that no machine serves),
 * written from what the client code sends and parses. It answers from the files of its folder:
 * data/&lt;CC&gt;/regions.tsv and channels.tsv per country, data/ads.properties, data/accounts.txt,
 * data/country-codes.tsv, the streams and logos under media/ and the news under news/.
 * <ul>
 * <li>legacy HTTP API: GET /api/regions?cc=, GET /api/radios?cc=&amp;region=, GET /api/ads and
 *     POST /api/pdr (radio_id, stream_id), each with the HTTP Basic auth of an account;</li>
 * <li>the country-code lookup GET /apis/1/country-code, by the caller's address;</li>
 * <li>GET /streams/..., /logos/...: the files under media/, a stream without end as a station's (its audio repeated);</li>
 * <li>GET of any path that news/ holds: the feeds and pages of the news sources (app.news), which the app asks for
 *     at their own path on this stand-in;</li>
 * <li>API-3: a TLS socket (key store stand-in.p12) that reads a 2-byte length and a JSON request,
 *     writes the JSON reply and closes.</li>
 * </ul>
 * Region -99 is the "most listened" one: the channels with plays, most played first. Reports of dead
 * channels and counted plays are recorded ({@link #reports()}, and a line on standard output).
 * Start: {@code java stubs/radio-web-service/src/radiowebservice/StandIn.java [httpPort [api3Port [folder]]]}
 */
public final class StandIn {
    private static final char[] KEY_STORE_PASSWORD = "stand-in".toCharArray();
    private static final long MOST_LISTENED = -99L;
    private static final int MOST_LISTENED_MAX = 30;
    // Columns of channels.tsv
    private static final int ID = 0, REGION = 1, NAME = 2, DIAL = 3, LISTENED = 4, CREATED = 5, UPDATED = 6, LOGO = 7,
            URL = 8, TYPE = 9, STREAMINGS = 10;
    private static final Pattern JSON_MEMBER = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\s]+)");

    private final File dir;
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private final Map<Long, Integer> plays = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer http;
    private SSLServerSocket api3;

    public StandIn(final File dir) { this.dir = dir; }

    /** Listens on 127.0.0.1; a port of 0 takes a free one. */
    public void start(final int httpPort, final int api3Port) throws IOException, GeneralSecurityException {
        final InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this::serveHttp);
        http.setExecutor(executor);
        http.start();
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "stand-in.p12"))) { keyStore.load(in, KEY_STORE_PASSWORD); }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_STORE_PASSWORD);
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        api3 = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(api3Port, 50, loopback);
        executor.execute(() -> {
            while (!api3.isClosed()) {
                try {
                    final Socket socket = api3.accept();
                    executor.execute(() -> serveApi3(socket));
                } catch (IOException closed) { /* stopped */ }
            }
        });
    }

    public void stop() throws IOException {
        http.stop(0);
        api3.close();
        executor.shutdownNow();
    }

    public int httpPort() { return http.getAddress().getPort(); }

    public int api3Port() { return api3.getLocalPort(); }

    /** What the clients reported, in order: "pdr [cc=CC ]radio_id=N stream_id=N" and "play cc=CC radio_id=N". */
    public List<String> reports() { return reports; }

    // region Legacy HTTP API, country code, files
    private void serveHttp(final HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/streams/") || path.startsWith("/logos/")) {
                final File file = new File(dir, "media" + path);
                if (path.contains("..") || !file.isFile()) throw new Failure(404, "no such file");
                if (path.startsWith("/streams/")) stream(exchange, file);
                else send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
                return;
            }
            final File news = news(path);
            if (news != null) {
                send(exchange, 200, (news.getName().endsWith(".xml") ? "application/rss+xml" : "text/html") + "; charset=UTF-8", Files.readAllBytes(news.toPath()));
                return;
            }
            if (path.equals("/apis/1/country-code")) {
                send(exchange, 200, "text/plain", countryCode(exchange.getRemoteAddress().getAddress()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            final String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Basic ") || !authorized(new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8))) {
                throw new Failure(401, "unauthorized");
            }
            final Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
            final String reply;
            switch (path) {
                case "/api/regions":
                    reply = regions(params.get("cc"), true);
                    break;
                case "/api/radios":
                    reply = channels(params.get("cc"), number(params.get("region")));
                    break;
                case "/api/ads":
                    reply = ads();
                    break;
                case "/api/pdr":
                    if (!"POST".equals(exchange.getRequestMethod())) throw new Failure(405, "POST only");
                    final Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    report("pdr radio_id=" + number(form.get("radio_id")) + " stream_id=" + number(form.get("stream_id")));
                    reply = "{}";
                    break;
                default:
                    throw new Failure(404, "no such API");
            }
            send(exchange, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
        } catch (Failure failure) {
            send(exchange, failure.code, "application/json", failure.json().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(final HttpExchange exchange, final int code, final String type, final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    /**
     * Serves a stream as a live station does, without end while the client reads it: the file's header, then its
     * audio over and over. A WAV file's data chunk gets no fixed length; an Ogg Vorbis file's audio pages go on with
     * their page numbers and granule positions, and none ends the stream.
     */
    private static void stream(final HttpExchange exchange, final File file) throws IOException {
        final ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        final boolean wav = file.getName().endsWith(".wav");
        final byte[] header;
        final List<byte[]> audio = new ArrayList<>();
        final long granules;
        if (wav) {
            int chunk = 12;
            while (data.getInt(chunk) != 0x61746164) chunk += 8 + data.getInt(chunk + 4); // up to "data"
            header = Arrays.copyOf(data.array(), chunk + 8);
            ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(chunk + 4, -1);
            audio.add(Arrays.copyOfRange(data.array(), chunk + 8, chunk + 8 + data.getInt(chunk + 4)));
            granules = 0;
        } else {
            // The header pages have granule position 0.
            int headerSize = 0;
            for (int page = 0, size; page < data.limit(); page += size) {
                final int segments = data.get(page + 26) & 0xFF;
                size = 27 + segments;
                for (int segment = 0; segment < segments; segment++) size += data.get(page + 27 + segment) & 0xFF;
                if (data.getLong(page + 6) == 0) headerSize = page + size;
                else audio.add(Arrays.copyOfRange(data.array(), page, page + size));
            }
            header = Arrays.copyOf(data.array(), headerSize);
            granules = ByteBuffer.wrap(audio.get(audio.size() - 1)).order(ByteOrder.LITTLE_ENDIAN).getLong(6);
        }
        exchange.getResponseHeaders().set("Content-Type", wav ? "audio/wav" : "audio/ogg");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(header);
            for (int round = 0; ; round++) {
                for (final byte[] page : audio) out.write(wav ? page : continued(page, round, granules, audio.size()));
            }
        } catch (IOException gone) {
            // The client stopped reading, or the stand-in stops.
        }
    }

    /** An Ogg audio page as the given round of its file repeats it: page number and granule position on, no end flag */
    private static byte[] continued(final byte[] page, final int round, final long granules, final int pages) {
        final byte[] copy = page.clone();
        final ByteBuffer fields = ByteBuffer.wrap(copy).order(ByteOrder.LITTLE_ENDIAN);
        fields.put(5, (byte) (copy[5] & ~4)).putLong(6, fields.getLong(6) + round * granules)
                .putInt(18, fields.getInt(18) + round * pages).putInt(22, 0);
        int crc = 0; // Ogg's CRC-32: polynomial 0x04C11DB7, no reflection, over the page with its CRC field 0
        for (final byte b : copy) {
            crc ^= (b & 0xFF) << 24;
            for (int bit = 0; bit < 8; bit++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        fields.putInt(22, crc);
        return copy;
    }

    private static Map<String, String> query(final String query) {
        final Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (final String pair : query.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The file of news/ at a path (index.html for a folder), or null: feeds (.xml) and pages of the news sources. */
    private File news(final String path) {
        final File file = new File(dir, "news" + path);
        final File page = file.isDirectory() ? new File(file, "index.html") : file;
        return (path.contains("..") || !page.isFile()) ? null : page;
    }

    private String countryCode(final InetAddress caller) throws IOException {
        for (final String[] row : table(new File(dir, "data/country-codes.tsv"))) {
            if (row[0].equals("*") || caller.getHostAddress().startsWith(row[0])) return row[1];
        }
        throw new Failure(404, "unknown address");
    }
    // endregion

    // region API-3
    private void serveApi3(final Socket socket) {
        try (socket) {
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            final byte[] content = new byte[in.readUnsignedShort()];
            in.readFully(content);
            final Map<String, String> request = parseJson(new String(content, StandardCharsets.UTF_8));
            String reply;
            try {
                if (!authorized(request.get("auth"))) throw new Failure(401, "unauthorized");
                final String countryCode = request.get("country_code");
                switch ((int) number(request.get("id"))) {
                    case 0:
                        reply = regions(countryCode, Boolean.parseBoolean(request.get("include_special_regions")));
                        break;
                    case 1:
                        reply = channels(countryCode, number(request.get("region_id")));
                        break;
                    case 5:
                        reply = ads();
                        break;
                    case 2:
                        report("pdr cc=" + countryCode + " radio_id=" + number(request.get("radio_id")) + " stream_id=" + number(request.get("stream_id")));
                        return;
                    case 9:
                        final long radioId = number(request.get("radio_id"));
                        plays.merge(radioId, 1, Integer::sum);
                        report("play cc=" + countryCode + " radio_id=" + radioId);
                        return;
                    default:
                        throw new Failure(400, "unknown request id");
                }
            } catch (Failure failure) {
                reply = failure.json();
            }
            socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException error) {
            System.err.println("API-3: " + error);
        }
    }

    /** The members of a flat JSON object, strings unquoted and other values as written. */
    private static Map<String, String> parseJson(final String json) {
        final Map<String, String> members = new HashMap<>();
        final Matcher matcher = JSON_MEMBER.matcher(json);
        while (matcher.find()) {
            final String value = matcher.group(2);
            members.put(unescape(matcher.group(1)), value.startsWith("\"") ? unescape(value.substring(1, value.length() - 1)) : value);
        }
        return members;
    }

    private static String unescape(final String text) {
        final StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && ++i < text.length()) {
                c = text.charAt(i);
                if (c == 'u') {
                    out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                    i += 4;
                    continue;
                }
                c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
            }
            out.append(c);
        }
        return out.toString();
    }
    // endregion

    // region Data
    private boolean authorized(final String userAndPassword) throws IOException {
        return userAndPassword != null && Files.readAllLines(new File(dir, "data/accounts.txt").toPath()).contains(userAndPassword);
    }

    private String regions(final String countryCode, final boolean withSpecialRegions) throws IOException {
        final File country = country(countryCode);
        final List<String[]> channels = table(new File(country, "channels.tsv"));
        final List<String> items = new ArrayList<>();
        if (withSpecialRegions) items.add("{\"id\":" + MOST_LISTENED + ",\"radios\":\"" + mostListened(channels).size() + "\"}");
        for (final String[] region : table(new File(country, "regions.tsv"))) {
            final long count = channels.stream().filter(channel -> channel[REGION].equals(region[0])).count();
            items.add("{\"id\":" + number(region[0]) + ",\"name\":" + quote(region[1]) + ",\"region_name\":" + quote(region[1]) + ",\"radios\":\"" + count + "\"}");
        }
        return "{\"data\":[" + String.join(",", items) + "]}";
    }

    private String channels(final String countryCode, final long regionId) throws IOException {
        final File country = country(countryCode);
        final List<String[]> channels = table(new File(country, "channels.tsv"));
        final List<String[]> selected;
        if (regionId == MOST_LISTENED) {
            selected = mostListened(channels);
        } else if (table(new File(country, "regions.tsv")).stream().anyMatch(region -> number(region[0]) == regionId)) {
            selected = channels.stream().filter(channel -> number(channel[REGION]) == regionId).collect(Collectors.toList());
        } else {
            throw new Failure(404, "unknown region " + regionId);
        }
        final List<String> items = new ArrayList<>();
        for (final String[] channel : selected) {
            final List<String> streamings = new ArrayList<>();
            if (!channel[STREAMINGS].equals("-")) {
                for (final String streaming : channel[STREAMINGS].split(",")) {
                    final String[] field = streaming.split("\\|");
                    streamings.add("{\"stream_id\":" + number(field[0]) + ",\"type\":" + quote(field[1]) + ",\"url\":" + quote(address(field[2])) + "}");
                }
            }
            items.add("{\"id\":" + number(channel[ID]) + ",\"name\":" + quote(channel[NAME]) + ",\"region_id\":" + quote(channel[REGION])
                    + ",\"dial\":" + quote(channel[DIAL]) + ",\"url\":" + quote(address(channel[URL])) + ",\"type\":" + quote(channel[TYPE])
                    + ",\"logo\":" + quote(address(channel[LOGO])) + ",\"created_at\":" + quote(channel[CREATED]) + ",\"updated_at\":" + quote(channel[UPDATED])
                    + ",\"listened_times\":" + listened(channel) + ",\"streamings\":[" + String.join(",", streamings) + "]}");
        }
        return "{\"data\":[" + String.join(",", items) + "]}";
    }

    private List<String[]> mostListened(final List<String[]> channels) {
        return channels.stream().filter(channel -> listened(channel) > 0)
                .sorted(Comparator.comparingLong(channel -> -listened(channel))).limit(MOST_LISTENED_MAX).collect(Collectors.toList());
    }

    private long listened(final String[] channel) { return number(channel[LISTENED]) + plays.getOrDefault(number(channel[ID]), 0); }

    private String ads() throws IOException {
        final Properties settings = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, "data/ads.properties"))) { settings.load(in); }
        final List<String> members = new ArrayList<>();
        for (final String key : settings.stringPropertyNames()) {
            final String value = settings.getProperty(key);
            members.add(quote(key) + ":" + (value.matches("true|false|-?\\d+") ? value : quote(value)));
        }
        return "{" + String.join(",", members) + "}";
    }

    private File country(final String countryCode) {
        final File country = new File(dir, "data/" + countryCode);
        if (countryCode == null || !countryCode.matches("[A-Z]{2}") || !country.isDirectory()) throw new Failure(404, "unknown country " + countryCode);
        return country;
    }

    /** Tab-separated rows of a data file; lines starting with # are comments. */
    private static List<String[]> table(final File file) throws IOException {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).stream()
                .filter(line -> !line.isEmpty() && !line.startsWith("#")).map(line -> line.split("\t")).collect(Collectors.toList());
    }

    /** A path of media/ as a URL of this stand-in. */
    private String address(final String path) {
        return path.startsWith("http") ? path : "http://" + http.getAddress().getAddress().getHostAddress() + ":" + httpPort() + "/" + path;
    }

    private static long number(final String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException error) {
            throw new Failure(400, "not a number: " + text);
        }
    }

    private static String quote(final String text) {
        final StringBuilder out = new StringBuilder("\"");
        for (final char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < ' ') out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    private void report(final String report) {
        reports.add(report);
        System.out.println("report: " + report);
    }
    // endregion

    /** An answer other than the data asked for: its HTTP status and a JSON {"error":...}. */
    private static final class Failure extends RuntimeException {
        final int code;

        Failure(final int code, final String message) {
            super(message);
            this.code = code;
        }

        String json() { return "{\"error\":" + quote(getMessage()) + "}"; }
    }

    public static void main(final String[] args) throws Exception {
        final StandIn standIn = new StandIn(new File(args.length > 2 ? args[2] : "stubs/radio-web-service"));
        standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Integer.parseInt(args[1]) : 8443);
        System.out.println("Radio web service stand-in: HTTP on 127.0.0.1:" + standIn.httpPort() + ", API-3 on 127.0.0.1:" + standIn.api3Port()
                + "\nPoint the app at it with -Dradio_web_service.http=127.0.0.1:" + standIn.httpPort()
                + " -Dradio_web_service.api3=127.0.0.1:" + standIn.api3Port());
    }
}
