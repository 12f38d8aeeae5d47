/*
 * Stands in for the host's access point to the channel framework and its buffer pool.
 */
package com.ibm.wsspi.channelfw;

import com.ibm.wsspi.bytebuffer.WsByteBufferPoolManager;

/**
 * Hands out the one channel framework and buffer pool of the process.
 */
public final class ChannelFrameworkFactory {
    /** The channel framework */
    private static final ChannelFramework FRAMEWORK = new ChannelFramework();
    /** The buffer pool */
    private static final WsByteBufferPoolManager BUFFERS = new WsByteBufferPoolManager();

    /** No instances. */
    private ChannelFrameworkFactory() {
    }

    /**
     * @return the channel framework
     */
    public static ChannelFramework getChannelFramework() {
        return FRAMEWORK;
    }

    /**
     * @return the buffer pool
     */
    public static WsByteBufferPoolManager getBufferManager() {
        return BUFFERS;
    }
}
