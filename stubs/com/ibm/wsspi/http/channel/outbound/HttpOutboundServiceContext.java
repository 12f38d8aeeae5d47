/*
 * Stands in for the host's outbound HTTP channel: a small working replacement that speaks
 * HTTP/1.x over a java.net socket, with TLS from the JDK where the chain is secure.
 */
package com.ibm.wsspi.http.channel.outbound;

import com.ibm.wsspi.bytebuffer.WsByteBuffer;
import com.ibm.wsspi.channelfw.ChannelFrameworkFactory;
import com.ibm.wsspi.genericbnf.HeaderField;
import com.ibm.wsspi.http.channel.HttpRequestMessage;
import com.ibm.wsspi.http.channel.HttpResponseMessage;
import com.ibm.wsspi.http.channel.values.HttpHeaderKeys;
import com.ibm.wsspi.http.channel.values.MethodValues;
import com.ibm.wsspi.http.channel.values.VersionValues;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One connection's request and response exchanges, one after another.
 */
public class HttpOutboundServiceContext {
    /** Largest piece of response body handed out at once */
    private static final int PIECE = 8192;

    /** Where the connection goes */
    private final HttpAddress address;
    /** Whether TLS sits on the socket */
    private final boolean secure;
    /** The socket */
    private Socket socket;
    /** The socket's input */
    private InputStream in;
    /** The socket's output */
    private OutputStream out;
    /** Read timeout in milliseconds */
    private int readTimeout = 60000;
    /** The current request */
    private HttpRequestMessage request = new HttpRequestMessage();
    /** The current response */
    private HttpResponseMessage response = new HttpResponseMessage();
    /** Whether this exchange's request line and headers are written */
    private boolean headersSent = false;
    /** Whether this exchange's request is complete */
    private boolean messageSent = false;
    /** Whether this exchange's final response head is read */
    private boolean responseRead = false;
    /** Whether the socket must be opened again before the next exchange */
    private boolean reconnect = false;
    /** Whether the response body is chunked */
    private boolean chunked = false;
    /** Body bytes left: in the body, or in the current chunk; Long.MAX_VALUE up to the close */
    private long bodyLeft = 0;
    /** Whether the response body is all read */
    private boolean bodyDone = true;

    /**
     * Connects to the address.
     *
     * @param address where to connect
     * @param secure whether to put TLS on the socket
     * @throws IOException when the connect fails
     */
    public HttpOutboundServiceContext(HttpAddress address, boolean secure) throws IOException {
        this.address = address;
        this.secure = secure;
        connect();
    }

    /**
     * Opens the socket: bound to the local address when one is given, within the connect timeout.
     *
     * @throws IOException when the connect fails
     */
    private void connect() throws IOException {
        Socket plain = new Socket();
        try {
            if (null != this.address.getLocalAddress()) {
                plain.bind(this.address.getLocalAddress());
            }
            plain.connect(this.address.getRemoteAddress(), this.address.getConnectTimeout());
            plain.setSoTimeout(this.readTimeout);
            this.socket = plain;
            if (this.secure) {
                SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(plain,
                        this.address.getHostname(), this.address.getRemoteAddress().getPort(), true);
                tls.startHandshake();
                this.socket = tls;
            }
        } catch (IOException e) {
            plain.close();
            throw e;
        }
        this.in = new BufferedInputStream(this.socket.getInputStream());
        this.out = new BufferedOutputStream(this.socket.getOutputStream());
        this.reconnect = false;
    }

    /** Closes the socket. */
    public void close() {
        try {
            this.socket.close();
        } catch (IOException e) {
            // closed either way
        }
    }

    /**
     * @return the current request
     */
    public HttpRequestMessage getRequest() {
        return this.request;
    }

    /**
     * @return the current response
     */
    public HttpResponseMessage getResponse() {
        return this.response;
    }

    /**
     * Readies the connection for the next exchange: the rest of an unread body is read and
     * dropped, and the request and response start empty.
     *
     * @throws IOException when reading the rest of the body fails
     */
    public void clear() throws IOException {
        if (this.headersSent && !this.reconnect) {
            if (this.responseRead) {
                while (null != getResponseBodyBuffer()) {
                    // drop it
                }
            } else {
                this.reconnect = true;
            }
        }
        this.request = new HttpRequestMessage();
        this.response = new HttpResponseMessage();
        this.headersSent = false;
        this.messageSent = false;
        this.responseRead = false;
        this.bodyDone = true;
    }

    /**
     * @param timeout read timeout in milliseconds, for each wait for the server
     * @throws SocketException when the socket refuses it
     */
    public void setReadTimeout(int timeout) throws SocketException {
        this.readTimeout = timeout;
        this.socket.setSoTimeout(timeout);
    }

