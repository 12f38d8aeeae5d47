package com.ibm.websphere.httpcomponents;

import com.ibm.wsspi.channelfw.ChannelFramework;

/**
 * The HTTP client service: it gives the client access to the host's
 * channel framework, over which the requests go out.
 */
public interface HttpClientService {

	/**
	 * Query the channel framework that carries the client's connections.
	 * 
	 * @return ChannelFramework
	 */
	ChannelFramework getChannelFramework();
}
