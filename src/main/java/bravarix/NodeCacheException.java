package bravarix;

import java.io.IOException;

/**
 * An IO error of the node cache.
 */
public class NodeCacheException extends Exception {

    public NodeCacheException(IOException cause) {
        super(cause);
    }
}
