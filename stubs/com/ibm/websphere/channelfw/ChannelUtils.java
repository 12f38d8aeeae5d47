/*
 * Stands in for the host's channel framework configuration loader: a small working replacement.
 */
package com.ibm.websphere.channelfw;

import com.ibm.wsspi.channelfw.ChannelFramework;
import com.ibm.wsspi.channelfw.ChannelFrameworkFactory;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads channel and chain definitions into the channel framework.
 */
public final class ChannelUtils {

    /** No instances. */
    private ChannelUtils() {
    }

    /**
     * Records each "channel.NAME" and "chain.NAME" entry, whose values are
     * "key=value" strings, in the channel framework.
     *
     * @param config the definitions
     */
    public static void loadConfig(Dictionary<String, String[]> config) {
        ChannelFramework cf = ChannelFrameworkFactory.getChannelFramework();
        for (Enumeration<String> keys = config.keys(); keys.hasMoreElements();) {
            String key = keys.nextElement();
            Map<String, String> props = new HashMap<>();
            for (String entry : config.get(key)) {
                int equals = entry.indexOf('=');
                props.put(entry.substring(0, equals), entry.substring(equals + 1));
            }
            if (key.startsWith("channel.")) {
                cf.addChannel(key.substring("channel.".length()), props);
            } else if (key.startsWith("chain.")) {
                cf.addChain(key.substring("chain.".length()), props);
            }
        }
    }
}
