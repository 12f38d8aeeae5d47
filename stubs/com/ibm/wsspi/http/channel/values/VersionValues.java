/*
 * Stands in for the host's HTTP versions: one instance a version, so equals compares versions.
 */
package com.ibm.wsspi.http.channel.values;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP version such as "HTTP/1.1".
 */
public final class VersionValues {
    /** The instance of each version */
    private static final Map<String, VersionValues> KNOWN = new ConcurrentHashMap<>();
    /** HTTP/0.9 */
    public static final VersionValues V09 = find("HTTP/0.9");
    /** HTTP/1.0 */
    public static final VersionValues V10 = find("HTTP/1.0");
    /** HTTP/1.1 */
    public static final VersionValues V11 = find("HTTP/1.1");

    /** The version as written on the wire */
    private final String name;
    /** Major number */
    private final int major;
    /** Minor number */
    private final int minor;

    /**
     * @param name "HTTP/major.minor"
     * @throws IllegalArgumentException when the name is no HTTP version
     */
    private VersionValues(String name) {
        int dot = name.indexOf('.');
        if (!name.startsWith("HTTP/") || 0 > dot) {
            throw new IllegalArgumentException("Not an HTTP version: " + name);
        }
        this.name = name;
        this.major = Integer.parseInt(name.substring(5, dot));
        this.minor = Integer.parseInt(name.substring(dot + 1));
    }

    /**
     * @param name "HTTP/major.minor"
     * @return the one instance of that version
     * @throws IllegalArgumentException when the name is no HTTP version
     */
    public static VersionValues find(String name) {
        return KNOWN.computeIfAbsent(name, VersionValues::new);
    }

    /**
     * @return the major number
     */
    public int getMajor() {
        return this.major;
    }

    /**
     * @return the minor number
     */
    public int getMinor() {
        return this.minor;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
