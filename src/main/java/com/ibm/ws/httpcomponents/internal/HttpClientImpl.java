package com.ibm.ws.httpcomponents.internal;

import com.ibm.websphere.ras.annotation.TraceOptions;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.ClientParamsStack;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.DefaultedHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * This class implements the IBM-specific implementation 
 * of the {@link HttpClient} interface. This class can 
 * be asked to perform a request/response interaction to 
 * a given resource. This class should be instantiated 
 * passing in a connection manager and set of HTTP parameters.
 */
@TraceOptions ( traceGroups = {"HttpClient"}, 
				traceGroup = "", 
				messageBundle = "com.ibm.ws.httpcomponents.internal.resources.httpclientmessages",
				traceExceptionThrow= false, traceExceptionHandling=false) 
public class HttpClientImpl implements HttpClient {
	/** Connection manager to use for implementing this client */
	private ConnManager manager = null;
	/** Default set of parameters to use when invoking this client */
	private HttpParams defaultParams = null;

	/**
	 * Create an instance of a client connection using the supplied 
	 * connection manager. This will use a new instance of a BasicHttpParams
	 * empty object for the set of default parameters.
	 * 
	 * @param mgr
	 */
	public HttpClientImpl(ConnManager mgr) {
		// The empty BasicHttpParams is filled in by populateParams in the other constructor, so a
		// client built this way still gets the protocol version, charset, user agent and
		// expect-continue defaults.
		this(mgr, new BasicHttpParams());
	}
	
	/**
	 * Create an instance of a client connection using the supplied 
	 * connection manager and set of default parameters. For all invocations
	 * of this client that do not provide more specific parameters, these
	 * defaults will be used.
	 * 
	 * @param mgr
	 * @param params
	 */
	public HttpClientImpl(ConnManager mgr, HttpParams params) {
		// populateParams must run after defaultParams is assigned. It writes into the caller's
		// params object, so the added defaults are visible to anyone else holding that object.
		manager = mgr;
		defaultParams = params;
		populateParams();
	}

	/**
	 * Does the work to determine a route. 
	 * @param host (optional)
	 * @param context
	 * @param params
	 * @return {@link HttpRoute}
	 */
	private HttpRoute getRoute(HttpHost host, HttpContext context, HttpParams params) {
		// A host passed to execute takes precedence over DEFAULT_HOST in the params. A relative
		// URI gives a null host here and falls back to that parameter.
		HttpHost target=host;
		if (null==target) {
			// nothing on invocation, check params
			target = (HttpHost) params.getParameter(ClientPNames.DEFAULT_HOST);
		}
		// Neither the call nor the params named a host, so there is nothing to connect to.
		if (null==target)
			throw new IllegalStateException("Unable to determine target host"); //$NON-NLS-1$
		
		// no proxy or local address: direct connect
		boolean secure = target.getSchemeName().equalsIgnoreCase("https"); //$NON-NLS-1$
		// Only the scheme decides security: "https" in any case gives a secure route and any other
		// scheme a plain one. No proxy hop is ever added.
		return new HttpRoute(target, null, secure);
	}
	
	/**
	 * Perform all work necessary to create a physical connection based
	 * on the given endpoint.
	 * 
	 * @param host target host (optional)
	 * @param context
	 * @param params
	 * @return {@link ConnectionImpl} opened connection
	 * @throws Exception
	 */
	private ConnectionImpl openConnection(HttpHost host, HttpContext context, 
			HttpParams params) throws Exception {
		// The route is built first so its real target can stand in when no VIRTUAL_HOST is set.
		HttpRoute route = getRoute(host, context, params);

		// VIRTUAL_HOST only changes the host recorded in the context under "http.target_host". The
		// route, and so the connection, still goes to the real target.
		HttpHost vhost = (HttpHost)params.getParameter(ClientPNames.VIRTUAL_HOST);
		if (null==vhost) {
			vhost=route.getTargetHost();
		}
		if (null!=vhost)
			context.setAttribute("http.target_host",  vhost);  //$NON-NLS-1$
		
		// next, request a connection
		ClientConnRequestImpl req = manager.requestConnection(route, null);

		// next, get the connection using the connection timeout
		long timeout = ConnManagerParams.getTimeout(params);

		// The wait for a connection is bounded by the ConnManagerParams timeout, read from the
		// stacked params and taken as milliseconds.
		ConnectionImpl conn = req.getConnection(timeout, TimeUnit.MILLISECONDS);

		// next, "open" the connection
		conn.open(route, context, params);
		context.setAttribute("http.connection", conn); //$NON-NLS-1$
		
		// The connection is returned already opened against the route.
		return conn;
	}
	
