// Part of the stand-in that replaces the company server (stubs/server): HTTPS transport, discovery, sessions.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The stand-in for the company server. It serves the discovery endpoint and the XML service
 * (/JCService/Secured.aspx) over HTTPS on 127.0.0.1, with a key pair made by keytool in the work
 * directory. State lives in memory (see State and Protocol).
 */
public class StubServer {
    public static final String STORE_PASSWORD = "changeit";
    private static final String KEY_STORE = "server-keystore.p12";
    private static final String TRUST_STORE = "truststore.p12";
    private static final String CERTIFICATE = "server.cer";
    private static final String COOKIE_NAME = "JCSESSION";
    private static final String DISCOVERY_PATH = "/discoveryApi/api/Domain/FarmDomain";
    private static final String SERVICE_PATH = "/JCService/Secured.aspx";

    private final HttpsServer _server;
    private final Protocol _protocol;
    private final SecureRandom _random = new SecureRandom();
    private final Map<String, Protocol.Session> _sessions = new HashMap<>();
    private java.util.concurrent.ExecutorService _executor;
    private volatile boolean _reachable = true;

    private StubServer(HttpsServer server, Protocol protocol) {
        _server = server;
        _protocol = protocol;
    }

    /** Starts the server on 127.0.0.1 (port 0 = a free port), seeded from stubs/server/seed.xml. */
    public static StubServer start(int port, File workDir) throws Exception {
        return start(port, workDir, findSeed());
    }

