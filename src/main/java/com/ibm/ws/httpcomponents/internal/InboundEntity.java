package com.ibm.ws.httpcomponents.internal;

import com.ibm.websphere.ras.annotation.TraceOptions;
import com.ibm.wsspi.http.channel.HttpResponseMessage;
import com.ibm.wsspi.http.channel.outbound.HttpOutboundServiceContext;
import com.ibm.wsspi.http.channel.values.HttpHeaderKeys;

import java.io.IOException;

import org.apache.http.entity.BasicHttpEntity;

/**
 * This class handles the representation of an entity body to be received
 * from a remote server. 
 */
@TraceOptions ( traceGroups = {"HttpClient"}, 
				traceGroup = "", 
				messageBundle = "com.ibm.ws.httpcomponents.internal.resources.httpclientmessages",
				traceExceptionThrow= false, traceExceptionHandling=false) 
public class InboundEntity extends BasicHttpEntity {
	/** Stream over the inbound body */
	private EntityInputStream eis = null;

	/**
	 * Create an instance of the entity object using the connection
	 * from the indicated OSC.
	 * 
	 * @param context
	 */
	public InboundEntity(HttpOutboundServiceContext context) {
		super();
		// Get the Content-Encoding value from the headers
		HttpResponseMessage response = context.getResponse();
		// A missing Content-Encoding shows up as a null value and leaves the entity's encoding
		// unset.
		String encoding = response.getHeader(HttpHeaderKeys.HDR_CONTENT_ENCODING).asString();
		if (null != encoding)
			// when present, save, else ignore
			setContentEncoding(encoding);
		// there's always a length, could be negative
		setContentLength(context.getResponse().getContentLength());

		// next, create a stream object
		eis = new EntityInputStream(context);
		// invoke super setContent with that object for the content
		super.setContent(eis);
	}
	
	// Consuming goes through the stream created in the constructor, so it works whether or not the
	// caller ever called getContent.
	@Override
	public void consumeContent() throws IOException {
		// discard any remaining body data
		eis.purge();
	}
	
	static final long serialVersionUID = 4269944169349266896L;
}
