package bravarix;

/**
 * An id that belongs to no entry of the group.
 */
public class InvalidIdException extends RuntimeException {

    public InvalidIdException(String message) {
        super(message);
    }
}
