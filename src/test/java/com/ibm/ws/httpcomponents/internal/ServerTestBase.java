package com.ibm.ws.httpcomponents.internal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.HttpClient;
import org.junit.After;
import org.junit.Before;

/**
 * Starts the client through the start, and servers on 127.0.0.1 that record what they receive.
 */
public abstract class ServerTestBase {
    /** The start, activated as the host would */
    static final HttpClientServiceImpl SERVICE = new HttpClientServiceImpl();
    static {
        SERVICE.activate();
    }
    /** The main server */
    protected HttpServer server;
    /** Each request the servers received */
    protected final List<HttpExchange> seen = new CopyOnWriteArrayList<>();
    /** Each request body the servers received */
    protected final List<String> bodies = new CopyOnWriteArrayList<>();
    /** What to stop after each test */
    private final List<Object> running = new CopyOnWriteArrayList<>();

    /** Starts the main server. */
    @Before
    public void startServer() throws IOException {
        this.server = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    /** Stops every server. */
    @After
    public void stopServers() throws IOException {
        for (Object s : this.running) {
            if (s instanceof HttpServer) {
                ((HttpServer) s).stop(0);
            } else {
                ((Closeable) s).close();
            }
        }
    }

    /** Starts a server and stops it after the test. */
    protected <S extends HttpServer> S serve(S s) {
        s.start();
        this.running.add(s);
        return s;
    }

    /** Answers a path with a status, a body (none when empty) and header name-value pairs. */
    protected void handle(HttpServer s, String path, int status, String body, String... headers) {
        s.createContext(path, ex -> {
            this.bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            this.seen.add(ex);
            for (int i = 0; i < headers.length; i += 2) {
                ex.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            byte[] data = body.getBytes(StandardCharsets.ISO_8859_1);
            ex.sendResponseHeaders(status, (0 == data.length) ? -1 : data.length);
            ex.getResponseBody().write(data);
            ex.close();
        });
    }

    /** Answers a path of the main server. */
    protected void handle(String path, int status, String body, String... headers) {
        handle(this.server, path, status, body, headers);
    }

    /** Starts a server that reads each request, never sending 100, answers with the given bytes and closes. */
    protected int raw(String response) throws IOException {
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        this.running.add(listener);
        new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = listener.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(),
                                StandardCharsets.ISO_8859_1));
                        int length = 0;
                        for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                            if (line.toLowerCase().startsWith("content-length:")) {
                                length = Integer.parseInt(line.substring(15).trim());
                            }
                        }
                        char[] body = new char[length];
                        for (int n = 0; n < length; n += in.read(body, n, length - n)) {
                            // ISO-8859-1: a char a byte
                        }
                        this.bodies.add(new String(body));
                        s.getOutputStream().write(response.getBytes(StandardCharsets.ISO_8859_1));
                    }
                }
            } catch (IOException e) {
                // stopped
            }
        }).start();
        return listener.getLocalPort();
    }

    /** The URL of a path on a server. */
    protected static String url(HttpServer s, String path) {
        return "http://127.0.0.1:" + s.getAddress().getPort() + path;
    }

    /** The URL of a path on the main server. */
    protected String url(String path) {
        return url(this.server, path);
    }

    /** A client from the start. */
    protected static HttpClient client() {
        return SERVICE.getHttpClient();
    }
}
