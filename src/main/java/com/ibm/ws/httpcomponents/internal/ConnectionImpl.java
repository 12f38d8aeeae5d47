package com.ibm.ws.httpcomponents.internal;

import com.ibm.websphere.ras.Tr;
import com.ibm.websphere.ras.TraceComponent;
import com.ibm.websphere.ras.annotation.TraceOptions;
import com.ibm.ws.ras.internal.annotation.TraceObjectField;
import com.ibm.wsspi.bytebuffer.WsByteBuffer;
import com.ibm.wsspi.channelfw.OutboundVirtualConnection;
import com.ibm.wsspi.channelfw.VirtualConnectionFactory;
import com.ibm.wsspi.genericbnf.HeaderField;
import com.ibm.wsspi.http.channel.HttpRequestMessage;
import com.ibm.wsspi.http.channel.HttpResponseMessage;
import com.ibm.wsspi.http.channel.outbound.HttpAddress;
import com.ibm.wsspi.http.channel.outbound.HttpOutboundServiceContext;
import com.ibm.wsspi.http.channel.values.ExpectValues;
import com.ibm.wsspi.http.channel.values.HttpHeaderKeys;
import com.ibm.wsspi.http.channel.values.MethodValues;
import com.ibm.wsspi.http.channel.values.TransferEncodingValues;
import com.ibm.wsspi.http.channel.values.VersionValues;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSession;

import org.apache.http.Header;
import org.apache.http.HttpConnectionMetrics;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.RedirectException;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.RedirectLocations;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Liberty-specific implementation of a client connection
 * that returns normally to the host connection pool when
 * requested.
 */
@TraceOptions(
                traceGroups = { "HttpClient" }, 
                traceGroup = "",                 
                messageBundle = "com.ibm.ws.httpcomponents.internal.resources.httpclientmessages", 
                traceExceptionThrow = false, 
                traceExceptionHandling = false
            )
@TraceObjectField(fieldName="tc", fieldDesc="Lcom/ibm/websphere/ras/TraceComponent;")
public class ConnectionImpl implements ManagedClientConnection {

	/** Trace component for this class */
	private final static TraceComponent tc =
			Tr.register( ConnectionImpl.class);

	/** Connection manager that created this connection */
	private ConnManager manager = null;
	/** Route for this connection */
	private HttpRoute connRoute = null;
	/** State for this connection */
	private Object connState = null;
	/** Current outbound virtual connection */
	private OutboundVirtualConnection ovc = null;
	/** Current outbound service context */
	private HttpOutboundServiceContext osc = null;
	/** Is this connection reusable? */
	private boolean reusable = true;
	/** Current socket timeout for the connection (receive) */
	private int currentTimeout = 30 * 1000;
	/** Current parameters */
	private HttpParams currentParams = null;
	/** Current response object */
	private HttpResponse currentResponse = null;
	/** Current context object */
	private HttpContext currentContext = null;
	/** Number of redirects */
	private int numRedirects = 0;
	/** Maximum redirects to handle */
	private int maxRedirects = 0;
	/** Connection request that handed out this connection */
	private ClientConnRequestImpl connRequest = null;

	/**
	 * The kinds of write that the entity stream asks of the connection.
	 */
	public enum WriteType {
		/** The request line and headers alone */
		HEADERS,
		/** Body buffers, after the headers where they are not yet out */
		BODY,
		/** The last body buffers, ending the request */
		FINAL
	}
	
	/**
	 * Constructor.
	 * 
	 * @param mgr
	 *            creating connection manager
	 * @param route
	 *            route for this connection
	 * @param state
	 *            state for this connection
	 */
	public ConnectionImpl(ConnManager mgr, HttpRoute route, Object state ) {
		manager = mgr;
		connRoute = route;
		connState = state;
		if (tc.isEventEnabled())
			Tr.event(this,tc,"Created new connection");
	}

	/* (non-Javadoc)
	 * @see org.apache.http.conn.ManagedClientConnection#getRoute()
	 */
	@Override
	public HttpRoute getRoute() {
		return (connRoute);
	}

	/* (non-Javadoc)
	 * @see org.apache.http.conn.ManagedClientConnection#getSSLSession()
	 */
	@Override
	public SSLSession getSSLSession() {
		// Returns null until a request has bound a service context, or when the connection is
		// plain.
		if (isSecure()) return (osc.getSSLContext().getSession());
		return (null);
	}

	/* (non-Javadoc)
	 * @see org.apache.http.conn.ManagedClientConnection#getState()
	 */
	@Override
	public Object getState() {
		return(connState);
	}

