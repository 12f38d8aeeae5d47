/**
 * Package-level trace options naming the HttpClient trace group and its message bundle.
 */
@TraceOptions(traceGroup = "HttpClient", messageBundle = "com.ibm.ws.httpcomponents.internal.resources.httpclientmessages")
package com.ibm.ws.httpcomponents.internal;

import com.ibm.websphere.ras.annotation.TraceOptions;
