/*
 * Stands in for the host's trace annotation: it only carries the values.
 */
package com.ibm.websphere.ras.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * The trace group and message bundle of a class or package.
 */
@Target({ ElementType.TYPE, ElementType.PACKAGE })
public @interface TraceOptions {
    /** @return the trace groups */
    String[] traceGroups() default {};

    /** @return the trace group */
    String traceGroup() default "";

    /** @return the message bundle */
    String messageBundle() default "";

    /** @return whether thrown exceptions are traced */
    boolean traceExceptionThrow() default false;

    /** @return whether handled exceptions are traced */
    boolean traceExceptionHandling() default false;
}
