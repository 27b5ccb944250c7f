/*
 * Chooses which parents of a merge commit HistoryWalker.walk follows.
 */
package bravarix;

public enum ParentMode {
    PRIMARY_PARENT_ONLY,
    UNCHANGED_PARENT_ONLY,
    UNCHANGED_AND_PRIMARY_PARENT,
    ALL_PARENTS
}
