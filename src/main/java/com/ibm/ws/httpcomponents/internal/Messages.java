package com.ibm.ws.httpcomponents.internal;

import com.ibm.websphere.ras.annotation.TraceOptions;

@TraceOptions ( traceGroups = {"HttpClient"}, 
				traceGroup = "", 
				messageBundle = "com.ibm.ws.httpcomponents.internal.resources.httpclientmessages",
				traceExceptionThrow= false, traceExceptionHandling=false) 
/**
 * Trace group and message bundle values to use in Tr calls
 */
public final class Messages {
	// These repeat the values in the @TraceOptions annotations of this package; keep them in step
	// when either one changes.
	public static final String		TRACE_NLS	= "com.ibm.ws.httpcomponents.internal.resources.httpclientmessages"; //$NON-NLS-1$
	public static final String		TRACE_GROUP	= "HttpClient"; //$NON-NLS-1$
	/** This class has no implemented behavior */
	private Messages() {
		// empty
	}
	static final long serialVersionUID = 6001978709443963233L;
}
