/*
 * Stands in for the host's connection factory of an outbound chain.
 */
package com.ibm.wsspi.channelfw;

/**
 * Creates connections over one outbound chain.
 */
public class VirtualConnectionFactory {
    /** Whether the chain puts TLS on the socket */
    private final boolean secure;

    /**
     * @param secure whether the chain puts TLS on the socket
     */
    VirtualConnectionFactory(boolean secure) {
        this.secure = secure;
    }

    /**
     * @return a new, not yet connected connection
     */
    public OutboundVirtualConnection createConnection() {
        return new OutboundVirtualConnection(this.secure);
    }
}
