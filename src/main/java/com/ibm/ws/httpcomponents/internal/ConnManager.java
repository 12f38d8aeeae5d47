package com.ibm.ws.httpcomponents.internal;

import com.ibm.websphere.httpcomponents.HttpClientService;
import com.ibm.websphere.ras.annotation.TraceOptions;
import com.ibm.wsspi.channelfw.VirtualConnectionFactory;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.SchemeRegistryFactory;

/**
 * Connection manager over the host's outbound chains: it hands out
 * connections and keeps the ones released open and reusable for the
 * next request on their route.
 */
@TraceOptions ( traceGroups = {"HttpClient"}, 
				traceGroup = "", 
				messageBundle = "com.ibm.ws.httpcomponents.internal.resources.httpclientmessages",
				traceExceptionThrow= false, traceExceptionHandling=false) 
public class ConnManager implements ClientConnectionManager {
	/** Service that gives access to the channel framework */
	private HttpClientService svc = null;
	/** Scheme registry handed to the request context */
	private SchemeRegistry schemes = SchemeRegistryFactory.createDefault();
	/** Connections released and kept, oldest first */
	private List<Kept> kept = new LinkedList<Kept>();

	/**
	 * Create a manager over the service's channel framework.
	 * 
	 * @param service
	 */
	public ConnManager(HttpClientService service) {
		svc = service;
	}

	/**
	 * Query the connection factory of the secure or the plain chain,
	 * by the route.
	 * 
	 * @param route
	 * @return VirtualConnectionFactory
	 */
	public VirtualConnectionFactory getFactory(HttpRoute route) {
		return svc.getChannelFramework().getOutboundVCFactory(
				route.isSecure() ? TransportService.SECURE_CHAIN : TransportService.NONSECURE_CHAIN);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SchemeRegistry getSchemeRegistry() {
		return schemes;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ClientConnRequestImpl requestConnection(HttpRoute route, Object state) {
		return new ClientConnRequestImpl(this, route, state);
	}

	/**
	 * Give the oldest kept connection of the route, or a new one.
	 * 
	 * @param route
	 * @param state
	 * @return ConnectionImpl
	 */
	synchronized ConnectionImpl takeConnection(HttpRoute route, Object state) {
		for (Iterator<Kept> it = kept.iterator(); it.hasNext();) {
			Kept k = it.next();
			if (route.equals(k.conn.getRoute())) {
				it.remove();
				k.conn.setState(state);
				return k.conn;
			}
		}
		return new ConnectionImpl(this, route, state);
	}

	/**
	 * {@inheritDoc}
	 * An open, reusable connection is kept for the given duration (forever
	 * when it is 0 or less); any other is closed.
	 */
	@Override
	public synchronized void releaseConnection(ManagedClientConnection conn, long validDuration, TimeUnit timeUnit) {
		if (conn.isOpen() && conn.isMarkedReusable()) {
			long now = System.currentTimeMillis();
			long expiry = (0 < validDuration) ? now + timeUnit.toMillis(validDuration) : Long.MAX_VALUE;
			kept.add(new Kept((ConnectionImpl) conn, now, expiry));
		} else {
			close(conn);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void closeIdleConnections(long idletime, TimeUnit tunit) {
		closeKept(System.currentTimeMillis() - tunit.toMillis(idletime), Long.MIN_VALUE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void closeExpiredConnections() {
		closeKept(Long.MIN_VALUE, System.currentTimeMillis());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void shutdown() {
		closeKept(Long.MAX_VALUE, Long.MIN_VALUE);
	}

	/**
	 * Close and drop the kept connections released before the first time
	 * or expired before the second.
	 * 
	 * @param releasedBefore
	 * @param expiredBefore
	 */
	private void closeKept(long releasedBefore, long expiredBefore) {
		for (Iterator<Kept> it = kept.iterator(); it.hasNext();) {
			Kept k = it.next();
			if (k.released < releasedBefore || k.expiry < expiredBefore) {
				it.remove();
				close(k.conn);
			}
		}
	}

	/**
	 * Close a connection that is no longer wanted.
	 * 
	 * @param conn
	 */
	private void close(ManagedClientConnection conn) {
		try {
			conn.close();
		} catch (IOException ioe) {
			// nothing more to do with it
		}
	}

	/**
	 * A kept connection with its release and expiry times.
	 */
	private static class Kept {
		/** The connection */
		final ConnectionImpl conn;
		/** When it was released, in ms */
		final long released;
		/** When it expires, in ms */
		final long expiry;

		/**
		 * Constructor.
		 * 
		 * @param conn
		 * @param released
		 * @param expiry
		 */
		Kept(ConnectionImpl conn, long released, long expiry) {
			this.conn = conn;
			this.released = released;
			this.expiry = expiry;
		}
	}
}
