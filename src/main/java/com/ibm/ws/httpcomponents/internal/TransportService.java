package com.ibm.ws.httpcomponents.internal;

import com.ibm.websphere.channelfw.ChannelUtils;
import com.ibm.websphere.httpcomponents.HttpClientService;
import com.ibm.websphere.ras.annotation.TraceOptions;
import com.ibm.wsspi.channelfw.ChannelFramework;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * This class uses the channel framework to send the network requests
 * out over the wire. It registers the outbound channels and chains
 * needed by the client when they are not already configured.
 */
@TraceOptions ( traceGroups = {"HttpClient"}, 
				traceGroup = "", 
				messageBundle = "com.ibm.ws.httpcomponents.internal.resources.httpclientmessages",
				traceExceptionThrow= false, traceExceptionHandling=false) 
public class TransportService {

	// Names of resources in configuration
	private static final String TCPNAME = "HClientTCP";
	private static final String SSLNAME = "HClientSSL";
	private static final String HTTPNAME = "HClientHTTP";
	/** Name of the channel chain that represents the outbound transport */
	public static final String NONSECURE_CHAIN = "HClientChain";
	/** Name of the channel chain that represents the secure outbound transport */
	public static final String SECURE_CHAIN = "HClientSecureChain";
	
	/**
	 * Create an instance using the given client service.
	 */
	public TransportService(HttpClientService service) {
		svc = service;
	}
	
	// The channel framework must already be available from the service. A second call adds nothing
	// once all five names exist.
	public void initializeOSGi() {
		ChannelFramework cf = svc.getChannelFramework();
		
		// Add our channels to the config
		@SuppressWarnings("unchecked")
		Dictionary<String, String[]> config = new Hashtable();
		// Each channel and chain is added only when the framework has none of that name, so an
		// existing definition with that name is kept as is.
		if ( null == cf.getChannel(TCPNAME) ) {
			config.put("channel." + TCPNAME,
					new String[] { "type=TCPOutboundChannel", "inactivityTimeout=300" });
		}
		if ( null == cf.getChannel(SSLNAME) ) {
			config.put("channel." + SSLNAME,
					new String[] { "type=SSLOutboundChannel" });
		}
		if ( null == cf.getChannel(HTTPNAME) ) {
			config.put("channel." + HTTPNAME,
					new String[] { "type=HTTPOutboundChannel", "AutoDecompression=false", "allowRetries=false" });
		}
		// Channels are listed from the HTTP end down to TCP; the secure chain places SSL between
		// them.
		if ( null == cf.getChain(NONSECURE_CHAIN) ) {
			config.put("chain." + NONSECURE_CHAIN,
					new String[] { "flow=outbound", "channels=" + HTTPNAME + "," + TCPNAME });
		} 
		if ( null == cf.getChain(SECURE_CHAIN) ) {
			config.put("chain." + SECURE_CHAIN,
					new String[] { "flow=outbound", "channels=" + HTTPNAME + "," + SSLNAME + "," + TCPNAME });
		}
		
		// loadConfig is skipped entirely when every channel and chain already exists.
		if ( ! config.isEmpty() ) {
			ChannelUtils.loadConfig(config);
		}
	}

	/** Handle for the required WSSPI invocations */
	private HttpClientService svc; 
	
	static final long serialVersionUID = 6730440465518874580L;
}
