/*
 * Stands in for the host's Transfer-Encoding header values.
 */
package com.ibm.wsspi.http.channel.values;

/**
 * A value of the Transfer-Encoding header.
 */
public enum TransferEncodingValues {
    /** chunked */
    CHUNKED("chunked");

    /** The value as written on the wire */
    private final String name;

    /**
     * @param name the value as written on the wire
     */
    TransferEncodingValues(String name) {
        this.name = name;
    }

    /**
     * @return the value as written on the wire
     */
    public String getName() {
        return this.name;
    }
}
