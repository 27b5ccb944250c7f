package bravarix;

/**
 * The repository is not held by the pool it is released to.
 */
public class NoPoolException extends RuntimeException {
}
