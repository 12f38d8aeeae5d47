/*
 * Stands in for the host's trace annotation: a marker only.
 */
package com.ibm.websphere.ras.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a parameter whose value is kept out of trace.
 */
@Target(ElementType.PARAMETER)
public @interface Sensitive {
}
