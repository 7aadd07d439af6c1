/*
 * Stand-in for the maker's logging library org.dalnenex.x.logging, which no registry serves.
 * Only what this project uses; logging itself is handed on to SLF4J.
 */
package org.dalnenex.x.logging;

/**
 * Logs through SLF4J with the log code in front of the message, e.g. "[12] Pool demo successfully
 * initialized". Messages take SLF4J {} placeholders; a trailing Throwable is logged as the
 * exception.
 */
public final class Logger {

    private final org.slf4j.Logger delegate;

    Logger(org.slf4j.Logger delegate) {
        this.delegate = delegate;
    }

    private static String coded(int code, String message) {
        return "[" + code + "] " + message;
    }

    public void trace(int code, String message, Object... args) {
        delegate.trace(coded(code, message), args);
    }

    public void debug(int code, String message, Object... args) {
        delegate.debug(coded(code, message), args);
    }

    public void info(int code, String message, Object... args) {
        delegate.info(coded(code, message), args);
    }

    public void warn(int code, String message, Object... args) {
        delegate.warn(coded(code, message), args);
    }

    public void error(int code, String message, Object... args) {
        delegate.error(coded(code, message), args);
    }

    public boolean isDebugEnabled() {
        return delegate.isDebugEnabled();
    }
}
