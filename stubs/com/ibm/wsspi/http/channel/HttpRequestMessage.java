/*
 * Stands in for the host's HTTP request message.
 */
package com.ibm.wsspi.http.channel;

import com.ibm.wsspi.genericbnf.HeaderField;
import com.ibm.wsspi.http.channel.values.ExpectValues;
import com.ibm.wsspi.http.channel.values.HttpHeaderKeys;
import com.ibm.wsspi.http.channel.values.MethodValues;
import com.ibm.wsspi.http.channel.values.TransferEncodingValues;

/**
 * An outbound request, with the limits that bound the parsing of its response.
 */
public class HttpRequestMessage extends HttpBaseMessage {
    /** The method */
    private MethodValues method = MethodValues.GET;
    /** The URL, absolute or a path */
    private String url = "/";
    /** Longest response line accepted */
    private int tokenLimit = 16384;
    /** Most response headers accepted */
    private int headerLimit = 500;
    /** Whether the message is committed to being sent */
    private boolean committed = false;

    /**
     * @param name method name
     */
    public void setMethod(String name) {
        this.method = MethodValues.find(name);
    }

    /**
     * @param value the method
     */
    public void setMethod(MethodValues value) {
        this.method = value;
    }

    /**
     * @return the method
     */
    public MethodValues getMethodValue() {
        return this.method;
    }

    /**
     * @param value the URL, absolute or a path
     */
    public void setRequestURL(String value) {
        this.url = value;
    }

    /**
     * @return the URL, absolute or a path
     */
    public String getRequestURL() {
        return this.url;
    }

    /**
     * @param size longest response line accepted
     */
    public void setLimitOfTokenSize(int size) {
        this.tokenLimit = size;
    }

    /**
     * @return longest response line accepted
     */
    public int getLimitOfTokenSize() {
        return this.tokenLimit;
    }

    /**
     * @param count most response headers accepted
     */
    public void setLimitOnNumberOfHeaders(int count) {
        this.headerLimit = count;
    }

    /**
     * @return most response headers accepted
     */
    public int getLimitOnNumberOfHeaders() {
        return this.headerLimit;
    }

    /**
     * @param value the transfer encoding
     */
    public void setTransferEncoding(TransferEncodingValues value) {
        setHeader(HttpHeaderKeys.HDR_TRANSFER_ENCODING, value.getName());
    }

    /**
     * @param value what to expect
     */
    public void setExpect(ExpectValues value) {
        setHeader(HttpHeaderKeys.HDR_EXPECT, value.getName());
    }

    /**
     * @return whether the request expects 100-continue
     */
    public boolean isExpect100Continue() {
        return ExpectValues.CONTINUE.getName().equalsIgnoreCase(getHeader(HttpHeaderKeys.HDR_EXPECT).asString());
    }

    /** Marks the message committed to being sent. */
    public void setCommitted() {
        this.committed = true;
    }

    /**
     * @return whether the message is committed to being sent
     */
    public boolean isCommitted() {
        return this.committed;
    }

    /**
     * @return a copy of this message and its headers, not committed
     */
    public HttpRequestMessage duplicate() {
        HttpRequestMessage copy = new HttpRequestMessage();
        copy.method = this.method;
        copy.url = this.url;
        copy.tokenLimit = this.tokenLimit;
        copy.headerLimit = this.headerLimit;
        copy.setVersion(getVersionValue());
        for (HeaderField field : getAllHeaders()) {
            copy.appendHeader(field.getName(), field.asBytes());
        }
        return copy;
    }
}
