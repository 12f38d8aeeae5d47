/*
 * Stands in for the host's trace annotation: a marker only.
 */
package com.ibm.websphere.ras.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a method that is not traced on entry and exit.
 */
@Target(ElementType.METHOD)
public @interface Trivial {
}
