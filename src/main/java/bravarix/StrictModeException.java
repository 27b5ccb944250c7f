package bravarix;

/**
 * Thrown in strict mode where a problem would otherwise be repaired quietly.
 */
public class StrictModeException extends RuntimeException {
}
