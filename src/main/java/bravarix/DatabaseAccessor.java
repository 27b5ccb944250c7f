package bravarix;

/**
 * Runs actions with a view of the node database.
 */
public interface DatabaseAccessor {
    void runWithDatabase(DatabaseAction action) throws NodeCacheException;
}
