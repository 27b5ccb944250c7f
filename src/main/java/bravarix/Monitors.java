package bravarix;

final class Monitors {

    /**
     * Waits on the object's monitor, which the caller must hold. An interrupt ends the wait with an
     * IllegalStateException, the thread's interrupt flag set again.
     */
    static void await(Object monitor) {
        try {
            monitor.wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
