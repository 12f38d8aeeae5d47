/*
 * Stands in for the host's trace annotation: it only carries the values.
 */
package com.ibm.ws.ras.internal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Names the field that holds a class's trace component.
 */
@Target(ElementType.TYPE)
public @interface TraceObjectField {
    /** @return the field name */
    String fieldName() default "";

    /** @return the field's type descriptor */
    String fieldDesc() default "";
}