    /**
     * @return read timeout in milliseconds
     */
    public int getReadTimeout() {
        return this.readTimeout;
    }

    /**
     * Takes a write timeout; the stand-in's blocking socket writes have none, so it is not used.
     *
     * @param timeout write timeout in milliseconds
     */
    public void setWriteTimeout(int timeout) {
        // blocking writes take no timeout
    }

    /**
     * Writes the request line and headers, if not yet written; where the request expects
     * 100-continue, waits up to the read timeout for the server's answer, and goes on either way.
     *
     * @throws IOException when writing or reading fails
     */
    public void sendRequestHeaders() throws IOException {
        boolean first = !this.headersSent;
        writeHeaders();
        this.out.flush();
        if (first && this.request.isExpect100Continue()) {
            this.in.mark(1);
            try {
                if (0 > this.in.read()) {
                    throw new EOFException("Connection closed while waiting for 100-continue");
                }
            } catch (SocketTimeoutException e) {
                return;
            }
            this.in.reset();
            readHead();
        }
    }

    /**
     * Writes body buffers, after the headers where they are not yet written. Null and empty
     * buffers are skipped.
     *
     * @param body the buffers, or null
     * @throws IOException when writing fails
     */
    public void sendRequestBody(WsByteBuffer[] body) throws IOException {
        writeHeaders();
        if (null != body) {
            for (WsByteBuffer buffer : body) {
                if (null != buffer) {
                    writeBody(buffer);
                }
            }
        }
        this.out.flush();
    }

    /**
     * Ends the request with the last body buffers and reads the response's status line and
     * headers, skipping interim 1xx responses. A final response that came while waiting for
     * 100-continue ends the exchange without the body.
     *
     * @param body the last buffers, or null
     * @throws IOException when writing or reading fails
     */
    public void finishRequestMessage(WsByteBuffer[] body) throws IOException {
        if (this.responseRead) {
            this.reconnect = true;
        } else {
            sendRequestBody(body);
            if (this.request.isChunkedEncodingSet()) {
                this.out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                this.out.flush();
            }
        }
        this.messageSent = true;
        while (!this.responseRead) {
            readHead();
        }
    }

    /**
     * @return whether the request is complete and its response head read
     */
    public boolean isMessageSent() {
        return this.messageSent;
    }

    /**
     * Gives the next piece of the response body, read as Content-Length, chunked or up to the
     * close says.
     *
     * @return the piece, or null at the end of the body
     * @throws IOException when reading fails or the body ends early
     */
    public WsByteBuffer getResponseBodyBuffer() throws IOException {
        if (this.bodyDone) {
            return null;
        }
        if (this.chunked && 0 == this.bodyLeft) {
            String size = readLine();
            this.bodyLeft = Long.parseLong(size.split(";")[0].trim(), 16);
            if (0 == this.bodyLeft) {
                while (!readLine().isEmpty()) {
                    // trailer
                }
                this.bodyDone = true;
                return null;
            }
        }
        byte[] data = new byte[(int) Math.min(PIECE, this.bodyLeft)];
        int count = this.in.read(data);
        if (0 > count) {
            this.bodyDone = true;
            if (Long.MAX_VALUE != this.bodyLeft) {
                throw new EOFException("Connection closed before the end of the body");
            }
            return null;
        }
        if (Long.MAX_VALUE != this.bodyLeft) {
            this.bodyLeft -= count;
        }
        if (0 == this.bodyLeft) {
            if (this.chunked) {
                readLine();
            } else {
                this.bodyDone = true;
            }
        }
        return ChannelFrameworkFactory.getBufferManager().wrap(ByteBuffer.wrap(data, 0, count));
    }

    /**
     * @return whether TLS sits on the socket
     */
    public boolean isSecure() {
        return this.secure;
    }

    /**
     * @return the TLS socket, whose getSession() gives the session; null on a plain socket
     */
    public SSLSocket getSSLContext() {
        return this.secure ? (SSLSocket) this.socket : null;
    }

    /**
     * @return the local address of the socket
     */
    public InetAddress getLocalAddr() {
        return this.socket.getLocalAddress();
    }

    /**
     * @return the local port of the socket
     */
    public int getLocalPort() {
        return this.socket.getLocalPort();
    }

    /**
     * @return the remote address of the socket
     */
    public InetAddress getRemoteAddr() {
        return this.socket.getInetAddress();
    }

    /**
     * @return the remote port of the socket
     */
    public int getRemotePort() {
        return this.socket.getPort();
    }

