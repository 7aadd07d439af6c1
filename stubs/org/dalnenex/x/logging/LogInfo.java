/*
 * Stand-in for the maker's logging library org.dalnenex.x.logging, which no registry serves.
 * Only what this project uses; logging itself is handed on to SLF4J.
 */
package org.dalnenex.x.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Records the logging ids of a package (module) or a class (logger); the next* elements name the
 * next free id or log code.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PACKAGE, ElementType.TYPE})
public @interface LogInfo {
    String componentType() default "";

    int moduleId() default 0;

    int nextModuleId() default 0;

    int nextLoggerId() default 0;

    int loggerId() default 0;

    int nextLogCode() default 0;
}