	/* (non-Javadoc)
	 * @see org.apache.http.conn.ManagedClientConnection#isMarkedReusable()
	 */
	@Override
	public boolean isMarkedReusable() {
		return(reusable);
	}

	/* (non-Javadoc)
	 * @see org.apache.http.conn.ManagedClientConnection#isSecure()
	 */
	@Override
	public boolean isSecure() {
		if (null != osc) return(osc.isSecure());
		return(false);
	}

	/* (non-Javadoc)
	 * @see org.apache.http.conn.ManagedClientConnection#layerProtocol(org.apache.http.protocol.HttpContext, org.apache.http.params.HttpParams)
	 */
	@Override
	public void layerProtocol(HttpContext context, HttpParams params)
			throws IOException {
		// not used
	}

	/* (non-Javadoc)
	 * @see org.apache.http.conn.ManagedClientConnection#markReusable()
	 */
	@Override
	public void markReusable() {
		reusable = true;
	}

	/* (non-Javadoc)
	 * @see org.apache.http.conn.ManagedClientConnection#open(org.apache.http.conn.routing.HttpRoute, org.apache.http.protocol.HttpContext, org.apache.http.params.HttpParams)
	 */
	@Override
	public void open(HttpRoute route, HttpContext context, HttpParams params)
			throws IOException {
		// make sure this connection is still available
		if (!isMarkedReusable()) {
			// Once unmarked, a connection cannot be reopened here.
			throw(new IOException("Not reusable"));
		}
		// check if we can reuse this route
		if (!route.equals(connRoute) && null != ovc) {
			// close the current VC before leaving
			ovc.close(null);
			ovc = null;
		}
		connRoute = route;
		currentContext = context;
		// create a new connection to the route if needed
		if (null == ovc) {
			// the service context of a closed connection goes with it; the next request
			// takes the new connection's
			osc = null;
			try {
				VirtualConnectionFactory factory = manager.getFactory(connRoute);
				ovc = (OutboundVirtualConnection)factory.createConnection();
				ovc.connect(new Address(connRoute.getTargetHost(),params));
			} catch (IOException ioe) {
				// Any connect failure leaves the connection unreusable, so later open calls fail
				// at the reusable check until markReusable is called.
				ovc = null;
				unmarkReusable();
				throw(ioe);
			} catch (Throwable t) {
				ovc = null;
				unmarkReusable();
				throw(new IOException(t));
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.http.conn.ManagedClientConnection#setIdleDuration(long, java.util.concurrent.TimeUnit)
	 */
	@Override
	public void setIdleDuration(long timeout, TimeUnit unit) {
		// not used
	}

	/* (non-Javadoc)
	 * @see org.apache.http.conn.ManagedClientConnection#setState(java.lang.Object)
	 */
	@Override
	public void setState(Object state) {
		connState = state;
	}

	/* (non-Javadoc)
	 * @see org.apache.http.conn.ManagedClientConnection#tunnelProxy(org.apache.http.HttpHost, boolean, org.apache.http.params.HttpParams)
	 */
	@Override
	public void tunnelProxy(HttpHost host, boolean secure, HttpParams params)
			throws IOException {
		// not used
	}

	/* (non-Javadoc)
	 * @see org.apache.http.conn.ManagedClientConnection#tunnelTarget(boolean, org.apache.http.params.HttpParams)
	 */
	@Override
	public void tunnelTarget(boolean secure, HttpParams params)
			throws IOException {
		// not used
	}

	/* (non-Javadoc)
	 * @see org.apache.http.conn.ManagedClientConnection#unmarkReusable()
	 */
	@Override
	public void unmarkReusable() {
		reusable = false;
	}

	/* (non-Javadoc)
	 * @see org.apache.http.HttpClientConnection#flush()
	 */
	@Override
	public void flush() throws IOException {
		// not used
	}

	/* (non-Javadoc)
	 * @see org.apache.http.HttpClientConnection#isResponseAvailable(int)
	 */
	@Override
	public boolean isResponseAvailable(int timeout) throws IOException {
		// The timeout argument is not used. A response counts as available once the request has
		// been sent.
		if (null == osc) return(false);
		return( osc.isMessageSent() );
	}

	/* (non-Javadoc)
	 * @see org.apache.http.HttpClientConnection#receiveResponseEntity(org.apache.http.HttpResponse)
	 */
	@Override
	public void receiveResponseEntity(HttpResponse response)
			throws HttpException, IOException {
		if (null == response) {
			throw( new IllegalArgumentException("Null response not allowed") );
		}
		if (null == osc) throw( new HttpException("Not yet connected") );
		if (!osc.isMessageSent()) {
			throw( new HttpException("Request has not yet been sent"));
		}
		// save the response and push the entity if we have one
		currentResponse = response;
		// The entity reads the body from the current service context, so it is only valid until
		// the next request clears that context.
		response.setEntity( new InboundEntity(osc) );
	}

	/* (non-Javadoc)
	 * @see org.apache.http.HttpClientConnection#receiveResponseHeader()
	 */
	@Override
	public HttpResponse receiveResponseHeader() throws HttpException,
			IOException {
		if (null == osc) throw( new HttpException("Not yet connected") );
		if (!osc.isMessageSent()) {
			throw( new HttpException("Request has not yet been sent"));
		}
		// start receiving the response
		if (null == currentResponse) {
		    currentResponse = new HttpResponseImpl(osc, currentParams);
		}
		return(currentResponse);
	}

	/**
	 * Convert an input string based on the input charset or
	 * default if not set.
	 * 
	 * @param value String to convert
	 * @param charset optional charset to use, or null
	 * @return byte[] of the converted string
	 */
	private byte[] convert(String value, String charset) {
		if (null != charset) {
			try {
				return( value.getBytes(charset) );
			} catch (UnsupportedEncodingException uee) {
				if (tc.isEventEnabled())
					Tr.event(tc,"Error converting string; ["+value+"] with ["+charset+"]");
			}
		}
		// Falls back to the platform default charset when no charset is given or the named one is
		// unsupported.
		return (value.getBytes());
	}
	
	/**
	 * Convert the input request into a request for the physical connection.
	 * This is used during both request header send and send entity.
	 * 
	 * @param req
	 * @param params
	 */
	private void prepRequest(HttpRequest req, HttpParams params) throws Exception {
		
		// first need to get the new request and clear it
		if (null == osc) {
			// The service context is taken lazily from the virtual connection on the first
			// request. Later requests on the same connection clear and reuse it.
			osc = (HttpOutboundServiceContext) ovc.getChannelAccessor();
		} else {
			osc.clear();
		}
		// Dropping the cached response makes receiveResponseHeader build a fresh one for this
		// request.
		currentResponse = null;
		currentParams = params;  // save for building the response
		// now first set any connection-level parameters
		req.setParams( params );

		// set socket timeout if available
		Integer sotimeout = (Integer)params.getParameter( 
				CoreConnectionPNames.SO_TIMEOUT );
		if ( null != sotimeout ) {
			int timeout = sotimeout.intValue();
			// Timeouts of 1000 ms or less, including 0, are ignored, so the channel keeps its
			// existing read and write timeouts. For example, 500 leaves them unchanged, while 1500
			// sets both to 1500 ms.
			if ( 1000 < timeout ) {
				osc.setReadTimeout(timeout);
                                osc.setWriteTimeout(timeout);
			} else if (tc.isDebugEnabled()) {
				Tr.debug(this,tc,"Ignoring invalid soTimeout value; "+timeout);
			}
		}
		// The socket timeout reported to callers follows the channel's read timeout after this
		// request's settings, replacing any value from setSocketTimeout.
		currentTimeout = osc.getReadTimeout();
		// determine if there's an specific character set to target
		String charset = (String) params.getParameter(
				CoreProtocolPNames.HTTP_ELEMENT_CHARSET );
		// copy over any basic attributes
		HttpRequestMessage request = osc.getRequest();
		request.setMethod(req.getRequestLine().getMethod());
		request.setRequestURL(req.getRequestLine().getUri());
		ProtocolVersion version = req.getProtocolVersion();
		if (null != version) {
			request.setVersion(version.toString());
		}
		
		// add the default headers
		@SuppressWarnings("unchecked")
		Collection<Header> hdrs = (Collection<Header>)
				params.getParameter( ClientPNames.DEFAULT_HEADERS);
		// Order matters: default headers first, then the user agent, then the request's own
		// headers, so the request's values take the place of any set before under their names.
		// Entries that share a name are all sent.
		if (null != hdrs) {
			for (Header hdr : hdrs) {
				request.appendHeader(hdr.getName(),convert(hdr.getValue(),charset));
			}
		}
		
		// check for a user-agent
		String agent = (String) 
				params.getParameter( CoreProtocolPNames.USER_AGENT );
		if ( null != agent ) {
			request.setHeader( HttpHeaderKeys.HDR_USER_AGENT, 
					convert(agent,charset));
		}
		
		// now copy any other set headers
		for (Header hdr : req.getAllHeaders()) {
			request.removeHeader(hdr.getName());
		}
		for (Header hdr : req.getAllHeaders()) {
			request.appendHeader(hdr.getName(),convert(hdr.getValue(),charset));
		}
		
		// adjust some of the inbound settings
		Integer limit = (Integer) params.getParameter(
				CoreConnectionPNames.MAX_LINE_LENGTH);
		if ( null != limit ) {
			// The token size limit is half of MAX_LINE_LENGTH. For example, 8192 gives 4096.
			request.setLimitOfTokenSize(limit.intValue() / 2);
		}
		limit = (Integer) params.getParameter(
				CoreConnectionPNames.MAX_HEADER_COUNT);
		if ( null != limit ) {
			request.setLimitOnNumberOfHeaders(limit);
		}
		// setup for redirect processing
		numRedirects = 0;
		if (HttpClientParams.isRedirecting(params)) {
			// Redirect following defaults to at most 100 hops when MAX_REDIRECTS is absent.
			maxRedirects = params.getIntParameter(
					ClientPNames.MAX_REDIRECTS, 100);
		} else {
			maxRedirects = 0;
		}
	}

	/**
	 * After initial processing, check if the response is
	 * a redirect.
	 * 
	 * @return (boolean)
	 */
	private boolean shouldRedirect() throws RedirectException {
		boolean rc = false;
		int status = osc.getResponse().getStatusCodeAsInt();
		// A 303 is followed for any method. 301, 302 and 307 are followed only for GET or HEAD, so
		// for example a POST answered with 302 is returned to the caller as is.
		if (status == HttpStatus.SC_SEE_OTHER) {
			// See Other implies to redirect always to a GET
			rc = true;
		} else if (status == HttpStatus.SC_TEMPORARY_REDIRECT ||
				   status == HttpStatus.SC_MOVED_PERMANENTLY ||
				   status == HttpStatus.SC_MOVED_TEMPORARILY ) {
			// the rest of these are ok if the initial call was a GET/HEAD
			MethodValues method = osc.getRequest().getMethodValue();
			if (MethodValues.GET.equals(method) ||
				MethodValues.HEAD.equals(method)) {
				rc = true;
			}
		}
		// bounds check the redirect counter
		if (rc) {
			// A limit of 0, meaning redirecting is disabled, makes the redirect response go back
			// to the caller unchanged instead of raising an error.
			if (0 == maxRedirects) { 
				rc = false;
			} else {
				// The counter is reset per request in prepRequest and incremented in
				// handleRedirect. With maxRedirects 3, three redirects are followed and a fourth
				// redirect response throws here rather than being returned.
				if (numRedirects >= maxRedirects) {
					throw( new RedirectException("Exceeded redirect limit: "+
				                                 maxRedirects) );
				}
			}
		}
		return( rc );
	}
	
	/**
	 * Setup the new socket connection.
	 * 
	 * @param uri
	 * @param params
	 * @throws IOException
	 */
	private void setupConnection( URI uri, HttpParams params ) throws IOException {
		// need to check if the host needs to change
		if ( isNewTarget( uri ) ) {
			// making a completely different connection
			HttpHost host = new HttpHost( uri.getHost(),
					getPort( uri ), uri.getScheme() );
			// Only an "https" scheme, in any letter case, makes the new route secure.
			boolean secure = host.getSchemeName().equalsIgnoreCase("https");
			HttpRoute route = new HttpRoute( host, null, secure );
			// open a brand new connection
		    open(route,currentContext,params);
			// now reset the connection to start clean
		    osc = (HttpOutboundServiceContext) ovc.getChannelAccessor();
		} else {
		    // restart using the same connection
			osc.clear();
		}
	}

	/**
	 * Give the port of an absolute URI, 80 or 443 by its scheme when
	 * it names none.
	 * 
	 * @param uri
	 * @return int
	 */
	private int getPort( URI uri ) {
		if (-1 != uri.getPort()) return (uri.getPort());
		return ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
	}

	/**
	 * Check whether the URI targets a different host, port or scheme
	 * than the current route.
	 * 
	 * @param uri
	 * @return boolean
	 */
	private boolean isNewTarget( URI uri ) {
		HttpHost current = connRoute.getTargetHost();
		// A relative URI never counts as a new target, so it is always served on the current
		// connection.
		return ( uri.isAbsolute() && (
				!current.getHostName().equalsIgnoreCase( uri.getHost() ) || 
				current.getPort() != getPort( uri ) ||
				!current.getSchemeName().equalsIgnoreCase(uri.getScheme()) ) );
	}
	
	/**
	 * For a redirect, recreate the message and push it back out.
	 * 
	 */
	private void handleRedirect(HttpParams params) throws HttpException, IOException {
		numRedirects++;
		HttpResponseMessage res = osc.getResponse();
		String location = res.getHeader(HttpHeaderKeys.HDR_LOCATION).asString();
		if (null == location) {
			throw( new HttpException("Redirect missing Location header") );
		}
		// convert to a URI
		URI uri;
		try {
			uri = new URI(location);
		} catch (URISyntaxException e) {
			throw( new HttpException("Location header is not a uri: "+
					location, e) );
		}
		// check for relative redirect
		if (!uri.isAbsolute()) {
			if ( params.isParameterTrue(
				 ClientPNames.REJECT_RELATIVE_REDIRECT) ) {
				throw( new HttpException(
						"Relative redirect not allowed: "+location) );
			}
		}
		// may need to check for circular redirects
		if ( params.isParameterFalse(
				 ClientPNames.ALLOW_CIRCULAR_REDIRECTS) ) {
			// isParameterFalse also holds for an unset ALLOW_CIRCULAR_REDIRECTS, so only an
			// explicit true skips this check. Seen URIs are kept in the context, so they accumulate
			// across every redirect of the exchange.
			RedirectLocations uris = (RedirectLocations)
					currentContext.getAttribute("redirect-locations");
			if (null == uris) {
				uris = new RedirectLocations();
				currentContext.setAttribute("redirect-locations", uris);
			}
			if (uris.contains(uri)) {
				throw( new CircularRedirectException(location) );
			}
			uris.add(uri);
		}
		int status = res.getStatusCodeAsInt();
		VersionValues version = res.getVersionValue();
		// first clone the request
		HttpRequestMessage reqDupe = osc.getRequest().duplicate();
		// remove some headers that may no longer apply
		if (-1 != reqDupe.getContentLength()) {
			// the redirected request has no body
			reqDupe.removeHeader(HttpHeaderKeys.HDR_CONTENT_LENGTH);
		}
		if (reqDupe.isChunkedEncodingSet()) {
			// the redirected request has no body
			reqDupe.removeHeader(HttpHeaderKeys.HDR_TRANSFER_ENCODING);
		}
		if (reqDupe.isExpect100Continue()) {
			// no longer expect the same 100-continue processing
			reqDupe.removeHeader(HttpHeaderKeys.HDR_EXPECT);
		}
		reqDupe.removeHeader(HttpHeaderKeys.HDR_CONTENT_ENCODING);
		reqDupe.removeHeader(HttpHeaderKeys.HDR_CONTENT_TYPE);
		// remove the host header as well since we'll compute a new one
		reqDupe.removeHeader(HttpHeaderKeys.HDR_HOST);
		// Credentials and cookies are dropped only when host, port or scheme differ. Relative
		// locations never count as a new target, so they keep these headers.
		if (isNewTarget(uri)) {
			// credentials and cookies belong to the original target only
			reqDupe.removeHeader(HttpHeaderKeys.HDR_AUTHORIZATION);
			reqDupe.removeHeader(HttpHeaderKeys.HDR_PROXY_AUTHORIZATION);
			reqDupe.removeHeader(HttpHeaderKeys.HDR_COOKIE);
		}
		// now setup the new connection
		try {
			setupConnection( uri, params );
			// initialize the new request
			HttpRequestMessage newReq = osc.getRequest();
			// the spec says 303 should be a GET
			if (HttpStatus.SC_SEE_OTHER == status) {
				newReq.setMethod(MethodValues.GET);
			} else {
				newReq.setMethod(reqDupe.getMethodValue());
			}
			newReq.setRequestURL(location);
			// The follow-up request takes its version from the redirect response, not from the
			// original request.
			newReq.setVersion(version);
			for (HeaderField hdr : reqDupe.getAllHeaders()) {
				newReq.appendHeader(hdr.getKey(), hdr.asBytes());
			}
			// no entity, so close off the request and send it out
			osc.finishRequestMessage(null);
		} catch (IOException ioe) {
			unmarkReusable();
			throw(ioe);
		} catch (Throwable t) {
			unmarkReusable();
			throw( new HttpException("Error handling redirect: "+
					location, t) );
		}
	}
	
	/**
	 * After the initial processing, handle any post-send checks
	 * or processing.
	 * 
	 * @param params
	 */
	private void prepResponse(HttpParams params) throws HttpException, IOException {
		// Each handleRedirect sends a new request, and the next shouldRedirect call reads that
		// request's response. The loop ends on a non-redirect status or a thrown limit error.
		while (shouldRedirect()) {
			handleRedirect(params);
		}
		HttpResponseMessage res = osc.getResponse();
		// add in the origin server header if not already set
		if (!res.containsHeader(HttpHeaderKeys.HDR_SERVER)) {
			String server = (String) params.getParameter(
					CoreProtocolPNames.ORIGIN_SERVER);
			if ( null != server ) {
				res.setHeader(HttpHeaderKeys.HDR_SERVER, server);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see org.apache.http.HttpClientConnection#sendRequestEntity(org.apache.http.HttpEntityEnclosingRequest)
	 */
	protected void sendRequestEntity(HttpEntityEnclosingRequest request, 
			HttpParams params) throws HttpException, IOException {
		// first check for an entity
		HttpEntity entity = request.getEntity();
		// A request without an entity follows the plain header path, which also performs the
		// response processing.
		if (null == entity) {
			// no entity, just send with the header method
			sendRequestHeader( request, params );
			return;
		}
		// double check the state first
		if (!isOpen()) throw (new HttpException("Connection not yet open"));
		if (!isMarkedReusable()) {
			throw( new HttpException("Connection not currently reusable") );
		}
		// push the request out to the physical connection
		try {
			// The charset is read before prepRequest so the entity's Content-Encoding and
			// Content-Type use the same conversion as the other headers.
			String charset = (String) params.getParameter(
					CoreProtocolPNames.HTTP_ELEMENT_CHARSET );
			prepRequest( request, params );
			HttpRequestMessage msg = osc.getRequest();			
			// determine transfer encoding based on version and size
			boolean isV11 = (msg.getVersionValue().equals(VersionValues.V11));
			long len = entity.getContentLength();
			if (isV11) {
				// On HTTP/1.1, a length from 0 to Integer.MAX_VALUE is sent as Content-Length. An
				// unknown length (negative) or a larger one is sent chunked, for example
				// 3000000000 bytes.
				if (0 <= len && Integer.MAX_VALUE >= len) {
					msg.setContentLength((int) len);
				} else {
					msg.setTransferEncoding(TransferEncodingValues.CHUNKED);
				}
			} else {
				// HTTP/1.0 cannot use chunking, so the length must be known and fit in an int.
				if (Integer.MAX_VALUE < len) {
					throw( new HttpException("Message payload is too large; "+len) );
				}
				if (0 > len) {
					throw( new HttpException("V1.0 message must set content-length"));
				}
				msg.setContentLength((int)len);
			}
			Header hdr = entity.getContentEncoding();
			if (null != hdr) {
				msg.appendHeader(HttpHeaderKeys.HDR_CONTENT_ENCODING,
						convert(hdr.getValue(),charset));
			}
			hdr = entity.getContentType();
			if (null != hdr) {
				msg.setHeader(HttpHeaderKeys.HDR_CONTENT_TYPE,
						convert(hdr.getValue(),charset));
			}
			// check for 100 headers
			if (isV11 && (request.expectContinue() || 
					params.getBooleanParameter(
							CoreProtocolPNames.USE_EXPECT_CONTINUE,true ))) {
				// send the headers only first
				int readTimeout = osc.getReadTimeout();
				// The read timeout is swapped for the continue wait, 3000 ms by default, only
				// while headers are sent, and the previous value is then put back.
				int waitTimeout = params.getIntParameter(
						CoreProtocolPNames.WAIT_FOR_CONTINUE, 3000);
				osc.setReadTimeout(waitTimeout);
				msg.setExpect(ExpectValues.CONTINUE);
				osc.sendRequestHeaders();
				// Marking the message committed keeps the already-sent headers from being written
				// again when the body stream writes.
				msg.setCommitted();
				osc.setReadTimeout(readTimeout);					
			}
			// now setup an output stream and let the entity write itself
			EntityOutputStream os = new EntityOutputStream(this);
			entity.writeTo(os);
			os.close();
			// process the response
			prepResponse(params);
		} catch (IOException ioe) {
			unmarkReusable();
			throw(ioe);
		} catch (HttpException e) {
			unmarkReusable();
			throw(e);
		} catch (Throwable t) {
			unmarkReusable();
			throw( new HttpException("Error sending request", t) );
		}
	}
	
	/* (non-Javadoc)
	 * @see org.apache.http.HttpClientConnection#sendRequestEntity(org.apache.http.HttpEntityEnclosingRequest)
	 */
	@Override
	public void sendRequestEntity(HttpEntityEnclosingRequest request)
			throws HttpException, IOException {
		sendRequestEntity( request, request.getParams() );
	}
	
	/**
	 * Prep an outbound request for this new connection.
	 * 
	 * @param request
	 * @param params
	 * @throws HttpException
	 * @throws IOException
	 */
	protected void sendRequestHeader(HttpRequest request, HttpParams params) 
			throws HttpException, IOException {
		if (!isOpen()) throw( new HttpException("Connection not yet open") );
		if (!isMarkedReusable()) {
			throw( new HttpException("Connection not currently reusable") );
		}
		// first trigger the prepare method to setup the request
		try {
			prepRequest( request, params );
			// close off the request message and send
			osc.finishRequestMessage(null);
			// process the response
			prepResponse(params);
		} catch (IOException ioe) {
			unmarkReusable();
			throw(ioe);
		} catch (HttpException e) {
			unmarkReusable();
			throw(e);
		} catch (Throwable t) {
			unmarkReusable();
			throw( new HttpException("Error sending request", t) );
		}
	}
	
	/* (non-Javadoc)
	 * @see org.apache.http.HttpClientConnection#sendRequestHeader(org.apache.http.HttpRequest)
	 */
	@Override
	public void sendRequestHeader(HttpRequest request) throws HttpException,
			IOException {
		sendRequestHeader( request, request.getParams() );
	}

	/* (non-Javadoc)
	 * @see org.apache.http.HttpConnection#close()
	 */
	@Override
	public void close() throws IOException {
		// Only the virtual connection is released. The service context field keeps its last value.
		if (null != ovc) {
			ovc.close(null);
			ovc = null;
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.http.HttpConnection#getMetrics()
	 */
	@Override
	public HttpConnectionMetrics getMetrics() {
		return(null);
	}

	/* (non-Javadoc)
	 * @see org.apache.http.HttpConnection#getSocketTimeout()
	 */
	@Override
	public int getSocketTimeout() {
		return(currentTimeout);
	}

	/* (non-Javadoc)
	 * @see org.apache.http.HttpConnection#isOpen()
	 */
	@Override
	public boolean isOpen() {
		return (null != ovc);
	}

	/* (non-Javadoc)
	 * @see org.apache.http.HttpConnection#isStale()
	 */
	@Override
	public boolean isStale() {
		// we'll depend on the manager to handle the timeout logic
		return(false);
	}

	/* (non-Javadoc)
	 * @see org.apache.http.HttpConnection#setSocketTimeout(int)
	 */
	@Override
	public void setSocketTimeout(int timeout) {
		currentTimeout = timeout;
	}

	/* (non-Javadoc)
	 * @see org.apache.http.HttpConnection#shutdown()
	 */
	@Override
	public void shutdown() throws IOException {
		if (null != ovc) {
			ovc.close(null);
			ovc = null;
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.http.HttpInetConnection#getLocalAddress()
	 */
	@Override
	public InetAddress getLocalAddress() {
		if (null == osc) {
			throw( new IllegalStateException("No active connection") );
		}
		return( osc.getLocalAddr() );
	}

	/* (non-Javadoc)
	 * @see org.apache.http.HttpInetConnection#getLocalPort()
	 */
	@Override
	public int getLocalPort() {
		if (null == osc) {
			throw( new IllegalStateException("No active connection") );
		}
		return( osc.getLocalPort() );
	}

	/* (non-Javadoc)
	 * @see org.apache.http.HttpInetConnection#getRemoteAddress()
	 */
	@Override
	public InetAddress getRemoteAddress() {
		if (null == osc) {
			throw( new IllegalStateException("No active connection") );
		}
		return( osc.getRemoteAddr() );
	}

	/* (non-Javadoc)
	 * @see org.apache.http.HttpInetConnection#getRemotePort()
	 */
	@Override
	public int getRemotePort() {
		if (null == osc) {
			throw( new IllegalStateException("No active connection") );
		}
		return( osc.getRemotePort() );
	}

	/* (non-Javadoc)
	 * @see org.apache.http.conn.ConnectionReleaseTrigger#abortConnection()
	 */
	@Override
	public void abortConnection() throws IOException {
		// not used
	}

	/* (non-Javadoc)
	 * @see org.apache.http.conn.ConnectionReleaseTrigger#releaseConnection()
	 */
	@Override
	public void releaseConnection() throws IOException {
		// Returned to the manager with a zero keep-alive duration.
		manager.releaseConnection(this, 0, TimeUnit.SECONDS);		
	}

	/**
	 * Hand a write from the entity stream to the physical connection.
	 * 
	 * @param type what the write is
	 * @param buffers body buffers, may be null or hold null slots
	 * @throws IOException
	 */
	public void sendRequest(WriteType type, WsByteBuffer[] buffers) throws IOException {
		if (WriteType.HEADERS == type) {
			osc.sendRequestHeaders();
		} else if (WriteType.BODY == type) {
			osc.sendRequestBody(buffers);
		} else {
			osc.finishRequestMessage(buffers);
		}
	}

	/**
	 * Send a file body held in a file-channel buffer.
	 * 
	 * @param buffer
	 * @throws IOException
	 */
	public void sendFile(WsByteBuffer buffer) throws IOException {
		osc.sendRequestBody(new WsByteBuffer[] { buffer });
	}

	/**
	 * @return the current outbound service context
	 */
	public HttpOutboundServiceContext getContext() {
		return (osc);
	}

	/**
	 * @return the current outbound virtual connection
	 */
	public OutboundVirtualConnection getVirtualConnection() {
		return (ovc);
	}

	/**
	 * @return the connection request that handed out this connection
	 */
	public ClientConnRequestImpl getConnectionRequest() {
		return (connRequest);
	}

	/**
	 * Record the connection request that handed out this connection.
	 * 
	 * @param request
	 */
	public void setConnectionRequest(ClientConnRequestImpl request) {
		connRequest = request;
	}

	/**
	 * Simple class to provide an instance of the HttpAddress to
	 * use for an outbound connection.
	 */
	@TraceOptions(
	                traceGroups = { "HttpClient" }, 
	                traceGroup = "",                 
	                messageBundle = "com.ibm.ws.httpcomponents.internal.resources.httpclientmessages", 
	                traceExceptionThrow = false, 
	                traceExceptionHandling = false
	            )
	private class Address implements HttpAddress {
		
		/** Targeted remote address and port */
		private InetSocketAddress target;
		/** Optional local address (and port) */
		private InetSocketAddress localAddr = null;
		/** Connection timeout */
		private int timeout = 60*1000;
		
		/**
		 * Constructor.
		 * 
		 * @param host
		 * @param params
		 */
		public Address(HttpHost host, HttpParams params) {
			// Creating the socket address from a host name resolves it at construction time.
			target = new InetSocketAddress( host.getHostName(), host.getPort() );
			// check for connection timeout
			int connTimeout = params.getIntParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 60*1000);
			// A zero or negative connection timeout keeps the 60000 ms default. For example, 0
			// yields 60000.
			if ( 0 < connTimeout ) {
				timeout = connTimeout;
			}
			// check for an explicit local address to use
			Object value = params.getParameter(
					ConnRoutePNames.LOCAL_ADDRESS );
			if (null != value && value instanceof InetAddress) {
				// Local port 0 lets the system choose the port. Values that are not an InetAddress
				// are ignored.
				localAddr = new InetSocketAddress( (InetAddress) value, 0 );
			}
		}
		
		/* (non-Javadoc)
		 * @see com.ibm.wsspi.http.channel.outbound.HttpAddress#getHostname()
		 */
		@Override
		public String getHostname() {
			return(target.getHostName());
		}

		/* (non-Javadoc)
		 * @see com.ibm.wsspi.http.channel.outbound.HttpAddress#isForwardProxy()
		 */
		@Override
		public boolean isForwardProxy() {
			return false;
		}

		/* (non-Javadoc)
		 * @see com.ibm.wsspi.http.channel.outbound.HttpAddress#getConnectTimeout()
		 */
		@Override
		public int getConnectTimeout() {
			return(timeout);
		}

		/* (non-Javadoc)
		 * @see com.ibm.wsspi.http.channel.outbound.HttpAddress#getLocalAddress()
		 */
		@Override
		public InetSocketAddress getLocalAddress() {
			return localAddr;
		}

		/* (non-Javadoc)
		 * @see com.ibm.wsspi.http.channel.outbound.HttpAddress#getRemoteAddress()
		 */
		@Override
		public InetSocketAddress getRemoteAddress() {
			return target;
		}
	}

}
