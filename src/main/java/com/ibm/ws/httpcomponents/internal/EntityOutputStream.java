package com.ibm.ws.httpcomponents.internal;

import com.ibm.websphere.ras.Tr;
import com.ibm.websphere.ras.TraceComponent;
import com.ibm.websphere.ras.annotation.Sensitive;
import com.ibm.websphere.ras.annotation.TraceOptions;
import com.ibm.websphere.ras.annotation.Trivial;
import com.ibm.ws.httpcomponents.internal.ConnectionImpl.WriteType;
import com.ibm.ws.ras.internal.annotation.TraceObjectField;
import com.ibm.wsspi.bytebuffer.WsByteBuffer;
import com.ibm.wsspi.bytebuffer.WsByteBufferPoolManager;
import com.ibm.wsspi.channelfw.ChannelFrameworkFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Internal implementation of an output stream used for writing outgoing HTTP
 * request data.
 */
@TraceOptions(traceGroups = { "HttpClient" }, traceGroup = "", messageBundle = "com.ibm.ws.httpcomponents.internal.resources.httpclientmessages", traceExceptionThrow = false, traceExceptionHandling = false)
@TraceObjectField(fieldName = "tc", fieldDesc = "Lcom/ibm/websphere/ras/TraceComponent;")
public class EntityOutputStream extends OutputStream {

    /** Trace component for this class */
    private static final TraceComponent tc = Tr.register(EntityOutputStream.class);

    /** Connection to the HTTP server */
    private ConnectionImpl conn = null;

    /** Initial state allows 1 flush call to be ignored. */
    private boolean ignoreFlush = true;

    /** Amount to buffer before automatically flushing */
    private int amountToBuffer = 0;

    /** Optimized WS BB size to allocate per buffer */
    private int bbSize;

    /** Index of the current buffer in the output chain */
    private int index = 0;

    /** Number of bytes currently held in the output buffers */
    private int bufferedCount = 0;

    /** Pointer to the buffer chain holding the data */
    private WsByteBuffer[] output = null;

    /** Flag to tell if the outstream is currently writing buffers out */
    private boolean writing = false;

    /** Indicates whether the stream has been closed */
    private boolean closed = false;

    /** Holds a reference to the last exception encountered by the stream */
    private IOException error = null;

    /** Total number of bytes written out so far */
    private long bytesWritten = 0;

    /** Reference to the WS buffer pool manager to borrow buffers from */
    private WsByteBufferPoolManager bufferPool = null;

    /**
     * Object constructor
     * 
     * @param connection
     */
    public EntityOutputStream(ConnectionImpl connection) {
        this.conn = connection;
        // Buffers are borrowed from the channel framework pool. The output chain is not sized
        // here; that waits for setBufferSize or the first validate().
        this.bufferPool = ChannelFrameworkFactory.getBufferManager();
    }

    /**
     * Query the configured amount of buffer space in the stream.
     * 
     * @return int
     */
    @Trivial
    public int getBufferSize() {
        if (null != tc && tc.isDebugEnabled()) {
            Tr.debug(this.conn, tc, "getBufferSize: " + this.amountToBuffer);
        }
        return this.amountToBuffer;
    }

    /**
     * Change the amount of buffer space allocated to this stream. This will throw
     * an exception if the stream is already writing or is closed.
     * 
     * @param size
     */
    public void setBufferSize(int size) {
        // writing is set by the first buffered write and never cleared, so the chain can only be
        // resized before any data has been buffered.
        if (this.writing || isClosed()) {
            throw new IllegalStateException("Stream unable to set size");
        }
        this.amountToBuffer = size;
        // optimized for 32768, but can handle others
        this.bbSize = (49152 < size) ? 32768 : 8192;
        // allocate the array of buffers
        // number of buffers needed = size/bbsize but if this parms
        // is 0 then we will need at least 1 buffer
        int numBuffers = size / this.bbSize;
        // This rounds up so the chain can hold at least size bytes. For example, 50000 with 32768
        // buffers gives 1 + 1 = 2 slots. A size of 0 still gets one 8192 slot.
        if (0 == size || 0 != size % this.bbSize) {
            numBuffers++;
        }
        // Slots stay null until getBuffer first needs them, so a chain sized large but written
        // little only borrows what it fills.
        this.output = new WsByteBuffer[numBuffers];
        if (null != tc && tc.isDebugEnabled()) {
            Tr.debug(this.conn, tc, "setBufferSize=" + size + "; " + this);
        }
    }

