package com.ibm.ws.httpcomponents.internal;

import com.ibm.websphere.ras.Tr;
import com.ibm.websphere.ras.TraceComponent;
import com.ibm.websphere.ras.annotation.TraceOptions;
import com.ibm.wsspi.genericbnf.HeaderField;
import com.ibm.wsspi.http.channel.HttpResponseMessage;
import com.ibm.wsspi.http.channel.outbound.HttpOutboundServiceContext;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

/**
 * This class implements the Apache HttpComponents' {@link HttpResponse}
 * interface.  It is a "holder" object that has all the details of the 
 * response handed to the executor (via the handler) so the executor can 
 * access the required items.
 */
@TraceOptions ( traceGroups = {"HttpClient"}, 
				traceGroup = "", 
				messageBundle = "com.ibm.ws.httpcomponents.internal.resources.httpclientmessages",
				traceExceptionThrow= false, traceExceptionHandling=false) 
public class HttpResponseImpl implements HttpResponse {
	private static final TraceComponent tc = Tr.register(HttpResponseImpl.class);
	/** WSSPI-provided object context */
	private HttpOutboundServiceContext osc  = null;
	/** WSSPI-provided response details */
	private HttpResponseMessage response = null;
	/** Implementation of the status line of the response */
	private StatusLineImpl status = null;
	/** Set of parameters (from the connection) */
	private HttpParams params = null;
	/** Representation of any input body from the response */
	private HttpEntity body = null;
	/** Opaque handle for the locale */
	private Locale locale = null;
	/** Character set to use when turning strings into bytes */
	private String elemCharset = null;

