package bravarix;

import java.io.IOException;

/**
 * An IO error while comparing trees.
 */
public class DiffException extends RuntimeException {

    public DiffException(IOException cause) {
        super(cause);
    }
}