    /**
     * This will release all internal buffers.
     */
    public void clear() {
        // free up all the output buffers
        if (null != this.output) {
            // Every pooled buffer is handed back and its slot nulled. The array itself is kept, so
            // a later write allocates fresh buffers into the same slots.
            for (int i = 0; i < this.output.length; i++) {
                if (null != this.output[i]) {
                    this.output[i].release();
                    this.output[i] = null;
                }
            }
        }
        this.index = 0;
        this.bufferedCount = 0;
        this.bytesWritten = 0L;
    }

    /**
     * Quick check to see if the stream buffers contain any data that will be
     * written out at the next flush operation.
     * 
     * @return boolean
     */
    @Trivial
    public final boolean hasBufferedContent() {
        boolean rc = (0 < this.bufferedCount);
        if (null != tc && tc.isDebugEnabled()) {
            Tr.debug(this.conn, tc, "hasBufferedContent: " + rc);
        }
        return rc;
    }

    /**
     * This will validate the state of the stream before accessing the output
     * buffers.
     * 
     * @throws IOException
     */
    private void validate() throws IOException {
        // A failed send is remembered, so every later write, flush or flushHeaders rethrows that
        // same exception.
        if (null != this.error) {
            throw this.error;
        }
        if (isClosed()) {
            throw new IOException("Stream is closed");
        }
        if (null == this.output) {
            // A stream used without setBufferSize gets 32768 bytes, which is four 8192-byte
            // buffers.
            setBufferSize(32768);
        }
    }

    /**
     * Gets the next available buffer in the chain to write data into.
     * 
     * @return WsByteBuffer
     */
    private WsByteBuffer getBuffer() {
        // grab current buffer
        WsByteBuffer buffer = this.output[this.index];
        // Invariant: slots before index are full and already flipped for sending. The slot at
        // index is the one still being filled.
        if (null == buffer) {
            // no buffer coverage so we need to allocate
            buffer = this.bufferPool.allocate(this.bbSize);
            // The newly allocated buffer is reset to position 0 with limit at capacity, so its
            // whole capacity is writable.
            buffer.clear();
            this.output[this.index] = buffer;
        } else if (!buffer.hasRemaining()) {
            // buffer full, need to get another one
            // flip the current one (if there is space)
            buffer.flip();
            // increment the buffer index
            this.index++;
            // see if we have the next bb
            if (null == this.output[this.index]) {
                this.output[this.index] = this.bufferPool.allocate(this.bbSize);
            }
            buffer = this.output[this.index];
            // clear() also undoes the position 0 / limit 0 state that flushBuffers leaves on slots
            // after the first.
            buffer.clear();
        }
        return buffer;
    }

