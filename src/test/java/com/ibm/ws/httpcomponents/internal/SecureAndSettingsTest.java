/*
 * Tests the HTTP client against real local servers: HTTPS through the secure chain, streaming a
 * file body over TLS, and the socket timeout, local address, line length and header count
 * settings. The class-wide setup creates two PKCS12 key stores with keytool and points the JDK's
 * default trust store at the "trusted" one. The https helper then builds servers from either
 * store. Servers, request bodies and received exchanges come from ServerTestBase, which stops
 * every server after each test.
 */
package com.ibm.ws.httpcomponents.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HTTPS and the connection settings.
 */
public class SecureAndSettingsTest extends ServerTestBase {
    /** Key stores made for the tests */
    private static Path keys;

    /** Makes a trusted and an untrusted key store; the JDK's trust settings name the first. */
    @BeforeClass
    public static void makeKeys() throws Exception {
        keys = Files.createTempDirectory("keys");
        for (String name : new String[] { "trusted", "other" }) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keyalg", "RSA", "-alias", name, "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", keys.resolve(name).toString(), "-storepass", "changeit")
                    .inheritIO().start();
            // A nonzero keytool exit status fails the setup before any test runs.
            assertEquals(0, p.waitFor());
        }
        // The JDK builds its default trust manager from these properties, so they are set here,
        // before any test opens a TLS connection.
        System.setProperty("javax.net.ssl.trustStore", keys.resolve("trusted").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /** Starts an HTTPS server with a key store's key. */
    private HttpsServer https(String store) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(keys.resolve(store).toFile(), "changeit".toCharArray()), "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the JDK defaults; the server only presents
        // its key and does not check clients.
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which the tests read back through getAddress().
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        return serve(s);
    }

    @Test
    public void httpsGoesOverTheSecureChain() throws Exception {
        HttpsServer s = https("trusted");
        handle(s, "/s", 200, "secret");
        String base = "https://127.0.0.1:" + s.getAddress().getPort();
        assertEquals("secret", EntityUtils.toString(client().execute(new HttpGet(base + "/s")).getEntity()));
        HttpRoute route = new HttpRoute(new HttpHost("127.0.0.1", s.getAddress().getPort(), "https"), null, true);
        // Takes a connection directly from a fresh ConnManager so the test can inspect its TLS
        // state, which the HttpClient path does not expose.
        ConnectionImpl conn = new ConnManager(SERVICE).requestConnection(route, null).getConnection(0, TimeUnit.SECONDS);
        conn.open(route, new BasicHttpContext(), new BasicHttpParams());
        conn.sendRequestHeader(new BasicHttpRequest("GET", "/s"));
        assertTrue(conn.isSecure());
        assertTrue(conn.getSSLSession().getProtocol().startsWith("TLS"));
        // This server's key is absent from the trusted store, so the client's handshake must fail
        // with an IOException.
        HttpsServer untrusted = https("other");
        assertThrows(IOException.class, () -> client().execute(
                new HttpGet("https://127.0.0.1:" + untrusted.getAddress().getPort() + "/")));
    }

    @Test
    public void fileBodiesGoInPiecesOverTls() throws Exception {
        HttpsServer s = https("trusted");
        handle(s, "/p", 200, "done");
        Path path = Files.createTempFile("body", ".bin");
        // Writes a 1,500,000-byte file, large enough that the body cannot go in one small write.
        byte[] data = BodyTest.file(path, 1500000);
        HttpPost post = new HttpPost("https://127.0.0.1:" + s.getAddress().getPort() + "/p");
        // The entity hands the open FileChannel to the output stream instead of copying the bytes
        // itself.
        post.setEntity(BodyTest.entity(data.length, out -> ((EntityOutputStream) out).writeFile(FileChannel.open(path))));
        client().execute(post);
        // Decoding both sides as ISO-8859-1 maps each byte to one char, so equal strings mean a
        // byte-for-byte match.
        assertEquals(new String(data, StandardCharsets.ISO_8859_1), this.bodies.get(0));
        Files.delete(path);
    }

    @Test
    public void soTimeoutAbove1000BoundsTheWait() throws IOException {
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread per exchange keeps the second request from queuing behind the first, whose
        // handler is still sleeping after the client gave up.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/slow", ex -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // On interrupt the handler returns without sending a response.
                return;
            }
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        serve(slow);
        HttpGet impatient = new HttpGet(url(slow, "/slow"));
        impatient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 1500);
        // 1500 ms is shorter than the 3000 ms sleep, so the read times out.
        assertThrows(SocketTimeoutException.class, () -> client().execute(impatient));
        HttpGet ignored = new HttpGet(url(slow, "/slow"));
        ignored.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 500);
        // A 500 ms setting is expected not to cut the 3 s wait short, so the request completes
        // with 204.
        assertEquals(204, client().execute(ignored).getStatusLine().getStatusCode());
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            HttpGet failing = new HttpGet("http://127.0.0.1:" + silent.getLocalPort() + "/");
            // The listener never accepts while the request runs, so the client connects through
            // the backlog but gets no reply; 1001 is expected to be enforced.
            failing.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 1001);
            assertThrows(SocketTimeoutException.class, () -> client().execute(failing));
            Socket accepted = silent.accept();
            // If the client had left its side open, readAllBytes would throw after one second
            // instead of reaching end of stream.
            accepted.setSoTimeout(1000);
            accepted.getInputStream().readAllBytes(); // the client closed its side
            accepted.close();
        }
    }

    @Test
    public void localAddressBindsTheLocalSide() throws Exception {
        handle("/a", 200, "ok");
        BasicHttpParams params = new BasicHttpParams();
        params.setParameter(ConnRoutePNames.LOCAL_ADDRESS, InetAddress.getByName("127.0.0.2"));
        HttpRoute route = new HttpRoute(new HttpHost("127.0.0.1", this.server.getAddress().getPort()));
        ConnectionImpl conn = new ConnManager(SERVICE).requestConnection(route, null).getConnection(0, TimeUnit.SECONDS);
        conn.open(route, new BasicHttpContext(), params);
        conn.sendRequestHeader(new BasicHttpRequest("GET", "/a"));
        assertEquals(InetAddress.getByName("127.0.0.2"), conn.getLocalAddress());
        // The server must see the same address and port that the connection reports for its local
        // side.
        assertEquals(new InetSocketAddress("127.0.0.2", conn.getLocalPort()), this.seen.get(0).getRemoteAddress());
    }

    @Test
    public void lineLengthAndHeaderCountBoundTheResponse() throws IOException {
        String url = "http://127.0.0.1:" + raw("HTTP/1.1 200 OK\r\nA: 1\r\nB: 2\r\nC: 3\r\nLong: "
                + "x".repeat(100) + "\r\nContent-Length: 0\r\n\r\n") + "/";
        // Each row is max line length, max header count, and 1 when the request should succeed.
        // The response has five header lines, so a count of 4 must fail and 5 pass; a length of
        // 200 is expected to fail and 400 to pass.
        int[][] cases = { { 1000, 4, 0 }, { 1000, 5, 1 }, { 200, 5, 0 }, { 400, 5, 1 } };
        for (int[] c : cases) {
            HttpGet get = new HttpGet(url);
            get.getParams().setIntParameter(CoreConnectionPNames.MAX_LINE_LENGTH, c[0]);
            get.getParams().setIntParameter(CoreConnectionPNames.MAX_HEADER_COUNT, c[1]);
            if (1 == c[2]) {
                assertEquals(200, client().execute(get).getStatusLine().getStatusCode());
            } else {
                assertThrows(IOException.class, () -> client().execute(get));
            }
        }
    }
}
