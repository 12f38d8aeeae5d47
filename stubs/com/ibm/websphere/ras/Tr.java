/*
 * Stands in for the host's trace service: a plain stand-in that writes through java.util.logging.
 */
package com.ibm.websphere.ras;

import java.util.logging.Level;

/**
 * Registers trace components and writes their event and debug records.
 */
public final class Tr {

    /** No instances. */
    private Tr() {
    }

    /**
     * Creates the trace component of a class.
     *
     * @param source the class that traces
     * @return its trace component
     */
    public static TraceComponent register(Class<?> source) {
        return new TraceComponent(source.getName());
    }

    /**
     * Writes an event record.
     *
     * @param tc the trace component
     * @param message the text
     */
    public static void event(TraceComponent tc, String message) {
        tc.getLogger().log(Level.FINE, message);
    }

    /**
     * Writes an event record about an object.
     *
     * @param id the object the record is about
     * @param tc the trace component
     * @param message the text
     */
    public static void event(Object id, TraceComponent tc, String message) {
        tc.getLogger().log(Level.FINE, "{0} {1}", new Object[] { id, message });
    }

    /**
     * Writes a debug record about an object.
     *
     * @param id the object the record is about
     * @param tc the trace component
     * @param message the text
     */
    public static void debug(Object id, TraceComponent tc, String message) {
        tc.getLogger().log(Level.FINEST, "{0} {1}", new Object[] { id, message });
    }
}
