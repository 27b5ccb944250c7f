package bravarix;

/**
 * Receives progress information about updating the node cache.
 */
public interface NodeListener {
    /**
     * Dummy listener that does not expect any updates.
     */
    public static NodeListener DUMMY = (nodeId, timestamp) -> {
        // intentionally empty
    };

    /**
     * Informs the listener that the specified node is processed at the specified point in time.
     * @param nodeId The node identifier
     * @param timestamp The point in time, in milliseconds since the epoch (UTC)
     */
    void processing(NodeId nodeId, long timestamp);
}