    /**
     * Writes the request line, with the path and query of an absolute URL, a Host header where
     * the request has none, and the headers in order; the socket is opened again first where the
     * last exchange ended it.
     *
     * @throws IOException when writing fails
     */
    private void writeHeaders() throws IOException {
        if (this.headersSent) {
            return;
        }
        if (this.reconnect) {
            close();
            connect();
        }
        this.headersSent = true;
        String target = this.request.getRequestURL();
        URI uri = URI.create(target);
        if (uri.isAbsolute()) {
            target = (null == uri.getRawPath() || uri.getRawPath().isEmpty()) ? "/" : uri.getRawPath();
            target += (null == uri.getRawQuery()) ? "" : "?" + uri.getRawQuery();
        }
        StringBuilder head = new StringBuilder();
        head.append(this.request.getMethodValue()).append(' ').append(target).append(' ');
        head.append(this.request.getVersionValue()).append("\r\n");
        if (!this.request.containsHeader(HttpHeaderKeys.HDR_HOST)) {
            int port = this.address.getRemoteAddress().getPort();
            head.append("Host: ").append(this.address.getHostname());
            head.append((port == (this.secure ? 443 : 80)) ? "" : ":" + port).append("\r\n");
        }
        this.out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        for (HeaderField field : this.request.getAllHeaders()) {
            this.out.write((field.getName() + ": ").getBytes(StandardCharsets.ISO_8859_1));
            this.out.write(field.asBytes());
            this.out.write('\r');
            this.out.write('\n');
        }
        this.out.write('\r');
        this.out.write('\n');
    }

    /**
     * Writes one body buffer, or the file it stands for, as a chunk where the request is chunked.
     *
     * @param buffer the buffer
     * @throws IOException when writing fails
     */
    private void writeBody(WsByteBuffer buffer) throws IOException {
        FileChannel file = buffer.getFileChannel();
        long length = (null == file) ? buffer.remaining() : file.size();
        if (0 == length) {
            return;
        }
        boolean chunk = this.request.isChunkedEncodingSet();
        if (chunk) {
            this.out.write((Long.toHexString(length) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        if (null == file) {
            byte[] data = new byte[(int) length];
            buffer.get(data, 0, data.length);
            this.out.write(data);
        } else {
            WritableByteChannel channel = Channels.newChannel(this.out);
            for (long done = 0; done < length;) {
                done += file.transferTo(done, length - done, channel);
            }
        }
        if (chunk) {
            this.out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /**
     * Reads one response head: status line and headers, bounded by the request's token-size and
     * header-count limits. A final response sets up how its body is read.
     *
     * @throws IOException when reading fails or the head is malformed or past a limit
     */
    private void readHead() throws IOException {
        HttpResponseMessage head = new HttpResponseMessage();
        String line = readLine();
        String[] parts = line.split(" ", 3);
        try {
            head.setVersion(parts[0]);
            head.setStatusCode(Integer.parseInt(parts[1].trim()));
        } catch (RuntimeException e) {
            throw new IOException("Malformed status line: " + line, e);
        }
        head.setReasonPhrase((2 < parts.length) ? parts[2] : "");
        for (int count = 0; !(line = readLine()).isEmpty(); count++) {
            int colon = line.indexOf(':');
            if (0 >= colon) {
                throw new IOException("Malformed header line: " + line);
            }
            if (count >= this.request.getLimitOnNumberOfHeaders()) {
                throw new IOException("Too many headers in the response; the limit is "
                        + this.request.getLimitOnNumberOfHeaders());
            }
            head.appendHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        this.response = head;
        int status = head.getStatusCodeAsInt();
        this.responseRead = 200 <= status;
        if (!this.responseRead) {
            return;
        }
        head.setBodyAllowed(!MethodValues.HEAD.equals(this.request.getMethodValue()) && 204 != status && 304 != status);
        this.chunked = head.isBodyAllowed() && head.isChunkedEncodingSet();
        this.bodyLeft = (!head.isBodyAllowed() || this.chunked) ? 0 : head.getContentLength();
        if (0 > this.bodyLeft) {
            this.bodyLeft = Long.MAX_VALUE;
        }
        this.bodyDone = !this.chunked && 0 == this.bodyLeft;
        String connection = String.valueOf(head.getHeader("Connection").asString()).toLowerCase();
        this.reconnect = Long.MAX_VALUE == this.bodyLeft || connection.contains("close")
                || (VersionValues.V10.equals(head.getVersionValue()) && !connection.contains("keep-alive"));
    }

    /**
     * Reads one line without its CR LF, bounded by the request's token-size limit.
     *
     * @return the line
     * @throws IOException when reading fails, the connection closes or the line is too long
     */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int limit = this.request.getLimitOfTokenSize();
        for (int b = this.in.read(); '\n' != b; b = this.in.read()) {
            if (0 > b) {
                throw new EOFException("Connection closed before the end of the response head");
            }
            if (line.size() > limit) {
                throw new IOException("Response line longer than the token size limit of " + limit);
            }
            line.write(b);
        }
        String text = line.toString(StandardCharsets.ISO_8859_1);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }
}
