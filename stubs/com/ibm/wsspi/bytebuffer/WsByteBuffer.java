/*
 * Stands in for the host's pooled byte buffer: a java.nio.ByteBuffer, or a file to send.
 */
package com.ibm.wsspi.bytebuffer;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * A byte buffer, or a buffer that stands for a whole file.
 */
public class WsByteBuffer {
    /** The bytes */
    private final ByteBuffer buffer;
    /** The file this buffer stands for, or null */
    private final FileChannel file;

    /**
     * @param buffer the bytes
     * @param file the file this buffer stands for, or null
     */
    WsByteBuffer(ByteBuffer buffer, FileChannel file) {
        this.buffer = buffer;
        this.file = file;
    }

    /**
     * @return the file this buffer stands for, or null
     */
    public FileChannel getFileChannel() {
        return this.file;
    }

    /**
     * Copies bytes in at the position.
     *
     * @param src source
     * @param offset first byte
     * @param length byte count
     */
    public void put(byte[] src, int offset, int length) {
        this.buffer.put(src, offset, length);
    }

    /**
     * Copies bytes out from the position.
     *
     * @param dst destination
     * @param offset first byte
     * @param length byte count
     */
    public void get(byte[] dst, int offset, int length) {
        this.buffer.get(dst, offset, length);
    }

    /** Makes the written bytes readable. */
    public void flip() {
        this.buffer.flip();
    }

    /** Makes the whole capacity writable. */
    public void clear() {
        this.buffer.clear();
    }

    /**
     * @return whether bytes remain between position and limit
     */
    public boolean hasRemaining() {
        return this.buffer.hasRemaining();
    }

    /**
     * @return the bytes between position and limit
     */
    public int remaining() {
        return this.buffer.remaining();
    }

    /**
     * @param position new position
     */
    public void position(int position) {
        this.buffer.position(position);
    }

    /**
     * @param limit new limit
     */
    public void limit(int limit) {
        this.buffer.limit(limit);
    }

    /** Hands the buffer back; the stand-in pool keeps nothing. */
    public void release() {
        // nothing to return
    }

    @Override
    public String toString() {
        return "WsByteBuffer " + this.buffer + (null == this.file ? "" : " file " + this.file);
    }
}
