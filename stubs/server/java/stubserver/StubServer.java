/*
 * Stand-in for the app's servers, which cannot be had here: the content server (documents and
 * news feeds, news items, video playlist, disclaimer, live events, the documents' files and cover
 * images), the push registration backend and the tracking server. HTTPS on localhost with the
 * self-signed certificate the build makes (target/stub-server.p12). GET answers a file of the data
 * folder (query ignored) or a body set with put(); a missing file is a 404. Every POST is recorded
 * (and printed) so that tests and a user can see it; tracking hits get a NETMIND_SID cookie.
 */
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    public static final int PORT = 8443;
    public static final Path DATA = Paths.get("stubs/server/data");

    /** One POST: its path, body and request headers. */
    public static class Post {
        public final String path;
        public final String body;
        public final Headers headers;

        Post(String path, String body, Headers headers) {
            this.path = path;
            this.body = body;
            this.headers = headers;
        }
    }

    private static StubServer running;

    private final HttpsServer server;
    private final Map<String, byte[]> overrides = new ConcurrentHashMap<>();
    private final List<Post> posts = new CopyOnWriteArrayList<>();
    private final List<String> gets = new CopyOnWriteArrayList<>();
    private volatile boolean offline;
    private volatile int postStatus = 200;

    /** Starts the stand-in once per JVM and gives it back with its record cleared. */
    public static synchronized StubServer start() throws Exception {
        if (running == null) {
            running = new StubServer();
        }
        running.reset();
        return running;
    }

    private StubServer() throws Exception {
        char[] password = System.getProperty("stub.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        // one thread per connection: a client that opens a connection and waits must not stall others
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void reset() {
        overrides.clear();
        posts.clear();
        gets.clear();
        offline = false;
        postStatus = 200;
    }

    /** Answers path (without leading slash) with body instead of the data folder's file. */
    public void put(String path, String body) {
        overrides.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** While offline every request fails, as with no network. */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /** Answers every POST with this status (still recording it), as a failing backend would. */
    public void setPostStatus(int status) {
        this.postStatus = status;
    }

    public List<Post> posts() {
        return posts;
    }

    /** The paths asked for with GET, in order. */
    public List<String> gets() {
        return gets;
    }

    /** The tracking hits received so far: each nmappclick value, decoded. */
    public List<String> hits() {
        List<String> hits = new ArrayList<>();
        for (Post post : posts) {
            addHits(post.body, hits);
        }
        return hits;
    }

    /** Adds the form's nmappclick values; a gzip+base64 value holds such a form itself. */
    private static void addHits(String form, List<String> hits) {
        for (String field : form.split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0 && field.substring(0, eq).equals("nmappclick")) {
                String hit = decodeHit(URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
                if (hit.startsWith("nmappclick=")) {
                    addHits(hit, hits);
                } else {
                    hits.add(hit);
                }
            }
        }
    }

    private static String decodeHit(String value) {
        if (value.startsWith("{") || value.startsWith("[")) {
            return value;
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(
                Base64.getMimeDecoder().decode(value)))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | IllegalArgumentException e) {
            return value;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        if (offline) {
            exchange.close();
            return;
        }
        byte[] answer;
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            posts.add(new Post(path, body, exchange.getRequestHeaders()));
            System.out.println("stub server: POST /" + path + " " + body);
            if (path.startsWith("tracker/")) {
                exchange.getResponseHeaders().add("Set-Cookie",
                        "NETMIND_SID=1-2-3-4-" + System.currentTimeMillis() / 1000 + "; Path=/");
            }
            answer = "{}".getBytes(StandardCharsets.UTF_8);
            status = postStatus;
        } else {
            gets.add(path);
            answer = overrides.get(path);
            Path file = DATA.resolve(path).normalize();
            if (answer == null && file.startsWith(DATA) && Files.isRegularFile(file)) {
                answer = Files.readAllBytes(file);
            }
            if (answer == null) {
                status = 404;
                answer = "not found".getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
