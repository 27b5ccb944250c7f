/*
 * Kinds of difference HistoryWalker.classifyChange reports; it returns null when there is none.
 */
package bravarix;

enum ChangeType {
    CHANGE,
    ADDITION,
    DELETION,
}
