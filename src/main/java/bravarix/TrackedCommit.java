/*
 * A RevCommit carrying the PathState records HistoryWalker tracks; addEntry replaces entries with
 * a larger copy.
 */
package bravarix;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

public class TrackedCommit extends RevCommit {

    PathState [] entries = new PathState[0];

    public TrackedCommit(AnyObjectId id) {
        super(id);
    }
}