    public static StubServer start(int port, File workDir, File seedFile) throws Exception {
        workDir.mkdirs();
        makeKeys(workDir);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(workDir, KEY_STORE))) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        Protocol protocol = new Protocol(State.load(seedFile), new File(workDir, "outbox.log"));
        StubServer stubServer = new StubServer(server, protocol);
        server.createContext(DISCOVERY_PATH, stubServer::handleDiscovery);
        server.createContext(SERVICE_PATH, stubServer::handleService);
        stubServer._executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(stubServer._executor);
        server.start();
        protocol.setBaseUrl("https://127.0.0.1:" + stubServer.getPort());
        return stubServer;
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    /**
     * The server's data, for tests that check what the server now holds. Lock it
     * (synchronized (server.lock())) while reading, as the server changes it from its own threads.
     */
    public State state() {
        return _protocol.state();
    }

    public Object lock() {
        return _protocol;
    }

    /** While false, the XML service cannot be reached (connections are dropped unanswered), as when the network is down. */
    public void setReachable(boolean reachable) {
        _reachable = reachable;
    }

    public void stop() {
        _server.stop(0);
        _executor.shutdownNow();
    }

    /** The PKCS12 trust store (password "changeit") a client JVM names in javax.net.ssl.trustStore. */
    public static File trustStore(File workDir) throws Exception {
        workDir.mkdirs();
        makeKeys(workDir);
        return new File(workDir, TRUST_STORE);
    }

    /** The outbox log where e-mails the server would send are written. */
    public static File outbox(File workDir) {
        return new File(workDir, "outbox.log");
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StubServer <port> [workDir]");
            System.exit(2);
        }
        File workDir = new File(args.length > 1 ? args[1] : "target/stub-server");
        StubServer server = start(Integer.parseInt(args[0]), workDir);
        System.out.println("listening on https://127.0.0.1:" + server.getPort());
        System.out.println("trust store " + trustStore(workDir).getAbsolutePath() + " (password " + STORE_PASSWORD + ")");
        System.out.println("outbox " + outbox(workDir).getAbsolutePath());
        Thread.currentThread().join();
    }

    private static File findSeed() {
        String configured = System.getProperty("stubserver.seed");
        if (configured != null) {
            return new File(configured);
        }
        for (String candidate : new String[] {"stubs/server/seed.xml", "../stubs/server/seed.xml", "seed.xml"}) {
            File file = new File(candidate);
            if (file.isFile()) {
                return file;
            }
        }
        throw new IllegalStateException("seed.xml not found (set -Dstubserver.seed)");
    }

    // ---- key pair made by the JDK's keytool

    private static synchronized void makeKeys(File workDir) throws Exception {
        File keyStore = new File(workDir, KEY_STORE);
        File trustStore = new File(workDir, TRUST_STORE);
        if (keyStore.isFile() && trustStore.isFile()) {
            return;
        }
        keyStore.delete();
        trustStore.delete();
        File certificate = new File(workDir, CERTIFICATE);
        certificate.delete();
        keytool("-genkeypair", "-alias", "stubserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1, O=Stand-in company server", "-ext", "SAN=ip:127.0.0.1",
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12",
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
        keytool("-exportcert", "-alias", "stubserver", "-keystore", keyStore.getPath(), "-storetype", "PKCS12",
                "-storepass", STORE_PASSWORD, "-file", certificate.getPath());
        keytool("-importcert", "-noprompt", "-alias", "stubserver", "-file", certificate.getPath(),
                "-keystore", trustStore.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
    }

    private static void keytool(String... arguments) throws Exception {
        String[] command = new String[arguments.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    // ---- discovery: GET /discoveryApi/api/Domain/FarmDomain?company=X

    private void handleDiscovery(HttpExchange exchange) throws IOException {
        try {
            String company = "";
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int equals = pair.indexOf('=');
                    if (equals > 0 && pair.substring(0, equals).equals("company")) {
                        company = URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                    }
                }
            }
            String json = _protocol.discovery(company.trim());
            send(exchange, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    // ---- the XML service

    private void handleService(HttpExchange exchange) throws IOException {
        try {
            if (!_reachable) {
                // The way to the server is down: closing the exchange unanswered drops the connection.
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] xml = body;
            byte[] binary = null;
            if (contentType != null && contentType.startsWith("application/octet-stream")) {
                int xmlLength = littleEndian(body, 0);
                int binaryLength = littleEndian(body, 4);
                xml = java.util.Arrays.copyOfRange(body, 8, 8 + xmlLength);
                binary = java.util.Arrays.copyOfRange(body, 8 + xmlLength, 8 + xmlLength + binaryLength);
            }
            El request;
            try {
                request = El.parse(xml);
            } catch (Exception e) {
                send(exchange, "text/xml; charset=utf-8", new El("error").set("xs", 400).toBytes());
                return;
            }
            Protocol.Answer answer;
            synchronized (_protocol) {
                answer = dispatch(exchange, request, binary);
            }
            if (answer.binary != null) {
                byte[] answerXml = answer.xml.toBytes();
                ByteArrayOutputStream framed = new ByteArrayOutputStream();
                framed.write(littleEndian(answerXml.length));
                framed.write(littleEndian(answer.binary.length));
                framed.write(answerXml);
                framed.write(answer.binary);
                send(exchange, "application/octet-stream", framed.toByteArray());
            } else {
                send(exchange, "text/xml; charset=utf-8", answer.xml.toBytes());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, "text/xml; charset=utf-8", new El("error").set("xs", 500).toBytes());
        } finally {
            exchange.close();
        }
    }

    private Protocol.Answer dispatch(HttpExchange exchange, El request, byte[] binary) {
        if ("l".equals(request.name)) {
            Protocol.Session session = _protocol.login(request);
            if (session.answer.getInt("xs", 0) == 200) {
                String token = newToken();
                _sessions.put(token, session);
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + token + "; Path=/");
            }
            return new Protocol.Answer(session.answer, null);
        }
        String token = cookie(exchange);
        Protocol.Session session = token == null ? null : _sessions.get(token);
        if ("lo".equals(request.name)) {
            if (token != null) {
                _sessions.remove(token);
            }
            return new Protocol.Answer(new El("lo").set("xs", 200), null);
        }
        if (session == null) {
            // Unknown or missing session: the app logs in again and repeats the request.
            return new Protocol.Answer(new El(request.name).set("xs", 403), null);
        }
        return _protocol.handle(session, request, binary);
    }

    private String cookie(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.emptyList())) {
            for (String part : header.split(";")) {
                String trimmed = part.trim();
                if (trimmed.startsWith(COOKIE_NAME + "=")) {
                    return trimmed.substring(COOKIE_NAME.length() + 1);
                }
            }
        }
        return null;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        _random.nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) {
            builder.append(String.format("%02x", value));
        }
        return builder.toString();
    }

    private static void send(HttpExchange exchange, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static int littleEndian(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8 | (bytes[offset + 2] & 0xff) << 16
                | (bytes[offset + 3] & 0xff) << 24;
    }

    private static byte[] littleEndian(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}
