/*
 * Checks requests without a body against the shared server and against canned raw responses. It
 * covers the request line and headers the server receives and how each execute overload finds its
 * target. It also covers how the response body is framed and read, and how the returned response
 * can be read and edited through the usual HttpResponse calls. Indices into seen follow the order
 * in which requests arrive, and a call that fails before sending adds no entry.
 */
package com.ibm.ws.httpcomponents.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

/**
 * Requests without a body, reading and editing the response.
 */
public class RequestTest extends ServerTestBase {

    @Test
    public void getReturnsTheResponseAndSendsTheDefaults() throws IOException {
        // The trailing name and value pairs become response headers, here X-A: 1.
        handle("/a", 200, "hello", "X-A", "1");
        HttpGet get = new HttpGet(url("/a?q=1"));
        get.addHeader("X-Mine", "m");
        get.addHeader("X-Mine", "n");
        // DEFAULT_HEADERS adds X-Default to the request without it being set on the request
        // itself.
        get.getParams().setParameter(ClientPNames.DEFAULT_HEADERS, Arrays.asList(new BasicHeader("X-Default", "d")));
        HttpResponse response = client().execute(get);
        assertEquals(200, response.getStatusLine().getStatusCode());
        assertEquals("1", response.getFirstHeader("X-A").getValue());
        assertEquals("hello", EntityUtils.toString(response.getEntity()));
        Headers sent = this.seen.get(0).getRequestHeaders();
        assertEquals("/a?q=1", this.seen.get(0).getRequestURI().toString());
        assertEquals("HTTP/1.1", this.seen.get(0).getProtocol());
        // The client supplies its own User-Agent when the request sets none.
        assertEquals("Alpine-HttpClient/1.0", sent.getFirst("User-Agent"));
        assertEquals("d", sent.getFirst("X-Default"));
        // Both X-Mine values must arrive as separate entries, in the order they were added.
        assertEquals(Arrays.asList("m", "n"), sent.get("X-Mine"));
        // Host carries the explicit port, so only its end is compared.
        assertTrue(sent.getFirst("Host").endsWith(":" + this.server.getAddress().getPort()));
    }

    @Test
    public void everyExecuteFormFindsItsHost() throws IOException {
        handle("/a", 200, "ok");
        HttpClient client = client();
        HttpHost host = new HttpHost("127.0.0.1", this.server.getAddress().getPort());
        // These six calls make entries 0 to 5 in order, which puts the DELETE at entry 1.
        assertEquals(200, client.execute(host, new BasicHttpRequest("GET", "/a")).getStatusLine().getStatusCode());
        assertEquals(200, client.execute(host, new HttpDelete("/a"), new BasicHttpContext())
                .getStatusLine().getStatusCode());
        assertEquals("ok", client.execute(host, new HttpGet("/a"), new BasicResponseHandler()));
        // A null context is accepted in place of one.
        assertEquals("ok", client.execute(host, new HttpGet("/a"), new BasicResponseHandler(), null));
        assertEquals("ok", client.execute(new HttpGet(url("/a")), new BasicResponseHandler()));
        HttpGet relative = new HttpGet("/a");
        // A relative URI goes to DEFAULT_HOST when that is set. Without it, as in the call below,
        // there is no target and execute fails before sending.
        relative.getParams().setParameter(ClientPNames.DEFAULT_HOST, host);
        assertEquals(200, client.execute(relative).getStatusLine().getStatusCode());
        assertEquals("DELETE", this.seen.get(1).getRequestMethod());
        assertThrows(ClientProtocolException.class, () -> client.execute(new HttpGet("/a")));
        ClientProtocolException wrapped = assertThrows(ClientProtocolException.class,
                () -> client.execute(new HttpGet(url("/a")), r -> { throw new IllegalStateException("bad"); }));
        assertTrue(wrapped.getCause() instanceof IllegalStateException);
        assertEquals("ok", client.execute(new HttpGet(url("/a")), new BasicResponseHandler()));
        // Shared remote addresses show that one connection carried requests across separate
        // executes, even after a handler threw.
        assertEquals(this.seen.get(2).getRemoteAddress(), this.seen.get(4).getRemoteAddress());
        assertEquals(this.seen.get(6).getRemoteAddress(), this.seen.get(7).getRemoteAddress());
    }

    @Test
    public void theCallersContextSitsOverTheDefaultsAndPortsDefaultByScheme() throws IOException {
        handle("/a", 200, "ok");
        HttpContext context = new BasicHttpContext();
        HttpGet get = new HttpGet(url("/a"));
        HttpHost virtual = new HttpHost("virtual.example", 8080);
        // The context records the virtual host as http.target_host, yet the request still reached
        // the server in the URL, as the single entry in seen shows.
        get.getParams().setParameter(ClientPNames.VIRTUAL_HOST, virtual);
        client().execute(get, context);
        assertSame(virtual, context.getAttribute("http.target_host"));
        assertEquals(1, this.seen.size());
        // A URL without a port gets 80 for http and 443 for https. The execute fails with
        // IOException, but the target host is already stored in the caller's context.
        for (String scheme : new String[] { "http", "https" }) {
            HttpContext nothing = new BasicHttpContext();
            assertThrows(IOException.class, () -> client().execute(new HttpGet(scheme + "://127.0.0.1/a"), nothing));
            assertEquals(new HttpHost("127.0.0.1", "http".equals(scheme) ? 80 : 443, scheme),
                    nothing.getAttribute("http.target_host"));
        }
    }

