/*
 * Stands in for the host's Expect header values.
 */
package com.ibm.wsspi.http.channel.values;

/**
 * A value of the Expect header.
 */
public enum ExpectValues {
    /** 100-continue */
    CONTINUE("100-continue");

    /** The value as written on the wire */
    private final String name;

    /**
     * @param name the value as written on the wire
     */
    ExpectValues(String name) {
        this.name = name;
    }

    /**
     * @return the value as written on the wire
     */
    public String getName() {
        return this.name;
    }
}
