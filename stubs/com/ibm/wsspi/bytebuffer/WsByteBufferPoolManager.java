/*
 * Stands in for the host's buffer pool: it allocates plain heap buffers.
 */
package com.ibm.wsspi.bytebuffer;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Gives out byte buffers.
 */
public class WsByteBufferPoolManager {

    /**
     * @param size capacity
     * @return an empty buffer of that capacity
     */
    public WsByteBuffer allocate(int size) {
        return new WsByteBuffer(ByteBuffer.allocate(size), null);
    }

    /**
     * @param buffer the bytes
     * @return a buffer over those bytes
     */
    public WsByteBuffer wrap(ByteBuffer buffer) {
        return new WsByteBuffer(buffer, null);
    }

    /**
     * @param file the file
     * @return a buffer that stands for the whole file
     */
    public WsByteBuffer allocateFileChannelBuffer(FileChannel file) {
        return new WsByteBuffer(ByteBuffer.allocate(0), file);
    }
}
