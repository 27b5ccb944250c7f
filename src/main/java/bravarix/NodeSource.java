package bravarix;

import org.jetbrains.annotations.Nullable;

/**
 * Gives the node a walk uses for a cached node. The node passed in is null for a root that is not
 * cached.
 */
public interface NodeSource {
    @Nullable
    Node resolve(@Nullable Node node);
}