	/**
	 * Do the work necessary to send a request to the endpoint identified
	 * by the given full URL.
	 * 
	 * @param request
	 * @return HttpResponse
	 * @throws IOException, ClientProtocolException
	 */
	private HttpResponse sendRequest(HttpHost host, 
			HttpRequest request, HttpContext context) throws IOException, ClientProtocolException {
		// The request's own params are stacked over the client defaults, so a per-request value
		// such as the timeout wins. Any failure other than IOException is wrapped as
		// ClientProtocolException, so callers see only the checked types the interface declares.
		ConnectionImpl conn = null;
		try {
			// combine the set of params, including invocation-specific values,
			// into a stacked set of params
			HttpParams params = new ClientParamsStack(null, getParams(), request.getParams(), null);
			HttpContext runtimeContext=null;
			// need a context for the processor to work with
			HttpContext defaultContext = createDefaultContext(); 
			// A default context is always built so "http.scheme-registry" is present. A caller's
			// context sits on top, and its attributes hide defaults of the same name.
			if (null==context)
				// caller provided no context
				runtimeContext=defaultContext;
			else
				// caller provided context: let it override the defaults,
				// layered over top of them
				runtimeContext = new DefaultedHttpContext(context, defaultContext);

			// perform the work of sending the request:
			conn = openConnection(host, runtimeContext, params);
			
			/*
			 * The connection request can only be registered as an abort
			 * callback target once the actual connection instance exists.
			 */
			if(request instanceof AbortableHttpRequest) {
				// Registration happens only after openConnection returns, so an abort issued
				// before then has no connection to reach.
				AbortableHttpRequest areq=(AbortableHttpRequest) request;
				// passes the connection back to the abortable impl.
				areq.setConnectionRequest(conn.getConnectionRequest());
				// ensures that the exec/API can close the connection on abort 
				areq.setReleaseTrigger(conn);
			}
		
			// if the client has sent an entity, process accordingly
			if (request instanceof HttpEntityEnclosingRequest) {
				// Entity-enclosing requests send header and body together, and all others send the
				// header only.
				conn.sendRequestEntity((HttpEntityEnclosingRequest)request, params);
			} else {
					// not expecting input
					conn.sendRequestHeader(request, params);
			}
			// now waiting for a response
			// Only the response header has been read at this point. The body stays on the
			// connection for the caller or handler to consume.
			return conn.receiveResponseHeader();
		} catch (IOException ioe) {
			// ClientProtocolException is itself an IOException, so it is rethrown here as is
			// rather than wrapped a second time. A failed exchange hands its connection back, and
			// the manager closes it when the failure left it unreusable.
			if (null != conn) conn.releaseConnection();
			throw ioe;
		} catch (Throwable t) {
			if (null != conn) conn.releaseConnection();
			throw new ClientProtocolException(t);
		}
	}

	/**
	 * Do the work necessary to send a request to the endpoint identified
	 * by the given full URL.
	 * 
	 * @param request
	 * @return varies, based on response handler
	 * @throws IOException, ClientProtocolException
	 */
	private <T> T sendRequest(HttpHost host, 
			HttpRequest request, HttpContext context, 
			ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
		// The handler runs inside the try, so its runtime exceptions become
		// ClientProtocolException while its IOExceptions pass through unchanged. A context of its
		// own, where the caller gave none, holds the connection to hand back after the handler.
		HttpContext local = (null == context) ? new BasicHttpContext() : context;
		try {
			HttpResponse response = sendRequest(host, request, local);
			try {
				return responseHandler.handleResponse(response);
			} finally {
				// whatever the handler did, the rest of the body goes and the connection
				// returns to the manager, which keeps it while it is reusable
				ConnectionImpl conn = (ConnectionImpl) local.getAttribute("http.connection"); //$NON-NLS-1$
				try {
					if (null != response.getEntity()) response.getEntity().consumeContent();
				} catch (IOException ioe) {
					conn.unmarkReusable();
					throw ioe;
				} finally {
					conn.releaseConnection();
				}
			}
		} catch (IOException ioe) {
			throw ioe;
		} catch (Throwable t) {
			throw new ClientProtocolException(t);
		}
	}

