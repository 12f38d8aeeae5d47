/*
 * Exercises the client sending request bodies to the shared server and checks, on the server side,
 * which framing headers and which bytes arrived. Each test registers a handler, executes through
 * client(), then reads seen and bodies by index in arrival order. bodies holds each received body
 * as text with one char per byte. The entity helper builds one-shot entities that can only be sent
 * through writeTo, and file puts random bytes on disk for the file path.
 */
package com.ibm.ws.httpcomponents.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.CoreProtocolPNames;
import org.junit.Test;

/**
 * Requests with a body, and file bodies.
 */
public class BodyTest extends ServerTestBase {

    /** An entity that writes through the given action. */
    static AbstractHttpEntity entity(long length, Writer writer) {
        // The entity reports a fixed length, is not repeatable and refuses getContent, so the
        // client can send it only by calling writeTo, which hands its output stream to the writer.
        return new AbstractHttpEntity() {
            public boolean isRepeatable() { return false; }
            public long getContentLength() { return length; }
            public java.io.InputStream getContent() { throw new UnsupportedOperationException(); }
            public boolean isStreaming() { return false; }
            public void writeTo(OutputStream out) throws IOException { writer.write(out); }
        };
    }

    /** Writes a body. */
    interface Writer {
        void write(OutputStream out) throws IOException;
    }

    /** A temporary file of random bytes. */
    static byte[] file(Path path, int size) throws IOException {
        byte[] data = new byte[size];
        // Seeding with the size makes equal sizes give equal bytes, so runs repeat.
        new Random(size).nextBytes(data);
        Files.write(path, data);
        return data;
    }

    @Test
    public void postSendsTheEntityWithItsHeaders() throws IOException {
        handle("/p", 200, "done");
        HttpPost post = new HttpPost(url("/p"));
        // "café body" is 9 chars, but é takes two bytes in UTF-8, so the Content-Length checked
        // below is 3 + 2 + 1 + 4 = 10.
        StringEntity entity = new StringEntity("caf\u00e9 body", "text/plain", "UTF-8");
        entity.setContentEncoding("x-mine");
        post.setEntity(entity);
        assertEquals(200, client().execute(post).getStatusLine().getStatusCode());
        Headers sent = this.seen.get(0).getRequestHeaders();
        assertEquals("10", sent.getFirst("Content-Length"));
        assertEquals("text/plain; charset=UTF-8", sent.getFirst("Content-Type"));
        assertEquals("x-mine", sent.getFirst("Content-Encoding"));
        // A body sent over HTTP/1.1 is expected to announce Expect: 100-continue by default.
        assertEquals("100-continue", sent.getFirst("Expect"));
        // Each byte was stored as one ISO-8859-1 char, so encoding with that charset recovers the
        // raw bytes before they are decoded as UTF-8.
        assertEquals("caf\u00e9 body", new String(this.bodies.get(0).getBytes(StandardCharsets.ISO_8859_1),
                StandardCharsets.UTF_8));
    }

    @Test
    public void withoutA100TheBodyFollowsAfterTheWait() throws IOException {
        // raw answers with the given bytes and returns its port. It never sends 100 Continue, so
        // the client must wait out WAIT_FOR_CONTINUE before sending the body.
        HttpPost post = new HttpPost("http://127.0.0.1:" + raw("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n") + "/");
        post.getParams().setIntParameter(CoreProtocolPNames.WAIT_FOR_CONTINUE, 300);
        post.setEntity(new StringEntity("late body"));
        long start = System.nanoTime();
        assertEquals(200, client().execute(post).getStatusLine().getStatusCode());
        // The nanoTime difference divided by 1000000 gives milliseconds, which must reach the 300
        // ms wait.
        assertTrue(300 <= (System.nanoTime() - start) / 1000000);
        assertEquals("late body", this.bodies.get(0));
    }

    @Test
    public void framingByVersionAndLength() throws IOException {
        handle("/p", 200, "done");
        HttpPut put = new HttpPut(url("/p"));
        // A length of -1 means unknown, which HTTP/1.1 frames as chunked.
        put.setEntity(new InputStreamEntity(new ByteArrayInputStream("unknown length".getBytes()), -1));
        client().execute(put);
        assertEquals("chunked", this.seen.get(0).getRequestHeaders().getFirst("Transfer-Encoding"));
        assertEquals("unknown length", this.bodies.get(0));
        HttpPut old = new HttpPut(url("/p"));
        old.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_0);
        old.setEntity(new InputStreamEntity(new ByteArrayInputStream("x".getBytes()), -1));
        // HTTP/1.0 has no chunked coding, so an unknown length is refused before sending, with a
        // cause that names content-length.
        ClientProtocolException e = assertThrows(ClientProtocolException.class, () -> client().execute(old));
        assertTrue(e.getCause().getMessage().contains("content-length"));
        old.setEntity(new StringEntity("known"));
        client().execute(old);
        // The refused request never reached the server, so the known-length one is entry 1. Over
        // HTTP/1.0 no Expect is sent.
        assertEquals("5", this.seen.get(1).getRequestHeaders().getFirst("Content-Length"));
        assertNull(this.seen.get(1).getRequestHeaders().getFirst("Expect"));
        assertEquals("known", this.bodies.get(1));
    }

    @Test
    public void largeBodiesAndSingleBytesArriveWhole() throws IOException {
        handle("/p", 200, "done");
        byte[] data = new byte[300000];
        new Random(1).nextBytes(data);
        HttpPost post = new HttpPost(url("/p"));
        post.setEntity(new ByteArrayEntity(data));
        client().execute(post);
        assertEquals(new String(data, StandardCharsets.ISO_8859_1), this.bodies.get(0));
        post.setEntity(entity(3, out -> {
            out.write('A');
            // OutputStream.write(int) keeps only the low eight bits: 0x142 sends 0x42, 'B', and -1
            // sends 0xff, read back as ÿ.
            out.write(0x142);
            out.write(-1);
        }));
        client().execute(post);
        assertEquals("AB\u00ff", this.bodies.get(1));
    }

    @Test
    public void writeFileSendsTheFile() throws IOException {
        handle("/p", 200, "done");
        Path path = Files.createTempFile("body", ".bin");
        byte[] data = file(path, 200000);
        HttpPost post = new HttpPost(url("/p"));
        // The cast relies on writeTo receiving an EntityOutputStream, whose writeFile sends the
        // whole channel.
        post.setEntity(entity(data.length, out -> ((EntityOutputStream) out).writeFile(FileChannel.open(path))));
        client().execute(post);
        assertEquals(new String(data, StandardCharsets.ISO_8859_1), this.bodies.get(0));
        Files.delete(path);
    }
}
