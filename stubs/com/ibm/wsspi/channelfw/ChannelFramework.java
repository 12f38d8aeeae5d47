/*
 * Stands in for the host's channel framework: a small working replacement that knows the
 * configured channels and chains and opens connections over the outbound chains.
 */
package com.ibm.wsspi.channelfw;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The configured channels and chains.
 */
public class ChannelFramework {
    /** Channel type that puts TLS on the socket */
    private static final String SSL_TYPE = "SSLOutboundChannel";

    /** Channel properties by channel name */
    private final Map<String, Map<String, String>> channels = new ConcurrentHashMap<>();
    /** Chain properties by chain name */
    private final Map<String, Map<String, String>> chains = new ConcurrentHashMap<>();

    /**
     * @param name channel name
     * @return the channel's properties, or null when unknown
     */
    public Map<String, String> getChannel(String name) {
        return this.channels.get(name);
    }

    /**
     * @param name chain name
     * @return the chain's properties, or null when unknown
     */
    public Map<String, String> getChain(String name) {
        return this.chains.get(name);
    }

    /**
     * Records a channel.
     *
     * @param name channel name
     * @param props its properties, "type" among them
     */
    public void addChannel(String name, Map<String, String> props) {
        this.channels.put(name, props);
    }

    /**
     * Records a chain.
     *
     * @param name chain name
     * @param props its properties: "flow" and the comma-separated "channels"
     */
    public void addChain(String name, Map<String, String> props) {
        this.chains.put(name, props);
    }

    /**
     * Gives the factory of connections over a named outbound chain; they are
     * secure when the chain holds an SSL channel.
     *
     * @param chainName chain name
     * @return the factory
     * @throws IllegalArgumentException when no outbound chain has that name
     */
    public VirtualConnectionFactory getOutboundVCFactory(String chainName) {
        Map<String, String> chain = this.chains.get(chainName);
        if (null == chain || !"outbound".equals(chain.get("flow"))) {
            throw new IllegalArgumentException("No outbound chain named " + chainName);
        }
        boolean secure = false;
        for (String channel : chain.get("channels").split(",")) {
            Map<String, String> props = this.channels.get(channel.trim());
            secure |= null != props && SSL_TYPE.equals(props.get("type"));
        }
        return new VirtualConnectionFactory(secure);
    }
}
