/*
 * Holds per-commit bookkeeping during a node cache update: parents, commit time, unresolved
 * parents and waiting dependents. Equality and hashing use the node id only.
 */
package bravarix;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

class NodeState {

    final NodeId nodeId;

    NodeState[] parents;

    int commitTime;

    boolean visited;

    boolean shallow;

    /**
     * -1 means the node is not yet stored; the value is set from the cache or when a new stamp is
     * assigned.
     */
    long timestamp = -1;

    final List unresolved = new ArrayList();

    final List dependents = new ArrayList();

    public NodeState(NodeId nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    public String toString() {
        return nodeId.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NodeState) {
            return Objects.equals(((NodeState) obj).nodeId, nodeId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return nodeId.hashCode();
    }
}
