package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the radio directory server (api.example) and the report server (report-server.example),
 * which cannot be had here. Plain JDK; listens on 127.0.0.1:443 (HTTPS, the /api paths) and 127.0.0.1:80
 * (HTTP, logos and streams); stubs/hosts points both names there. The TLS key and certificate for both names
 * are in {@link #KEY_STORE}, which the build makes with keytool; the tests trust it (surefire's argLine).
 * <ul>
 * <li>GET /api/regions?cc=CC answers {"data":[...]} with data/CC/regions.json,
 * GET /api/radios?cc=CC&amp;region=ID with data/CC/radios-ID.json (an empty list when there is no such file).
 * Both need Basic auth client@mail.example with the password of app.ApiCredentials.KEY_BYTES, 401 otherwise.</li>
 * <li>POST /api/pdr (form radio_id=ID) records the reported id in {@link #REPORTED_RADIO_IDS}; Basic auth
 * reporter@service.example with the password of app.AppConstants.REPORT_RADIO_PASSWORD, 401 otherwise.</li>
 * <li>GET /logos/NAME.png: a PNG, one solid colour square.</li>
 * <li>GET /streams/tone-HZ.wav: a WAV of a HZ tone, 20 seconds; GET /streams/live-HZ.wav: an endless (live) WAV of a
 * HZ tone, sent about 5 seconds ahead of real time ({@link #LIVE_STREAMS} counts those being sent); any other stream
 * is 404.</li>
 * </ul>
 * Data files are read from stubs/server/data relative to the working directory (the project root).
 * Run: {@code java stubs/server/RadioServer.java}; from tests: {@link #start()} and {@link #stop()}.
 */
public final class RadioServer {

    private static final String API_USER = "client@mail.example";
    private static final String API_PASSWORD = "placeholder-api-key";
    private static final String REPORT_USER = "reporter@service.example";
    private static final String REPORT_PASSWORD = "placeholder-report-password";

    private static final Path DATA_DIR = Paths.get("stubs", "server", "data");

    public static final Path KEY_STORE = Paths.get("target", "radio-server.p12");
    private static final char[] KEY_STORE_PASSWORD = "radio-server".toCharArray();

    private static final int SAMPLE_RATE = 22050;
    private static final int TONE_SECONDS = 20;
    private static final int LIVE_SECONDS_AHEAD = 5;

    private static final Pattern STREAM_PATH = Pattern.compile("/streams/(tone|live)-([0-9]{2,4})\\.wav");
    private static final Pattern LOGO_PATH = Pattern.compile("/logos/([A-Za-z0-9_-]+)\\.png");

    /** The radio_id of every report POSTed to /api/pdr, in order. */
    public static final List<Long> REPORTED_RADIO_IDS = new CopyOnWriteArrayList<Long>();

    /** How many live streams are being sent now. */
    public static final AtomicInteger LIVE_STREAMS = new AtomicInteger();

    private static HttpServer mediaServer;
    private static HttpsServer apiServer;
    private static ExecutorService executor;

    private RadioServer() {
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("RadioServer listening on https://127.0.0.1:443 and http://127.0.0.1:80 (Ctrl+C stops it)");
    }

    /** Starts the server on 127.0.0.1:443 and 127.0.0.1:80; does nothing when it runs already. */
    public static synchronized void start() throws IOException {
        if (mediaServer != null)
            return;

        HttpsServer api = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        api.createContext("/api/regions", RadioServer::handleRegions);
        api.createContext("/api/radios", RadioServer::handleRadios);
        api.createContext("/api/pdr", RadioServer::handleReport);
        HttpServer media = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        media.createContext("/logos/", RadioServer::handleLogo);
        media.createContext("/streams/", RadioServer::handleStream);
        // live streams hold their thread, so each exchange gets its own
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "RadioServer");
            thread.setDaemon(true);
            return thread;
        });
        media.setExecutor(executor);
        api.setExecutor(executor);
        media.start();
        api.start();
        mediaServer = media;
        apiServer = api;
    }

    /** A TLS context with the key of {@link #KEY_STORE}. */
    public static SSLContext sslContext() throws IOException {
        try (InputStream in = Files.newInputStream(KEY_STORE)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEY_STORE_PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, KEY_STORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Stops the server and ends the streams it is sending. */
    public static synchronized void stop() {
        if (mediaServer == null)
            return;
        mediaServer.stop(0);
        apiServer.stop(0);
        executor.shutdownNow();
        mediaServer = null;
        apiServer = null;
        executor = null;
    }

    private static void handleRegions(HttpExchange exchange) throws IOException {
        if (!checkAuth(exchange, API_USER, API_PASSWORD))
            return;
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        sendData(exchange, countryDir(query.get("cc")), "regions.json");
    }

    private static void handleRadios(HttpExchange exchange) throws IOException {
        if (!checkAuth(exchange, API_USER, API_PASSWORD))
            return;
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String region = query.get("region");
        sendData(exchange, countryDir(query.get("cc")),
                region != null && region.matches("[0-9]+") ? "radios-" + region + ".json" : null);
    }

    private static void handleReport(HttpExchange exchange) throws IOException {
        if (!checkAuth(exchange, REPORT_USER, REPORT_PASSWORD))
            return;
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String radioId = parseQuery(body).get("radio_id");
        if (radioId == null || !radioId.matches("-?[0-9]+")) {
            send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        REPORTED_RADIO_IDS.add(Long.parseLong(radioId));
        send(exchange, 200, "application/json; charset=utf-8", "{}".getBytes(StandardCharsets.UTF_8));
    }

    private static void handleLogo(HttpExchange exchange) throws IOException {
        Matcher matcher = LOGO_PATH.matcher(exchange.getRequestURI().getPath());
        if (!matcher.matches()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((matcher.group(1).hashCode() & 0xff) / 256f, 0.6f, 0.8f);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void handleStream(HttpExchange exchange) throws IOException {
        Matcher matcher = STREAM_PATH.matcher(exchange.getRequestURI().getPath());
        if (!matcher.matches()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        int frequency = Integer.parseInt(matcher.group(2));
        if ("tone".equals(matcher.group(1))) {
            int frames = SAMPLE_RATE * TONE_SECONDS;
            ByteArrayOutputStream wav = new ByteArrayOutputStream();
            wav.write(wavHeader(frames * 2L));
            wav.write(tone(frequency, 0, frames));
            send(exchange, 200, "audio/wav", wav.toByteArray());
            return;
        }

        // live: a data size of 0xFFFFFFFF (unknown), sent chunked until the client goes or the server stops
        log(exchange, 200);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        LIVE_STREAMS.incrementAndGet();
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(wavHeader(0xFFFFFFFFL));
            long startTime = System.currentTimeMillis();
            long frame = 0;
            while (true) {
                long aheadMs = frame * 1000 / SAMPLE_RATE - (System.currentTimeMillis() - startTime);
                if (aheadMs > LIVE_SECONDS_AHEAD * 1000)
                    Thread.sleep(aheadMs - LIVE_SECONDS_AHEAD * 1000);
                out.write(tone(frequency, frame, SAMPLE_RATE / 10));
                out.flush();
                frame += SAMPLE_RATE / 10;
            }
        } catch (IOException | InterruptedException e) {
            // the client went away or the server stops
        } finally {
            LIVE_STREAMS.decrementAndGet();
        }
    }

    private static boolean checkAuth(HttpExchange exchange, String user, String password) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization")))
            return true;
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"api\"");
        send(exchange, 401, "text/plain", new byte[0]);
        return false;
    }

    /** The data folder of a country code, or null for a malformed one. */
    private static Path countryDir(String countryCode) {
        return countryCode != null && countryCode.matches("[A-Za-z]{2}")
                ? DATA_DIR.resolve(countryCode.toUpperCase()) : null;
    }

    /** Sends {"data":[...]} with the JSON list of the file, or an empty list when there is none. */
    private static void sendData(HttpExchange exchange, Path dir, String fileName) throws IOException {
        String list = "[]";
        if (dir != null && fileName != null && Files.isRegularFile(dir.resolve(fileName)))
            list = new String(Files.readAllBytes(dir.resolve(fileName)), StandardCharsets.UTF_8).trim();
        send(exchange, 200, "application/json; charset=utf-8",
                ("{\"data\":" + list + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        log(exchange, code);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void log(HttpExchange exchange, int code) {
        System.out.println("RadioServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new HashMap<String, String>();
        if (query == null)
            return result;
        for (String pair : query.split("&")) {
            int ix = pair.indexOf('=');
            if (ix > 0)
                result.put(URLDecoder.decode(pair.substring(0, ix), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(ix + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    /** The 44-byte header of a WAV file of 16-bit mono PCM at SAMPLE_RATE with dataSize bytes of samples. */
    private static byte[] wavHeader(long dataSize) {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeLittleEndian(header, Math.min(dataSize + 36, 0xFFFFFFFFL), 4);
        header.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeLittleEndian(header, 16, 4);             // fmt chunk size
        writeLittleEndian(header, 1, 2);              // PCM
        writeLittleEndian(header, 1, 2);              // mono
        writeLittleEndian(header, SAMPLE_RATE, 4);
        writeLittleEndian(header, SAMPLE_RATE * 2, 4); // bytes per second
        writeLittleEndian(header, 2, 2);              // bytes per frame
        writeLittleEndian(header, 16, 2);             // bits per sample
        header.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeLittleEndian(header, dataSize, 4);
        return header.toByteArray();
    }

    /** 16-bit little-endian samples of a sine tone, frames firstFrame to firstFrame + frameCount. */
    private static byte[] tone(int frequency, long firstFrame, int frameCount) {
        byte[] samples = new byte[frameCount * 2];
        for (int i = 0; i < frameCount; i++) {
            short sample = (short) (Math.sin(2 * Math.PI * frequency * (firstFrame + i) / SAMPLE_RATE) * 8000);
            samples[i * 2] = (byte) sample;
            samples[i * 2 + 1] = (byte) (sample >> 8);
        }
        return samples;
    }

    private static void writeLittleEndian(ByteArrayOutputStream out, long value, int byteCount) {
        for (int i = 0; i < byteCount; i++)
            out.write((int) (value >> (8 * i)) & 0xff);
    }

}
