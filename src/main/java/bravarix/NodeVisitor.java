package bravarix;

import org.jetbrains.annotations.NotNull;

/**
 * Callback for NodeCache.walk, called newest first. Returning false stops the walk.
 */
public interface NodeVisitor {

    /**
     * Processes the specified <var>node</var>.
     * @param node The node to process
     * @return true if further nodes could be processed; false to stop processing
     */
    boolean process(@NotNull Node node);
}
