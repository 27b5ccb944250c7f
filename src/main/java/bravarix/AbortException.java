package bravarix;

/**
 * An operation was rejected or abandoned.
 */
public class AbortException extends Exception {
}
