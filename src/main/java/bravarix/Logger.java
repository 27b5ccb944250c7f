/*
 * A thin facade over a java.util.logging Logger. Each method maps to one JUL level and forwards
 * the message unchanged. The Supplier overloads pass the supplier itself, so the text is built
 * only when that level is enabled.
 */
package bravarix;

import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * A named logger that hands on to java.util.logging. Debug is FINE, warn is WARNING and error is
 * SEVERE.
 */
public final class Logger {

    private final java.util.logging.Logger delegate;

    Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public boolean isDebugEnabled() {
        // True when FINE messages would be published, so callers can skip building costly debug
        // text.
        return delegate.isLoggable(Level.FINE);
    }

    public void debug(String message) {
        delegate.fine(message);
    }

    public void debug(Supplier<String> message) {
        delegate.fine(message);
    }

    public void debug(String message, Throwable throwable) {
        delegate.log(Level.FINE, message, throwable);
    }

    public void info(String message) {
        delegate.info(message);
    }

    public void warn(String message) {
        delegate.warning(message);
    }

    public void warn(String message, Throwable throwable) {
        delegate.log(Level.WARNING, message, throwable);
    }

    public void error(Supplier<String> message, Throwable throwable) {
        // JUL's log(Level, Throwable, Supplier) takes the throwable before the message, the
        // reverse of this method's parameter order.
        delegate.log(Level.SEVERE, throwable, message);
    }
}
