package bravarix;

/**
 * How a path differs between a base revision and the head revision.
 */
public enum ChangeStatus {
    ADDED,
    DELETED,
    MODIFIED,
    MODE_CHANGED,
    UNCHANGED,
    RENAMED,
    COPIED
}
