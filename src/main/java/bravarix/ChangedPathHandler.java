/*
 * Callback that DiffWalker.walkChanges invokes once for each path it reports.
 */
package bravarix;

public interface ChangedPathHandler {
    void handleChangedPath(ChangedPath changedPath);
}
