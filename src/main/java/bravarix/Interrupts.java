package bravarix;

import java.util.concurrent.CancellationException;

import org.jetbrains.annotations.Nullable;

final class Interrupts {

    /**
     * Throws CancellationException when the monitor is cancelled. A null monitor never is.
     */
    static void checkCanceled(@Nullable Monitor monitor) {
        if (monitor != null && monitor.isCanceled()) {
            throw new CancellationException();
        }
    }
}