	/**
	 * Will create an {@link HttpHost} instance based on the
	 * incoming {@link HttpUriRequest} if that instance 
	 * represents an absolute, network-accessible URI (with 
	 * port/scheme). Otherwise, will just return <code>null</code>. 
	 * @param request
	 * @return {@link HttpHost}
	 */
	private HttpHost getHost(HttpUriRequest request) {
		URI uri = request.getURI();
		// Only a URI with a scheme counts as absolute. A relative one returns null, and the host
		// must then come from DEFAULT_HOST.
		if (uri.isAbsolute()) {
			int port = uri.getPort();
			if (-1==port) {
				// default when unspecified
				if (null==uri.getScheme()) 
					port = 80;
				else if ("http".equalsIgnoreCase(uri.getScheme()))
					port = 80;
				else 
					port = 443;
			}
			return new HttpHost(uri.getHost(), port, uri.getScheme());
		} else
			// relative address...
			return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException,
			ClientProtocolException {
		// The URI-based overloads derive the host from the request URI.
		return sendRequest(getHost(request), request, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpResponse execute(HttpUriRequest request, HttpContext context)
			throws IOException, ClientProtocolException {
		return sendRequest(getHost(request), request, context);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpResponse execute(HttpHost host, HttpRequest request)
			throws IOException, ClientProtocolException {
		// The HttpHost overloads pass the host straight through. A null host here also falls back
		// to DEFAULT_HOST.
		return sendRequest(host, request, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException {
		return sendRequest(getHost(request), request, null, responseHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpResponse execute(HttpHost host, HttpRequest request,
			HttpContext context) throws IOException, ClientProtocolException {
		return sendRequest(host, request, context);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		return sendRequest(getHost(request), request, context, responseHandler);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> T execute(HttpHost host, HttpRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException {
		return sendRequest(host, request, null, responseHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> T execute(HttpHost host, HttpRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		return sendRequest(host, request, context, responseHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ClientConnectionManager getConnectionManager() {
		return manager;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpParams getParams() {
		// This is the live defaults object, not a copy, so changes to it affect every later
		// request.
		return defaultParams;
	}
	
	/**
	 * Creates an {@link HttpContext} instance populated with 
	 * the appropriate attributes for the use of all the various
	 * handlers. 
	 * 
	 * @return {@link HttpContext}
	 */
	private HttpContext createDefaultContext() {
		// A new context is built per request so attributes set during one exchange do not carry
		// into the next.
		HttpContext context = new BasicHttpContext();
		
		context.setAttribute("http.scheme-registry", manager.getSchemeRegistry()); //$NON-NLS-1$
		return context;
	}

	/**
	 * Populates any required parameters not already present in the
	 * default parameters.
	 */
	private void populateParams() {
		// Each default is written only when its key is absent, so values supplied by the caller
		// are never overwritten.
		if (null==defaultParams.getParameter(CoreProtocolPNames.PROTOCOL_VERSION)) {
			defaultParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		}
		if (null==defaultParams.getParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET)) {
			defaultParams.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "ISO-8859-1"); //$NON-NLS-1$
		}
		if (null==defaultParams.getParameter(CoreProtocolPNames.USER_AGENT)) {
			defaultParams.setParameter(CoreProtocolPNames.USER_AGENT, "Alpine-HttpClient/1.0"); //$NON-NLS-1$
		}
		if (null==defaultParams.getParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE)) {
			// With expect-continue on by default, requests with an entity announce the body before
			// sending it.
			defaultParams.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, true);
		}

	}

	static final long serialVersionUID = -7388912161005931115L;
}
