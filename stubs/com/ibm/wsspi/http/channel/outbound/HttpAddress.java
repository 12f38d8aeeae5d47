/*
 * Stands in for the host's outbound HTTP target description.
 */
package com.ibm.wsspi.http.channel.outbound;

import java.net.InetSocketAddress;

/**
 * Where and how an outbound HTTP connection connects.
 */
public interface HttpAddress {

    /**
     * @return the target's host name, for the Host header
     */
    String getHostname();

    /**
     * @return whether the target is a forward proxy
     */
    boolean isForwardProxy();

    /**
     * @return the connect timeout in milliseconds
     */
    int getConnectTimeout();

    /**
     * @return the local address to bind, or null
     */
    InetSocketAddress getLocalAddress();

    /**
     * @return the target's address
     */
    InetSocketAddress getRemoteAddress();
}
