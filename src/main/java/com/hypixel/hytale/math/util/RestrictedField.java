package com.hypixel.hytale.math.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as defined with specific access restrictions.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface RestrictedField {

    /**
     * Human-readable explanation of the restriction.
     */
    String explanation();

    /**
     * Paths from which the field may be accessed; empty by default.
     */
    String allowedOnPath() default "";

}
