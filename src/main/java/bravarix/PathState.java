/*
 * Tracking state for one path in one commit; changed stays null until HistoryWalker computes it.
 */
package bravarix;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;

class PathState {
    final String[] path;

    ObjectId[] ids;
    FileMode[] modes;
    Boolean changed;

    public PathState(String[] path) {
        this.path = path;
    }
}
