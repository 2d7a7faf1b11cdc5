package com.ibm.team.filesystem.client.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Triggers obfuscation of the indicated fields before logging.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TracerObscure {
    /**
     * Names of the fields to obscure. RUNTIME retention lets the tracer read them reflectively.
     */
    String[] value();
}
