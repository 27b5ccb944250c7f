/*
 * Gives DatabaseAction callbacks read access to a NodeDatabase, offering only lookups by node id.
 */
package bravarix;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads nodes of a node database.
 */
public final class DatabaseView {

    @NotNull
    private final NodeDatabase database;

    DatabaseView(@NotNull NodeDatabase database) {
        this.database = database;
    }

    @Nullable
    public Node get(@NotNull NodeId id) {
        // Null when the database holds no node with this id.
        return database.get(id);
    }
}