	/**
	 * Create an instance of this object using the input contents and params.
	 * 
	 * @param context
	 * @param connParams
	 */
	public HttpResponseImpl (HttpOutboundServiceContext context, HttpParams connParams) {
		// Setters on this object write through to the context's response message. Only the
		// protocol version is held locally, on the status line.
		osc = context;
		response = context.getResponse();
		// most of the "interface" is about the status line,
		// so simply reuse the response's status line
		status = new StatusLineImpl(response);

		params = connParams;
		// next, access any "body"
		if (context.getResponse().isBodyAllowed()) {
			// Only responses that allow a body get an entity. For any other response, getEntity
			// returns null until setEntity is called.
			body = new InboundEntity(context);
		}
		
		// next, deal with element charsets
		String charset = (String) connParams.getParameter(CoreProtocolPNames.HTTP_ELEMENT_CHARSET);
		// An unsupported charset is ignored and only traced when event tracing is on. elemCharset
		// then stays null for the header wrappers.
		if (null!=charset) {
			// client can specify a character set to use for element processing
			// within the response handling
			if (Charset.isSupported(charset)) {
				elemCharset = charset;
			} else if (TraceComponent.isAnyTracingEnabled() && tc.isEventEnabled()) {
				Tr.event(tc, "Params attempt to set unsupported charset; "+charset); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpEntity getEntity() {
		return body;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setEntity(HttpEntity newEntity) {
		body = newEntity;
	}

	/**
	 * {@inheritDoc}
	 * In spite of the interface including the ability to set this,
	 * the field is always <code>null</code>.
	 */
	@Override
	public Locale getLocale() {
		return locale;
	}

	/**
	 * {@inheritDoc}
	 * Not supported in this interface.
	 */
	@Override
	public void setLocale(Locale locale) {
		//not supported
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StatusLine getStatusLine() {
		return status;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setReasonPhrase(String phrase) throws IllegalStateException {
		response.setReasonPhrase(phrase);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setStatusCode(int code) throws IllegalStateException {
		response.setStatusCode(code);
	}

	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void setStatusLine(StatusLine line) {
		// The code and phrase go to the underlying message, but the version is kept only on the
		// status line object.
		response.setStatusCode(line.getStatusCode());
		response.setReasonPhrase(line.getReasonPhrase());
		// toss the version to the status line
		status.setProtocolVersion(line.getProtocolVersion());
	}

	/**
	 * {@inheritDoc}
	 * The reason phrase is left unchanged.
	 * @see #setStatusLine(ProtocolVersion, int, String) 
	 */
	@Override
	public void setStatusLine(ProtocolVersion version, int code) {
		response.setStatusCode(code);
		// toss the version to the status line
		status.setProtocolVersion(version);
	}

	/**
	 * {@inheritDoc}
	 * The version is not passed to the response message; it is kept
	 * on the status line object so later version queries return it.
	 * @see #setStatusLine(ProtocolVersion, int) 
	 */
	@Override
	public void setStatusLine(ProtocolVersion version, int code, String phrase) {
		response.setStatusCode(code);
		response.setReasonPhrase(phrase);
		// next, toss the version away to the status object
		status.setProtocolVersion(version);
	}

	//------------------------------------------------------------------------
	//---- Header management ----
	/**
	 * {@inheritDoc}
	 * Appends the header's name and value to the response.
	 */
	@Override
	public void addHeader(Header header) {
		response.appendHeader(header.getName(), header.getValue());
	}

	/**
     * {@inheritDoc}
     * Appends a separate entry for the given name and value.
	 */
	@Override
	public void addHeader(String name, String value) {
		response.appendHeader(name, value);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean containsHeader(String name) {
		return response.containsHeader(name);
	}

	/**
	 * {@inheritDoc} 
	 */
	@Override
	public Header[] getAllHeaders() {
		List<HeaderField> hdrs = response.getAllHeaders();
		// The array is sized from the list, so a response with no headers yields an empty array,
		// never null.
		Header[] rc = new Header[hdrs.size()];
		int i=0;
		for (HeaderField hdr : hdrs) {
			rc[i++] = new HeaderImpl(hdr, elemCharset);
		}

		return rc;
	}

	/**
	 * {@inheritDoc} 
 	 */
	@Override
	public Header getFirstHeader(String name) {
		HeaderField hdr = response.getHeader(name);
		// A lookup whose value is null is reported as no header at all.
		if (null==hdr.asString())
			return null;
		else
			return new HeaderImpl(hdr, elemCharset);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Header[] getHeaders(String name) {
		List<HeaderField> hdrs = response.getHeaders(name);
		// note that we can return null (not found) or empty array (no entries)
		Header[] rc = null;
		if (null!=hdrs) {
			rc = new Header[hdrs.size()];
			int i=0;
			for (HeaderField hdr : hdrs) {
				rc[i++] = new HeaderImpl(hdr, elemCharset);
			} 
		}
		return rc;
	}

	/**
	 * {@inheritDoc} 
	 */
	@Override
	public Header getLastHeader(String name) {
		List<HeaderField> hdrs = response.getHeaders(name);
		// null when not found or no entries
		if ((null!=hdrs) && (0<hdrs.size())) {
			// The last entry in the list is returned.
			return new HeaderImpl(hdrs.get(hdrs.size()-1), elemCharset);
		} 

		return null;
	}

	//-----------------------------------------------------------------------
	//---- Support a set of parameters like we have in the HttpRequest
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpParams getParams() {
		return params;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setParams(HttpParams newParams) {
		// This replaces only the reference; the connection's params object is left unchanged.
		params = newParams;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ProtocolVersion getProtocolVersion() {
		// This reports the version held on the status line, which any setStatusLine call may have
		// replaced.
		return status.getProtocolVersion();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HeaderIterator headerIterator() {
		return new HeaderIterImpl( response.getAllHeaders(), elemCharset);
	}

	/**
	 * {@inheritDoc}
	 * @see #setHeader(Header)
	 */
	@Override
	public HeaderIterator headerIterator(String name) {
		return new HeaderIterImpl( response.getHeaders(name), elemCharset);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeHeader(Header header) {
		List<HeaderField> hdrs = response.getHeaders(header.getName());
		if ((null!=hdrs) && (!hdrs.isEmpty())) {
			// i counts the position among headers of the same name, and that index is what
			// removeHeader takes. Only the first entry whose value matches exactly is removed.
			int i = 0;
			String target = header.getValue();
			for (HeaderField hdr : hdrs) {
				if (hdr.asString().equals(target)) {
					// found the matching value: remove that instance
					response.removeHeader(header.getName(), i);
					return;
				} else
					i++;
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeHeaders(String name) {
		response.removeHeader(name);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setHeader(Header hdr) {
		response.setHeader(hdr.getName(), hdr.getValue());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setHeader(String name, String value) {
		response.setHeader(name, value);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setHeaders(Header[] hdrs) {
		if (null==hdrs)
			// do nothing if hdrs is null
			return;

		// The array takes the place of every header, and entries sharing a name are all kept.
		for (HeaderField hdr : response.getAllHeaders()) {
			response.removeHeader(hdr.getName());
		}
		for (Header hdr : hdrs) {
			response.appendHeader(hdr.getName(), hdr.getValue());
		}
	}

	static final long serialVersionUID = 9093739504259294432L;
}