    /**
     * Write the input data into the temporary output buffers.
     * 
     * @param value
     * @param offset
     * @param length
     * @throws IOException
     */
    private void writeToBuffers(@Sensitive byte[] value, int offset,
                                int length) throws IOException {
        if (null != tc && tc.isDebugEnabled()) {
            Tr.debug(this.conn, tc, "Writing " + length + ", buffered=" + this.bufferedCount);
        }
        // A range ending past the array is rejected before any byte is buffered. For example, a
        // 10-byte array with offset 8 and length 3 is rejected.
        if (value.length < (offset + length)) {
            throw new IllegalArgumentException("Length outside value range");
        }
        // From here on setBufferSize throws IllegalStateException.
        this.writing = true;
        int remaining = length;
        int currentOffset = offset;
        while (0 < remaining) {
            // grab the current buffer
            WsByteBuffer buffer = getBuffer();
            // see how much room is available
            int avail = buffer.remaining();
            // If the rest fits, it goes in whole. Otherwise the buffer is filled to capacity, and
            // the next getBuffer call flips it and moves to the next slot.
            if (avail >= remaining) {
                // buffer space available so write data into output buffers
                this.bufferedCount += remaining;
                buffer.put(value, currentOffset, remaining);
                remaining = 0;
            } else {
                // only part of the data can fit, fill and empty the buffers
                this.bufferedCount += avail;
                buffer.put(value, currentOffset, avail);
                // advance the offset
                currentOffset += avail;
                remaining -= avail;
            }
            // This check runs per chunk, so one large write can produce several flushes. Flushing
            // once amountToBuffer is reached keeps index inside the array, since the slots
            // together hold at least amountToBuffer bytes. ignoreFlush is cleared so this
            // automatic flush is never swallowed.
            if (this.bufferedCount >= this.amountToBuffer) {
                // flush once the buffered amount reaches the configured capacity
                this.ignoreFlush = false;
                // automatically update the flushed status on the message object
                flushBuffers();
            }
        }
    }

