package com.ibm.ws.httpcomponents.internal;

import com.ibm.websphere.ras.annotation.TraceOptions;
import com.ibm.wsspi.bytebuffer.WsByteBuffer;
import com.ibm.wsspi.http.channel.outbound.HttpOutboundServiceContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * Internal implementation of an input stream over the body of the
 * response that the connection is reading.
 */
@TraceOptions(traceGroups = { "HttpClient" }, traceGroup = "", messageBundle = "com.ibm.ws.httpcomponents.internal.resources.httpclientmessages", traceExceptionThrow = false, traceExceptionHandling = false)
public class EntityInputStream extends InputStream {

    /** Connection context that reads the body */
    private HttpOutboundServiceContext osc = null;

    /** Buffer of body data being read */
    private WsByteBuffer current = null;

    /** Whether the whole body has been read */
    private boolean finished = false;

    /**
     * Object constructor.
     * 
     * @param context
     */
    public EntityInputStream(HttpOutboundServiceContext context) {
        this.osc = context;
    }

    /**
     * Make sure the current buffer has data, reading the next piece of the
     * body when needed.
     * 
     * @return boolean, false at the end of the body
     * @throws IOException
     */
    private boolean fill() throws IOException {
        while (!this.finished && (null == this.current || !this.current.hasRemaining())) {
            if (null != this.current) {
                this.current.release();
            }
            this.current = this.osc.getResponseBodyBuffer();
            this.finished = (null == this.current);
        }
        return !this.finished;
    }

    /*
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return (-1 == read(one, 0, 1)) ? -1 : (one[0] & 0xff);
    }

    /*
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (0 == len) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        int count = Math.min(len, this.current.remaining());
        this.current.get(b, off, count);
        return count;
    }

    /**
     * Discard whatever is left of the body.
     * 
     * @throws IOException
     */
    public void purge() throws IOException {
        while (fill()) {
            this.current.release();
            this.current = null;
        }
    }
}
