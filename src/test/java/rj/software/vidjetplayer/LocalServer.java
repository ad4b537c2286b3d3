/*
 * Serves byte bodies registered by path over HTTPS on the loopback address, as the remote page and
 * video host for the network tests. The constructor loads a PKCS12 store from the classpath and
 * uses it as both the server key and the client trust store. It binds port 0 so a free port is
 * picked, then replaces HttpsURLConnection's process-wide default socket factory and host name
 * verifier. close() stops the server and restores the defaults captured when the fields were set,
 * so each instance must be closed before the next test.
 */
package rj.software.vidjetplayer;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** HTTPS on 127.0.0.1 (certificate in localhost.p12), trusted by HttpsURLConnection until close. */
final class LocalServer implements AutoCloseable {
    final String base;
    private final HttpsServer server;
    /**
     * A concurrent map, because the handler reads it on server threads while tests add bodies.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** While set, each answer waits for it (3 s at most), as a slow network would. */
    volatile CountDownLatch gate;
    /**
     * Field initializers run before the constructor body, so these hold the defaults from before
     * the replacement.
     */
    private final SSLSocketFactory oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final HostnameVerifier oldVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    LocalServer() throws Exception {
        char[] pass = "testpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = LocalServer.class.getResourceAsStream("/localhost.p12")) {
            keys.load(in, pass);
        }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, pass);
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        // Port 0 lets the system choose any free port; 16 is the connection backlog.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            try {
                // Waits at most 3 s; a timeout or an interrupt falls through and answers anyway.
                if (gate != null) gate.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // Looks up by path only, since getPath() leaves out the query, so "/v.mp4?a=1" gets
            // the body of "/v.mp4".
            byte[] body = files.get(ex.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "127.0.0.1".equals(host));
    }

    void serve(String path, byte[] body) {
        files.put(path, body);
    }

    void serve(String path, String html) {
        serve(path, html.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(oldVerifier);
    }
}
