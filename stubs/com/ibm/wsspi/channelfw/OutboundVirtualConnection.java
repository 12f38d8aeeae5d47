/*
 * Stands in for the host's outbound connection: one socket, plain or TLS, and its HTTP channel.
 */
package com.ibm.wsspi.channelfw;

import com.ibm.wsspi.http.channel.outbound.HttpAddress;
import com.ibm.wsspi.http.channel.outbound.HttpOutboundServiceContext;

import java.io.IOException;

/**
 * One outbound connection over a chain.
 */
public class OutboundVirtualConnection {
    /** Whether TLS sits on the socket */
    private final boolean secure;
    /** The HTTP channel of the connection, once connected */
    private HttpOutboundServiceContext context = null;

    /**
     * @param secure whether TLS sits on the socket
     */
    OutboundVirtualConnection(boolean secure) {
        this.secure = secure;
    }

    /**
     * Opens the socket to the address.
     *
     * @param address the target
     * @throws IOException when the connect fails
     */
    public void connect(HttpAddress address) throws IOException {
        this.context = new HttpOutboundServiceContext(address, this.secure);
    }

    /**
     * Closes the socket.
     *
     * @param reason why, or null
     */
    public void close(Exception reason) {
        if (null != this.context) {
            this.context.close();
        }
    }

    /**
     * @return the HTTP channel of this connection
     */
    public HttpOutboundServiceContext getChannelAccessor() {
        return this.context;
    }

    /**
     * @return whether file bodies can go to the socket as they are: not where TLS sits on it
     */
    public boolean isFileChannelCapable() {
        return !this.secure;
    }
}
