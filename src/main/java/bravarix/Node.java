/*
 * Holds one commit-graph node as NodeDatabase stores it: its id, parent ids, timestamp and shallow
 * flag. Instances are built only through create. getParents returns the stored array itself, so
 * changing that array changes the node.
 */
package bravarix;

import org.jetbrains.annotations.NotNull;

/**
 * A cached commit-graph node. Its timestamp is larger than its parents'; a shallow node has -1.
 */
public final class Node {

    @NotNull
    private final NodeId id;

    @NotNull
    private final NodeId[] parents;

    private final long timestamp;

    /**
     * Package-private, and read directly by NodeDatabase when it writes nodes and when it lists
     * shallow ones.
     */
    final boolean shallow;

    private Node(@NotNull NodeId id, @NotNull NodeId[] parents, long timestamp, boolean shallow) {
        this.id = id;
        this.parents = parents;
        this.timestamp = timestamp;
        this.shallow = shallow;
    }

    @NotNull
    static Node create(@NotNull NodeId id, @NotNull NodeId[] parents, long timestamp, boolean shallow) {
        return new Node(id, parents, timestamp, shallow);
    }

    @NotNull
    public NodeId getId() {
        return id;
    }

    @NotNull
    public NodeId[] getParents() {
        return parents;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
