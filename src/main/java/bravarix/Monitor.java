package bravarix;

/**
 * Lets a caller cancel a running walk.
 */
public interface Monitor {
    boolean isCanceled();
}
