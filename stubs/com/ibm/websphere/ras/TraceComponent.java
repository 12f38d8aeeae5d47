/*
 * Stands in for the host's trace component: a plain stand-in over a java.util.logging logger.
 */
package com.ibm.websphere.ras;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The trace settings of one class.
 */
public class TraceComponent {
    /** The logger that receives the records */
    private final Logger logger;

    /**
     * Creates the component of the named class.
     *
     * @param name the class name
     */
    TraceComponent(String name) {
        this.logger = Logger.getLogger(name);
    }

    /**
     * Tells whether any trace may be written; the components decide the rest.
     *
     * @return true
     */
    public static boolean isAnyTracingEnabled() {
        return true;
    }

    /**
     * @return whether event records are written
     */
    public boolean isEventEnabled() {
        return this.logger.isLoggable(Level.FINE);
    }

    /**
     * @return whether debug records are written
     */
    public boolean isDebugEnabled() {
        return this.logger.isLoggable(Level.FINEST);
    }

    /**
     * @return the logger that receives the records
     */
    Logger getLogger() {
        return this.logger;
    }
}
