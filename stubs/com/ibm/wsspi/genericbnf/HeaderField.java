/*
 * Stands in for the host's header field: a name and the raw bytes of its value.
 */
package com.ibm.wsspi.genericbnf;

import com.ibm.wsspi.http.channel.values.HttpHeaderKeys;

import java.nio.charset.StandardCharsets;

/**
 * One header of a message; a header that the message lacks has a null value.
 */
public class HeaderField {
    /** Header name */
    private final String name;
    /** Raw value, or null when the message has no such header */
    private final byte[] value;

    /**
     * @param name header name
     * @param value raw value, or null for a missing header
     */
    public HeaderField(String name, byte[] value) {
        this.name = name;
        this.value = value;
    }

    /**
     * @return the header name
     */
    public String getName() {
        return this.name;
    }

    /**
     * @return the key of the header name
     */
    public HttpHeaderKeys getKey() {
        return HttpHeaderKeys.find(this.name);
    }

    /**
     * @return the value read as ISO-8859-1, or null when missing
     */
    public String asString() {
        return (null == this.value) ? null : new String(this.value, StandardCharsets.ISO_8859_1);
    }

    /**
     * @return the raw value, or null when missing
     */
    public byte[] asBytes() {
        return this.value;
    }
}
