/*
 * Stand-in for the maker's logging library org.dalnenex.x.logging, which no registry serves.
 * Only what this project uses; logging itself is handed on to SLF4J.
 */
package org.dalnenex.x.logging;

public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(clazz));
    }
}
