/*
 * Drives ConnManager and its connections by hand, without a client, to check the
 * managed-connection calls and the pool of kept connections. Each test gets a fresh manager, a
 * route to the shared server and a handler at /a. take goes through requestConnection and
 * getConnection as the client would, and exchange opens the connection and runs one request and
 * response on it. Reuse is shown by matching the connection's local address against the remote
 * address that the server recorded.
 */
package com.ibm.ws.httpcomponents.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;

/**
 * The managed-connection API and connection reuse.
 */
public class ManagedConnectionTest extends ServerTestBase {
    /** The manager under test */
    private ConnManager manager;
    /** The route to the main server */
    private HttpRoute route;

    /** Makes the manager and the route. */
    @Before
    public void makeManager() {
        this.manager = new ConnManager(SERVICE);
        this.route = new HttpRoute(new HttpHost("127.0.0.1", this.server.getAddress().getPort()));
        handle("/a", 200, "body of a");
    }

    /** Takes a connection for the route. */
    private ConnectionImpl take() throws Exception {
        // The timeout is ignored; the manager answers at once with the oldest kept connection on
        // the route or a new one.
        return this.manager.requestConnection(this.route, null).getConnection(0, TimeUnit.SECONDS);
    }

    /** Opens the connection and gets the response to the request. */
    private String exchange(ConnectionImpl conn, BasicHttpRequest request) throws Exception {
        conn.open(this.route, new BasicHttpContext(), new BasicHttpParams());
        if (request instanceof BasicHttpEntityEnclosingRequest) {
            // Requests with a body go out through sendRequestEntity, the rest through
            // sendRequestHeader.
            conn.sendRequestEntity((BasicHttpEntityEnclosingRequest) request);
        } else {
            conn.sendRequestHeader(request);
        }
        assertTrue(conn.isResponseAvailable(0));
        HttpResponse response = conn.receiveResponseHeader();
        conn.receiveResponseEntity(response);
        return response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity());
    }

    @Test
    public void aReleasedConnectionCarriesTheNextRequestOnTheSameSocket() throws Exception {
        ConnectionImpl conn = take();
        assertEquals("200 body of a", exchange(conn, new BasicHttpRequest("GET", "/a")));
        // The server sees the client's local socket as its remote address, so equal addresses on
        // two requests mean one socket carried both.
        InetSocketAddress local = new InetSocketAddress(conn.getLocalAddress(), conn.getLocalPort());
        assertEquals(local, this.seen.get(0).getRemoteAddress());
        assertEquals(this.server.getAddress(), new InetSocketAddress(conn.getRemoteAddress(), conn.getRemotePort()));
        conn.releaseConnection();
        ConnectionImpl again = take();
        // Released while open and reusable, the connection was kept, so the next take on the same
        // route returns the very same object.
        assertSame(conn, again);
        BasicHttpEntityEnclosingRequest post = new BasicHttpEntityEnclosingRequest("POST", "/a");
        post.setEntity(new StringEntity("posted"));
        assertEquals("200 body of a", exchange(again, post));
        assertEquals("posted", this.bodies.get(1));
        assertEquals(local, this.seen.get(1).getRemoteAddress());
        again.releaseConnection();
        // shutdown closes every kept connection, since every release time is below Long.MAX_VALUE.
        this.manager.shutdown();
        assertFalse(conn.isOpen());
    }

    @Test
    public void errorsBeforeConnectOrSend() throws Exception {
        ConnectionImpl conn = take();
        assertEquals("Not yet connected", assertThrows(HttpException.class, conn::receiveResponseHeader).getMessage());
        assertEquals("Connection not yet open", assertThrows(HttpException.class,
                () -> conn.sendRequestHeader(new BasicHttpRequest("GET", "/a"))).getMessage());
        // With reuse unmarked, open fails. On release the manager closes the connection instead of
        // keeping it, so the next take builds a new one.
        conn.unmarkReusable();
        assertEquals("Not reusable", assertThrows(IOException.class,
                () -> conn.open(this.route, new BasicHttpContext(), new BasicHttpParams())).getMessage());
        conn.releaseConnection();
        assertNotSame(conn, take());
    }

    @Test
    public void keptConnectionsCloseWhenIdleOrExpired() throws Exception {
        ConnectionImpl expiring = take();
        ConnectionImpl idle = take();
        exchange(expiring, new BasicHttpRequest("GET", "/a"));
        exchange(idle, new BasicHttpRequest("GET", "/a"));
        // A validity of 1 ms sets the expiry at release time plus 1, while 0 keeps the connection
        // with expiry Long.MAX_VALUE.
        this.manager.releaseConnection(expiring, 1, TimeUnit.MILLISECONDS);
        this.manager.releaseConnection(idle, 0, TimeUnit.MILLISECONDS);
        Thread.sleep(20);
        // After 20 ms only the 1 ms connection is past its expiry, so it is closed and dropped
        // from the pool. Opening it again afterwards still works.
        this.manager.closeExpiredConnections();
        assertFalse(expiring.isOpen());
        assertEquals("200 body of a", exchange(expiring, new BasicHttpRequest("GET", "/a")));
        assertTrue(idle.isOpen());
        // The idle connection was released over 20 ms ago, which is before now minus 10 ms, so the
        // idle sweep closes it.
        this.manager.closeIdleConnections(10, TimeUnit.MILLISECONDS);
        assertFalse(idle.isOpen());
        ClientConnRequestImpl request = this.manager.requestConnection(this.route, null);
        // An aborted request throws before it asks the manager for anything.
        request.abortRequest();
        assertThrows(InterruptedException.class, () -> request.getConnection(0, TimeUnit.SECONDS));
    }
}