    /**
     * Convert a FileChannel to BB chunks to send.
     * 
     * @param fc
     * @throws IOException
     */
    private void convertFile(FileChannel fc) throws IOException {
        if (null != tc && tc.isDebugEnabled()) {
            Tr.debug(this.conn, tc, "Converting FileChannel");
        }
        // This one-element array is reused for every chunk sent.
        WsByteBuffer[] body = new WsByteBuffer[1];
        long max = fc.size();
        // map the file in chunks of at most 1MB
        long blocksize = (1048576 < max) ? 1048576 : max;
        long offset = 0;
        try {
            while (offset < max) {
                // the last piece holds only what is left of the file
                ByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, offset,
                        Math.min(blocksize, max - offset));
                // update the offset
                offset += blocksize;
                // wrap in a WS buffer
                WsByteBuffer wsbb = this.bufferPool.wrap(bb);
                // Each mapped piece is wrapped, sent as BODY, and released before the next one is
                // mapped.
                body[0] = wsbb;
                // send bytes out
                try {
                    this.conn.sendRequest(WriteType.BODY, body);
                } catch (IOException ioe) {
                    // The error is stored so every later operation on the stream fails with it.
                    this.error = ioe;
                    if (null != tc && tc.isDebugEnabled()) {
                        Tr.debug(this.conn, tc, "Received exception during write: " + ioe);
                    }
                    throw ioe;
                } catch (Throwable t) {
                    // Non-I/O failures are wrapped, so callers only ever see IOException and the
                    // stream stays failed.
                    this.error = new IOException("Error writing request", t);
                    if (null != tc && tc.isDebugEnabled()) {
                        Tr.debug(this.conn, tc, "Received exception during write: " + t);
                    }
                    throw this.error;
                } finally {
                    wsbb.release();
                }
            }
        } finally {
            // close the channel provided by the caller
            if (null != tc && tc.isEventEnabled()) {
                Tr.event(this.conn, tc, "Closing FileChannel: " + fc);
            }
            // The channel is closed on both success and failure, so the caller must not use fc
            // afterwards.
            fc.close();
        }
    }

    /**
     * Ask the connection to write out a FileChannel body. If we're on a
     * configuration that doesn't support FileChannels, then we instead convert it
     * to WS BB objects first and write those instead.
     * 
     * @param fc
     * @throws IOException
     */
    public void writeFile(FileChannel fc) throws IOException {
        if (null != tc && tc.isDebugEnabled()) {
            Tr.debug(this.conn, tc, "writeFile: " + fc);
        }
        // Without FileChannel support the file is streamed as mapped chunks through the normal
        // BODY path instead of sendFile.
        if (!this.conn.getVirtualConnection().isFileChannelCapable()) {
            // convert each 1MB piece of the file to a WS BB and write that chunk
            convertFile(fc);
            return;
        }
        // make sure all of the headers are out on the wire
        flushHeaders();
        // allocate a buffer to hold the FileChannel object
        WsByteBuffer fb = this.bufferPool.allocateFileChannelBuffer(fc);
        try {
            // send the file body
            this.conn.sendFile(fb);
            // The file size is counted only after sendFile returns without throwing.
            this.bytesWritten += fc.size();
        } catch (IOException ioe) {
            this.error = ioe;
            if (null != tc && tc.isDebugEnabled()) {
                Tr.debug(this.conn, tc, "Received exception during write: " + ioe);
            }
            throw ioe;
        } catch (Throwable t) {
            this.error = new IOException("Error writing request", t);
            if (null != tc && tc.isDebugEnabled()) {
                Tr.debug(this.conn, tc, "Received exception during write: " + t);
            }
            throw this.error;
        } finally {
            // The file-channel buffer is released whether or not the send succeeded.
            fb.release();
        }
    }

    /**
     * This will immediately flush out the current headers out to the socket. It
     * does by forcing the connection to send its request out without a body
     * attached.
     * 
     * @throws IOException
     */
    public void flushHeaders() throws IOException {
        if (null != tc && tc.isDebugEnabled()) {
            Tr.debug(this.conn, tc,
                     "flushHeaders: committed=" + this.conn.getContext().getRequest().isCommitted());
        }
        // This rethrows any stored error, fails on a closed stream, and sizes the chain if it has
        // not been sized yet.
        validate();
        // Once headers are pushed explicitly, the next flushBuffers call actually sends instead of
        // being ignored.
        this.ignoreFlush = false;

        if (this.conn.getContext().getRequest().isCommitted() == false) {
            // Committed is marked before the send, so a repeated flushHeaders call never resends
            // headers, even when this send threw.
            this.conn.getContext().getRequest().setCommitted();

            // send the request headers first
            try {
                this.conn.sendRequest(WriteType.HEADERS, null);
            } catch (IOException ioe) {
                this.error = ioe;
                if (null != tc && tc.isDebugEnabled()) {
                    Tr.debug(this.conn, tc, "Received exception during write: " + ioe);
                }
                throw ioe;
            } catch (Throwable t) {
                this.error = new IOException("Error writing request", t);
                if (null != tc && tc.isDebugEnabled()) {
                    Tr.debug(this.conn, tc, "Received exception during write: " + t);
                }
                throw this.error;
            }
        }
    }

    /**
     * Push the currently buffered data out to the connection to be written to the
     * socket.
     * 
     * @throws IOException
     */
    public void flushBuffers() throws IOException {
        // The first flush() on a fresh stream is a no-op. flushHeaders, an automatic flush from
        // writeToBuffers, and close all clear this flag first, so they always send.
        if (this.ignoreFlush) {
            // if 1st flush call to this byte stream, let it fall through
            this.ignoreFlush = false;
            if (null != tc && tc.isDebugEnabled()) {
                Tr.debug(this.conn, tc, "Ignoring first flush attempt");
            }
            return;
        }
        if (null != tc && tc.isDebugEnabled()) {
            Tr.debug(this.conn, tc, "Flushing buffers: " + this);
        }

        if (this.conn.getContext().getRequest().isCommitted() == false) {
            // automatically update the committed status on the request message
            this.conn.getContext().getRequest().setCommitted();
        }
        boolean writingBody = hasBufferedContent();
        // Only the current slot needs flipping, because getBuffer already flipped every full slot
        // before it.
        if (writingBody && null != this.output[this.index]) {
            // flipping the current embedded buffers so the correct positions are being
            // sent downstream for writing.
            this.output[this.index].flip();
        }
        try {
            // The whole array is handed over. Slots past index are either null or have no
            // remaining bytes, so they add nothing.
            WsByteBuffer[] body = (writingBody) ? this.output : null;
            // close() sets closed before calling here, so the last send is marked FINAL.
            if (isClosed()) {
                this.conn.sendRequest(WriteType.FINAL, body);
            } else {
                this.conn.sendRequest(WriteType.BODY, body);
            }
        } catch (IOException ioe) {
            this.error = ioe;
            if (null != tc && tc.isDebugEnabled()) {
                Tr.debug(this.conn, tc, "Received exception during write: " + ioe);
            }
            throw ioe;
        } catch (Throwable t) {
            this.error = new IOException("Error writing request", t);
            if (null != tc && tc.isDebugEnabled()) {
                Tr.debug(this.conn, tc, "Received exception during write: " + t);
            }
            throw this.error;
        } finally {
            // account for the bytes handed to the connection
            this.bytesWritten += this.bufferedCount;
            this.bufferedCount = 0;
            // rewind the array index to push sequence on reuse
            this.index = 0;
            // This runs even when the send threw. The first buffer is made writable again, and the
            // later slots are set to position 0 / limit 0 so they read as empty until getBuffer
            // clears them.
            if (writingBody) {
                // clear the first buffer & leave the rest reset as appropriate
                this.output[0].clear();
                for (int i = 1; i < this.output.length; i++) {
                    if (null != this.output[i]) {
                        this.output[i].position(0);
                        this.output[i].limit(0);
                    }
                }
            }
        }
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append(getClass().getSimpleName());
        sb.append('@').append(Integer.toHexString(hashCode()));
        sb.append(" writing=").append(this.writing);
        sb.append(" closed=").append(this.closed);
        sb.append(" bufferedCount=").append(this.bufferedCount);
        sb.append(" bytesWritten=").append(this.bytesWritten);
        sb.append(" error=").append(this.error);
        if (null != this.output) {
            sb.append(" outindex=").append(this.index);
            for (int i = 0; i < this.output.length; i++) {
                sb.append("\r\n\t").append(this.output[i]);
            }
        }
        return sb.toString();
    }

    /*
     * @see java.io.OutputStream#close()
     */
    @Override
    public void close() throws IOException {
        // A second close does nothing, even if the first close failed while sending.
        if (isClosed()) {
            // already closed, no more work
            return;
        }
        if (null != tc && tc.isDebugEnabled()) {
            Tr.debug(this.conn, tc, "Closing stream: " + this);
        }
        // closed is set before flushing so flushBuffers sends FINAL. ignoreFlush is cleared so
        // that final send cannot be swallowed.
        this.closed = true;
        this.ignoreFlush = false;
        try {
            flushBuffers();
        } finally {
            // Pooled buffers are returned even if the final send throws.
            clear();
        }
    }

    /**
     * Indicates whether this stream object has been closed or not.
     * 
     * @return boolean
     */
    @Trivial
    public final boolean isClosed() {
        if (null != tc && tc.isDebugEnabled()) {
            Tr.debug(this.conn, tc, "isClosed: " + this.closed);
        }
        return this.closed;
    }

    /*
     * @see java.io.OutputStream#flush()
     */
    @Override
    public void flush() throws IOException {
        if (null != tc && tc.isDebugEnabled()) {
            Tr.debug(this.conn, tc, "Flushing stream: " + this);
        }
        // validate the stream state
        validate();
        // validate() runs first so a closed or failed stream throws before any send is attempted.
        flushBuffers();
    }

    /**
     * Write the data provided in the byte[] sequentially from offset to
     * offset+length into the output buffers for the request.
     * 
     * @param value
     * @param offset
     * @param length
     * @throws IOException
     */
    @Override
    public void write(@Sensitive byte[] value, int offset, int length) throws IOException {
        // validate the stream state
        validate();
        // write the data into the temporary buffers
        writeToBuffers(value, offset, length);
    }

    /*
     * @see java.io.OutputStream#write(byte[])
     */
    @Override
    public void write(@Sensitive byte[] bytes) throws IOException {
        // validate the stream state
        validate();
        // write the data into the temporary buffers
        writeToBuffers(bytes, 0, bytes.length);
    }

    /*
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public void write(int b) throws IOException {
        // validate the stream state
        validate();
        // the low eight bits of the value are the byte to write
        writeToBuffers(new byte[] { (byte) b }, 0, 1);
    }

}
