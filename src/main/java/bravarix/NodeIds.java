/*
 * Converts between JGit object ids, Roots and NodeIds, without rewrapping ids that already are
 * NodeIds.
 */
package bravarix;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NodeIds {

    @NotNull
    public static NodeId idOfRoot(@NotNull Root root) {
        // A Root that is not a NodeId makes this cast throw ClassCastException.
        return (NodeId) root;
    }

    @NotNull
    public static NodeId fromObjectId(@NotNull AnyObjectId id) {
        return id instanceof NodeId ? (NodeId) id : new NodeId(id);
    }

    @Nullable
    public static NodeId tryFromObjectId(@Nullable ObjectId id) {
        // Passes null through instead of throwing.
        return id != null ? fromObjectId(id) : null;
    }
}
