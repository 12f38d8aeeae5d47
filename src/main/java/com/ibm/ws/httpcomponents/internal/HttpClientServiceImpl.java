package com.ibm.ws.httpcomponents.internal;

import com.ibm.websphere.httpcomponents.HttpClientService;
import com.ibm.websphere.ras.annotation.TraceOptions;
import com.ibm.wsspi.channelfw.ChannelFramework;
import com.ibm.wsspi.channelfw.ChannelFrameworkFactory;

import org.apache.http.client.HttpClient;

/**
 * The start of the client: the host activates this service, which
 * registers the client's channels and chains, and then hands out
 * clients over them.
 */
@TraceOptions ( traceGroups = {"HttpClient"}, 
				traceGroup = "", 
				messageBundle = "com.ibm.ws.httpcomponents.internal.resources.httpclientmessages",
				traceExceptionThrow= false, traceExceptionHandling=false) 
public class HttpClientServiceImpl implements HttpClientService {

	/**
	 * Called by the host when the service starts.
	 */
	public void activate() {
		new TransportService(this).initializeOSGi();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ChannelFramework getChannelFramework() {
		return ChannelFrameworkFactory.getChannelFramework();
	}

	/**
	 * Create a client over a connection manager of its own.
	 * 
	 * @return HttpClient
	 */
	public HttpClient getHttpClient() {
		return new HttpClientImpl(new ConnManager(this));
	}
}
