/*
 * Stands in for the host's header names: the known ones as constants, any other by name.
 */
package com.ibm.wsspi.http.channel.values;

/**
 * A header name.
 */
public final class HttpHeaderKeys {
    /** Authorization */
    public static final HttpHeaderKeys HDR_AUTHORIZATION = find("Authorization");
    /** Content-Encoding */
    public static final HttpHeaderKeys HDR_CONTENT_ENCODING = find("Content-Encoding");
    /** Content-Length */
    public static final HttpHeaderKeys HDR_CONTENT_LENGTH = find("Content-Length");
    /** Content-Type */
    public static final HttpHeaderKeys HDR_CONTENT_TYPE = find("Content-Type");
    /** Cookie */
    public static final HttpHeaderKeys HDR_COOKIE = find("Cookie");
    /** Expect */
    public static final HttpHeaderKeys HDR_EXPECT = find("Expect");
    /** Host */
    public static final HttpHeaderKeys HDR_HOST = find("Host");
    /** Location */
    public static final HttpHeaderKeys HDR_LOCATION = find("Location");
    /** Proxy-Authorization */
    public static final HttpHeaderKeys HDR_PROXY_AUTHORIZATION = find("Proxy-Authorization");
    /** Server */
    public static final HttpHeaderKeys HDR_SERVER = find("Server");
    /** Transfer-Encoding */
    public static final HttpHeaderKeys HDR_TRANSFER_ENCODING = find("Transfer-Encoding");
    /** User-Agent */
    public static final HttpHeaderKeys HDR_USER_AGENT = find("User-Agent");

    /** The name */
    private final String name;

    /**
     * @param name the name
     */
    private HttpHeaderKeys(String name) {
        this.name = name;
    }

    /**
     * @param name a header name
     * @return its key
     */
    public static HttpHeaderKeys find(String name) {
        return new HttpHeaderKeys(name);
    }

    /**
     * @return the name
     */
    public String getName() {
        return this.name;
    }
}