    @Test
    public void elementCharsetConvertsRequestAndResponseHeaders() throws IOException {
        // "été" is five bytes in UTF-8, since each é takes two, so reading them as ISO-8859-1
        // gives a five-char string, one char per byte on the wire.
        String utf8AsLatin1 = new String("\u00e9t\u00e9".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        handle("/a", 200, "", "X-Word", utf8AsLatin1);
        HttpGet get = new HttpGet(url("/a"));
        get.addHeader("X-Word", "\u00e9t\u00e9");
        // With UTF-8 as the element charset, the request header is encoded to those five bytes,
        // and the response header's bytes are decoded back to été.
        get.getParams().setParameter(CoreProtocolPNames.HTTP_ELEMENT_CHARSET, "UTF-8");
        HttpResponse response = client().execute(get);
        assertEquals(utf8AsLatin1, this.seen.get(0).getRequestHeaders().getFirst("X-Word"));
        assertEquals("\u00e9t\u00e9", response.getFirstHeader("X-Word").getValue());
        // Without the parameter, the same response bytes decode one char per byte.
        assertEquals(utf8AsLatin1, client().execute(new HttpGet(url("/a"))).getFirstHeader("X-Word").getValue());
    }

    @Test
    public void headerLookups() throws IOException {
        // X-A appears twice, and Cache-Control carries two comma-separated elements.
        handle("/a", 200, "", "X-A", "1", "X-A", "2", "Cache-Control", "no-cache, max-age=5");
        HttpResponse response = client().execute(new HttpGet(url("/a")));
        // Lookups by name ignore case. A missing name gives null from the single-header getters,
        // and false or an empty result from the rest.
        assertEquals("1", response.getFirstHeader("x-a").getValue());
        assertEquals("2", response.getLastHeader("X-A").getValue());
        assertNull(response.getFirstHeader("X-None"));
        assertNull(response.getLastHeader("X-None"));
        assertEquals(2, response.getHeaders("X-A").length);
        assertTrue(response.containsHeader("X-A"));
        assertFalse(response.containsHeader("X-None"));
        assertEquals(2, response.getFirstHeader("Cache-Control").getElements().length);
        // Elements keep their order, so the second one is named max-age.
        assertEquals("max-age", response.getFirstHeader("Cache-Control").getElements()[1].getName());
        assertEquals(response.getAllHeaders().length, count(response.headerIterator()));
        assertEquals(2, count(response.headerIterator("X-A")));
        assertEquals(0, count(response.headerIterator("X-None")));
    }

    /**
     * Counts by running the iterator to its end, which uses it up.
     */
    private static int count(java.util.Iterator<?> it) {
        int n = 0;
        for (; it.hasNext(); it.next()) {
            n++;
        }
        return n;
    }

    @Test
    public void bodyByLengthChunkedOrCloseAndItsProperties() throws IOException {
        // The body is not decoded for the Content-Encoding: the entity reports gzip but reads back
        // the text exactly as sent, 12 bytes.
        handle("/len", 200, "twelve bytes", "Content-Encoding", "gzip");
        this.server.createContext("/chunked", ex -> {
            // For the JDK server a length of 0 means a chunked body, and the flush pushes the
            // first part out ahead of the second.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("part one, ".getBytes());
            ex.getResponseBody().flush();
            ex.getResponseBody().write("part two".getBytes());
            ex.close();
        });
        HttpResponse length = client().execute(new HttpGet(url("/len")));
        assertEquals(12, length.getEntity().getContentLength());
        assertEquals("gzip", length.getEntity().getContentEncoding().getValue());
        assertEquals("twelve bytes", EntityUtils.toString(length.getEntity()));
        HttpResponse chunked = client().execute(new HttpGet(url("/chunked")));
        // A chunked body has no length up front, so the entity reports -1.
        assertEquals(-1, chunked.getEntity().getContentLength());
        assertEquals("part one, part two", EntityUtils.toString(chunked.getEntity()));
        // An HTTP/1.0 response with neither a length nor chunking ends only when the server
        // closes, and everything up to then is the body.
        int port = raw("HTTP/1.0 200 OK\r\nX-B: b\r\n\r\nall of it up to the close");
        HttpResponse close = client().execute(new HttpGet("http://127.0.0.1:" + port + "/"));
        assertEquals("all of it up to the close", EntityUtils.toString(close.getEntity()));
    }

    @Test
    public void consumeContentDiscardsTheRest() throws IOException {
        handle("/a", 200, "some body");
        HttpResponse response = client().execute(new HttpGet(url("/a")));
        // consumeContent discards the unread rest, so the next read finds the end at once.
        response.getEntity().consumeContent();
        assertEquals(-1, response.getEntity().getContent().read());
    }

    @Test
    public void noEntityForHead204And304() throws IOException {
        // A HEAD response has no entity even when it advertises a Content-Length of 5. 204 and 304
        // responses have none either.
        handle("/a", 200, "", "Content-Length", "5");
        handle("/204", 204, "");
        handle("/304", 304, "");
        assertNull(client().execute(new HttpHead(url("/a"))).getEntity());
        assertNull(client().execute(new HttpGet(url("/204"))).getEntity());
        assertNull(client().execute(new HttpGet(url("/304"))).getEntity());
    }

    @Test
    public void versionsAndOriginServer() throws IOException {
        // Each pair is the version the server sends and the version the response must report, so
        // even 0.9 and 2.1 are kept as given.
        String[][] cases = { { "HTTP/1.0", "HTTP/1.0" }, { "HTTP/0.9", "HTTP/0.9" }, { "HTTP/2.1", "HTTP/2.1" } };
        for (String[] c : cases) {
            int port = raw(c[0] + " 201 Made It\r\nContent-Length: 0\r\n\r\n");
            HttpGet get = new HttpGet("http://127.0.0.1:" + port + "/");
            // ORIGIN_SERVER supplies a Server header only when the response lacks one. Further
            // down, the server's own value wins.
            get.getParams().setParameter(CoreProtocolPNames.ORIGIN_SERVER, "origin/1");
            HttpResponse response = client().execute(get);
            assertEquals(c[1], response.getProtocolVersion().toString());
            assertEquals(201, response.getStatusLine().getStatusCode());
            assertEquals("Made It", response.getStatusLine().getReasonPhrase());
            assertEquals("origin/1", response.getFirstHeader("Server").getValue());
        }
        int port = raw("HTTP/1.1 200 OK\r\nServer: theirs\r\nContent-Length: 0\r\n\r\n");
        HttpGet get = new HttpGet("http://127.0.0.1:" + port + "/");
        get.getParams().setParameter(CoreProtocolPNames.ORIGIN_SERVER, "origin/1");
        assertEquals("theirs", client().execute(get).getFirstHeader("Server").getValue());
    }

    @Test
    public void editingTheResponseShowsInTheGetters() throws IOException {
        handle("/a", 200, "body", "X-A", "1", "X-A", "2", "X-A", "3");
        HttpResponse response = client().execute(new HttpGet(url("/a")));
        response.setStatusLine(HttpVersion.HTTP_1_0, 404, "Gone Away");
        assertEquals("HTTP/1.0 404 Gone Away", response.getProtocolVersion() + " "
                + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
        // Setting only the version and code keeps the earlier reason phrase.
        response.setStatusLine(HttpVersion.HTTP_0_9, 500);
        assertEquals("Gone Away", response.getStatusLine().getReasonPhrase());
        assertEquals(HttpVersion.HTTP_0_9, response.getStatusLine().getProtocolVersion());
        // After a whole status line is set, the code and the reason can each be changed on its
        // own.
        response.setStatusLine(new org.apache.http.message.BasicStatusLine(HttpVersion.HTTP_1_1, 202, "Fine"));
        response.setStatusCode(203);
        response.setReasonPhrase("Other");
        assertEquals(203, response.getStatusLine().getStatusCode());
        assertEquals("Other", response.getStatusLine().getReasonPhrase());
        assertEquals(HttpVersion.HTTP_1_1, response.getProtocolVersion());
        // Removing with a header of the same name and value drops only that entry, leaving 1 and 3
        // in order.
        response.removeHeader(new BasicHeader("X-A", "2"));
        assertArrayEquals(new String[] { "1", "3" }, values(response.getHeaders("X-A")));
        response.addHeader("X-A", "4");
        response.addHeader(new BasicHeader("X-B", "b"));
        assertArrayEquals(new String[] { "1", "3", "4" }, values(response.getHeaders("X-A")));
        // setHeader replaces every X-A with a single one, and setHeaders below replaces all
        // headers at once.
        response.setHeader("X-A", "5");
        response.setHeader(new BasicHeader("X-B", "c"));
        assertArrayEquals(new String[] { "5" }, values(response.getHeaders("X-A")));
        assertEquals("c", response.getFirstHeader("X-B").getValue());
        response.removeHeaders("X-A");
        assertFalse(response.containsHeader("X-A"));
        response.setHeaders(new Header[] { new BasicHeader("X-C", "c"), new BasicHeader("X-C", "d") });
        assertArrayEquals(new String[] { "c", "d" }, values(response.getAllHeaders()));
        StringEntity entity = new StringEntity("new");
        response.setEntity(entity);
        // The setters store the given objects, and the getters return those same instances.
        assertSame(entity, response.getEntity());
        org.apache.http.params.BasicHttpParams params = new org.apache.http.params.BasicHttpParams();
        response.setParams(params);
        assertSame(params, response.getParams());
    }

    /**
     * Collects header values in their order, for comparing as an array.
     */
    private static String[] values(Header[] headers) {
        return Arrays.stream(headers).map(Header::getValue).toArray(String[]::new);
    }
}
