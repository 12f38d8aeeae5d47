/*
 * Stands in for the host's HTTP message: the version and headers that requests and responses share.
 */
package com.ibm.wsspi.http.channel;

import com.ibm.wsspi.genericbnf.HeaderField;
import com.ibm.wsspi.http.channel.values.HttpHeaderKeys;
import com.ibm.wsspi.http.channel.values.VersionValues;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The version and the ordered headers of a message; names match in any letter case.
 */
public abstract class HttpBaseMessage {
    /** The headers in order */
    private final List<HeaderField> headers = new ArrayList<>();
    /** The version */
    private VersionValues version = VersionValues.V11;

    /**
     * @return the version
     */
    public VersionValues getVersionValue() {
        return this.version;
    }

    /**
     * @param version the version
     */
    public void setVersion(VersionValues version) {
        this.version = version;
    }

    /**
     * @param version the version, such as "HTTP/1.1"
     */
    public void setVersion(String version) {
        this.version = VersionValues.find(version);
    }

    /**
     * @return a copy of the list of all headers in order
     */
    public List<HeaderField> getAllHeaders() {
        return new ArrayList<>(this.headers);
    }

    /**
     * @param name header name
     * @return the headers of that name in order, maybe none
     */
    public List<HeaderField> getHeaders(String name) {
        List<HeaderField> found = new ArrayList<>();
        for (HeaderField field : this.headers) {
            if (field.getName().equalsIgnoreCase(name)) {
                found.add(field);
            }
        }
        return found;
    }

    /**
     * @param name header name
     * @return the first header of that name, or a field with a null value
     */
    public HeaderField getHeader(String name) {
        List<HeaderField> found = getHeaders(name);
        return found.isEmpty() ? new HeaderField(name, null) : found.get(0);
    }

    /**
     * @param key header name
     * @return the first header of that name, or a field with a null value
     */
    public HeaderField getHeader(HttpHeaderKeys key) {
        return getHeader(key.getName());
    }

    /**
     * @param name header name
     * @return whether the message has a header of that name
     */
    public boolean containsHeader(String name) {
        return !getHeaders(name).isEmpty();
    }

    /**
     * @param key header name
     * @return whether the message has a header of that name
     */
    public boolean containsHeader(HttpHeaderKeys key) {
        return containsHeader(key.getName());
    }

    /**
     * Adds a header after the others.
     *
     * @param name header name
     * @param value raw value
     */
    public void appendHeader(String name, byte[] value) {
        this.headers.add(new HeaderField(name, value));
    }

    /**
     * Adds a header after the others.
     *
     * @param key header name
     * @param value raw value
     */
    public void appendHeader(HttpHeaderKeys key, byte[] value) {
        appendHeader(key.getName(), value);
    }

    /**
     * Adds a header after the others.
     *
     * @param name header name
     * @param value value, written as ISO-8859-1
     */
    public void appendHeader(String name, String value) {
        appendHeader(name, value.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Replaces every header of the name with one.
     *
     * @param name header name
     * @param value raw value
     */
    public void setHeader(String name, byte[] value) {
        removeHeader(name);
        appendHeader(name, value);
    }

    /**
     * Replaces every header of the name with one.
     *
     * @param key header name
     * @param value raw value
     */
    public void setHeader(HttpHeaderKeys key, byte[] value) {
        setHeader(key.getName(), value);
    }

    /**
     * Replaces every header of the name with one.
     *
     * @param name header name
     * @param value value, written as ISO-8859-1
     */
    public void setHeader(String name, String value) {
        setHeader(name, value.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Replaces every header of the name with one.
     *
     * @param key header name
     * @param value value, written as ISO-8859-1
     */
    public void setHeader(HttpHeaderKeys key, String value) {
        setHeader(key.getName(), value);
    }

    /**
     * Removes every header of the name.
     *
     * @param name header name
     */
    public void removeHeader(String name) {
        this.headers.removeIf(field -> field.getName().equalsIgnoreCase(name));
    }

    /**
     * Removes every header of the name.
     *
     * @param key header name
     */
    public void removeHeader(HttpHeaderKeys key) {
        removeHeader(key.getName());
    }

    /**
     * Removes one header of the name.
     *
     * @param name header name
     * @param index its place among the headers of that name
     */
    public void removeHeader(String name, int index) {
        this.headers.remove(getHeaders(name).get(index));
    }

    /**
     * @return the Content-Length value, or -1 when there is none
     */
    public long getContentLength() {
        String length = getHeader(HttpHeaderKeys.HDR_CONTENT_LENGTH).asString();
        return (null == length) ? -1 : Long.parseLong(length.trim());
    }

    /**
     * @param length the Content-Length value
     */
    public void setContentLength(long length) {
        setHeader(HttpHeaderKeys.HDR_CONTENT_LENGTH, Long.toString(length));
    }

    /**
     * @return whether a Transfer-Encoding header names chunked
     */
    public boolean isChunkedEncodingSet() {
        for (HeaderField field : getHeaders(HttpHeaderKeys.HDR_TRANSFER_ENCODING.getName())) {
            if (field.asString().toLowerCase().contains("chunked")) {
                return true;
            }
        }
        return false;
    }
}
