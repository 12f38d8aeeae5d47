package com.ibm.ws.httpcomponents.internal;

import com.ibm.websphere.ras.annotation.TraceOptions;

import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ClientConnectionRequest;
import org.apache.http.conn.routing.HttpRoute;

/**
 * A request for a connection on one route, answered by the connection
 * manager with a kept connection or a new one.
 */
@TraceOptions ( traceGroups = {"HttpClient"}, 
				traceGroup = "", 
				messageBundle = "com.ibm.ws.httpcomponents.internal.resources.httpclientmessages",
				traceExceptionThrow= false, traceExceptionHandling=false) 
public class ClientConnRequestImpl implements ClientConnectionRequest {
	/** Connection manager that answers this request */
	private ConnManager manager = null;
	/** Route of the wanted connection */
	private HttpRoute route = null;
	/** State of the wanted connection */
	private Object state = null;
	/** Has the request been aborted? */
	private volatile boolean aborted = false;

	/**
	 * Constructor.
	 * 
	 * @param mgr
	 * @param route
	 * @param state
	 */
	public ClientConnRequestImpl(ConnManager mgr, HttpRoute route, Object state) {
		this.manager = mgr;
		this.route = route;
		this.state = state;
	}

	/**
	 * {@inheritDoc}
	 * The manager never makes a caller wait, so the timeout is not used.
	 */
	@Override
	public ConnectionImpl getConnection(long timeout, TimeUnit unit) throws InterruptedException {
		if (aborted) {
			throw new InterruptedException("Connection request aborted"); //$NON-NLS-1$
		}
		ConnectionImpl conn = manager.takeConnection(route, state);
		conn.setConnectionRequest(this);
		return conn;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void abortRequest() {
		aborted = true;
	}
}
