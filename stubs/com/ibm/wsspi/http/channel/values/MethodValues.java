/*
 * Stands in for the host's request methods: one instance a name, so equals compares names.
 */
package com.ibm.wsspi.http.channel.values;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A request method.
 */
public final class MethodValues {
    /** The instance of each name */
    private static final Map<String, MethodValues> KNOWN = new ConcurrentHashMap<>();
    /** GET */
    public static final MethodValues GET = find("GET");
    /** HEAD */
    public static final MethodValues HEAD = find("HEAD");

    /** The name */
    private final String name;

    /**
     * @param name the name
     */
    private MethodValues(String name) {
        this.name = name;
    }

    /**
     * @param name a method name
     * @return the one instance of that name
     */
    public static MethodValues find(String name) {
        return KNOWN.computeIfAbsent(name, MethodValues::new);
    }

    @Override
    public String toString() {
        return this.name;
    }
}
